/*
 * Adapts an Android ServiceConnection to LifxService.OnBindListener by unwrapping the in-process
 * binder into the service instance itself. A null listener makes both callbacks do nothing.
 */
package com.qualeno.lifx.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

class ServiceBinding implements ServiceConnection {
    private final LifxService.OnBindListener listener;

    public ServiceBinding(LifxService.OnBindListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (listener != null) {
            if (service instanceof LifxServiceBinder) {
                listener.onServiceBound(((LifxServiceBinder) service).service);
            } else {
                // Any other binder type, such as one from a different service, is rejected.
                throw new IllegalArgumentException("Should only be used with LifxService");
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (listener != null) listener.onServiceUnbound();
    }

    /**
     * Carries a direct reference to the service, so it only works within the same process.
     */
    static class LifxServiceBinder extends Binder {

        final LifxService service;

        LifxServiceBinder(LifxService service) {
            this.service = service;
        }
    }
}
