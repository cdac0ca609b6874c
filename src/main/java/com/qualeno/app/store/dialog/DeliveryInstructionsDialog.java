/*
 * show passes the current instructions, which fill the field on first creation. The positive
 * button sends the trimmed text to the target fragment if the target implements
 * OnInstructionsChangedListener. Cancel sends nothing, so the target keeps what it had.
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

/**
 * Asks for instructions for the courier. They are optional: the target fragment gets whatever was
 * entered, trimmed, which may be empty.
 */
public class DeliveryInstructionsDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface OnInstructionsChangedListener {
        void onInstructionsChanged(String instructions);
    }

    private static final String ARG_INSTRUCTIONS = DeliveryInstructionsDialog.class.getName() + ".instructions";

    /**
     * Bound in onCreateDialog and read in onClick.
     */
    private TextView instructionsView;

    public static void show(Fragment from, String instructions) {
        Bundle args = new Bundle();
        // A null value shows as an empty field.
        args.putString(ARG_INSTRUCTIONS, instructions);

        DeliveryInstructionsDialog dialog = new DeliveryInstructionsDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(from, 0);
        dialog.show(from.getFragmentManager(), "instructions");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_store_instructions, null);
        instructionsView = ButterKnife.findById(root, R.id.instructions);
        // The argument is not set again after a recreation.
        if (savedInstanceState == null) {
            instructionsView.setText(getArguments().getString(ARG_INSTRUCTIONS));
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.store_instructions_hint)
                .setView(root)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Fragment target = getTargetFragment();
        // A target that does not implement the listener gets nothing.
        if (target instanceof OnInstructionsChangedListener) {
            ((OnInstructionsChangedListener) target).onInstructionsChanged(
                    instructionsView.getText().toString().trim());
        }
    }
}
