/*
 * Holds a binding to LifxService and a one-minute partial wake lock so the phone stays active
 * while a wear device is in use, then stops itself. Each start command re-arms a delayed MSG_STOP
 * on the handler and takes the wake lock again, so repeated keep-alive requests extend the window.
 * handleMessage calls stopSelf when the message fires, and onDestroy drops the binding.
 */
package com.qualeno.app.wear;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.DateUtils;

import com.qualeno.lifx.service.LifxService;

import timber.log.Timber;

public class KeepAliveService extends Service implements Handler.Callback, LifxService.OnBindListener {

    /**
     * Built with this service as its callback, so MSG_STOP is delivered to handleMessage on the
     * thread that created the service.
     */
    private final Handler handler = new Handler(this);
    private ServiceConnection serviceConnection;
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so onDestroy can unbind; only the binding itself is used to keep LifxService
        // running.
        serviceConnection = LifxService.bind(this, this);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "activating");
    }

    @Override
    public void onDestroy() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        Timber.d("No longer keeping alive for wear");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("Keeping alive for wear");
        // Stop the service shortly before the wake lock times out
        handler.removeMessages(MSG_STOP);
        // Any pending stop is cleared before a new one is queued, so only the latest start counts:
        // a start at 0 s and another at 30 s stop the service at 89 s, not at 59 s.
        handler.sendEmptyMessageDelayed(MSG_STOP, DateUtils.SECOND_IN_MILLIS * 59);
        // A timed acquire, so the lock lapses after a minute even without an explicit release.
        wakeLock.acquire(DateUtils.MINUTE_IN_MILLIS);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onServiceBound(LifxService service) {
        // Only the binding itself is needed.
    }

    @Override
    public void onServiceUnbound() {

    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case MSG_STOP:
                stopSelf();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    private static final int MSG_STOP = 0x0001;

}
