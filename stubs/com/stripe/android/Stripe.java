/*
 * Stand-in for Stripe for Android, the billing service's client library, which is not served.
 * It answers unpaid: createToken declines every card, always through the callback's onError
 * with a CardException, asynchronously on the main thread as the library does after its round
 * trip. It makes no token and reaches no address.
 */
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;

public class Stripe {

    /** About what the round trip to the billing service takes. */
    private static final long ROUND_TRIP_MILLIS = 300L;

    public Stripe(String publishableKey) throws AuthenticationException {
        if (publishableKey == null || publishableKey.length() == 0) {
            throw new AuthenticationException("Invalid Publishable Key: You must use a valid publishable key to create a token.");
        }
        if (publishableKey.startsWith("sk_")) {
            throw new AuthenticationException("Invalid Publishable Key: You are using a secret key to create a token, instead of the publishable one.");
        }
    }

    public void createToken(final Card card, final TokenCallback callback) {
        if (card == null) {
            throw new RuntimeException("Required Parameter: 'card' is required to create a token");
        }
        if (callback == null) {
            throw new RuntimeException("Required Parameter: 'callback' is required to use the created token and handle errors");
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onError(new CardException("Your card was declined.", "card_declined", null, null));
            }
        }, ROUND_TRIP_MILLIS);
    }
}
