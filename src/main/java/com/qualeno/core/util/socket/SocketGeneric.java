/*
 * A socket thread posts one of the codes below, with a payload for data, to the handler. The
 * handler turns a state code into a stored state plus listener calls, or passes data to the
 * message listeners. Reports sent this way reach listeners on the main looper's thread. Subclasses
 * provide connect, sendData and the connection type and build on the address, port and monitor
 * flag kept here.
 */
package com.qualeno.core.util.socket;

import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Handler.Message;
import com.qualeno.core.util.thread.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the UDP and TCP sockets: the connection state, the listeners, and a handler on the
 * SDK main looper through which the socket threads report.
 */
public abstract class SocketGeneric {

    public enum SocketState {
        CONNECTED, CONNECTING, DISCONNECTED
    }

    public enum ConnectionType {
        UDP, TCP
    }

    public interface SocketDataReceivedListener {
        void onDataReceived(SocketGeneric socket, byte[] data, String host, int port);
    }

    public interface SocketStateListener {
        void onSocketStateChanged(SocketGeneric socket, SocketState state);
    }

    // What the socket threads send to the handler (SocketTCP)
    private static final int MESSAGE_DATA = 4;
    /**
     * The switch matches only these codes; a message with any other code is ignored.
     */
    private static final int MESSAGE_CONNECTING = 5;
    private static final int MESSAGE_CONNECTED = 6;
    private static final int MESSAGE_DISCONNECTED = 7;

    private static final byte[] BROADCAST_ADDRESS = {(byte) 255, (byte) 255, (byte) 255, (byte) 255};

    private final String mIpAddress;
    private final int mPort;
    /**
     * Starts disconnected. notifyAllListenersSocketStateChanged sets it, and subclasses may also
     * write it directly.
     */
    protected SocketState mConnectionState = SocketState.DISCONNECTED;
    /**
     * Volatile so a change made on one thread is seen by another thread that polls it.
     */
    private volatile boolean mSocketMonitorRunning;
    /**
     * Copy-on-write lets a listener add or remove itself during a notification; the loop in
     * progress keeps the list it started with.
     */
    private final CopyOnWriteArrayList<SocketDataReceivedListener> mMessageListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<SocketStateListener> mStateListeners = new CopyOnWriteArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_DATA:
                    // The casts require obj to be the received bytes, extra0 the sender's host as
                    // a String and extra1 its port as an Integer.
                    notifyAllListenersMessageReceived((byte[]) msg.obj, (String) msg.extra0, (Integer) msg.extra1);
                    break;
                case MESSAGE_CONNECTING:
                    notifyAllListenersSocketStateChanged(SocketState.CONNECTING);
                    break;
                case MESSAGE_CONNECTED:
                    notifyAllListenersSocketStateChanged(SocketState.CONNECTED);
                    break;
                case MESSAGE_DISCONNECTED:
                    notifyAllListenersSocketStateChanged(SocketState.DISCONNECTED);
                    break;
            }
        }
    };

    public SocketGeneric() {
        // A socket with no fixed peer: null address and port 0.
        this(null, 0);
    }

    public SocketGeneric(String ipAddress, int port) {
        mIpAddress = ipAddress;
        mPort = port;
    }

    public abstract void connect();

    public abstract void sendData(byte[] data);

    public abstract ConnectionType getConnectionType();

    public void disconnect() {
        // Only the monitor flag is cleared here; no state change is reported to listeners.
        setSocketMonitorRunning(false);
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public int getPort() {
        return mPort;
    }

    public SocketState getSocketState() {
        return mConnectionState;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public byte[] getBroadcastAddress() {
        // Returns a copy so callers cannot alter the shared constant.
        return BROADCAST_ADDRESS.clone();
    }

    public boolean isSocketMonitorRunning() {
        return mSocketMonitorRunning;
    }

    public void setSocketMonitorRunning(boolean running) {
        mSocketMonitorRunning = running;
    }

    public void addMessageListener(SocketDataReceivedListener listener) {
        // addIfAbsent stops one listener from being registered, and so notified, twice.
        mMessageListeners.addIfAbsent(listener);
    }

    public void removeMessageListener(SocketDataReceivedListener listener) {
        mMessageListeners.remove(listener);
    }

    public void addConnectionStateListener(SocketStateListener listener) {
        mStateListeners.addIfAbsent(listener);
    }

    public void removeConnectionStateListener(SocketStateListener listener) {
        mStateListeners.remove(listener);
    }

    public void notifyAllListenersMessageReceived(byte[] data, String host, int port) {
        for (SocketDataReceivedListener listener : mMessageListeners) {
            listener.onDataReceived(this, data, host, port);
        }
    }

    public void notifyAllListenersSocketStateChanged(SocketState state) {
        // The state is stored before any listener runs, so a listener that calls getSocketState
        // already sees the new value.
        mConnectionState = state;
        for (SocketStateListener listener : mStateListeners) {
            listener.onSocketStateChanged(this, state);
        }
    }
}
