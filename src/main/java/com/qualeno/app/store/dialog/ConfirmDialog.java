/*
 * newInstance puts the email in the arguments; the message shows it, and OK finishes the activity.
 */
package com.qualeno.app.store.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.qualeno.lifx.beta.R;

/**
 * Tells the customer the order went through and where its confirmation is sent. OK leaves the
 * store.
 */
public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String ARG_EMAIL = ConfirmDialog.class.getName() + ".email";

    public static ConfirmDialog newInstance(String email) {
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is not cancelable, so back and touches outside cannot close it; OK is the
        // only way out.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.store_confirm_title)
                .setMessage(getString(R.string.store_confirm_message, getArguments().getString(ARG_EMAIL)))
                .setPositiveButton(R.string.ok, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached, and then there is nothing to finish.
        if (activity != null) {
            activity.finish();
        }
    }
}
