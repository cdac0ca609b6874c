/*
 * Shows a single-choice dialog of schedule operations and reports the confirmed row index, not a
 * value, to the host activity through OnOperationChangeListener. The starting index comes from
 * newInstance and is used as is. Each row tap overwrites it in the arguments, so OK reports the
 * last tapped row, or the starting one if none was tapped.
 */
package com.qualeno.app.schedules;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.qualeno.lifx.beta.R;

public class ScheduleOperationPickerFragment extends DialogFragment implements DialogInterface.OnClickListener {
  private static final String CLASS_NAME = ScheduleOperationPickerFragment.class.getName();
  private static final String OPERATION_INDEX_KEY = CLASS_NAME + ".operation_index";
  private static final String TITLE_KEY = CLASS_NAME + ".title";

  public static ScheduleOperationPickerFragment newInstance(int operationIndex, String title) {
    Bundle args = new Bundle();
    args.putInt(OPERATION_INDEX_KEY, operationIndex);
    args.putString(TITLE_KEY, title);
    ScheduleOperationPickerFragment df = new ScheduleOperationPickerFragment();
    df.setArguments(args);
    return df;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Index 1 is the checked row when the arguments hold no index.
    int selected = 1;
    Bundle args = getArguments();
    String title = null;
    if (args != null && args.containsKey(OPERATION_INDEX_KEY)) {
      selected = args.getInt(OPERATION_INDEX_KEY);
      title = args.getString(TITLE_KEY);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(title)
        .setSingleChoiceItems(R.array.schedule_operations, selected, this)
        .setPositiveButton(R.string.ok, this)
        .setNegativeButton(R.string.cancel, this);
    return builder.create();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // An activity that does not implement the listener gets no callback, and the dialog still
    // closes.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      Bundle args = getArguments();
      int selected = 1;
      if (args != null && args.containsKey(OPERATION_INDEX_KEY)) {
        selected = args.getInt(OPERATION_INDEX_KEY);
      }
      Activity activity = getActivity();
      if (activity instanceof OnOperationChangeListener) {
        ((OnOperationChangeListener) activity).onOperationChanged(selected);
      }
    } else if (which >= 0) {
      // Cancel and other buttons have negative which values and skip this branch, so only row taps
      // update the stored index.
      Bundle args = getArguments();
      if (args != null) {
        args.putInt(OPERATION_INDEX_KEY, which);
      }
    }
  }

  public interface OnOperationChangeListener {
    public void onOperationChanged(int operationIndex);
  }
}
