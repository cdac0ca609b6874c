package com.qualeno.app.pickers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.qualeno.lifx.beta.R;

import timber.log.Timber;

/** A dialog fragment with a NumberPicker */
public class NumberPickerFragment extends DialogFragment implements Dialog.OnClickListener {
    private static final String tag = NumberPickerFragment.class.getName();
    private static final String titleKey = tag + ".title";
    private static final String formatKey = tag + ".format";
    private static final String minKey = tag + ".min";
    private static final String maxKey = tag + ".max";
    private static final String currentKey = tag + ".current";

    private NumberPicker picker;
    private EditText editText;

    /**
     * Arguments must be present, since this reads them without a null check.
     */
    private View createPickerView(Context context, Bundle savedInstanceState) {
        picker = new NumberPicker(context);
        picker.setFocusableInTouchMode(true);

        //Get the current values of the picker
        Bundle arguments = getArguments();
        int min = arguments.getInt(minKey);
        picker.setMinValue(min);
        int max = arguments.getInt(maxKey);
        picker.setMaxValue(max);
        // A value saved in onSaveInstanceState wins over the initial one, so recreating the dialog
        // keeps the user's choice.
        Bundle current = savedInstanceState != null ? savedInstanceState : arguments;
        picker.setValue(current.getInt(currentKey));

        int formatString = arguments.getInt(formatKey);
        // A format of 0 means plain numbers; 0 is never a valid resource id.
        if (formatString != 0) {
            Resources resources = context.getResources();
            //Show formatted numbers
            //First find out if a singular/plural version is required
            boolean singularPlural = false;
            // This probe picks the formatter for every value. If the id is neither a string nor a
            // plurals resource, getQuantityString in the catch also throws and the dialog is not
            // created.
            try {
                //Just checking it doesn't throw an exception
                resources.getString(formatString);
            } catch (Resources.NotFoundException e) {
                singularPlural = true;
                //If it throws an exception then there is no string for this resource, probably
                //because a singular plural is required
                resources.getQuantityString(formatString, 0, 0);
            }

            // There is one label per value, min to max inclusive; min 1 and max 10 give 10 labels.
            // Needs max >= min, or the array size is negative and this throws.
            String[] displayedValues = new String[max - min + 1];

            int index = 0;
            if (singularPlural) {
                for (int i = min; i <= max; i++) {
                    // The number selects the plural form and is also the format argument, so 1
                    // gets the singular text.
                    displayedValues[index++] = resources.getQuantityString(formatString, i, i);
                }
            } else {
                for (int i = min; i <= max; i++) {
                    displayedValues[index++] = resources.getString(formatString, i);
                }
            }
            picker.setDisplayedValues(displayedValues);
        }

        // Without wrapping, the wheel stops at min and max.
        picker.setWrapSelectorWheel(false);

        //Poke around in the system resources to find the numberpicker_input resource,
        //which gives us the EditText. See comments below about checking for edits
        int inputId = Resources.getSystem().getIdentifier("numberpicker_input", "id", "android");

        // getIdentifier returns 0 when the id is absent. editText then stays null and only the
        // wheel value is reported.
        if (inputId != 0) {
            //Find the resource
            View numpicInput = picker.findViewById(inputId);


            //And if it is an EditText, keep it
            if (numpicInput instanceof EditText) {
                editText = (EditText)numpicInput;
            }
        }

        return picker;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(currentKey, picker.getValue());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getArguments().getInt(titleKey));

        builder.setView(createPickerView(activity, savedInstanceState));

        builder.setPositiveButton(R.string.ok, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Fragment target = getTargetFragment();

        // -1 marks "nothing usable typed". Any negative result, including a typed negative number,
        // falls back to the wheel value.
        int value = -1;
        //The user may have typed in the text, so extract the value from this,
        //rather than using the original picker value
        if (editText != null && editText.hasFocus()) {
            String valueString = editText.getText().toString();
            // Only the first space-separated token is parsed, so typed text such as "5 mins" gives
            // 5.
            String[] split = valueString.split(" ");
            if (split.length >= 0) {
                // Empty text leaves the value at -1.
                if (split[0].length() > 0) {
                    try {
                        value = Integer.parseInt(split[0]);
                    } catch (NumberFormatException e) {
                        //Just leave the value at -1
                    }
                }
            }
        }

        if (value < 0) {
            value = picker.getValue();
        }

        boolean editing = false;
        if (editText != null) {
            editing = editText.hasFocus();
        }

        Timber.d("Editing text: %b", editing);
        // The target fragment and the activity are each told if they implement the listener.
        if (target instanceof OnNumberSelectedListener) {
            ((OnNumberSelectedListener) target).onNumberSelected(value);
        }

        Activity activity = getActivity();
        if (activity instanceof OnNumberSelectedListener) {
            ((OnNumberSelectedListener) activity).onNumberSelected(value);
        }
    }
    /** The calling Fragment or Activity must implement this interface */
    public interface OnNumberSelectedListener {
        void onNumberSelected(int number);
    }

    /**
     * title is a string resource id, and formatString is a string or plurals id, or 0 for plain
     * numbers. With a null fragment no target is set.
     */
    public static NumberPickerFragment newInstance(Fragment fragment, int title, int formatString,
                                                   int min, int max, int current) {
        if (fragment != null) {
            if (!(fragment instanceof OnNumberSelectedListener)) {
                Timber.w("%s does not implement callback listener", fragment.getClass().getSimpleName());
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt(titleKey, title);
        bundle.putInt(formatKey, formatString);
        bundle.putInt(minKey, min);
        bundle.putInt(maxKey, max);
        bundle.putInt(currentKey, current);

        NumberPickerFragment result = new NumberPickerFragment();
        if (fragment != null) {
            result.setTargetFragment(fragment, 0 /*requestCode*/);
        }

        result.setArguments(bundle);

        return result;
    }
}
