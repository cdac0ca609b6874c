package com.qualeno.app.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.qualeno.lifx.beta.R;

/**
 * Tells the user that a light, group or location belongs to another account and so can't be
 * edited here. The kind ("Light", "Group" or "Location") is named in the message.
 */
public class BulbOwnedByAnotherUserDialogFragment extends DialogFragment {
    private static final String KIND_KEY = BulbOwnedByAnotherUserDialogFragment.class.getName() + ".kind";

    /**
     * No-op for a null activity; a second call while one is showing adds no copy.
     */
    public static void show(Activity activity, String kind) {
        if (activity == null) {
            return;
        }

        FragmentManager fm = activity.getFragmentManager();
        Bundle args = new Bundle();
        args.putString(KIND_KEY, kind);

        BulbOwnedByAnotherUserDialogFragment dialog = new BulbOwnedByAnotherUserDialogFragment();
        dialog.setArguments(args);

        if (fm.findFragmentByTag("bulb already owned dialog") == null) {
            dialog.show(fm, "bulb already owned dialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.owned_by_another_user_title)
                .setMessage(getString(R.string.owned_by_another_user_message, getArguments().getString(KIND_KEY).toLowerCase()))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
