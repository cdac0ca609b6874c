package com.qualeno.app.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.qualeno.lifx.beta.R;

/**
 * Shown when the light, group or location in control has no location of the user's, which
 * scenes, schedules and the linked services need.
 */
public class BulbNoLocationDialog extends DialogFragment {

    /**
     * forNest shows the thermostat's own explanation. No-op for a null activity, and no second
     * copy while one is showing.
     */
    public static void show(Activity activity, boolean forNest) {
        if (forNest) {
            NestNoLocationDialog.showIfNotShown(activity);
            return;
        }
        if (activity == null) {
            return;
        }

        FragmentManager fm = activity.getFragmentManager();
        BulbNoLocationDialog dialog = new BulbNoLocationDialog();
        dialog.setArguments(new Bundle());

        if (fm.findFragmentByTag("bulb no location dialog") == null) {
            dialog.show(fm, "bulb no location dialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.nest_no_location_title)
                .setMessage(R.string.bulb_no_location_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
