/*
 * Forwards status updates sent through the app-local broadcast manager to one listener, which is
 * held weakly so the receiver never keeps it reachable. register subscribes to the status-update
 * action and unregister removes the subscription. In between, onReceive returns early once the
 * listener has been collected.
 */
package com.qualeno.ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

public final class LifxAndroidOTABroadcastReceiver extends BroadcastReceiver {

    public interface OnOTABroadcastListener {

        void onOTAStatusUpdated(LifxAndroidOTAUpdater$Status status);
    }

    private final WeakReference<OnOTABroadcastListener> _listener;

    public LifxAndroidOTABroadcastReceiver(OnOTABroadcastListener listener) {
        _listener = new WeakReference<>(listener);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        OnOTABroadcastListener listener = _listener.get();
        if (listener == null)
            return;

        if(intent.getAction().equals("com.qualeno.ota.BROADCAST_STATUS_UPDATE")) {
            // With no status extra in the intent, getParcelableExtra gives null and the listener
            // receives null.
            listener.onOTAStatusUpdated((LifxAndroidOTAUpdater$Status)intent.getParcelableExtra("com.qualeno.ota.PARCELABLE_STATUS"));
        }
    }

    public final void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("com.qualeno.ota.BROADCAST_STATUS_UPDATE"));
    }

    public final void unregister(Context context) {
        // An IllegalArgumentException from removal is swallowed and never reaches the caller.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
