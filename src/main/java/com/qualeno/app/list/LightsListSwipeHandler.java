/*
 * Turns a horizontal swipe on a light list row into a timed fade to off. While the finger moves,
 * the row's draggable foreground follows it, and a label behind it shows the fade time chosen from
 * the swipe progress, or the reason no fade applies. On release the same progress is mapped to a
 * duration, running effects for the entity are stopped, and it is powered off over that time; the
 * row is always reset afterwards. LightsListFragment sets adapter once the service is bound.
 */
package com.qualeno.app.list;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.SwipeExpandableListTouchListener.SwipeHandler;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.util.MathUtil;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.effects.EffectService;

public class LightsListSwipeHandler implements SwipeHandler {
	/**
	 * Until set, every row is shown as unreachable during a move, and releasing only resets the
	 * row.
	 */
	LightsListAdapter adapter;

	@Override
	public void onDismiss(final View view) {
		// Restores the normal background and slides the foreground back into place over the
		// platform's short animation time.
		final View draggable = view.findViewById(R.id.draggable);
		if (draggable != null) {
			draggable.setBackgroundResource(R.drawable.bg_list_item_lights);
			final int shortAnimTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
			draggable.animate()
					.translationX(0)
					.alpha(1)
					.setDuration(shortAnimTime)
					.start();
		}

		final TextView dragText = ButterKnife.findById(view, R.id.drag_text);
		if (dragText != null) {
			dragText.setVisibility(View.INVISIBLE);
		}
		// Removes the orange backdrop added during the move.
		view.setBackgroundResource(0);
	}

	@Override
	public void onSwipeMove(final View view, final float progress) {
		// Clamping to 0..1 keeps the translation within the row's width.
		final float clampedProgress = MathUtil.clamp(progress, 0f, 1f);

		boolean isOn = true;
		boolean isReachable = false;
		boolean isLegacy = false;
		if (adapter != null) {
			final LightEntity entity = adapter.getEntityForView(view);
			// A missing entity counts as off, so its label reads "already off".
			isOn = entity != null && DisplayUtil.isPoweredOn(entity.getLightTarget());
			isReachable = DisplayUtil.isEntityReachable(entity);
			isLegacy = entity != null && DisplayUtil.isLegacy(entity.getLightTarget());
		}

		final View draggable = ButterKnife.findById(view, R.id.draggable);
		if (draggable != null) {
			draggable.setBackgroundResource(R.drawable.bg_list_item_lights_solid);
			final int delta = (int) (draggable.getWidth() * clampedProgress);
			draggable.setTranslationX(delta);

			final TextView dragText = ButterKnife.findById(view, R.id.drag_text);
			if (dragText != null) {
				if (isOn && isReachable && !isLegacy) {
					// show how long the dismiss will fade for
					dragText.setTranslationX(delta - dragText.getWidth());

					final Context context = dragText.getContext();
					final long fadeDuration = fadeDurationFor(clampedProgress);

					String dragTextString;
					// Durations up to 60000 ms are shown in seconds and longer ones in minutes,
					// e.g. progress 0.50 gives 20000 and "20" seconds, 0.75 gives 300000 and "5"
					// minutes, and 0.62 gives 60000, shown as 60 seconds.
					if (fadeDuration == 0) {
						dragTextString = "";
					} else if (fadeDuration <= 60000) {
						dragTextString = context.getString(R.string.list_fade_secs, fadeDuration / 1000);
					} else {
						dragTextString = context.getString(R.string.list_fade_mins, fadeDuration / 60000);
					}

					dragText.setText(dragTextString);
					dragText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				} else {
					// will not fade, so don't show the duration
					dragText.setTranslationX(0);

					// Checked in this order, so a light that is both off and unreachable reports
					// "already off".
					if (!isOn) {
						dragText.setText(R.string.swipe_already_off);
					} else if (!isReachable) {
						dragText.setText(R.string.swipe_already_unreachable);
					} else if (isLegacy) {
						dragText.setText(R.string.swipe_fade_not_supported);
					}
					dragText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				}
				// The label's black background fades from alpha 255 at progress 0 to 0 at 0.3, the
				// point where fading starts; at 0.15 the alpha is 127.
				dragText.setBackgroundColor(Color.argb(
						Math.max(0, (int) (255 * (1 - clampedProgress / 0.3f))),
						0, 0, 0));
				dragText.setVisibility(View.VISIBLE);
				view.setBackgroundResource(android.R.color.holo_orange_dark);
			}
		}
	}

	@Override
	public void onSwipeEnd(final View view, final float progress) {
		// Progress below 0.3 gives 0, so a short swipe only resets the row.
		final long duration = fadeDurationFor(progress);
		if (duration > 0 && adapter != null) {
			final LightEntity entity = adapter.getEntityForView(view);
			if (entity != null) {
				final Context context = view.getContext();
				LifxApplication.getAnalytics(context).trackEntity("Slide to fade out", entity,
						"duration", duration / 1000);
				// The analytics event records the duration in seconds; effects are stopped through
				// a broadcast before the power change with its millisecond fade is sent.
				EffectService.sendStopBroadcast(context, adapter.locationId, entity);
				entity.getLightTarget().updatePowerState(PowerState.OFF, duration);
			}
		}
		onDismiss(view);
	}

	/**
	 * Buckets are 0.06 wide from 0.30 up; below 0.30 there is no fade, and 0.90 or more gives one
	 * hour. For example, 0.40 falls in [0.36, 0.42) and returns 5000 ms.
	 */
	private static int fadeDurationFor(final float progress) {
		//noinspection IfCanBeSwitch
		if (progress < 0.30f) {
			return 0;
		} else if (progress < 0.36f) {
			return 2000;
		} else if (progress < 0.42f) {
			return 5000;
		} else if (progress < 0.48f) {
			return 10000;
		} else if (progress < 0.54f) {
			return 20000;
		} else if (progress < 0.60f) {
			return 30000;
		} else if (progress < 0.66f) {
			return 60000;
		} else if (progress < 0.72f) {
			return 120000;
		} else if (progress < 0.78f) {
			return 300000;
		} else if (progress < 0.84f) {
			return 600000;
		} else if (progress < 0.90f) {
			return 1800000;
		} else {
			return 3600000;
		}
	}
}
