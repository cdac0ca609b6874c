/*
 * show passes the current email, which fills the field on first creation. The positive button
 * trims the text and checks it against Patterns.EMAIL_ADDRESS. It hands the result to the target
 * fragment if the target implements OnEmailSelectedListener.
 */
package com.qualeno.app.store.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;

/**
 * Asks for the email address the order confirmation goes to. The target fragment gets the
 * address, or null when what was entered is not an email address.
 */
public class EmailDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface OnEmailSelectedListener {
        void onEmailSelected(String email);
    }

    private static final String ARG_EMAIL = EmailDialog.class.getName() + ".email";

    private TextView emailView;

    public static void show(Fragment from, String email) {
        Bundle args = new Bundle();
        // May be null, which leaves the field empty.
        args.putString(ARG_EMAIL, email);

        EmailDialog dialog = new EmailDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(from, 0);
        dialog.show(from.getFragmentManager(), "email");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_store_email, null);
        emailView = ButterKnife.findById(root, R.id.email);
        // The argument is not applied again after a recreation.
        if (savedInstanceState == null) {
            emailView.setText(getArguments().getString(ARG_EMAIL));
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.store_email_hint)
                .setView(root)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text is trimmed first, so spaces around it do not fail the match.
        String email = emailView.getText().toString().trim();
        Fragment target = getTargetFragment();
        if (target instanceof OnEmailSelectedListener) {
            ((OnEmailSelectedListener) target).onEmailSelected(
                    Patterns.EMAIL_ADDRESS.matcher(email).matches() ? email : null);
        }
    }
}
