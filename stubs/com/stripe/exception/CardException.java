/*
 * Stand-in for Stripe for Android (billing), which is not served: the card was declined. The
 * stand-in answers every card with this. See com.stripe.android.Stripe.
 */
package com.stripe.exception;

public class CardException extends StripeException {

    private final String code;
    private final String param;

    public CardException(String message, String code, String param, Throwable e) {
        super(message, e);
        this.code = code;
        this.param = param;
    }

    public String getCode() {
        return code;
    }

    public String getParam() {
        return param;
    }
}
