/*
 * Asks the user to update light firmware and, on confirmation, starts LifxAndroidOTAService for
 * the lights reachable on the LAN. A static flag starts true, so unforced prompts appear only
 * after allowPrompt and only once per call; a stored preference can turn them off. Dismissals are
 * counted in default shared preferences, and from the third one on the neutral button offers
 * "never" instead of more information. Forced prompts are not counted.
 */
package com.qualeno.app.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.qualeno.app.MainActivity;
import com.qualeno.app.util.LatestFirmwareBuild;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.beta.R;
import com.qualeno.ota.LifxAndroidOTAService;
import com.qualeno.ota.v1.LifxAndroidOTAv1;

import java.util.ArrayList;

public class OTADialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	private static final String TAG = OTADialogFragment.class.getName();
	private static final String ALLOW_KEY = OTADialogFragment.TAG + ".allow";
	private static final String CANCEL_COUNT_KEY = OTADialogFragment.TAG + ".cancel";
	private static final String FORCED_KEY = OTADialogFragment.TAG + ".forced";
	/**
	 * Static, so it is shared by every instance in the process.
	 */
	private static boolean promptShown = true;
	private int cancelCount;

	/**
	 * A light needs the v1 update only if it is legacy, reachable over the LAN and on compatible
	 * hardware.
	 */
	public static boolean isOtaV1Needed(Light light) {
		return light.isLegacy() && light.getReachability().isReachableViaLAN() && LifxAndroidOTAv1.isCompatibleHardware(light);
	}

	public static void showIfNeeded(final Activity activity, final boolean force) {
		// force skips both the static flag and the opt-out preference, but a non-null activity and
		// the absence of a prompt with the same tag are still required.
		if (force || (!promptShown && activity != null && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(OTADialogFragment.ALLOW_KEY, true))) {
			if (activity != null) {
				final FragmentManager fm = activity.getFragmentManager();

				final Bundle args = new Bundle();
				args.putBoolean(OTADialogFragment.FORCED_KEY, force);

				final OTADialogFragment fragment = new OTADialogFragment();
				fragment.setArguments(args);

				if (fm.findFragmentByTag("ota prompt dialog") == null) {
					fragment.show(fm, "ota prompt dialog");

					// The flag is set only when a dialog is actually shown.
					OTADialogFragment.promptShown = true;
				}
			}
		}
	}


	public static void allowPrompt() {
		OTADialogFragment.promptShown = false;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Activity activity = getActivity();

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.updating_available_title)
				.setMessage(R.string.updating_available_message)
				.setNegativeButton(R.string.cancel, this)
				.setPositiveButton(R.string.ok, this);

		if (getArguments().getBoolean(OTADialogFragment.FORCED_KEY)) {
			// -1 marks a forced prompt: the neutral button then shows information, and onCancel
			// does not count the dismissal.
			this.cancelCount = -1;
		} else {
			this.cancelCount = PreferenceManager.getDefaultSharedPreferences(activity).getInt(OTADialogFragment.CANCEL_COUNT_KEY, 0);
		}

		// For example, a stored count of 3 replaces the info button with the "never" button.
		if (this.cancelCount < 3) {
			builder.setNeutralButton(R.string.updating_available_info, this);
		} else {
			builder.setNeutralButton(R.string.updating_available_never, this);
		}

		return builder.create();
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		final Activity activity = getActivity();
		// Each dismissal by back or by the negative button stores the count plus one.
		if (activity != null && this.cancelCount >= 0) {
			PreferenceManager
					.getDefaultSharedPreferences(activity)
					.edit()
					.putInt(OTADialogFragment.CANCEL_COUNT_KEY, this.cancelCount + 1)
					.apply();
		}
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final Context context = getActivity();

		if (context != null) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					final Client client = ((MainActivity) getActivity()).getClient();
					// If any reachable light supports v1, the whole update runs as v1 on the
					// v1-capable LAN-reachable lights. Otherwise v2 targets LAN-reachable lights
					// with a newer build available. The service is started even when the target
					// list is empty.
					boolean otaV1Needed = false;
					for (Light light : client.getAllLights()) {
						if (light.getReachability().isReachable()) {
							otaV1Needed |= light.supportsOTAv1();
						}
					}

					final LifxAndroidOTAService.OTAUpdater updater;
					final ArrayList<String> targetUids = new ArrayList<>();

					if (otaV1Needed) {
						updater = LifxAndroidOTAService.OTAUpdater.V1;
						for (Light light : client.getAllLights()) {
							if (light.supportsOTAv1() && light.getReachability().isReachableViaLAN()) {
								targetUids.add(light.getID().toString());
							}
						}
					} else {
						updater = LifxAndroidOTAService.OTAUpdater.V2;
						for (Light light : client.getAllLights()) {
							if (light.getReachability().isReachableViaLAN() && LatestFirmwareBuild.isUpdateAvailable(light)) {
								targetUids.add(light.getID().toString());
							}
						}
					}

					context.startService(
							new Intent(context, LifxAndroidOTAService.class)
									.putExtra("com.qualeno.ota.UPDATE_MODE", LifxAndroidOTAService.UpdateMode.FINALIZE)
									.putExtra("com.qualeno.ota.OTA_UPDATER", updater)
									.putStringArrayListExtra("com.qualeno.ota.TARGETS", targetUids)
					);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// The negative button counts as a dismissal, the same as cancelling.
					onCancel(dialog);
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					// cancelCount was fixed when the dialog was created. Below 3 this opens an
					// information page; otherwise it sets ALLOW_KEY to false, which stops
					// showIfNeeded unless forced.
					if (this.cancelCount < 3) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://updates.vendor.example/?app=android&version=2.0.1")));
					} else {
						PreferenceManager
								.getDefaultSharedPreferences(context)
								.edit()
								.putBoolean(OTADialogFragment.ALLOW_KEY, false)
								.apply();
					}
					break;
			}
		}
	}
}
