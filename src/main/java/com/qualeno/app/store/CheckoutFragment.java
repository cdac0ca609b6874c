/*
 * Runs a checkout screen that collects an email, billing and shipping addresses, a payment card
 * and delivery instructions, shows the state of each, and submits the order. Values come from
 * saved instance state if present, otherwise from default shared preferences; the card lives only
 * in instance state. Each dialog callback stores its new value, persists most of them, and calls
 * refreshDisplays, which enables buying only when email, billing, shipping and a valid card are
 * all present. startTransaction packs the card and a PurchaseRequest into a Bundle and runs
 * CheckoutTask behind a progress dialog. The task tokenizes the card with Stripe, posts the
 * request as JSON, then shows an error alert or the confirmation dialog and records analytics.
 */
package com.qualeno.app.store;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.qualeno.app.LifxApplication;
import com.qualeno.app.store.dialog.AddressDialog;
import com.qualeno.app.store.dialog.ConfirmDialog;
import com.qualeno.app.store.dialog.CreditCardDialog;
import com.qualeno.app.store.dialog.DeliveryInstructionsDialog;
import com.qualeno.app.store.dialog.EmailDialog;
import com.qualeno.app.util.Analytics;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.lifx.beta.R;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.StripeException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

import timber.log.Timber;

public class CheckoutFragment extends Fragment implements Handler.Callback,
                                                          AddressDialog.OnAddressSelectedListener,
                                                          CreditCardDialog.OnCreditCardSelectedListener,
                                                          DeliveryInstructionsDialog.OnInstructionsChangedListener,
                                                          EmailDialog.OnEmailSelectedListener {

    // Debug switch: when set, the confirmation dialog is shown whatever the purchase result
    static boolean skipPayment = false;

    /**
     * Used for preference and instance-state JSON as well as the card and request payloads that
     * CheckoutTask writes and reads.
     */
    public static final Gson gson = StoreActivity.gson;

    /**
     * Every key carries the class-name prefix, so this fragment's argument, instance-state and
     * preference entries stay apart from other entries in the same Bundle or default preferences.
     */
    private static final String keyPrefix = CheckoutFragment.class.getName();
    private static final String colorKey   = keyPrefix+".color";
    static final         String productKey = keyPrefix+".product";
    static final         String quantityKey = keyPrefix+".quantity";
    static final         String costKey   = keyPrefix+".cost";
    static final         String cardKey  = keyPrefix+".card";
    static final         String purchaseKey = keyPrefix+".purchase";
    private static final String emailKey  = keyPrefix+".email";
    private static final String shippingKey = keyPrefix+".shipping";
    private static final String billingKey = keyPrefix+".billing";
    private static final String instructionsKey = keyPrefix+".instructions";
    static final         String regionKey = keyPrefix+".region";
    static final         String bodyColorKey = keyPrefix+".body_color";
    static final         String capTypeKey = keyPrefix+".cap_type";
    static final         String bulbPackKey = keyPrefix+".bulb_pack";
    /**
     * Current checkout inputs, each possibly null until chosen; shippingAddress may also hold the
     * AddressDialog.SAME_AS_BILLING marker, which is always compared by identity.
     */
    String               email;
    Address              billingAddress;
    Address              shippingAddress;
    String               instructions;

    /**
     * These are set by ButterKnife in onViewCreated and cleared in onDestroyView, so they are null
     * outside that window; handleMessage and onPrepareOptionsMenu check for this.
     */
    @InjectView(R.id.btn_buy)                 View      buyButton;
    @InjectView(R.id.footer_text)             View      footerText;
    @InjectView(R.id.summary_header)          View      summaryHeader;
    @InjectView(R.id.cost)                    TextView  costTotal;
    @InjectView(R.id.cost_subtotal)           TextView  costSubtotal;
    @InjectView(R.id.email_value)             TextView  displayEmail;
    @InjectView(R.id.email_valid)             View      validEmail;
    @InjectView(R.id.billing_address_value)   TextView  displayBilling;
    @InjectView(R.id.billing_address_valid)   View      validBilling;
    @InjectView(R.id.btn_shipping_address)    View      shippingButton;
    @InjectView(R.id.shipping_address_value)  TextView  displayShipping;
    @InjectView(R.id.shipping_address_valid)  View      validShipping;
    @InjectView(R.id.credit_card_value)       TextView  displayCard;
    @InjectView(R.id.credit_card_valid)       View      validCard;
    @InjectView(R.id.instructions_value)    TextView    displayInstructions;
    @InjectView(R.id.action_bar)              View      fakeActionBar;
    @InjectView(R.id.form)                    ViewGroup form;

    /**
     * Keeps the entrance animation from replaying when the view is recreated while this fragment
     * instance survives.
     */
    private boolean introPlayed = false;
    private Card    card;
    /**
     * Built with this fragment as its callback, so delayed messages come back to handleMessage on
     * the thread that created the fragment.
     */
    private final Handler handler = new Handler(this);

    /**
     * color is a color resource id, resolved later through getResources().getColor. cost is in
     * hundredths of a unit, so 4999 is shown as 49.99.
     */
    public static CheckoutFragment newInstance(int color, String product, int quantity, int cost, String bodyColor, String region, String capType, String bulbPack) {

        Bundle arguments = new Bundle();
        arguments.putInt(colorKey, color);
        arguments.putString(productKey, product);
        arguments.putInt(quantityKey, quantity);
        arguments.putInt(costKey, cost);
        arguments.putString(bodyColorKey, bodyColor);
        arguments.putString(regionKey, region);
        arguments.putString(capTypeKey, capType);
        arguments.putString(bulbPackKey, bulbPack);

        CheckoutFragment fragment = new CheckoutFragment();
        fragment.setArguments(arguments);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_checkout, container, false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Instance state wins over preferences, so an entered card survives recreation even though
        // it is never written to preferences.
        if (savedInstanceState != null) {

            email = savedInstanceState.getString(emailKey);
            billingAddress = savedInstanceState.getParcelable(billingKey);
            shippingAddress = savedInstanceState.getParcelable(shippingKey);
            card = gson.fromJson(savedInstanceState.getString(cardKey), Card.class);
            instructions = savedInstanceState.getString(instructionsKey);

        } else {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            email = prefs.getString(emailKey, null);
            // The default "null" makes Gson return null when no billing address was ever saved.
            billingAddress = gson.fromJson(prefs.getString(billingKey, "null"), Address.class);
            String shipping = prefs.getString(shippingKey, null);
            if (shipping != null) {
                // A stored shipping value equal to billingKey marks "same as billing". It becomes
                // the SAME_AS_BILLING marker only when a billing address also loaded; otherwise
                // shipping is left null.
                if (shipping.equals(billingKey)) {
                    shippingAddress = billingAddress == null ? null : AddressDialog.SAME_AS_BILLING;
                } else {
                    shippingAddress = gson.fromJson(shipping, Address.class);
                }
            }
            instructions = prefs.getString(instructionsKey, null);

        }

        // Runs after both restore paths. An email guessed here is not written to preferences; only
        // onEmailSelected saves one.
        if (email == null) {

            // Try to guess email by checking for associated Google accounts
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            AccountManager mgr = AccountManager.get(getActivity());
            // The first Google account whose name matches Patterns.EMAIL_ADDRESS wins; if none
            // match, email stays null and buying stays disabled.
            Account[] accounts = mgr.getAccountsByType("com.google");
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    email = account.name;
                    break;
                }
            }

        }

        // Without this, onCreateOptionsMenu and the buy menu item would never be used.
        setHasOptionsMenu(true);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putString(emailKey, email);
        outState.putParcelable(billingKey, billingAddress);
        outState.putParcelable(shippingKey, shippingAddress);
        // A null card serializes to "null", which Gson reads back as null in onCreate.
        outState.putString(cardKey, gson.toJson(card));
        outState.putString(instructionsKey, instructions);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Must come before any use of the view fields below.
        ButterKnife.inject(this, view);

        Bundle      arguments = getArguments();
        int         color = getResources().getColor(arguments.getInt(colorKey));
        // The argument is in hundredths, so 4999 becomes 49.99f.
        float       cost = arguments.getInt(costKey) / 100.0f;

        summaryHeader.setBackgroundColor(color);

        // Fake ActionBar
        int[] colors = new int[5];
        for (int i = 0; i < 4; ++i) {
            colors[i] = color;
        }
        colors[4] = color & 0x00ffffff;

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            fakeActionBar.setBackground(gradient);
        } else {
            fakeActionBar.setBackgroundDrawable(gradient);
        }

        String string = getString(R.string.store_cost, cost);
        costTotal.setText(string);
        costSubtotal.setText(string);

        // Runs before the animation so the status icons and buy button already reflect the
        // restored values.
        refreshDisplays();

        // Animate the entrance
        if (savedInstanceState == null && !introPlayed) {

            introPlayed = true;
            form.setVisibility(View.GONE);

            AnimatorSet countCost = new AnimatorSet();
            countCost.play(ObjectAnimator.ofFloat(costTotal, costProperty,    0.0f, cost).setDuration(800))
                     .with(ObjectAnimator.ofFloat(costSubtotal, costProperty, 0.0f, cost).setDuration(600));
            countCost.setInterpolator(new DecelerateInterpolator());
            countCost.start();

            // Message 1 arrives when the longer 800 ms count ends, and handleMessage then reveals
            // the form.
            handler.sendEmptyMessageDelayed(1, 800);

        }

    }

    @Override
    public boolean handleMessage(Message msg) {

        boolean handled = false;

        switch (msg.what) {
            case 1:
                if (form != null) {
                    // The form is made visible at zero alpha so it gets laid out without showing
                    // before the fade starts.
                    form.setAlpha(0.0f);
                    form.setVisibility(View.VISIBLE);
                    // Waits for layout because form.getHeight() is 0 until the form has been
                    // measured.
                    form.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            ViewGroup container = (ViewGroup)form.getParent();
                            // Shifts the parent up by the form's height; for example, a 300 px
                            // form gives -300. It is then animated back to 0 while the form fades
                            // in over 500 ms.
                            container.setTranslationY(-form.getHeight());

                            if (Build.VERSION.SDK_INT >= 16) {
                                // The listener is removed first so later layout passes do not
                                // restart the animation; the method was renamed in API 16.
                                form.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                form.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            AnimatorSet animation = new AnimatorSet();
                            ObjectAnimator alpha = ObjectAnimator.ofFloat(form, View.ALPHA, 0.0f, 1.0f);
                            alpha.setInterpolator(new AccelerateInterpolator());
                            ObjectAnimator verticalThrow = ObjectAnimator.ofFloat(container, View.TRANSLATION_Y, 0.0f);
                            verticalThrow.setInterpolator(new AccelerateDecelerateInterpolator());
                            animation.play(verticalThrow).with(alpha);
                            animation.setDuration(500);
                            animation.start();

                        }
                    });
                    handled = true;
                }
                break;
        }

        return handled;

    }

    @Override
    public void onDestroyView() {
        // Clears the view fields, so later handler messages and menu preparation see null.
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.store_checkout, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu item mirrors the button's enabled state. refreshDisplays calls
        // invalidateOptionsMenu so this runs again after each change; with no view, the item is
        // left as it is.
        if (buyButton != null) {
            MenuItem buyItem = menu.findItem(R.id.action_buy);
            buyItem.setEnabled(buyButton.isEnabled());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {

            case R.id.action_buy:
                // The menu item takes the same path as the buy button.
                startTransaction();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);

        }

        return handled;

    }

    @OnClick(R.id.btn_buy)
    public final void startTransaction() {

        Card paymentCard = new Card.Builder(card.getNumber(), card.getExpMonth(), card.getExpYear(), card.getCVC())
                                   .name(String.format("%s %s", billingAddress.getAddressLine(0), billingAddress.getAddressLine(1)))
                                   .addressLine1(billingAddress.getAddressLine(2))
                                   .addressLine2(billingAddress.getAddressLine(3))
                                   .addressCity(billingAddress.getLocality())
                                   .addressZip(billingAddress.getPostalCode())
                                   .addressCountry(billingAddress.getCountryName())
                                   .addressState(billingAddress.getAdminArea())
                                   .build();

        Address orderAddress;
        // The identity check swaps the marker for the real billing address, so the order always
        // carries a concrete address.
        if (shippingAddress == AddressDialog.SAME_AS_BILLING) {
            orderAddress = billingAddress;
        } else {
            orderAddress = shippingAddress;
        }

        // Product and quantity come from the fragment arguments. The address goes in line by line,
        // in order 0 to 3, followed by locality, admin area, postal code and country.
        Bundle args = CheckoutTask.buildArguments(paymentCard, new PurchaseRequest(
                getArguments().getString(productKey),
                getArguments().getInt(quantityKey),
                email,
                orderAddress.getAddressLine(0), orderAddress.getAddressLine(1),
                orderAddress.getAddressLine(2), orderAddress.getAddressLine(3),
                orderAddress.getLocality(), orderAddress.getAdminArea(), orderAddress.getPostalCode(), orderAddress.getCountryName(),
                orderAddress.getPhone(), instructions
        ));

        // CheckoutTask later looks for this fragment as the dialog's target fragment in
        // onPostExecute.
        ProgressDialog.show(this, CheckoutTask.class, args, false);

    }

    private void refreshDisplays() {

        boolean enabled = true;

        displayEmail.setText(email);

        if (email != null) {
            validEmail.setVisibility(View.VISIBLE);
        } else {
            enabled = false;
            validEmail.setVisibility(View.INVISIBLE);
        }

        if (billingAddress == null || billingAddress.getMaxAddressLineIndex() < 2) {
            displayBilling.setText(null);
            validBilling.setVisibility(View.INVISIBLE);
            shippingButton.setEnabled(false);
            enabled = false;
        } else {
            displayBilling.setText(billingAddress.getAddressLine(2));
            validBilling.setVisibility(View.VISIBLE);
            shippingButton.setEnabled(true);
        }

        if (shippingAddress == AddressDialog.SAME_AS_BILLING) {
            displayShipping.setText(R.string.store_address_use_billing);
            validShipping.setVisibility(View.VISIBLE);
        } else if (shippingAddress == null || shippingAddress.getMaxAddressLineIndex() < 2) {
            // A different hint tells the user billing has to be chosen before shipping.
            if (billingAddress == null) {
                displayShipping.setText(R.string.store_address_no_billing);
            } else {
                displayShipping.setText(null);
            }
            validShipping.setVisibility(View.INVISIBLE);
            enabled = false;
        } else {
            displayShipping.setText(shippingAddress.getAddressLine(2));
            validShipping.setVisibility(View.VISIBLE);
        }

        // Masking keeps the first and last two digits and replaces the rest, so a 16-digit number
        // shows 2 digits, 12 asterisks and 2 digits.
        if ((card != null) && card.validateCard()) {

            String cardNumber = card.getNumber();
            int length = cardNumber.length();
            StringBuilder masked = new StringBuilder();
            masked.append(cardNumber.substring(0, 2));
            for (int i = 0; i < length - 4; ++i) {
                masked.append('*');
            }
            masked.append(cardNumber.substring(length - 2, length));
            displayCard.setText(masked);
            validCard.setVisibility(View.VISIBLE);

        } else {
            displayCard.setText(null);
            validCard.setVisibility(View.INVISIBLE);
            enabled = false;
        }

        if ((instructions != null) && (instructions.length() > 0)) {
            displayInstructions.setText(instructions);
        } else {
            displayInstructions.setText(R.string.store_instructions_none);
        }

        // The footer hint shows only while buying is disabled.
        buyButton.setEnabled(enabled);
        footerText.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);

        // Triggers onPrepareOptionsMenu so the menu's buy item follows the button.
        getActivity().invalidateOptionsMenu();

    }

    @Override
    public final void onEmailSelected(String email) {
        this.email = email;
        // The email is persisted so onCreate can restore it without guessing from accounts.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(emailKey, email).apply();
        refreshDisplays();
        LifxApplication.getAnalytics(getActivity()).track("Buy Bulbs Checkout - Email", null, new Object[0]);
    }

    @Override
    public final void onAddressSelected(AddressDialog.Type type, Address address) {

        switch (type) {
            case Billing:
                billingAddress = address;
                // Saved as Gson JSON, which onCreate parses back into an Address.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(billingKey, gson.toJson(billingAddress)).apply();
                LifxApplication.getAnalytics(getActivity()).track("Buy Bulbs Checkout - Billing Address", null, new Object[0]);
                break;
            case Shipping:
                shippingAddress = address;
                LifxApplication.getAnalytics(getActivity()).track("Buy Bulbs Checkout - Shipping Address", null, new Object[0]);
                if (shippingAddress == AddressDialog.SAME_AS_BILLING) {
                    // The marker is stored as the billingKey string rather than JSON; onCreate
                    // recognizes it.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(shippingKey, billingKey).apply();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(shippingKey, gson.toJson(shippingAddress)).apply();
                }
                break;
        }

        refreshDisplays();

    }

    @Override
    public final void onCreditCardSelected(Card card) {
        // Unlike the other inputs, the card is not written to preferences; only
        // onSaveInstanceState keeps it.
        this.card = card;
        refreshDisplays();
    }

    @Override
    public final void onInstructionsChanged(String instructions) {
        this.instructions = instructions;
        // Persisted and redisplayed, but instructions never change whether buying is enabled.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(instructionsKey, instructions).apply();
        refreshDisplays();
    }

    /**
     * An animatable float kept in the view's tag_cost tag. get returns 0 when the tag is unset.
     * set always stores the tag but rewrites the text only while an activity is attached, so
     * frames that arrive after detachment do not call getString.
     */
    private Property<TextView, Float> costProperty = new Property<TextView, Float>(Float.class, "cost") {
        @Override
        public Float get(TextView object) {
            Float cost = (Float)object.getTag(R.id.tag_cost);
            return cost == null ? 0.0f : cost;
        }
        @Override
        public void set(TextView costView, Float cost) {
            Activity activity = getActivity();
            if (activity != null) {
                costView.setText(activity.getString(R.string.store_cost, cost));
            }
            costView.setTag(R.id.tag_cost, cost);
        }
    };

    /**
     * Used both on success and when skipPayment is set.
     */
    final void showConfirmDialog() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(email);
        dialog.show(getFragmentManager(), "confirm");
    }

    /**
     * postPurchase blocks until a token callback is posted through the handler created in
     * onPreExecute, so runTask has to run on a different thread from onPreExecute.
     */
    public static final class CheckoutTask extends ProgressDialog.ProgressTask {

        /**
         * Handler() binds to the looper of the thread running onPreExecute, which is where
         * createToken is invoked.
         */
        private Handler handler;
        /**
         * Set either by the token error callback or by an exception caught in postPurchase, and
         * read in onPostExecute to pick the alert.
         */
        Exception error;

        /**
         * Both values travel as JSON strings under the fragment's card and purchase keys.
         */
        public static Bundle buildArguments(Card card, PurchaseRequest request) {
            Bundle args = new Bundle();
            args.putString(CheckoutFragment.cardKey, gson.toJson(card));
            args.putString(CheckoutFragment.purchaseKey, gson.toJson(request));
            return args;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            handler = new Handler();
        }

        @Override
        public Object runTask(Bundle args) {
            return postPurchase(args);
        }

        @Override
        protected void onPostExecute(Object result) {

            final BackendResponse response = (BackendResponse)result;

            super.onPostExecute(response);

            final ProgressDialog     dialog = waitForDialog(500);
            // Nothing is shown if no dialog is obtained or the fragment is gone.
            if (dialog == null) return;
            dialog.dismiss();

            Fragment f = dialog.getTargetFragment();
            if (!(f instanceof CheckoutFragment)) return;

            final CheckoutFragment     fragment = (CheckoutFragment)f;
            final Exception            exception = error;
            final Activity             activity = fragment.getActivity();

            if (activity == null) return;

            // Shows confirmation without any success analytics, whatever the result was.
            if (skipPayment) {

                fragment.showConfirmDialog();
                return;

            } else if (exception instanceof StripeException) {

                LifxApplication.getAnalytics(activity).track("Buy Bulbs Checkout - Token Fail", null, new Object[0]);

                new AlertDialog.Builder(activity)
                               .setTitle(R.string.store_error_title)
                               .setNeutralButton(R.string.ok, null)
                               .setMessage((exception instanceof APIConnectionException) ?
                                          R.string.store_error_network :
                                          R.string.store_error_card)
                               .show();
                return;

            } else if (response != null) {

                if (response.isError()) {

                    // The backend's own message is shown to the user as is.
                    Timber.d("Error in purchase request: %s", response.getMessage());
                    LifxApplication.getAnalytics(activity).track("Buy Bulbs Checkout - Order Fail");

                    new AlertDialog.Builder(activity)
                                   .setTitle(R.string.store_error_title)
                                   .setNeutralButton(R.string.ok, null)
                                   .setMessage(response.getMessage())
                                   .show();
                    return;
                }

            } else {

                // Reached when the response is null and error is not a Stripe exception, as after
                // the IO, JSON or interrupt failures caught in postPurchase.
                LifxApplication.getAnalytics(activity).track("Buy Bulbs Checkout - Order Fail");

                new AlertDialog.Builder(activity)
                               .setTitle(R.string.store_error_title)
                               .setNeutralButton(R.string.ok, null)
                               .setMessage(R.string.store_error_network)
                               .show();
                return;

            }

            // Success!
            fragment.showConfirmDialog();

            Bundle    arguments = fragment.getArguments();
            // Converts hundredths to a whole amount, so 4999 becomes 49.99.
            double    revenue = arguments.getInt(costKey) / 100.0;

            LifxApplication.getAnalytics(activity).track("Buy Bulbs Checkout - Complete",
                                                         "payment_type",  "stripe",
                                                         "product_id",    arguments.getString(productKey),
                                                         "region",        arguments.getString(regionKey),
                                                         "color",         arguments.getString(bodyColorKey),
                                                         "cap_type",      arguments.getString(capTypeKey),
                                                         "type",          "a21",
                                                         "quantity",      arguments.getInt(quantityKey),
                                                         "order_total",   revenue,
                                                         "bulb_pack",     arguments.getString(bulbPackKey));

            String firstName = fragment.billingAddress.getAddressLine(0);
            String lastName = fragment.billingAddress.getAddressLine(1);
            Analytics analytics = LifxApplication.getAnalytics(activity);
            // The Mixpanel profile and charge are recorded only when analytics holds a Mixpanel
            // instance.
            if (analytics.mixpanel != null) {
                MixpanelAPI.People people = analytics.mixpanel.getPeople();
                people.set("$first_name", firstName);
                people.set("$last_name", lastName);
                people.trackCharge(revenue, null);
            }

        }

        private BackendResponse postPurchase(Bundle args) {

            Reader                     reader = null;
            AndroidHttpClient          http = null;

            // Shows the processing text before the blocking steps start.
            publishResource(R.string.store_processing);

            try {

                final Stripe    stripe = new Stripe("YOUR_STRIPE_PUBLISHABLE_KEY");

                Timber.d(args.getString(CheckoutFragment.purchaseKey));
                // Card and request are rebuilt from the JSON that buildArguments wrote.
                final Card card = gson.fromJson(args.getString(CheckoutFragment.cardKey), Card.class);
                final PurchaseRequest request = gson.fromJson(args.getString(CheckoutFragment.purchaseKey), PurchaseRequest.class);

                LifxApplication.getAnalytics(context).track("Buy Bulbs Checkout - Credit Card", null, new Object[0]);

                // Tokenize the card on the main thread and block this worker until the callback arrives
                final boolean[] tokenDone = new boolean[1];
                // createToken is called on the handler's thread, while this worker waits on card
                // as the lock. Both callbacks set tokenDone and notify while holding that same
                // lock.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stripe.createToken(card, new TokenCallback() {
                            @Override
                            public void onError(Exception e) {
                                synchronized (card) {
                                    error = e;
                                    tokenDone[0] = true;
                                    card.notify();
                                }
                            }
                            @Override
                            public void onSuccess(Token token) {
                                synchronized (card) {
                                    Timber.d("Received token: %s", token.getId());
                                    request.setStripeToken(token);
                                    tokenDone[0] = true;
                                    card.notify();
                                }
                            }
                        });
                    }
                });
                synchronized (card) {
                    // The flag covers both spurious wakeups and a callback that finishes before
                    // wait is reached.
                    while (!tokenDone[0]) {
                        card.wait();
                    }
                }

                // A token failure returns null; onPostExecute then finds the Stripe exception in
                // error.
                if (error != null) return null;

                HttpPost h = new HttpPost("https://payments-backend.example/stripe");
                h.setHeader("Accept", "application/json");
                h.setHeader("Content-type", "application/json");
                // By now the request carries the token set in onSuccess, and it is sent as UTF-8
                // JSON.
                h.setEntity(new StringEntity(gson.toJson(request), "UTF-8"));

                http = AndroidHttpClient.newInstance("ExampleApp Android");

                LifxApplication.getAnalytics(context).track("Buy Bulbs Checkout - Order");

                HttpResponse response = http.execute(h);
                // A null result leads onPostExecute to its network-error branch.
                if (response == null) return null;
                reader = new InputStreamReader(response.getEntity().getContent());
                return gson.fromJson(reader, BackendResponse.class);

            } catch (com.stripe.exception.AuthenticationException e) {
                // AuthenticationException is a StripeException, so it is reported as a card error.
                // The other three caught types leave a null result and show the network error.
                error = e;
            } catch (InterruptedException e) {
                error = e;
            } catch (IOException e) {
                error = e;
            } catch (JsonSyntaxException e) {
                error = e;
            } finally {
                // Runs on every exit, including the early returns, so the reader and client are
                // always closed.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
                if (http != null) {
                    http.close();
                }
            }

            // Reached only after one of the caught exceptions.
            return null;

        }

    }

}
