/*
 * Shows a single-choice dialog of preset durations and reports the confirmed value to the host
 * activity. newInstance turns a duration value into its position in DURATIONS and stores that
 * index in the arguments. Each row tap overwrites the stored index. OK looks the value up again in
 * DURATIONS and passes it to the activity if it implements OnDurationChangeListener.
 */
package com.qualeno.app.schedules;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.qualeno.lifx.beta.R;

public class ScheduleDurationPickerFragment extends DialogFragment implements DialogInterface.OnClickListener {
  private static final String CLASS_NAME = ScheduleDurationPickerFragment.class.getName();
  private static final String DURATION_KEY = CLASS_NAME + ".duration";
  private static final String TITLE_KEY = CLASS_NAME + ".title";
  /**
   * Rows of R.array.schedule_durations must follow this order, since the tapped row index is used
   * directly as an index into this array.
   */
  private static final int[] DURATIONS = new int[] { 1, 5, 15, 30, 60, 300, 600, 900, 1800, 2700, 3600 };

  public static ScheduleDurationPickerFragment newInstance(int duration, String title) {
    Bundle args = new Bundle();
    // For example, 300 becomes index 5, and a value not in the table becomes 0, the first entry.
    duration = indexOfDuration(duration);
    args.putInt(DURATION_KEY, duration);
    args.putString(TITLE_KEY, title);
    ScheduleDurationPickerFragment df = new ScheduleDurationPickerFragment();
    df.setArguments(args);
    return df;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    int selected = 1;
    Bundle args = getArguments();
    String title = null;
    if (args != null && args.containsKey(DURATION_KEY)) {
      selected = args.getInt(DURATION_KEY);
      title = args.getString(TITLE_KEY);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(title)
        .setSingleChoiceItems(R.array.schedule_durations, selected, this)
        .setPositiveButton(R.string.ok, this)
        .setNegativeButton(R.string.cancel, this);
    return builder.create();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      Bundle args = getArguments();
      int selected = 1;
      if (args != null && args.containsKey(DURATION_KEY)) {
        selected = args.getInt(DURATION_KEY);
      }
      Activity activity = getActivity();
      if (activity instanceof OnDurationChangeListener) {
        ((OnDurationChangeListener) activity).onDurationChanged(DURATIONS[selected]);
      }
    } else if (which >= 0) {
      // Reached only for row taps, which give which >= 0; the tapped index is kept in the
      // arguments until OK, and Cancel, being negative, changes nothing.
      Bundle args = getArguments();
      if (args != null) {
        args.putInt(DURATION_KEY, which);
      }
    }
  }

  public static int indexOfDuration(int duration) {
    for (int i = 0; i < DURATIONS.length; i++) {
      if (DURATIONS[i] == duration) {
        return i;
      }
    }
    return 0;
  }

  public interface OnDurationChangeListener {
    public void onDurationChanged(int duration);
  }
}
