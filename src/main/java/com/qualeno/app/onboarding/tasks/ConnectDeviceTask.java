/*
 * Asks the onboarding service to connect to a fresh device and waits for the Wi-Fi access points
 * it reports. connectDevice registers a local broadcast receiver and then starts the service. It
 * blocks on a shared lock until a completion or error broadcast arrives or two minutes pass, and
 * the receiver writes accessPoints and error under that lock. onPostExecute dismisses the progress
 * dialog and tells its target fragment either the access points or, when the result is null, just
 * the device.
 */
package com.qualeno.app.onboarding.tasks;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.qualeno.app.util.ProgressDialog;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.onboarding.AccessPoint;
import com.qualeno.lifx.onboarding.FreshDevice;
import com.qualeno.lifx.onboarding.OnboardingException;
import com.qualeno.lifx.onboarding.OnboardingService;

import java.util.List;

public class ConnectDeviceTask extends ProgressDialog.ProgressTask<Object> {
    private static final String EXTRA_DEVICE = ConnectDeviceTask.class.getName() + ".device";

    /**
     * Set from the arguments in connectDevice and read in onPostExecute to pass to the listener.
     */
    private FreshDevice device = null;
    /**
     * Written by the receiver and by connectDevice, and cleared again whenever access points are
     * returned.
     */
    OnboardingException error = null;
    List<AccessPoint> accessPoints = null;

    @Override
    public final Object runTask(Bundle args) {
        return connectDevice(args);
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result covers missing arguments, a timeout, an error broadcast and an empty
        // network list alike.
        List<AccessPoint> accessPoints = (List<AccessPoint>) result;
        super.onPostExecute(accessPoints);

        final ProgressDialog waitDialog = waitForDialog(300L);
        if (waitDialog != null) {
            waitDialog.dismiss();

            Fragment target = waitDialog.getTargetFragment();
            if(target instanceof ConnectDeviceTask$OnDeviceConnectedListener) {
                if (accessPoints == null) {
                    ((ConnectDeviceTask$OnDeviceConnectedListener) target).onDeviceConnected(device);
                } else {
                    ((ConnectDeviceTask$OnDeviceConnectedListener) target).onAccessPointsFound(device, accessPoints);
                }
            }
        }
    }

    public static Bundle createArgs(FreshDevice device) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_DEVICE, device);
        return args;
    }

    private List<AccessPoint> connectDevice(Bundle args) {
        // Kept in a field so onPostExecute can hand the device to the listener.
        device = args.getParcelable(EXTRA_DEVICE);
        // With no context or device, no receiver is registered, the service is not started and
        // null is returned.
        if(this.context == null || this.device == null) {
            return null;
        }
        publishProgress(context.getString(
                R.string.onboard_choose_bulb_connecting, device.ssid));

        final Object lock = new Object();
        // A one-element array lets the anonymous receiver change a flag captured from this method.
        final boolean[] done = {false};
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "com.qualeno.lifx.onboarding.OnboardingService.wifi_complete":
                            // Completion stores the list and wakes the waiting task.
                            synchronized (lock) {
                                accessPoints = intent.getParcelableArrayListExtra("com.qualeno.lifx.onboarding.OnboardingService.access_points");
                                done[0] = true;
                                lock.notify();
                            }
                            break;
                        case "com.qualeno.lifx.onboarding.OnboardingService.wifi_added":
                            synchronized (lock) {
                                // This only updates the list; done stays false, so the wait
                                // continues.
                                accessPoints = intent.getParcelableArrayListExtra("com.qualeno.lifx.onboarding.OnboardingService.access_points");
                            }
                            break;
                        case "com.qualeno.lifx.onboarding.OnboardingService.error":
                            // An error records the exception and wakes the waiting task, leaving
                            // accessPoints as it was.
                            synchronized (lock) {
                                error = (OnboardingException) intent.getSerializableExtra("com.qualeno.lifx.onboarding.OnboardingService.error");
                                done[0] = true;
                                lock.notify();
                            }
                            break;
                    }
                }
            }
        };

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.qualeno.lifx.onboarding.OnboardingService.error");
            filter.addAction("com.qualeno.lifx.onboarding.OnboardingService.wifi_complete");
            // The receiver is registered before the service starts, so an early broadcast is not
            // missed.
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

            context.startService(new Intent(context, OnboardingService.class)
                    .setAction("com.qualeno.lifx.onboarding.OnboardingService.connect")
                    .putExtra("com.qualeno.lifx.onboarding.OnboardingService.device", device));

            // wait for the service to report the networks or an error
            synchronized (lock) {
                // The total wait is at most 120 s. Remaining time is recomputed after each wake,
                // so a spurious wakeup after 30 s resumes with about 90 s left, not the full two
                // minutes.
                long deadline = System.currentTimeMillis() + 120000;
                long remaining = 120000;
                // done is checked while holding the lock, so a notify sent before wait begins is
                // not lost.
                while (!done[0] && remaining > 0) {
                    lock.wait(remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
            }
            // An empty list becomes a no-networks error and a null result.
            if (accessPoints != null && accessPoints.isEmpty()) {
                error = new OnboardingException.NoWifiNetworksAvailableException();
                accessPoints = null;
            }
        } catch (InterruptedException e) {
            error = new OnboardingException(e);
        } finally {
            try {
                // Any IllegalArgumentException from unregistering is ignored, so cleanup does not
                // replace the result.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }catch (IllegalArgumentException e){
            }
        }

        // A returned list clears any error recorded along the way.
        if (accessPoints != null) {
            error = null;
        }
        return accessPoints;
    }
}
