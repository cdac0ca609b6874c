/*
 * Shows each scene from a SceneCursor as a row with its name, alarm and geofence indicators, and
 * an edit button that opens the scene editor. While rows bind, nextAlarmTime tracks the earliest
 * start among pending alarms, and a delayed handler message is posted for that moment. When the
 * message arrives, handleMessage calls notifyDataSetChanged, which resets the tracking and rebinds
 * the rows so their indicators are recomputed.
 */
package com.qualeno.app.scenes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.qualeno.app.scenes.database.SceneCursor;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.beta.R;

public class SceneListAdapter extends ResourceCursorAdapter implements Callback, OnClickListener {
	private final LUID luid;

	/**
	 * Long.MAX_VALUE means nothing is scheduled yet, so the first pending alarm that binds becomes
	 * the earliest.
	 */
	private long nextAlarmTime = Long.MAX_VALUE;

	private final Handler handler = new Handler(this);

	public SceneListAdapter(final Context context, final LUID luid, final SceneCursor c) {
		// Flags 0 registers no content observer on the cursor; refreshes come from
		// notifyDataSetChanged.
		super(context, R.layout.list_item_scene, c, 0);
		this.luid = luid;

	}

	@Override
	public void notifyDataSetChanged() {
		// Reset before rebinding so the new pass can schedule a start later than the previous
		// earliest one.
		nextAlarmTime = Long.MAX_VALUE;
		super.notifyDataSetChanged();
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		final SceneCursor c = (SceneCursor) cursor;
		TextView sceneName = ButterKnife.findById(view, android.R.id.text1);
		if (sceneName != null) {
			sceneName.setText(c.getName());
		}
		final ToggleButton alarmIndicator = ButterKnife.findById(view, R.id.alarm_indicator);
		if (alarmIndicator != null) {
			alarmIndicator.setVisibility(c.isAlarm() ? View.VISIBLE : View.GONE);
			if (c.isAlarmPending()) {
				alarmIndicator.setChecked(true);
				final long startTime = c.getAlarmStart();
				// Only an earlier start replaces the queued message, e.g. rows due in 10 and then
				// 5 minutes leave one message due in 5 minutes.
				if (startTime < nextAlarmTime) {
					handler.removeMessages(43434);
					handler.sendEmptyMessageDelayed(43434, startTime - System.currentTimeMillis());
					nextAlarmTime = startTime;
				}
			} else {
				alarmIndicator.setChecked(false);
			}
		}
		final View geofenceIndicator = ButterKnife.findById(view, R.id.geofence_indicator);
		if (geofenceIndicator != null) {
			geofenceIndicator.setVisibility(c.isGeofence() ? View.VISIBLE : View.GONE);
		}
		final View btnEdit = ButterKnife.findById(view, R.id.btn_edit);
		if (btnEdit != null) {
			btnEdit.setOnClickListener(this);
			// The scene id tag is read back in onClick; this adapter is the single listener for
			// every row.
			btnEdit.setTag(R.id.tag_scene, c.getId());
		}
	}

	@Override
	public void onClick(final View v) {
		final Object tag = v.getTag(R.id.tag_scene);
		// Views without a numeric tag are ignored.
		if (tag instanceof Number) {
			final Context context = v.getContext();
			context.startActivity(new Intent(context, EditSceneActivity.class)
					.putExtra(EditSceneActivity.EXTRA_SCENE_ID, ((Number) tag).longValue())
					.putExtra(EditSceneActivity.EXTRA_LOCATION, luid.toString()));
		}
	}

	@Override
	public boolean handleMessage(final Message msg) {
		boolean handled = false;
		switch (msg.what) {
			case 43434:
				notifyDataSetChanged();
				handled = true;
				break;
		}

		// Returns false for any other message code, so the handler treats it as not handled.
		return handled;
	}
}
