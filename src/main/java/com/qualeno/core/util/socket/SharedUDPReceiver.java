/*
 * The constructor opens the socket and starts the receive thread. The thread loops while isRunning
 * holds and hands each listener a copy of every datagram. Sends use the same socket, so replies
 * come back to the port this loop reads. If the socket cannot be opened, no thread starts and send
 * drops every packet.
 */
package com.qualeno.core.util.socket;

import com.qualeno.core.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One UDP socket, on a port of the system's choosing, shared by every SocketUDP of the process,
 * with one thread that hands each datagram received to all the listeners.
 */
public class SharedUDPReceiver {

    public interface UDPRecieveListener {
        void onDataRecieved(UDPSocketData data, String ip, int port);

        void onConnected();

        void onConnecting();

        void onDisconnected();
    }

    public static class UDPSocketData {
        public byte[] data;
    }

    private static final int BUFFER_SIZE = 1024;

    /**
     * Copy-on-write lets the receive thread iterate while other threads add or remove listeners; a
     * change made mid-delivery applies from the next datagram.
     */
    private final CopyOnWriteArrayList<UDPRecieveListener> mListeners = new CopyOnWriteArrayList<>();
    private DatagramSocket mSocket;
    private Thread mReceiveThread;

    public SharedUDPReceiver() {
        try {
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(true);
            mReceiveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    receive();
                }
            }, "SharedUDPReceiver");
            // Daemon, so a thread blocked in receive does not keep the process alive.
            mReceiveThread.setDaemon(true);
            mReceiveThread.start();
        } catch (SocketException e) {
            Log.e(e, "Unable to open the UDP socket");
            mSocket = null;
        }
    }

    private void receive() {
        // One buffer serves every datagram, and anything past 1024 bytes is cut off.
        byte[] buffer = new byte[BUFFER_SIZE];
        while (isRunning()) {
            // A new packet each pass, because receive shrinks a packet's length to the last
            // datagram, and reusing it would cut later datagrams short.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mSocket.receive(packet);
            } catch (IOException e) {
                Log.w(e, "UDP receive failed");
                // A failed receive is logged and the loop tries again; only isRunning turning
                // false ends it.
                continue;
            }
            String ip = packet.getAddress().getHostAddress();
            for (UDPRecieveListener listener : mListeners) {
                UDPSocketData data = new UDPSocketData();
                // Each listener gets its own copy of just the received bytes, since the next
                // datagram overwrites the shared buffer.
                data.data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
                listener.onDataRecieved(data, ip, packet.getPort());
            }
        }
        // After the loop ends, each listener is told the socket is down.
        for (UDPRecieveListener listener : mListeners) {
            listener.onDisconnected();
        }
    }

    public boolean isRunning() {
        return mSocket != null && !mSocket.isClosed();
    }

    public void addListener(UDPRecieveListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(UDPRecieveListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Broadcast and unicast differ only in the address the caller put in the packet.
     */
    public void broadcastData(DatagramPacket packet) {
        send(packet);
    }

    public void unicastData(DatagramPacket packet) {
        send(packet);
    }

    private void send(DatagramPacket packet) {
        if (!isRunning()) {
            return;
        }
        try {
            mSocket.send(packet);
        } catch (IOException e) {
            Log.w(e, "UDP send to %s:%d failed", packet.getAddress(), packet.getPort());
        }
    }
}
