/*
 * Shows a date dialog whose starting date comes from an epoch-millisecond argument, or the current
 * time if that argument is absent, with an optional earliest selectable date. When the user
 * confirms, it keeps the chosen day but the time of day from the initial value, then opens
 * TimePickerFragment with the same target fragment. That time picker delivers the final result.
 * All configuration travels in the arguments bundle that newInstance fills, which onCreateDialog,
 * onResume and onDateSet read back.
 */
package com.qualeno.app.pickers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;

import com.qualeno.lifx.beta.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import timber.log.Timber;

/** A dialog fragment with a DatePickerDialog */
public class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {
    /**
     * Keys are prefixed with the full class name so they cannot clash with other entries in the
     * same bundle.
     */
    private static final String tag = DatePickerFragment.class.getName();
    private static final String initialKey = tag + ".initial";
    private static final String minKey = tag + ".min";
    private static final String includeTimeKey = tag + ".include_time";

    /** The calling Fragment or Activity must implement this interface */
    public interface OnDateSetListener {
    }

    /**
     * Both dates are epoch milliseconds. A fragment that lacks the listener only causes a logged
     * warning, and the instance is still built.
     */
    public static DatePickerFragment newInstance(Fragment fragment, long initialDate, long minDate) {
        if (fragment != null && !(fragment instanceof OnDateSetListener)) {
            Timber.w("%s does not implement callback listener",fragment.getClass().getSimpleName());
        }

        //Create a new instance with initial date (in milliseconds) and min date details
        Bundle bundle = new Bundle();
        bundle.putLong(initialKey, initialDate);
        bundle.putLong(minKey, minDate);
        // Always true here, so onResume relabels the positive button and onDateSet always chains
        // to the time picker.
        bundle.putBoolean(includeTimeKey, true);

        DatePickerFragment result = new DatePickerFragment();

        result.setArguments(bundle);
        if (fragment != null) {
            result.setTargetFragment(fragment, 0 /*requestCode*/);
        }

        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts at the current time and is replaced by the initial date only when that key is
        // present.
        final Calendar c = GregorianCalendar.getInstance();
        Bundle args = getArguments();
        //Change the view to the date specified in the arguments
        if (args != null) {
            if (args.containsKey(initialKey)) {
                c.setTimeInMillis(args.getLong(initialKey));
            }
        }

        // Calendar.MONTH is zero-based, which is the same convention DatePickerDialog expects.
        final DatePickerDialog result = new DatePickerDialog(getActivity(), this,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));

        if (args != null) {
            if (args.containsKey(minKey)) {
                result.getDatePicker().setMinDate(args.getLong(minKey));
            }
        }

        return result;
    }


    @Override
    public void onResume() {
        super.onResume();
        //Set the Next button if a time has also to be entered
        Bundle args = getArguments();
        if (args != null) {
            if (args.getBoolean(includeTimeKey)) {
                // The cast holds because onCreateDialog always returns a DatePickerDialog. The
                // button can be null, so it is checked before relabelling.
                DatePickerDialog dialog = (DatePickerDialog) getDialog();
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setText(R.string.action_next);
                }
            }
        }
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Nothing happens unless the picker view is currently shown.
        if (view.isShown()) {
            Calendar cal = GregorianCalendar.getInstance();
            // Hour, minute and second are zeroed, but set() leaves the milliseconds from
            // getInstance unchanged.
            cal.set(year, month, day, 0, 0, 0);

            Fragment target = getTargetFragment();

            if (target instanceof OnDateSetListener) {
                cal.getTimeInMillis();
            }

            Activity activity = getActivity();
            if (activity instanceof OnDateSetListener) {
                cal.getTimeInMillis();
            }


            //If a time also has to be entered, show the time screen
            Bundle args = getArguments();
            if (args != null) {
                // An absent flag is treated as false, which skips the time step.
                if (args.getBoolean(includeTimeKey,false)) {
                    if (args.containsKey(initialKey)) {
                        //Set the calendar to the initial value, with the date set
                        cal.setTimeInMillis(args.getLong(initialKey));
                        // Only the date fields are overwritten, so the initial time of day
                        // survives. For example, an initial value of 1 March 14:30 with 5 April
                        // picked gives 5 April 14:30.
                        cal.set(year, month, day);
                    }

                    // Passing the same target fragment lets the time picker report to the listener
                    // that opened this dialog.
                    TimePickerFragment time = TimePickerFragment.newInstance(getTargetFragment(),
                            cal.getTimeInMillis());
                    time.show(getFragmentManager(), "time");
                }
            }
        }
    }
}
