/*
 * Shows a time dialog whose hour and minute start from an epoch-millisecond argument, or from now
 * if it is absent. On confirmation, the chosen hour and minute are written onto the date of that
 * initial value. The combined epoch milliseconds then go to onTimeChosen on the target fragment
 * and on the hosting activity, whenever either implements the listener. Instances should come from
 * newInstance so the arguments carry the initial value.
 */
package com.qualeno.app.pickers;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import timber.log.Timber;

public class TimePickerFragment extends DialogFragment implements
        TimePickerDialog.OnTimeSetListener {
    private static final String tag = TimePickerFragment.class.getName();
    private static final String initialKey = tag + ".initial";
    private static final String minKey = tag + ".min";

    /** The calling Fragment or Activity must implement this interface */
    public interface OnTimeSetListener {
        void onTimeChosen(long epoch);
    }

    /**
     * A fragment lacking the listener only gets a logged warning, and the instance is still built.
     */
    public static TimePickerFragment newInstance(Fragment fragment, long initialDate) {
        if (fragment != null && !(fragment instanceof TimePickerFragment.OnTimeSetListener)) {
            Timber.w("%s does not implement callback listener",fragment.getClass().getSimpleName());
        }

        //Create a new instance with initial date (in milliseconds)
        Bundle bundle = new Bundle();
        bundle.putLong(initialKey, initialDate);

        TimePickerFragment result = new TimePickerFragment();

        result.setArguments(bundle);
        if (fragment != null) {
            result.setTargetFragment(fragment, 0 /*requestCode*/);
        }

        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = GregorianCalendar.getInstance();
        Bundle args = getArguments();
        //Change the view to the date specified in the arguments
        if (args != null) {
            if (args.containsKey(initialKey)) {
                c.setTimeInMillis(args.getLong(initialKey));
            }
        }

        Activity activity = getActivity();
        // The 12 or 24 hour layout follows the device setting for the activity.
        final TimePickerDialog result = new TimePickerDialog(activity, this,
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(activity));

        return result;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The calendar is rebuilt from the arguments because the one in onCreateDialog is local to
        // that method.
        final Calendar c = GregorianCalendar.getInstance();
        Bundle args = getArguments();
        //Start from the date specified in the arguments
        if (args != null) {
            if (args.containsKey(initialKey)) {
                c.setTimeInMillis(args.getLong(initialKey));
            }
        }
        // Only hour and minute change, so the seconds and milliseconds of the initial value stay.
        // For example, 5 April 14:30:15 with 09:05 picked gives 5 April 09:05:15.
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);

        Fragment target = getTargetFragment();
        // The target and the activity are checked separately, so both are notified if both
        // implement the listener.
        if (target instanceof TimePickerFragment.OnTimeSetListener) {
            ((TimePickerFragment.OnTimeSetListener)target).onTimeChosen(c.getTimeInMillis());
        }

        Activity activity = getActivity();
        if (activity instanceof TimePickerFragment.OnTimeSetListener) {
            ((TimePickerFragment.OnTimeSetListener)activity).onTimeChosen(c.getTimeInMillis());
        }
    }
}
