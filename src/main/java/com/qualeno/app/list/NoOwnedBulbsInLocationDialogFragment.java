/*
 * Shows an untitled alert with a message and an OK button. The static helper shows it through the
 * activity's fragment manager only when no fragment with its tag is attached, so repeated calls
 * never stack copies.
 */
package com.qualeno.app.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.qualeno.lifx.beta.R;

public class NoOwnedBulbsInLocationDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.no_owned_bulbs_in_location).setPositiveButton(R.string.ok, null);
        return builder.create();
    }

    public static void showIfNotShown(Activity activity) {
        if (activity == null) {
            return;
        }

        FragmentManager fragmentManager = activity.getFragmentManager();
        Bundle args = new Bundle();
        NoOwnedBulbsInLocationDialogFragment dialog = new NoOwnedBulbsInLocationDialogFragment();
        dialog.setArguments(args);

        // The tag lookup is the only duplicate guard; on a second call the newly built fragment is
        // dropped unshown.
        if (fragmentManager.findFragmentByTag("no bulbs owned in location dialog") == null) {
            dialog.show(fragmentManager, "no bulbs owned in location dialog");
        }
    }
}
