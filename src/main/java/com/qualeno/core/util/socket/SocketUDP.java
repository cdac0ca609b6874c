/*
 * UDP endpoint that owns no socket: sending and receiving go through one static SharedUDPReceiver
 * shared by every instance. The no-argument constructor makes a broadcast endpoint aimed at
 * getBroadcastAddress() and port 56700, the other a unicast endpoint for one address. connect
 * registers this object as a receiver listener, and incoming datagrams reach this socket's
 * listeners only if their source passes the address filter. Each send runs on a new thread that
 * builds a DatagramPacket and hands it to the shared receiver.
 */
package com.qualeno.core.util.socket;

import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Handler.Message;
import com.qualeno.core.util.thread.Looper;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SocketUDP extends SocketGeneric implements SharedUDPReceiver.UDPRecieveListener {

	private Thread mAsyncSendThread;
	public byte[] mSendBuffer;
	private static final int DEFAULT_PORT = 56700;
	boolean mIsBroadcast = false;
	byte[] mBroadcastIpAddress;
	int mBroadcastPort;
	static final int REUSEADDR_AND_REUSEPORT = 10001;
	/**
	 * Static, so all instances share one receiver; each adds itself on connect and removes itself
	 * on disconnect.
	 */
	static SharedUDPReceiver mReceiver = new SharedUDPReceiver();

	public SocketUDP() {
		super();
		mIsBroadcast = true;
		mBroadcastIpAddress = getBroadcastAddress();
		mBroadcastPort = DEFAULT_PORT;
	}

	public SocketUDP(String ipAddress, int port) {
		super(ipAddress, port);
		mIsBroadcast = false;
	}

	@Override
	public void sendData(byte[] data) {
		// In unicast mode the destination port is this socket's own port, which always selects
		// broadcastData below.
		mAsyncSendThread = new Thread(new UDPSendTask(this, data, getPort()));
		mAsyncSendThread.start();
	}

	/**
	 * In broadcast mode the port argument is ignored and the broadcast address and port are used.
	 */
	public void sendDataUnicast(byte[] data, int port) {
		mAsyncSendThread = new Thread(new UDPSendTask(this, data, port));
		mAsyncSendThread.start();
	}

	public static class UDPSendTask implements Runnable {

		private byte[] mMessage;
		private int mPort;
		final SocketUDP udp;

		public UDPSendTask(SocketUDP udp, byte[] message, int port) {
			this.udp = udp;
			mMessage = message;
			mPort = port;
		}

		@Override
		public void run() {
			byte[] data = mMessage;

			InetAddress add = null;
			int port = 0;

			try {
				// Broadcast mode always targets the stored broadcast address and port, whatever
				// port the task was given.
				if (udp.mIsBroadcast) {
					add = InetAddress.getByAddress(udp.mBroadcastIpAddress);
					port = udp.mBroadcastPort;
				} else {
					add = InetAddress.getByName(udp.getIpAddress());
					port = mPort;
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}

			DatagramPacket packet = new DatagramPacket(data, data.length, add, port);
			// The send path depends only on ports: e.g. a socket on port 56700 sending to 56701
			// goes through unicastData, to 56700 through broadcastData.
			if (udp.getPort() == port) {
				mReceiver.broadcastData(packet);
			} else {
				mReceiver.unicastData(packet);
			}
		}
	}

	@Override
	public void disconnect() {
		Message msg = Handler.obtainMessage();
		msg.what = DISCONNECT;
		// handleMessage is called directly, not queued, so the disconnect runs on the caller's
		// thread before this method returns.
		mHandler.handleMessage(msg);
	}

	@Override
	public void connect() {
		Message msg = Handler.obtainMessage();
		msg.what = CONNECT;
		mHandler.handleMessage(msg);
	}

	@Override
	public ConnectionType getConnectionType() {
		return ConnectionType.UDP;
	}

	public void publishProgress(SharedUDPReceiver.UDPSocketData data, String ip, int port) {
		notifyAllListenersMessageReceived(data.data, ip, port);
	}

	public void publishConnected() {
		notifyAllListenersSocketStateChanged(SocketState.CONNECTED);
	}

	public void publishConnecting() {
		notifyAllListenersSocketStateChanged(SocketState.CONNECTING);
	}

	public void publishDisconnected() {
		if (mReceiver != null)
			mReceiver.removeListener(this);
		notifyAllListenersSocketStateChanged(SocketState.DISCONNECTED);
	}

	private static final int CONNECT = 0;

	private static final int DISCONNECT = 1;

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONNECT:
				mConnectionState = SocketState.CONNECTING;
				// The listener is added before the running check; if the receiver is not yet
				// running the state stays CONNECTING and only onConnected later notifies.
				mReceiver.addListener(SocketUDP.this);
				
				if (mReceiver.isRunning()) {
					mConnectionState = SocketState.CONNECTED;
					publishConnected();
				}

				break;
			case DISCONNECT:
				// SocketGeneric.disconnect runs first, then the listener is removed and
				// DISCONNECTED is reported.
				superDisconnect();
				publishDisconnected();
				break;
			}

		};
	};

	@Override
	public void onDataRecieved(SharedUDPReceiver.UDPSocketData data, String ip, int port) {
		if (getIpAddress().equals(ip) || getIpAddress().equals("255.255.255.255")) {
			publishProgress(data, ip, port);
		}
	}

	@Override
	public void onConnected() {
		publishConnected();
	}

	@Override
	public void onConnecting() {
		publishConnecting();
	}

	@Override
	public void onDisconnected() {
		// A disconnect of the shared receiver also unregisters this socket through
		// publishDisconnected.
		publishDisconnected();
	}

	private void superDisconnect() {
		super.disconnect();
	}

}
