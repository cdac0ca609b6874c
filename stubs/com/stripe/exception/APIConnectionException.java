/*
 * Stand-in for Stripe for Android (billing), which is not served: the billing service could not
 * be reached. See com.stripe.android.Stripe.
 */
package com.stripe.exception;

public class APIConnectionException extends StripeException {

    public APIConnectionException(String message) {
        super(message);
    }

    public APIConnectionException(String message, Throwable e) {
        super(message, e);
    }
}
