/*
 * Binds a SceneInformationFragment to its layout: inject looks up each required view inside source
 * through the Finder, stores the typed views in the fragment's package-visible fields, and
 * attaches four click listeners that call back into the fragment; reset clears those fields again.
 * The listeners read the fragment's alarmStartMillis and alarmFadeMillis when a click happens, not
 * when they are attached, so each picker opens with the latest values.
 */
package com.qualeno.app.scenes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.qualeno.app.pickers.DatePickerFragment;
import com.qualeno.app.pickers.NumberPickerFragment;
import com.qualeno.lifx.beta.R;

public class SceneInformationFragment$$ViewInjector {
  public static void inject(Finder finder, final SceneInformationFragment target, Object source) {
    target.sceneName = (EditText) finder.findRequiredView(source, R.id.scene_name, "field 'sceneName'");
    target.alarmFadeValue = (TextView) finder.findRequiredView(source, R.id.alarm_fade_value, "field 'alarmFadeValue'");
    target.alarmStartValue = (TextView) finder.findRequiredView(source, R.id.alarm_start_value, "field 'alarmStartValue'");
    target.listHeader = (TextView) finder.findRequiredView(source, R.id.scene_list_header, "field 'listHeader'");
    target.alarmEnabled = (Switch) finder.findRequiredView(source, R.id.alarm_switch, "field 'alarmEnabled'");
    target.geofenceEnabled = (Switch) finder.findRequiredView(source, R.id.geofence_switch, "field 'geofenceEnabled'");
    View alarmEnableView;
    // Clicking the alarm row passes that row, cast to ViewGroup, to toggleChildren, so the view
    // with id alarm_enable must be a ViewGroup or the cast fails at click time.
    alarmEnableView = finder.findRequiredView(source, R.id.alarm_enable, "method 'toggleChild'");
    alarmEnableView.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View view
        ) {
          target.toggleChildren(
            (ViewGroup) view
          );
        }
      });
    View geofenceEnableView;
    // Same wiring as the alarm row: the geofence row is handed to toggleChildren, which flips the
    // checkable views inside it.
    geofenceEnableView = finder.findRequiredView(source, R.id.geofence_enable, "method 'toggleChild'");
    geofenceEnableView.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View view
        ) {
          target.toggleChildren(
            (ViewGroup) view
          );
        }
      });
    View alarmFadeView;
    // Hides the keyboard, then opens a number picker bounded to 0..30 whose starting value is the
    // current fade converted to whole minutes, e.g. 300000 ms starts at 5; the fragment is passed
    // as the picker's first argument.
    alarmFadeView = finder.findRequiredView(source, R.id.alarm_fade, "method 'editFadeDuration'");
    alarmFadeView.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View view
        ) {
          target.hideKeyboard();
          NumberPickerFragment.newInstance(target, R.string.scene_alarm_fade_duration, R.string.scene_fade_value, 0, 30,
            (int) (target.alarmFadeMillis / 60000L)).show(target.getFragmentManager(), "fade");
        }
      });
    View alarmStartView;
    // Opens a date picker seeded with the stored alarm start and the current time, again passing
    // the fragment as first argument, after the keyboard is hidden.
    alarmStartView = finder.findRequiredView(source, R.id.alarm_start, "method 'editFadeStart'");
    alarmStartView.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View view
        ) {
          target.hideKeyboard();
          DatePickerFragment.newInstance(target, target.alarmStartMillis, System.currentTimeMillis())
            .show(target.getFragmentManager(), "date");
        }
      });
  }

  /**
   * Clears only the six view fields; the click listeners stay on their views and the alarm values
   * in milliseconds are left unchanged.
   */
  public static void reset(SceneInformationFragment target) {
    target.sceneName = null;
    target.alarmFadeValue = null;
    target.alarmStartValue = null;
    target.listHeader = null;
    target.alarmEnabled = null;
    target.geofenceEnabled = null;
  }
}
