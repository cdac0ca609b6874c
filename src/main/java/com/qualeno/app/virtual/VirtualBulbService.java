/*
 * Runs a virtual bulb in two forms. One is a TCP relay link, whose first parsed incoming message
 * creates a VirtualBulbTransport. The other is a Wear device bulb, whose fresh reachable data item
 * creates a WearTransport. Both transports are registered with the core Client obtained by binding
 * to LifxService, and a local broadcast tells the UI when either first appears. Through the
 * Handler, the socket reconnects one second after each disconnect, and a 30-second timeout drops
 * the Wear transport when reachable updates stop. Connected Wear node ids are tracked so that
 * onDestroy can send each node an end message and disconnect the Google API client after the last
 * result.
 */
package com.qualeno.app.virtual;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.structle.Message;
import com.qualeno.core.transport.CustomTransport;
import com.qualeno.core.transport.TransportState;
import com.qualeno.core.util.socket.SocketGeneric;
import com.qualeno.core.util.socket.SocketTCP;
import com.qualeno.lifx.service.LifxService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class VirtualBulbService extends Service implements Handler.Callback, GoogleApiClient.ConnectionCallbacks, ResultCallback,
            DataApi.DataListener, NodeApi.NodeListener, SocketGeneric.SocketDataReceivedListener,
            SocketGeneric.SocketStateListener, LifxService.OnBindListener {

    /**
     * Fixed LUID for the Wear bulb. WearTransport registers its light under it, and isVirtualBulb
     * checks against it.
     */
    static final LUID VIRTUAL_BULB_LUID = LUID.createDeviceLUIDWithDefaultSiteID("000000000000");

    /**
     * A light counts as virtual when its name is the shared display name or its id equals
     * VIRTUAL_BULB_LUID; a null light gives false. The relay bulb matches by name only, because
     * its LUID comes from the first relayed message.
     */
    public static boolean isVirtualBulb(Light light) {
        return light != null && ("Virtual LIFX Bulb".equals(light.getName()) || VIRTUAL_BULB_LUID.equals(light.getID()));
    }

    private ServiceConnection serviceConnection;
    /**
     * Non-null only while bound to LifxService. Transports check it before removing their light,
     * and addTransport skips registration while it is null.
     */
    Client client;

    SocketTCP socket;
    GoogleApiClient googleApiClient;

    private Handler handler = new Handler(this);
    private VirtualBulbService$VirtualBulbTransport virtualBulbTransport;
    private VirtualBulbService$WearTransport wearTransport;
    /**
     * Last color read from the /com.qualeno.lifx/color data item. A newly created WearTransport
     * starts from this color.
     */
    HSBKColor currentColor = HSBKColor.DEFAULT_COLOR;
    final Set<String> nodeIds = new HashSet<String>();
    /**
     * Number of end-message results still awaited before the Google API client is disconnected.
     */
    private int pendingResultCount;

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The socket is connected at creation. Each DISCONNECTED state schedules another connect
        // one second later, through message 1. The relay's host is the setting
        // com.qualeno.VIRTUAL_BULB_RELAY, which runs and tests point at 127.0.0.1.
        socket = new SocketTCP(System.getProperty("com.qualeno.VIRTUAL_BULB_RELAY", "relay.example"), 56750);
        socket.addConnectionStateListener(this);
        socket.addMessageListener(this);
        socket.connect();

        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(Wearable.API)
                .build();
        googleApiClient.connect();

        serviceConnection = LifxService.bind(this, this);
    }

    @Override
    public synchronized void onServiceBound(LifxService service) {
        client = service.client;
        // Registers any transports created before the binding completed. Transports created later
        // register themselves through addTransport when they are created.
        addTransport(wearTransport);
        addTransport(virtualBulbTransport);
    }

    private void addTransport(CustomTransport transport) {
        if (client != null && transport != null) {
            client.addCustomTransport(transport);
        }
    }

    @Override
    public void onServiceUnbound() {
        client = null;
    }

    @Override
    public void onDestroy() {
        handler.removeMessages(1);
        // With the handler nulled, later socket or reachable callbacks see null and schedule no
        // reconnect or timeout after destruction.
        handler = null;

        // The relay transport's disconnect also closes the socket, so the socket is closed
        // directly only when no relay transport exists.
        if (virtualBulbTransport != null) {
            virtualBulbTransport.disconnect();
        } else if (socket != null) {
            socket.disconnect();
        }

        if (wearTransport != null) {
            wearTransport.disconnect();
        }

        unbindService(serviceConnection);

        // One result is expected per end message. onResult counts them down and calls
        // googleApiClient.disconnect() on the last one. With no node ids, no result arrives, so
        // that call is made here directly.
        pendingResultCount = nodeIds.size();
        if (pendingResultCount == 0) {
            googleApiClient.disconnect();
        }
        for (String id : nodeIds) {
            Wearable.MessageApi.sendMessage(googleApiClient, id, "/com.qualeno.lifx/end", new byte[0])
                    .setResultCallback(this);
        }

        super.onDestroy();
    }

    @Override
    public void onDataReceived(SocketGeneric socketGeneric, byte[] data, String remoteHost, int remotePort) {
        Message message = Message.createMessage(data, remoteHost);
        LUID luid = null;
        // Data for which createMessage returns null is dropped.
        if (message != null) {
            synchronized (this) {
                // The first parsed message creates the relay transport under its source LUID. The
                // lock keeps two concurrent messages from each creating one.
                if (virtualBulbTransport == null) {
                    luid = message.getSource();
                    virtualBulbTransport = new VirtualBulbService$VirtualBulbTransport(VirtualBulbService.this, luid);
                    addTransport(virtualBulbTransport);
                }
            }
            virtualBulbTransport.handleMessage(message);
            // luid is non-null only for the message that created the transport, so the UI is told
            // once per new transport.
            if (luid != null) {
                broadcastEntitiesUpdated(luid);
            }
        }
    }

    private void broadcastEntitiesUpdated(LUID luid) {
        // tell UI we have a connected lightbulb
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(luid.toString());
        Intent intent = new Intent("com.qualeno.lifx.service.LifxService.entities_updated")
                .putStringArrayListExtra("com.qualeno.lifx.service.LifxService.ids", ids);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onSocketStateChanged(SocketGeneric socketGeneric, SocketGeneric.SocketState socketState) {
        switch (socketState) {
            case DISCONNECTED:
                // On a drop the relay transport is torn down. The first message after reconnecting
                // then creates a fresh transport under that message's source LUID.
                synchronized (this) {
                    if (virtualBulbTransport != null) {
                        virtualBulbTransport.setConnectionState(TransportState.DISCONNECTED);
                        virtualBulbTransport.disconnect();
                        virtualBulbTransport = null;
                    }
                }
                // The hasMessages check keeps repeated DISCONNECTED events from queueing more than
                // one reconnect.
                if (handler != null && !handler.hasMessages(1)) {
                    handler.sendEmptyMessageDelayed(1, 1000L);
                }
                break;
        }
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        // Message 1 reconnects the socket, and message 3 is the Wear timeout scheduled by
        // updateReachable. Any other message returns false.
        switch (msg.what) {
            case 1: // connect
                socket.connect();
                return true;
            case 3: // disconnect Wear transport
                synchronized (this) {
                    if (wearTransport != null) {
                        wearTransport.disconnect();
                        wearTransport = null;
                    }
                }
                return true;
        }
        return false;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        Wearable.NodeApi.addListener(googleApiClient, this);
        Wearable.NodeApi.getConnectedNodes(googleApiClient).setResultCallback(new VirtualBulbService$1(this));

        Wearable.DataApi.addListener(googleApiClient, this);

        // Existing reachable and color items are read once here, because the data listener reports
        // only later changes.
        Wearable.DataApi.getDataItems(googleApiClient, new Uri.Builder().scheme("wear").path("/com.qualeno.lifx/reachable").build())
                .setResultCallback(new VirtualBulbService$2(this));
        Wearable.DataApi.getDataItems(googleApiClient, new Uri.Builder().scheme("wear").path("/com.qualeno.lifx/color").build())
                .setResultCallback(new VirtualBulbService$3(this));
    }

    @Override
    public final synchronized void onConnectionSuspended(int cause) {
        if (wearTransport != null) {
            wearTransport.disconnect();
        }
    }

    @Override
    public final void onDataChanged(DataEventBuffer dataEventBuffer) {
        for (DataEvent event : dataEventBuffer) {
            // Only changed items are handled; other event types, such as deletions, are skipped.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                final DataItem dataItem = event.getDataItem();
                String path = dataItem.getUri().getPath();
                if ("/com.qualeno.lifx/reachable".equals(path)) {
                    updateReachable(dataItem);
                } else if ("/com.qualeno.lifx/color".equals(path)) {
                    applyColor(dataItem);
                }
            }
        }
        dataEventBuffer.release();
    }

    void applyColor(DataItem dataItem) {
        // Updates only the service's color, which seeds the next WearTransport; an existing
        // WearTransport keeps its own currentColor.
        DataMap dataMap = DataMap.fromByteArray(dataItem.getData());
        currentColor = new HSBKColor(
                dataMap.getFloat("com.qualeno.lifx.hue"),
                dataMap.getFloat("com.qualeno.lifx.saturation"),
                dataMap.getFloat("com.qualeno.lifx.brightness"),
                dataMap.getInt("com.qualeno.lifx.kelvin"));
    }

    synchronized void updateReachable(DataItem dataItem) {
        DataMap dataMap = DataMap.fromByteArray(dataItem.getData());
        boolean reachable = dataMap.getBoolean("com.qualeno.lifx.reachable");
        // An item is fresh when its timestamp is less than 30,000 ms old. A timestamp 10 s old
        // passes, while one 45 s old fails and drops an existing Wear transport.
        boolean upToDate = (System.currentTimeMillis() - dataMap.getLong("com.qualeno.lifx.timestamp") < 30000);
        if (reachable && upToDate) {
            if (wearTransport == null) {
                wearTransport = new VirtualBulbService$WearTransport(VirtualBulbService.this);
                addTransport(wearTransport);
                broadcastEntitiesUpdated(VIRTUAL_BULB_LUID);
            }
            // Each fresh reachable update moves the message 3 timeout back to 30 s from now, so
            // the Wear transport lasts only while such updates keep arriving.
            if (handler != null) {
                handler.removeMessages(3);
                this.handler.sendEmptyMessageDelayed(3, 30000L);
            }
        } else if (wearTransport != null) {
            wearTransport.disconnect();
            wearTransport = null;
        }
    }

    @Override
    public final void onPeerConnected(Node node) {
        // Peers that connect later are added so that they also get the end message on destroy.
        nodeIds.add(node.getId());
    }

    @Override
    public final void onPeerDisconnected(Node node) {
        nodeIds.remove(node.getId());
    }

    @Override
    public final void onResult(Result result) {
        // For example, with two nodes the count starts at 2: the first result leaves 1, and the
        // second reaches 0 and disconnects the client.
        pendingResultCount--;
        if (pendingResultCount == 0) {
            googleApiClient.disconnect();
        }
    }
}
