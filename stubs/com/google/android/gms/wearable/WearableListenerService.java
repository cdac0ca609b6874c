/*
 * Stand-in for Google Play Services' WearableListenerService (not served): a service of the app,
 * declared with the intent action BIND_LISTENER, that the data layer binds to tell it of data
 * changes, messages to the phone and peers connecting, as Play Services does.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class WearableListenerService extends Service
        implements DataApi.DataListener, MessageApi.MessageListener, NodeApi.NodeListener {

    public static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    /** What the data layer gets when it binds the service. */
    final class ListenerBinder extends Binder {
        WearableListenerService getService() {
            return WearableListenerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return intent != null && BIND_LISTENER_INTENT_ACTION.equals(intent.getAction()) ? new ListenerBinder() : null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onPeerConnected(Node peer) {
    }

    @Override
    public void onPeerDisconnected(Node peer) {
    }
}
