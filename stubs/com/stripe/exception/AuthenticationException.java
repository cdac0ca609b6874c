/*
 * Stand-in for Stripe for Android (billing), which is not served: the publishable key was
 * refused. See com.stripe.android.Stripe.
 */
package com.stripe.exception;

public class AuthenticationException extends StripeException {

    public AuthenticationException(String message) {
        super(message);
    }
}
