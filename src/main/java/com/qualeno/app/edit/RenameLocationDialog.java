/*
 * A dialog fragment that renames one location, working from the location's ID string and current
 * name stored in its arguments. The hosting activity must implement EditLocationDialog.Callback.
 * That callback is held between onAttach and onDetach and supplies the Client when OK is pressed.
 * OK trims the entered text and renames the location only when the name changed and the location
 * is found and reachable; otherwise a toast reports it as unreachable. Two extra rows in the
 * layout open NestActivity and VacationActivity for the same location ID.
 */
package com.qualeno.app.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.beta.R;

public final class RenameLocationDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = RenameLocationDialog.class.getName();

    /**
     * Argument keys prefixed with the class name; the ID is stored as a LUID string and parsed
     * back into a LUID in onClick.
     */
    final static String EXTRA_ID = TAG + ".id";
    final private static String EXTRA_NAME = TAG + ".name";

    /**
     * Starts as the no-op callback and is reset to it on detach, so the field is never null;
     * onClick also handles a null Client.
     */
    private EditLocationDialog.Callback callback = EditLocationDialog.NO_OP_CALLBACK;

    /**
     * Set by ButterKnife.inject in onCreateDialog and cleared by ButterKnife.reset in
     * onDestroyView.
     */
    @InjectView (R.id.name) TextView name;

    public static RenameLocationDialog newInstance(Location location) {
        Bundle args = new Bundle();
        args.putString(EXTRA_ID, location.getID().toString());
        args.putString(EXTRA_NAME, location.getName());

        RenameLocationDialog dialog = new RenameLocationDialog();
        dialog.setArguments(args);

        return dialog;
    }


    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement the callback, so
        // misuse fails at attach time.
        this.callback = (EditLocationDialog.Callback) activity;
    }

    @Override
    public final void onDetach() {
        this.callback = EditLocationDialog.NO_OP_CALLBACK;
        super.onDetach();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.edit_rename);

        View root = LayoutInflater.from(activity).inflate(R.layout.fragment_edit_rename_dialog, null);
        // Binds the name field from the inflated root before it is filled below and focused in
        // onResume.
        ButterKnife.inject(this, root);

        // Only a fresh dialog gets the stored name; after recreation, text the user typed is not
        // overwritten.
        if (savedInstanceState == null) {
            name.setText(getArguments().getString(EXTRA_NAME));
        }

        LinearLayout nestButton = (LinearLayout)root.findViewById(R.id.nest_button);
        nestButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LifxApplication
                                .getAnalytics(getActivity())
                                .track("Opened Nest", null, new Object[0]);
                        // Passes the ID string as the extra that NestActivity requires; without it
                        // NestActivity throws during onCreate.
                        startActivity(
                                new Intent(getActivity(), NestActivity.class)
                                        .putExtra(
                                                NestActivity.EXTRA_LOCATION,
                                                getArguments().getString(EXTRA_ID)
                                        )
                        );
                    }
                }
        );

        LinearLayout vacationButton = (LinearLayout)root.findViewById(R.id.vacation_button);
        vacationButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LifxApplication
                                .getAnalytics(getActivity())
                                .track("Opened Vacation", null, new Object[0]);
                        startActivity(
                                new Intent(getActivity(), VacationActivity.class)
                                        .putExtra(
                                                VacationActivity.extraLocation,
                                                getArguments().getString(EXTRA_ID)
                                        )
                        );
                    }
                }
        );

        // Cancel has no listener, so only OK reaches onClick.
        return builder.setView(root)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public final void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Raises the keyboard for the name field each time the fragment resumes.
        ViewUtil.showKeyboard(this, name);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (which) {

            case Dialog.BUTTON_POSITIVE:

                // Trimming means "  Kitchen " compares equal to a stored "Kitchen", so spaces
                // alone cause no rename.
                String name = this.name.getText().toString().trim();

                // An unchanged name closes the dialog without touching the client.
                if (!name.equals(getArguments().getString(EXTRA_NAME))) {

                    Client client = this.callback.getClient();
                    // A missing Client and an ID that is not found both leave location null, which
                    // leads to the unreachable toast.
                    Location location = (client != null) ? client.getLocation(new LUID(
                            getArguments().getString(EXTRA_ID))) : null;

                    if ((location != null) && DisplayUtil.isEntityReachable(location)) {
                        LifxApplication
                                .getAnalytics(getActivity())
                                .track("Renamed Location", null, new Object[0]);
                        location.setName(name, null);
                    }
                    else {
                        Toast.makeText(getActivity(), R.string.edit_error_unreachable_location, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public final void onDismiss(DialogInterface di) {
        super.onDismiss(di);
    }
}
