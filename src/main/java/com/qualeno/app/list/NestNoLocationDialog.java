/*
 * Shows an alert with a title, a message and an OK button. The static helper builds the fragment
 * and hands it to the activity's fragment manager only when no fragment under the same tag is
 * attached, so repeated calls leave one dialog on screen.
 */
package com.qualeno.app.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.qualeno.lifx.beta.R;

public class NestNoLocationDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.nest_no_location_message)
                .setTitle(R.string.nest_no_location_title)
                .setPositiveButton(R.string.ok, null);
        return builder.create();
    }

    public static void showIfNotShown(Activity activity) {
        // With no activity there is no fragment manager, so nothing is shown.
        if (activity == null) {
            return;
        }

        FragmentManager fragmentManager = activity.getFragmentManager();
        Bundle args = new Bundle();
        NestNoLocationDialog dialog = new NestNoLocationDialog();
        dialog.setArguments(args);

        if (fragmentManager.findFragmentByTag("nest no location dialog") == null) {
            dialog.show(fragmentManager, "nest no location dialog");
        }
    }
}
