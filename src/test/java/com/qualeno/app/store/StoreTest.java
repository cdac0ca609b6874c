/*
 * Drives the store screens in Robolectric from the inventory list, through an item's options, to
 * the checkout form and its purchase. setUp builds a fresh StoreActivity for each test, and
 * tearDown takes it through pause, stop and destroy. The helpers look up the fragment now in the
 * content container on every call, because each step replaces it. After every click they drain the
 * main looper, so posted fragment transactions and dialogs have happened before the next
 * assertion. openCheckout brings each test to a visible checkout form, and fillIn enters values
 * that enable the buy button.
 */
package com.qualeno.app.store;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.qualeno.lifx.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** The store from its list to the purchase, which the billing stand-in declines. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private ActivityController<StoreActivity> controller;
    private StoreActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(StoreActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Looked up again on each call because the list, item and checkout steps each put a different
     * fragment in the content container, so a kept reference would point at a replaced fragment.
     */
    private Fragment content() {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private View view(int id) {
        return content().getView().findViewById(id);
    }

    /**
     * String.valueOf turns the CharSequence into a String, so assertEquals compares by content
     * rather than against a Spannable or other CharSequence type.
     */
    private String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    /** The four-bulb pack, gray, screw cap for North America, three of them, on to checkout. */
    private void openCheckout() throws Exception {
        ListView list = ((InventoryListFragment) content()).getListView();
        // The adapter must reach four entries, counted as one plus two plus one, before position 2
        // is clicked, so the click never lands on a list that is still being filled.
        waitFor("both items listed", () -> list.getAdapter().getCount() == 1 + 2 + 1);
        list.performItemClick(null, 2, 0);
        // Runs the transaction the click posted, so the item fragment is in place for the
        // assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(content() instanceof ViewItemFragment);
        assertEquals("Four bulbs", text(R.id.material_header_text_1));
        // Options are found by tag, with the enum value itself as the tag, rather than by view id.
        view(R.id.body_colors).findViewWithTag(BodyColor.Gray).performClick();
        view(R.id.cap_types).findViewWithTag(CapType.EdisonNA).performClick();
        ((NumberPicker) view(R.id.quantity)).setValue(3);
        view(R.id.btn_checkout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(content() instanceof CheckoutFragment);
        // The checkout fragment is in place before its form is shown, so callers wait for the form
        // to become visible before pressing any of its buttons.
        waitFor("the form", () -> view(R.id.form).getVisibility() == View.VISIBLE);
    }

    /** Opens the dialog behind the button, fills its fields in and presses OK. */
    private void enter(int button, String tag, Object... fields) {
        // Idling after the click lets the DialogFragment be added, so findFragmentByTag can find
        // it under the given tag.
        view(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
        // Fields come in pairs of a view id, boxed as Integer, and its value, so their count must
        // be even; an odd count makes fields[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            View field = dialog.findViewById((Integer) fields[i]);
            // CheckBox is tested first because it is itself a TextView; a CheckBox takes a
            // Boolean, and any other field must get a String or the cast fails.
            if (field instanceof CheckBox) {
                ((CheckBox) field).setChecked((Boolean) fields[i + 1]);
            } else {
                ((TextView) field).setText((String) fields[i + 1]);
            }
        }
        // Pressing the positive button and then idling lets the dialog's values reach the checkout
        // before the caller asserts on them.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Computed once, when the class loads, as the current year plus one, so a run in year Y enters
     * Y + 1 and the card's expiry is never in the past.
     */
    private static final String NEXT_YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);

    private void fillIn() {
        enter(R.id.btn_email, "email", R.id.email, "ada@example.com");
        enter(R.id.btn_billing_address, "address", R.id.first_name, "Ada", R.id.last_name, "Byron",
                R.id.address_line_1, "12 Lamp Street", R.id.city, "Springfield", R.id.state, "OR",
                R.id.postal_code, "97477", R.id.country, "United States", R.id.phone, "5550100");
        // Only the checkbox is set for shipping, which the later assertion shows as "Same as
        // billing address".
        enter(R.id.btn_shipping_address, "address", R.id.same_as_billing, true);
        enter(R.id.btn_credit_card, "card", R.id.card_number, "4242424242424242", R.id.card_exp_month, "12",
                R.id.card_exp_year, NEXT_YEAR, R.id.card_cvc, "123");
        enter(R.id.btn_instructions, "instructions", R.id.instructions, "Leave it at the door");
    }

    @Test
    public void anItemsChoicesGiveTheCheckoutItsPrice() throws Exception {
        openCheckout();

        // 1049.97 is 3 × 349.99, matching the quantity of three chosen in openCheckout; the wait
        // is needed because the cost appears after the form does.
        waitFor("the cost counted up", () -> text(R.id.cost).equals("$1049.97"));
        // The subtotal equals the total here, so nothing is added on top of the items at this
        // stage.
        assertEquals("$1049.97", text(R.id.cost_subtotal));
    }

    @Test
    public void everyFieldMustBeFilledInAndValid() throws Exception {
        openCheckout();
        // The buy button starts disabled while every field is still empty.
        assertFalse(view(R.id.btn_buy).isEnabled());

        // An address with nothing after the at sign must leave the email's valid marker invisible.
        enter(R.id.btn_email, "email", R.id.email, "ada@");
        assertEquals(View.INVISIBLE, view(R.id.email_valid).getVisibility());
        // Only the two names are given, so the billing address is incomplete and stays marked
        // invalid.
        enter(R.id.btn_billing_address, "address", R.id.first_name, "Ada", R.id.last_name, "Byron");
        assertEquals(View.INVISIBLE, view(R.id.billing_address_valid).getVisibility());
        assertFalse(view(R.id.btn_shipping_address).isEnabled());
        // This number differs from the one in fillIn only in its last digit, and it must be
        // rejected even with a future expiry and a CVC.
        enter(R.id.btn_credit_card, "card", R.id.card_number, "4242424242424241", R.id.card_exp_month, "12",
                R.id.card_exp_year, NEXT_YEAR, R.id.card_cvc, "123");
        assertEquals(View.INVISIBLE, view(R.id.credit_card_valid).getVisibility());
        assertFalse(view(R.id.btn_buy).isEnabled());

        // fillIn enters every dialog again with accepted values, replacing the rejected ones.
        fillIn();
        assertEquals("ada@example.com", text(R.id.email_value));
        assertEquals("12 Lamp Street", text(R.id.billing_address_value));
        assertEquals("Same as billing address", text(R.id.shipping_address_value));
        // The masked number keeps its first two and last two digits and hides the twelve between
        // them, 16 characters in all.
        assertEquals("42************42", text(R.id.credit_card_value));
        assertEquals("Leave it at the door", text(R.id.instructions_value));
        assertTrue(view(R.id.btn_buy).isEnabled());
    }

    @Test
    public void theCardIsDeclinedAndNoOrderIsPlaced() throws Exception {
        openCheckout();
        fillIn();

        view(R.id.btn_buy).performClick();
        // The click does not show the error at once, so the wait polls until the latest alert
        // dialog is showing with the declined message.
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "The card was declined.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // No fragment is tagged "confirm", so no order confirmation followed the decline.
        assertNull(activity.getFragmentManager().findFragmentByTag("confirm"));
    }
}
