/*
 * show makes the calling fragment the target and passes no arguments, so the fields start empty
 * each time. The positive button reads the four fields into a Stripe Card. It hands the card to
 * the target when the target implements OnCreditCardSelectedListener; otherwise the card is
 * dropped.
 */
package com.qualeno.app.store.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;
import com.stripe.android.model.Card;

/**
 * Asks for the card number, expiry month and year, and CVC. The target fragment gets the card as
 * entered; the checkout validates it. A month or year that is not a number is left out.
 */
public class CreditCardDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface OnCreditCardSelectedListener {
        void onCreditCardSelected(Card card);
    }

    /**
     * Bound in onCreateDialog and read in onClick.
     */
    private TextView numberView;
    private TextView expMonthView;
    private TextView expYearView;
    private TextView cvcView;

    public static void show(Fragment from) {
        CreditCardDialog dialog = new CreditCardDialog();
        dialog.setTargetFragment(from, 0);
        dialog.show(from.getFragmentManager(), "card");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_store_card, null);
        numberView = ButterKnife.findById(root, R.id.card_number);
        expMonthView = ButterKnife.findById(root, R.id.card_exp_month);
        expYearView = ButterKnife.findById(root, R.id.card_exp_year);
        cvcView = ButterKnife.findById(root, R.id.card_cvc);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.store_card_hint)
                .setView(root)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The number and CVC are only trimmed, and they are passed on even when empty.
        Card card = new Card(numberView.getText().toString().trim(), number(expMonthView),
                number(expYearView), cvcView.getText().toString().trim());
        Fragment target = getTargetFragment();
        // Cancel has no listener, so it sends nothing to the target.
        if (target instanceof OnCreditCardSelectedListener) {
            ((OnCreditCardSelectedListener) target).onCreditCardSelected(card);
        }
    }

    /**
     * One to four digits, so Integer.valueOf cannot overflow: "07" gives 7, while "", "7a" or
     * "12345" give null.
     */
    private static Integer number(TextView view) {
        String text = view.getText().toString().trim();
        return text.matches("[0-9]{1,4}") ? Integer.valueOf(text) : null;
    }
}
