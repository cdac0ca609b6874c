/*
 * Shows a single-line text prompt in an alert dialog and returns the result to a target fragment.
 * show packs the id, title, hint and initial text into the arguments and sets the caller as the
 * target. onCreateDialog then inflates the layout, binds textView and adds the fragment itself as
 * a text watcher. OK, Cancel and a dismissal all call onTextSelected on the target, with the
 * trimmed text for OK and null otherwise. The keyboard is shown on each resume and hidden on every
 * exit path.
 */
package com.qualeno.app.onboarding.customise;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.pickers.ValidatingDialogFragment;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.lifx.beta.R;

import timber.log.Timber;

public class TextInputDialog extends ValidatingDialogFragment implements DialogInterface.OnClickListener {
    private static final String CLASS_NAME = TextInputDialog.class.getName();
    private static final String ARG_ID = CLASS_NAME + ".id";
    private static final String ARG_TITLE = CLASS_NAME + ".title";
    private static final String ARG_HINT = CLASS_NAME + ".hint";
    private static final String ARG_TEXT = CLASS_NAME + ".text";

    @InjectView(android.R.id.text1) TextView textView;

    public static void show(Fragment from, int id, int title, int hint, String initialText) {
        // The check only logs a warning; the dialog is still shown, and its result is dropped if
        // the target lacks the callback.
        if (!(from instanceof TextInputDialog$OnTextSelectedListener)) {
            Timber.w("%s does not implement callback listener", from.getClass().getSimpleName());
        }

        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_HINT, hint);
        args.putString(ARG_TEXT, initialText);

        TextInputDialog dialog = new TextInputDialog();
        dialog.setArguments(args);
        // The target fragment is the only route for the result, and onClick and onCancel read it
        // back.
        dialog.setTargetFragment(from, 0);
        dialog.show(from.getFragmentManager(), "text");
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden before ButterKnife.reset clears the textView binding.
        ViewUtil.hideKeyboard(textView);
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(getArguments().getInt(ARG_TITLE));

        LayoutInflater inflater = LayoutInflater.from(activity);
        View root = inflater.inflate(R.layout.fragment_onboard_customise_text, null);
        ButterKnife.inject(this, root);

        Bundle args = getArguments();
        // The initial text is set only on first creation, so it does not overwrite text restored
        // from saved state.
        if (savedInstanceState == null) {
            textView.setText(args.getString(ARG_TEXT));
        }
        textView.addTextChangedListener(this);
        textView.setHint(args.getInt(ARG_HINT));

        return builder
            .setView(root)
            .setNegativeButton(R.string.cancel, this)
            .setPositiveButton(R.string.ok, this)
            .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtil.showKeyboard(this, textView);
    }

    public void onClick(DialogInterface dialog, int which) {
        ViewUtil.hideKeyboard(textView);

        // The text is trimmed, so "  ab " yields "ab"; any button other than the positive one
        // gives null.
        String text = (which == DialogInterface.BUTTON_POSITIVE
                ? textView.getText().toString().trim() : null);

        Fragment target = getTargetFragment();
        if (target instanceof TextInputDialog$OnTextSelectedListener) {
            ((TextInputDialog$OnTextSelectedListener) target).onTextSelected(
                    getArguments().getInt(ARG_ID), text);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ViewUtil.hideKeyboard(textView);

        Fragment target = getTargetFragment();
        if (target instanceof TextInputDialog$OnTextSelectedListener) {
            ((TextInputDialog$OnTextSelectedListener) target).onTextSelected(
                    getArguments().getInt(ARG_ID), null);
        }
    }

    @Override
    public final boolean isInputValid() {
        // Whitespace-only text counts as empty: "   " trims to length 0 and is invalid.
        return (textView.getText().toString().trim().length() > 0);
    }
}
