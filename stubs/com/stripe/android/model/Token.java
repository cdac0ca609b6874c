/*
 * Stand-in for Stripe for Android (billing), which is not served: a card token. The stand-in
 * issues none, as it declines every card. See com.stripe.android.Stripe.
 */
package com.stripe.android.model;

public class Token {

    private final String id;

    private Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
