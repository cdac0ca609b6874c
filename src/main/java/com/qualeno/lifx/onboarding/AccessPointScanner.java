package com.qualeno.lifx.onboarding;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Formatter;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Wifi;
import com.qualeno.core.util.socket.SocketGeneric;
import com.qualeno.core.util.socket.SocketUDP;

import timber.log.Timber;

/**
 * Asks a fresh device, while the phone is on its set-up network, for the Wi-Fi networks it sees.
 * The device is the network's gateway; each StateAccessPoints it sends back is one network.
 */
public class AccessPointScanner implements Handler.Callback
        , SocketGeneric.SocketDataReceivedListener
        , SocketGeneric.SocketStateListener {

    public interface OnAccessPointReceivedListener {
        void onAccessPointReceived(AccessPoint accessPoint);

        void onScanFailed();
    }

    /**
     * The port devices take LAN messages on.
     */
    private static final int DEVICE_PORT = 56700;
    private static final int MESSAGE_REQUEST = 1;
    /**
     * The request is sent again every second until the device answers; after five tries the scan
     * has failed.
     */
    private static final int REQUEST_INTERVAL_MS = 1000;
    private static final int MAX_REQUESTS = 5;

    final FreshDevice device;
    /**
     * The device's id, as its answers give it.
     */
    LUID sourceLuid;

    private final WifiManager wifiManager;
    private final OnAccessPointReceivedListener listener;
    private final Handler handler = new Handler(this);
    private SocketGeneric socket;
    private int requests;
    private volatile boolean answered;

    public AccessPointScanner(Context context, FreshDevice device, OnAccessPointReceivedListener listener) {
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.device = device;
        this.listener = listener;
    }

    /**
     * Uses the given socket, or this scanner's own, or a new one to the device; the request goes
     * out once the socket is connected.
     */
    public void scanDevice(SocketGeneric socket) {
        if (socket == null) {
            socket = (this.socket != null) ? this.socket : createSocket();
        }
        if (this.socket != null && this.socket != socket) {
            reset();
        }
        this.socket = socket;
        socket.addMessageListener(this);
        socket.addConnectionStateListener(this);

        handler.removeMessages(MESSAGE_REQUEST);
        requests = 0;
        answered = false;
        if (socket.getSocketState() == SocketGeneric.SocketState.CONNECTED) {
            handler.sendEmptyMessage(MESSAGE_REQUEST);
        } else {
            socket.connect();
        }
    }

    /**
     * A socket to the gateway of the network the phone is on.
     */
    public SocketGeneric createSocket() {
        //noinspection deprecation
        String gateway = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
        return new SocketUDP(gateway, DEVICE_PORT);
    }

    /**
     * Hands the socket over, connected as it is, and stops listening to it.
     */
    public SocketGeneric detachSocket() {
        handler.removeMessages(MESSAGE_REQUEST);
        SocketGeneric detached = socket;
        if (detached != null) {
            detached.removeMessageListener(this);
            detached.removeConnectionStateListener(this);
        }
        socket = null;
        return detached;
    }

    /**
     * Stops the scan and closes the socket.
     */
    public void reset() {
        SocketGeneric old = detachSocket();
        if (old != null) {
            old.disconnect();
        }
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        if (msg.what != MESSAGE_REQUEST || socket == null) {
            return false;
        }
        if (requests++ < MAX_REQUESTS) {
            socket.sendData(new Wifi.GetAccessPointsMessage().setHeader(LUID.BROADCAST).toData());
            handler.sendEmptyMessageDelayed(MESSAGE_REQUEST, REQUEST_INTERVAL_MS);
        } else {
            reset();
            listener.onScanFailed();
        }
        return true;
    }

    @Override
    public void onSocketStateChanged(SocketGeneric socket, SocketGeneric.SocketState state) {
        if (socket != this.socket) {
            return;
        }
        if (state == SocketGeneric.SocketState.CONNECTED) {
            if (!answered && !handler.hasMessages(MESSAGE_REQUEST)) {
                handler.sendEmptyMessage(MESSAGE_REQUEST);
            }
        } else if (state == SocketGeneric.SocketState.DISCONNECTED) {
            detachSocket();
            listener.onScanFailed();
        }
    }

    @Override
    public void onDataReceived(SocketGeneric socket, byte[] data, String host, int port) {
        Message message = Message.createMessage(data, host);
        if (message instanceof Wifi.StateAccessPointsMessage) {
            answered = true;
            handler.removeMessages(MESSAGE_REQUEST);
            sourceLuid = message.getSource();
            Wifi.StateAccessPoints state = ((Wifi.StateAccessPointsMessage) message).getPayload();
            Timber.d("%s sees %s", device, state);
            listener.onAccessPointReceived(new AccessPoint(state));
        }
    }
}
