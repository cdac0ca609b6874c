/*
 * Stand-in for Stripe for Android (billing), which is not served: what createToken calls back,
 * on the main thread. See com.stripe.android.Stripe.
 */
package com.stripe.android;

import com.stripe.android.model.Token;

public abstract class TokenCallback {

    public abstract void onError(Exception error);

    public abstract void onSuccess(Token token);
}
