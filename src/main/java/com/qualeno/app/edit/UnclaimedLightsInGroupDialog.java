/*
 * Shows a fixed message dialog, where OK only closes it and the neutral button opens a support
 * page through an ACTION_VIEW intent. show adds the dialog under a fixed tag only when no fragment
 * with that tag is present, so repeated calls do not stack copies. The arguments bundle is empty.
 */
package com.qualeno.app.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.qualeno.lifx.beta.R;

public class UnclaimedLightsInGroupDialog extends DialogFragment implements DialogInterface.OnClickListener{

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(R.string.unclaimed_bulbs_in_group)
        .setPositiveButton(R.string.ok, null)
        .setNeutralButton(R.string.updating_available_info, this);

        return builder.create();
    }

    /**
     * A null activity does nothing.
     */
    public static void show(Activity source) {
        if(source != null) {
            FragmentManager fm = source.getFragmentManager();
            Bundle args = new Bundle();

            UnclaimedLightsInGroupDialog dialog = new UnclaimedLightsInGroupDialog();
            dialog.setArguments(args);

            if(fm.findFragmentByTag("UNCALIMED_LIGHTS_IN_GROUP") == null) {
                dialog.show(fm, "UNCALIMED_LIGHTS_IN_GROUP");
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Once the fragment has detached, getActivity returns null and the click does nothing.
        Context c = getActivity();
        if(c != null) {
            c.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://hosted.app.example/applinks/v2/support/cant-edit-guest-group")));
        }
    }
}
