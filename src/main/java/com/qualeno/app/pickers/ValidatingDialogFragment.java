/*
 * Base for alert-dialog fragments that enable the positive button only while the subclass's
 * isInputValid returns true. The button is re-checked on resume and after each text change on
 * fields where the subclass registers this watcher.
 */
package com.qualeno.app.pickers;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

public abstract class ValidatingDialogFragment extends DialogFragment implements TextWatcher {

    private Button okButton;

    @Override
    public void onResume() {
        super.onResume();

        try {
            // A dialog that is not an AlertDialog fails here with an explanatory RuntimeException.
            okButton = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        } catch (ClassCastException e) {
            throw new RuntimeException("Validating dialog fragments should use alert dialogs",e);
        }
        updateOkButton();
    }

    /** Should return true if the input is currently valid */
    public abstract boolean isInputValid();

    private void updateOkButton() {
        // The button is null until onResume, so text changes before then are ignored.
        if (okButton != null) {
            okButton.setEnabled(isInputValid());
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateOkButton();
    }
}
