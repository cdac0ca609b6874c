/*
 * Shows an alert with a fixed message, an OK button that only closes it, and a neutral button that
 * opens a link taken from a string resource. The static entry point builds the fragment and shows
 * it only when no fragment is already registered under its tag.
 */
package com.qualeno.app.list;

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

public class SceneOutOfLocationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * A null activity is ignored. The tag check means a second call while the dialog is still up
     * adds nothing, since any fragment under that tag blocks it.
     */
    public static void showOutOfLocationDialog(Activity activity) {
        if (activity == null) {
            return;
        }

        final FragmentManager fm = activity.getFragmentManager();
        Bundle arguments = new Bundle();

        final SceneOutOfLocationDialogFragment frag = new SceneOutOfLocationDialogFragment();
        frag.setArguments(arguments);

        if (fm.findFragmentByTag("bulb already owned dialog") == null) {
            frag.show(fm, "bulb already owned dialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The positive button has no listener, so tapping it only closes the dialog. Only the
        // neutral button reaches onClick below.
        builder.setMessage(R.string.scene_out_of_location)
               .setNeutralButton(R.string.updating_available_info, this)
               .setPositiveButton(R.string.ok, null);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // getActivity returns null once the fragment is detached, and then the click does nothing.
        Context context = getActivity();
        if (context != null) {

            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    // The resource text is parsed as a URI and handed to whatever activity handles
                    // ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cant_guest_scene)));
                    context.startActivity(intent);
                    break;
            }
        }
    }
}
