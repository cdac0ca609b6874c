/*
 * Edits one scene's name, alarm and geofence settings. When the view is created it fills the form
 * from saved state, from the first row of the cursor supplied by the hosting activity, or from
 * defaults, and keeps the alarm start and fade as milliseconds in alarmStartMillis and
 * alarmFadeMillis. The pickers update these through onNumberSelected and onTimeChosen, and
 * onSaveInstanceState preserves them. The activity must implement Callbacks; before onAttach and
 * after onDetach a no-op implementation stands in, so the callbacks field is never null.
 */
package com.qualeno.app.scenes;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.qualeno.app.pickers.NumberPickerFragment.OnNumberSelectedListener;
import com.qualeno.app.pickers.TimePickerFragment.OnTimeSetListener;
import com.qualeno.app.scenes.database.SceneCursor;
import com.qualeno.app.scenes.geofence.GeofenceService;
import com.qualeno.lifx.beta.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SceneInformationFragment extends Fragment implements OnCheckedChangeListener, OnNumberSelectedListener,
		OnTimeSetListener {
	private static final String className = SceneInformationFragment.class.getName();
	private static final String alarmStartKey = className + ".alarm_start";
	private static final String alarmFadeKey = className + ".alarm_fade";

	/**
	 * Format for the alarm start label: 24-hour time, three spaces, then day, short month and
	 * four-digit year.
	 */
	private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm   dd MMM yyyy");

	/**
	 * Fallback with no cursor, so onViewCreated takes the new-scene path and uses this default
	 * name.
	 */
	private static Callbacks noopCallbacks = new Callbacks() {

		@Override
		public final String getDefaultSceneName() {
			return "Scene 1";
		}

		@Override
		public final SceneCursor getCursor() {
			return null;
		}
	};

	/**
	 * Alarm start as epoch milliseconds and fade length in milliseconds; both are written to and
	 * read from the saved-state Bundle.
	 */
	long alarmStartMillis;
	long alarmFadeMillis;

	private Callbacks callbacks = noopCallbacks;

	@InjectView(R.id.scene_name)
	EditText sceneName;

	@InjectView(R.id.alarm_switch)
	Switch alarmEnabled;
	@InjectView(R.id.alarm_fade_value)
	TextView alarmFadeValue;
	@InjectView(R.id.alarm_start_value)
	TextView alarmStartValue;

	@InjectView(R.id.geofence_switch)
	Switch geofenceEnabled;

	@InjectView(R.id.scene_list_header)
	TextView listHeader;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_scene_info, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ButterKnife.inject(this, view);
		SceneCursor cursor = null;
		try {
			cursor = callbacks.getCursor();
			// hasCursor is true only if the cursor exists and moveToFirst succeeds, so an empty
			// cursor is handled like a new scene and the header asks the user to choose lights.
			final boolean hasCursor = cursor != null && cursor.moveToFirst();
			// Saved state takes precedence over the cursor, so values chosen before recreation are
			// not overwritten by stored ones.
			if (savedInstanceState == null) {
				if (hasCursor) {
					sceneName.setText(cursor.getName());
					alarmEnabled.setChecked(cursor.isAlarm());
					geofenceEnabled.setChecked(cursor.isGeofence());
					if (cursor.isAlarm()) {
						final long alarmStart = cursor.getAlarmStart();
						// A start already in the past keeps only its hour and minute and moves to
						// their next occurrence; a future start is kept exactly.
						if (alarmStart < System.currentTimeMillis()) {
							setAlarmStartTime(alarmStart);
						} else {
							alarmStartMillis = alarmStart;
						}
						alarmFadeMillis = cursor.getAlarmFade();
					} else {
						setAlarmStartTime(null);
						// Default fade is 300000 ms, which the label shows as 5 minutes.
						alarmFadeMillis = 300000L;
					}
				} else {
					sceneName.setText(callbacks.getDefaultSceneName());
					setAlarmStartTime(null);
					alarmFadeMillis = 300000L;
				}
			} else {
				alarmStartMillis = savedInstanceState.getLong(alarmStartKey);
				alarmFadeMillis = savedInstanceState.getLong(alarmFadeKey);
			}
			alarmStartValue.setText(timeFormat.format(alarmStartMillis));
			// The label shows whole minutes; integer division drops any remainder, e.g. 90000 ms
			// shows as 1.
			alarmFadeValue.setText(getString(R.string.scene_fade_value, alarmFadeMillis / 60000L));
			listHeader.setText(hasCursor ? R.string.scene_lights_included : R.string.scene_choose_lights);
			// Listeners are attached after the initial setChecked calls, so loading a stored
			// geofence flag does not run the Play services check.
			alarmEnabled.setOnCheckedChangeListener(this);
			geofenceEnabled.setOnCheckedChangeListener(this);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Finds the next occurrence of a time of day. With a time, its hour and minute are applied to
	 * today; with null, 08:00 today is used; seconds and milliseconds are zeroed. If that moment
	 * is already past, one day is added. E.g. at 09:00 a stored 07:30 from last week becomes 07:30
	 * tomorrow, while null at 06:00 gives 08:00 today.
	 */
	private void setAlarmStartTime(final Long time) {
		final long nowTime = System.currentTimeMillis();
		final Calendar alarm = GregorianCalendar.getInstance();
		if (time != null) {
			alarm.setTimeInMillis(time);
			final int hour = alarm.get(Calendar.HOUR_OF_DAY);
			final int minute = alarm.get(Calendar.MINUTE);

			alarm.setTimeInMillis(nowTime);
			alarm.set(Calendar.HOUR_OF_DAY, hour);
			alarm.set(Calendar.MINUTE, minute);
			alarm.set(Calendar.SECOND, 0);
			alarm.set(Calendar.MILLISECOND, 0);
		} else {
			alarm.set(Calendar.HOUR_OF_DAY, 8);
			alarm.set(Calendar.MINUTE, 0);
			alarm.set(Calendar.SECOND, 0);
			alarm.set(Calendar.MILLISECOND, 0);
		}
		if (alarm.getTimeInMillis() < nowTime) {
			alarm.add(Calendar.DAY_OF_MONTH, 1);
		}
		alarmStartMillis = alarm.getTimeInMillis();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(alarmStartKey, alarmStartMillis);
		outState.putLong(alarmFadeKey, alarmFadeMillis);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		if (activity instanceof Callbacks) {
			callbacks = (Callbacks) activity;
		} else {
			// Fails at attach time when the activity lacks Callbacks, rather than on first use.
			throw new IllegalArgumentException(String.format(
					"%s must be attached to an activity that implements its callbacks (%s does not)",
					SceneInformationFragment.class.getName(), activity.getClass().getName()));
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = noopCallbacks;
	}

	/**
	 * Acts only while the name field exists and has focus: it clears the focus, then asks the
	 * input method manager to hide the soft keyboard for that field's window.
	 */
	public final void hideKeyboard() {
		if (sceneName != null && sceneName.hasFocus()) {
			sceneName.clearFocus();
			final InputMethodManager imm = (InputMethodManager) sceneName.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(sceneName.getWindowToken(), 0);
		}
	}

	/**
	 * Toggles each Checkable direct child of the clicked row, so tapping the row flips its switch
	 * and, through the switch's listener, runs onCheckedChanged. Grandchildren are not visited.
	 */
	@OnClick({ R.id.alarm_enable, R.id.geofence_enable })
	public static void toggleChildren(final ViewGroup vg) {
		final int starCount = vg.getChildCount();
		for (int index = 0; index < starCount; index++) {
			final View child = vg.getChildAt(index);
			if (child instanceof Checkable) {
				((Checkable) child).toggle();
			}
		}
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		hideKeyboard();
		// Turning the geofence on requires Google Play services; if the status is not SUCCESS, the
		// error is shown and the switch is set back to off, which calls this method again with
		// isChecked false.
		if (buttonView == geofenceEnabled && isChecked) {
			final Activity context = getActivity();
			final int status = GeofenceService.getPlayServicesStatus(context);
			if (status != ConnectionResult.SUCCESS) {
				GeofenceService.showPlayServicesError(status, context);
				buttonView.setChecked(false);
			}
		}
	}

	@Override
	public final void onNumberSelected(final int value) {
		if (alarmFadeValue != null) {
			alarmFadeMillis = value * 60000L;
			alarmFadeValue.setText(getString(R.string.scene_fade_value, value));
		}
	}

	@Override
	public final void onTimeChosen(final long timeInMillis) {
		if (alarmStartValue != null) {
			alarmStartMillis = timeInMillis;
			alarmStartValue.setText(timeFormat.format(timeInMillis));
		}
	}

	/**
	 * Returns the trimmed name, or an empty string when the field has no text; the view must exist
	 * when this is called.
	 */
	public final String getSceneName() {
		final Editable n = sceneName.getText();
		return n == null ? "" : n.toString().trim();
	}

	/**
	 * getCursor may return null or an empty cursor for a new scene; the fragment closes any cursor
	 * it receives.
	 */
	public static interface Callbacks {
		public SceneCursor getCursor();

		public String getDefaultSceneName();
	}
}
