/*
 * Drives the schedule form through the activity lifecycle. onCreate picks edit or create mode from
 * the intent, then either restores duration and operation from saved state or presets a new
 * schedule. The filled flag tells onServiceBound, which runs after each bind in onResume, whether
 * it still has to copy the stored schedule into the views. The two pickers report back through
 * onOperationChanged and onDurationChanged, which update the fields and redraw the summaries with
 * showValues. Saving and deleting need the client that the binding supplies, and both close the
 * activity once the request is handed off.
 */
package com.qualeno.app.schedules;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Entity;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.core.entity.scheduling.ScheduleManager;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.LifxService;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Creates a schedule for a target (SCHEDULE_TARGET_KEY) or edits one (SCHEDULE_ID_KEY): its label,
 * time of day, week days, operation and duration, and whether it is on. Saving and deleting go
 * through the bound service's client, which keeps the schedules in the cloud.
 */
public class EditScheduleActivity extends Activity implements LifxService.OnBindListener,
    ScheduleDurationPickerFragment.OnDurationChangeListener,
    ScheduleOperationPickerFragment.OnOperationChangeListener, View.OnClickListener {
  /**
   * At least one of these two extras is required; when both are given, the id wins and the
   * activity edits.
   */
  public static final String SCHEDULE_ID_KEY = "com.qualeno.app.schedules.SCHEDULE_ID_KEY";
  public static final String SCHEDULE_TARGET_KEY = "com.qualeno.app.schedules.SCHEDULE_TARGET_KEY";
  /**
   * Keys for the two values kept in fields rather than in views.
   */
  private static final String DURATION_KEY = EditScheduleActivity.class.getName() + ".duration";
  private static final String OPERATION_KEY = EditScheduleActivity.class.getName() + ".operation";

  /** In the order of Schedule.WeekDay, Monday first. */
  private static final int[] DAY_IDS = { R.id.day_mon, R.id.day_tue, R.id.day_wed, R.id.day_thu,
      R.id.day_fri, R.id.day_sat, R.id.day_sun };

  /**
   * Set while the service is bound and null otherwise; saving and deleting do nothing without it.
   */
  Client client;
  /**
   * Non-null only in edit mode; targetId is set only when creating.
   */
  private LUID scheduleId;
  private LUID targetId;
  /** Seconds, one of the duration picker's. */
  private int duration = 1;
  private Schedule.Operation operation = Schedule.Operation.POWER_ON;
  /** Whether the views hold the schedule yet (or the user's own changes, after a restore). */
  private boolean filled;

  private EditText label;
  private TimePicker time;
  private Switch enabled;
  private TextView operationValue;
  private TextView durationValue;
  /**
   * Created by the bind in onResume and released in onPause.
   */
  private ServiceConnection serviceConnection;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_schedule);

    label = (EditText) findViewById(R.id.schedule_label);
    time = (TimePicker) findViewById(R.id.schedule_time);
    enabled = (Switch) findViewById(R.id.schedule_enabled);
    operationValue = (TextView) findViewById(R.id.schedule_operation_value);
    durationValue = (TextView) findViewById(R.id.schedule_duration_value);
    Button delete = (Button) findViewById(R.id.btn_delete_schedule);
    findViewById(R.id.schedule_operation).setOnClickListener(this);
    findViewById(R.id.schedule_duration).setOnClickListener(this);
    findViewById(R.id.btn_save_schedule).setOnClickListener(this);
    delete.setOnClickListener(this);
    time.setIs24HourView(DateFormat.is24HourFormat(this));

    String id = getIntent().getStringExtra(SCHEDULE_ID_KEY);
    String target = getIntent().getStringExtra(SCHEDULE_TARGET_KEY);
    if (id == null && target == null) {
      throw new IllegalArgumentException(String.format("%1$s needs a schedule in %2$s or a target in %3$s",
          EditScheduleActivity.class.getSimpleName(), SCHEDULE_ID_KEY, SCHEDULE_TARGET_KEY));
    }
    if (id != null) {
      scheduleId = new LUID(id);
      setTitle(R.string.schedule_edit);
    } else {
      targetId = new LUID(target);
      setTitle(R.string.schedule_new);
      // A new schedule has no id, so there is nothing to delete.
      delete.setVisibility(View.GONE);
    }

    // After a restore, filled stays true so that rebinding does not overwrite the user's edits
    // with the stored schedule.
    if (savedInstanceState != null) {
      duration = savedInstanceState.getInt(DURATION_KEY, duration);
      // The operation travels as its ordinal and is mapped back through values().
      operation = Schedule.Operation.values()[savedInstanceState.getInt(OPERATION_KEY, operation.ordinal())];
      filled = true;
    } else if (scheduleId == null) {
      // A new schedule starts on, at the next full hour, on no day.
      Calendar next = Calendar.getInstance();
      // Adding an hour also rolls the day: at 14:37 the picker shows 15:00, and at 23:20 it shows
      // 00:00.
      next.add(Calendar.HOUR_OF_DAY, 1);
      time.setCurrentHour(next.get(Calendar.HOUR_OF_DAY));
      time.setCurrentMinute(0);
      enabled.setChecked(true);
      filled = true;
    }
    // In edit mode this first shows the defaults, POWER_ON and 1 s, until onServiceBound fills the
    // schedule's values.
    showValues();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(DURATION_KEY, duration);
    outState.putInt(OPERATION_KEY, operation.ordinal());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Binding again on every resume calls onServiceBound again, and filled keeps it from refilling
    // the views.
    serviceConnection = LifxService.bind(this, this);
  }

  @Override
  protected void onPause() {
    unbindService(serviceConnection);
    super.onPause();
  }

  @Override
  public void onServiceBound(LifxService service) {
    client = service.client;
    if (!filled) {
      // Only edit mode reaches this point, because create mode set filled in onCreate; a schedule
      // that is gone closes the form.
      Schedule schedule = client.getSchedule(scheduleId);
      if (schedule == null) {
        finish();
        return;
      }
      label.setText(schedule.getLabel());
      // The stored time is "HH:MM", the form saveSchedule writes, so "07:30" sets 7 and 30; any
      // other shape leaves the picker as it is.
      String[] hourAndMinute = schedule.getTime() == null ? null : schedule.getTime().split(":");
      if (hourAndMinute != null && hourAndMinute.length == 2) {
        time.setCurrentHour(Integer.parseInt(hourAndMinute[0].trim()));
        time.setCurrentMinute(Integer.parseInt(hourAndMinute[1].trim()));
      }
      // Every day's box is set, so days absent from the schedule are cleared.
      for (Schedule.WeekDay day : Schedule.WeekDay.values()) {
        ((CheckBox) findViewById(DAY_IDS[day.ordinal()])).setChecked(schedule.getDays().contains(day));
      }
      // A missing operation or duration keeps the current default.
      if (schedule.getOperation() != null) {
        operation = schedule.getOperation();
      }
      if (schedule.getDuration() != null) {
        duration = schedule.getDuration();
      }
      enabled.setChecked(schedule.isEnabled());
      filled = true;
      showValues();
    }
  }

  @Override
  public void onServiceUnbound() {
    client = null;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.schedule_operation:
        // The pickers open on the current values and return the user's choice through
        // onOperationChanged or onDurationChanged.
        ScheduleOperationPickerFragment.newInstance(operation.ordinal(), getString(R.string.schedule_operation))
            .show(getFragmentManager(), "operation");
        break;
      case R.id.schedule_duration:
        ScheduleDurationPickerFragment.newInstance(duration, getString(R.string.schedule_duration))
            .show(getFragmentManager(), "duration");
        break;
      case R.id.btn_save_schedule:
        saveSchedule();
        break;
      case R.id.btn_delete_schedule:
        // Deletion runs only from the confirming button; the other button just closes the dialog.
        new AlertDialog.Builder(this)
            .setTitle(R.string.schedule_delete)
            .setMessage(R.string.schedule_delete_confirm)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                deleteSchedule();
              }
            })
            .setNegativeButton(R.string.no, null)
            .show();
        break;
    }
  }

  @Override
  public void onDurationChanged(int duration) {
    this.duration = duration;
    showValues();
  }

  @Override
  public void onOperationChanged(int operationIndex) {
    // The picker's index must follow the order of Schedule.Operation.
    operation = Schedule.Operation.values()[operationIndex];
    showValues();
  }

  private void showValues() {
    // The schedule_operations array is indexed by the operation's ordinal, and duration is first
    // turned into the index of its picker entry.
    operationValue.setText(getResources().getStringArray(R.array.schedule_operations)[operation.ordinal()]);
    durationValue.setText(getResources().getStringArray(R.array.schedule_durations)[
        ScheduleDurationPickerFragment.indexOfDuration(duration)]);
  }

  /**
   * Puts the form into the schedule (a new one for the target) and hands it to the client. The
   * cloud's answer arrives later as a schedule event.
   */
  final void saveSchedule() {
    // Without a bound client the click is ignored and the form stays open.
    if (client == null) {
      return;
    }
    final Schedule schedule;
    if (scheduleId != null) {
      // The schedule is fetched again at save time; if it was removed meanwhile, the form closes
      // without saving.
      schedule = client.getSchedule(scheduleId);
      if (schedule == null) {
        finish();
        return;
      }
    } else {
      // A new schedule needs its target to still exist; otherwise a toast is shown and the form
      // stays open.
      Entity target = client.getEntity(targetId);
      if (target == null) {
        Toast.makeText(this, R.string.schedule_no_target, Toast.LENGTH_SHORT).show();
        return;
      }
      schedule = ScheduleManager.obtainSchedule();
      schedule.setTarget(target);
    }
    schedule.setLabel(label.getText().toString().trim());
    // Locale.US zero-pads with ASCII digits, so 7 and 5 become "07:05", the shape onServiceBound
    // parses.
    schedule.setTime(String.format(Locale.US, "%02d:%02d", time.getCurrentHour(), time.getCurrentMinute()));
    // With no box checked, the schedule gets an empty set of days.
    Set<Schedule.WeekDay> days = EnumSet.noneOf(Schedule.WeekDay.class);
    for (Schedule.WeekDay day : Schedule.WeekDay.values()) {
      if (((CheckBox) findViewById(DAY_IDS[day.ordinal()])).isChecked()) {
        days.add(day);
      }
    }
    schedule.setDays(days);
    schedule.setOperation(operation);
    schedule.setDuration(duration);
    schedule.setEnabled(enabled.isChecked());
    client.saveSchedule(schedule);
    finish();
  }

  final void deleteSchedule() {
    // Without a client nothing is deleted and the form stays open; a schedule that is already gone
    // just closes it.
    if (client != null) {
      Schedule schedule = client.getSchedule(scheduleId);
      if (schedule != null) {
        client.deleteSchedule(schedule);
      }
      finish();
    }
  }
}
