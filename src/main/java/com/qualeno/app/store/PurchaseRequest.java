/*
 * Holds one purchase order: product and quantity, contact and shipping details, and the Stripe
 * payment token ID. The constructor fills everything except the token, which setStripeToken adds
 * later.
 */
package com.qualeno.app.store;

import com.stripe.android.model.Token;

public class PurchaseRequest {
    private String product_id;
    private int quantity;
    private String email;

    private String first_name;
    private String last_name;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String postal_code;
    private String country;
    private String phone;
    private String instructions;

    private String stripeToken;

    public PurchaseRequest(String product_id, int quantity, String email, String first_name, String last_name,
                           String address1, String address2, String city, String state, String postal_code, String country,
                           String phone, String instructions) {
        this.product_id = product_id;
        this.quantity = quantity;
        this.email = email;
        this.first_name = first_name;
        this.last_name = last_name;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.postal_code = postal_code;
        this.country = country;
        this.phone = phone;
        this.instructions = instructions;
    }

    /**
     * Only the token's ID string is kept, not the Token object itself; until this is called,
     * stripeToken stays null.
     */
    public void setStripeToken(Token token) {
        this.stripeToken = token.getId();
    }
}
