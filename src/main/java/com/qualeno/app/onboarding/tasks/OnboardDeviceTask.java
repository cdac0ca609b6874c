/*
 * Onboards a fresh device as a progress task. runTask passes the bundle made by createArguments to
 * onboardDevice, which starts OnboardingService and blocks until a local broadcast reports the
 * light's id or an error, or until the timeout passes. The broadcast receiver and the waiting
 * thread share lightId and error under one lock. On success the password is saved and the light is
 * looked up through the service's client. onPostExecute then dismisses the progress dialog and
 * tells its target fragment the outcome.
 */
package com.qualeno.app.onboarding.tasks;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.qualeno.app.onboarding.WifiPasswordDialog;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.onboarding.AccessPoint;
import com.qualeno.lifx.onboarding.FreshDevice;
import com.qualeno.lifx.onboarding.OnboardingException;
import com.qualeno.lifx.onboarding.OnboardingService;
import com.qualeno.lifx.service.LifxService;

/**
 * Has OnboardingService send the chosen network and password to a fresh device and waits until
 * the device is a light on that network. Returns the light, or null with the failure in error.
 */
public class OnboardDeviceTask extends ProgressDialog.ProgressTask<Light> {
    private static final String CLASS_NAME = OnboardDeviceTask.class.getName();
    /**
     * Keys are prefixed with the class name, so EXTRA_DEVICE is the class name plus ".device";
     * createArguments writes them and onboardDevice reads them back.
     */
    private static final String EXTRA_DEVICE = CLASS_NAME + ".device";
    private static final String EXTRA_ACCESS_POINT = CLASS_NAME + ".access_point";
    private static final String EXTRA_PASSWORD = CLASS_NAME + ".password";
    /**
     * Longer than the service's own waits: 20 s for each network the phone joins, 30 s for the
     * light to show up.
     */
    private static final long TIMEOUT_MS = 120000;

    /**
     * Set by the receiver, by the timeout or by an interruption; onPostExecute picks the callback
     * from it, not from the light.
     */
    OnboardingException error = null;
    /**
     * The id of the onboarded light, as the service reports it.
     */
    String lightId = null;

    @Override
    public final Light runTask(Bundle args) {
        return onboardDevice(args);
    }

    @Override
    protected void onPostExecute(Light light) {
        super.onPostExecute(light);

        final ProgressDialog waitDialog = waitForDialog(300L);
        if (waitDialog != null) {
            waitDialog.dismiss();

            Fragment target = waitDialog.getTargetFragment();
            if (target instanceof OnboardDeviceTask$OnDeviceOnboardedListener) {
                // A success whose light the client cannot find has a null error, so it still
                // reaches onDeviceOnboarded.
                if (error != null) {
                    ((OnboardDeviceTask$OnDeviceOnboardedListener) target).onDeviceOnboardingFailed();
                } else {
                    ((OnboardDeviceTask$OnDeviceOnboardedListener) target).onDeviceOnboarded(light);
                }
            }
        }
    }

    public static Bundle createArguments(FreshDevice device, AccessPoint accessPoint, String password) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_DEVICE, device);
        args.putParcelable(EXTRA_ACCESS_POINT, accessPoint);
        args.putString(EXTRA_PASSWORD, password);
        return args;
    }

    /**
     * args must come from createArguments: the access point's ssid is read at once for the
     * progress text.
     */
    private Light onboardDevice(Bundle args) {
        FreshDevice device = args.getParcelable(EXTRA_DEVICE);
        AccessPoint accessPoint = args.getParcelable(EXTRA_ACCESS_POINT);
        String password = args.getString(EXTRA_PASSWORD);
        publishProgress(context.getString(R.string.onboard_connect_wifi_joining, accessPoint.ssid));

        // Guards lightId and error, which the receiver writes while this worker thread waits.
        final Object lock = new Object();
        // Only the two filtered actions arrive, so anything other than onboard_complete is taken
        // as the error broadcast.
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (lock) {
                    if ("com.qualeno.lifx.onboarding.OnboardingService.onboard_complete".equals(intent.getAction())) {
                        lightId = intent.getStringExtra("com.qualeno.lifx.onboarding.OnboardingService.device");
                    } else {
                        error = (OnboardingException) intent.getSerializableExtra("com.qualeno.lifx.onboarding.OnboardingService.error");
                    }
                    // Wakes the waiting thread, which re-checks lightId and error under the same
                    // lock.
                    lock.notify();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qualeno.lifx.onboarding.OnboardingService.onboard_complete");
        filter.addAction("com.qualeno.lifx.onboarding.OnboardingService.error");
        // Registered before the service is started, so an early broadcast is not lost.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        try {
            context.startService(new Intent(context, OnboardingService.class)
                    .setAction("com.qualeno.lifx.onboarding.OnboardingService.onboard")
                    .putExtra("com.qualeno.lifx.onboarding.OnboardingService.device", device)
                    .putExtra("com.qualeno.lifx.onboarding.OnboardingService.access_point", accessPoint)
                    .putExtra("com.qualeno.lifx.onboarding.OnboardingService.password", password));

            synchronized (lock) {
                // The deadline is fixed once, so an early wake-up does not restart the timeout:
                // woken after 50000 ms, the loop waits the remaining 70000 ms.
                long end = System.currentTimeMillis() + TIMEOUT_MS;
                long remaining;
                // remaining must stay above zero because wait(0) would wait with no limit.
                while (lightId == null && error == null && (remaining = end - System.currentTimeMillis()) > 0) {
                    lock.wait(remaining);
                }
                // Neither field set means the deadline passed, which is recorded as a plain
                // OnboardingException.
                if (lightId == null && error == null) {
                    error = new OnboardingException();
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait also counts as failure, and the finally block still unregisters
            // the receiver.
            error = new OnboardingException(e);
        } finally {
            // After this no broadcast can reach the receiver, so lightId and error are not written
            // again.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        if (error != null) {
            return null;
        }

        // The password worked, so it is offered again next time.
        WifiPasswordDialog.savePassword(context, accessPoint, password);
        // The client fetch blocks on this thread too; with no client the result is null while
        // error stays null.
        Client client = LifxService.fetchClient(context).await().client;
        return client == null ? null : client.getLight(new LUID(lightId));
    }
}
