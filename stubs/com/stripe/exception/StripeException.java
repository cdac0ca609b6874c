/*
 * Stand-in for Stripe for Android (billing), which is not served: the checked exception of its
 * calls. See com.stripe.android.Stripe.
 */
package com.stripe.exception;

public abstract class StripeException extends Exception {

    public StripeException(String message) {
        super(message, null);
    }

    public StripeException(String message, Throwable e) {
        super(message, e);
    }
}
