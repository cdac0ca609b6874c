/*
 * Binds the checkout layout's views to CheckoutFragment's fields, wires its click handlers, and
 * later clears those fields. inject looks up each view by id in the source and assigns it to the
 * matching field, casting where the field is a TextView or ViewGroup. It also attaches listeners
 * that either call back into the fragment or open an editing dialog fed from the fragment's
 * current email, addresses or instructions. reset nulls every field inject assigned, so the
 * fragment keeps no views once reset has run.
 */
package com.qualeno.app.store;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.app.store.dialog.AddressDialog;
import com.qualeno.app.store.dialog.CreditCardDialog;
import com.qualeno.app.store.dialog.DeliveryInstructionsDialog;
import com.qualeno.app.store.dialog.EmailDialog;
import com.qualeno.lifx.beta.R;

public class CheckoutFragment$$ViewInjector {
  /**
   * The listeners below read target's fields when a click happens, not when inject runs, so any
   * later change to email, addresses or instructions reaches the dialogs.
   */
  public static void inject(ButterKnife.Finder finder, final com.qualeno.app.store.CheckoutFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_buy, "field 'buyButton' and method 'startTransaction'");
    // The buy button is both stored on the fragment and given a listener, so one lookup serves
    // both.
    target.buyButton = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public final void onClick(
          android.view.View clicked
        ) {
          target.startTransaction();
        }
      });
    view = finder.findRequiredView(source, R.id.footer_text, "field 'footerText'");
    target.footerText = view;
    view = finder.findRequiredView(source, R.id.summary_header, "field 'summaryHeader'");
    target.summaryHeader = view;
    view = finder.findRequiredView(source, R.id.cost, "field 'costTotal'");
    // Fields typed TextView or ViewGroup need a cast; a view of another type at that id would
    // throw ClassCastException here.
    target.costTotal = (TextView) view;
    view = finder.findRequiredView(source, R.id.cost_subtotal, "field 'costSubtotal'");
    target.costSubtotal = (TextView) view;
    view = finder.findRequiredView(source, R.id.email_value, "field 'displayEmail'");
    target.displayEmail = (TextView) view;
    view = finder.findRequiredView(source, R.id.email_valid, "field 'validEmail'");
    target.validEmail = view;
    view = finder.findRequiredView(source, R.id.billing_address_value, "field 'displayBilling'");
    target.displayBilling = (TextView) view;
    view = finder.findRequiredView(source, R.id.billing_address_valid, "field 'validBilling'");
    target.validBilling = view;
    view = finder.findRequiredView(source, R.id.btn_shipping_address, "field 'shippingButton' and method 'editShipping'");
    target.shippingButton = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public final void onClick(
          android.view.View clicked
        ) {
          // Unlike the billing button further down, the shipping dialog gets the billing address
          // alongside the current shipping address.
          AddressDialog.show(target, AddressDialog.Type.Shipping, target.billingAddress, target.shippingAddress);
        }
      });
    view = finder.findRequiredView(source, R.id.shipping_address_value, "field 'displayShipping'");
    target.displayShipping = (TextView) view;
    view = finder.findRequiredView(source, R.id.shipping_address_valid, "field 'validShipping'");
    target.validShipping = view;
    view = finder.findRequiredView(source, R.id.credit_card_value, "field 'displayCard'");
    target.displayCard = (TextView) view;
    view = finder.findRequiredView(source, R.id.credit_card_valid, "field 'validCard'");
    target.validCard = view;
    view = finder.findRequiredView(source, R.id.instructions_value, "field 'displayInstructions'");
    target.displayInstructions = (TextView) view;
    view = finder.findRequiredView(source, R.id.action_bar, "field 'fakeActionBar'");
    target.fakeActionBar = view;
    view = finder.findRequiredView(source, R.id.form, "field 'form'");
    target.form = (ViewGroup) view;
    // The email, billing, card and instructions buttons are needed only for their listeners, so
    // they are not stored on the fragment and reset has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.btn_email, "method 'editEmail'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public final void onClick(
          android.view.View clicked
        ) {
          EmailDialog.show(target, target.email);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_billing_address, "method 'editBilling'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public final void onClick(
          android.view.View clicked
        ) {
          AddressDialog.show(target, AddressDialog.Type.Billing, null, target.billingAddress);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_credit_card, "method 'editCreditCard'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public final void onClick(
          android.view.View clicked
        ) {
          // No current card is passed, so the card dialog opens with only the fragment.
          CreditCardDialog.show(target);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_instructions, "method 'editInstructions'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public final void onClick(
          android.view.View clicked
        ) {
          DeliveryInstructionsDialog.show(target, target.instructions);
        }
      });
  }

  /**
   * Nulls exactly the seventeen fields inject stores; the click listeners are left attached to the
   * views themselves.
   */
  public static void reset(com.qualeno.app.store.CheckoutFragment target) {
    target.buyButton = null;
    target.footerText = null;
    target.summaryHeader = null;
    target.costTotal = null;
    target.costSubtotal = null;
    target.displayEmail = null;
    target.validEmail = null;
    target.displayBilling = null;
    target.validBilling = null;
    target.shippingButton = null;
    target.displayShipping = null;
    target.validShipping = null;
    target.displayCard = null;
    target.validCard = null;
    target.displayInstructions = null;
    target.fakeActionBar = null;
    target.form = null;
  }
}
