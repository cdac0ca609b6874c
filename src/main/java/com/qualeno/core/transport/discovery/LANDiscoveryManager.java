/*
 * Finds devices on the local network by broadcasting discovery requests over UDP and reporting the
 * replies. The constructor connects at once, and socket state events then drive two timers. A
 * CONNECTED event stops reconnecting and starts broadcasts every 5 seconds. A DISCONNECTED event
 * drops the socket and, while still enabled, retries connect every 3 seconds through
 * LANReconnectTask. disable tears down the socket and both timers, while enable only restarts the
 * reconnect timer, so the first new connect comes 300 ms later.
 */
package com.qualeno.core.transport.discovery;

import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Message$SourceType;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.socket.SocketGeneric;
import com.qualeno.core.util.socket.SocketUDP;

import java.util.Timer;

public class LANDiscoveryManager implements SocketGeneric.SocketDataReceivedListener, SocketGeneric.SocketStateListener
{
	private static final int LIFX_DISCOVERY_PORT = 56700;
	private static final String BROADCAST_ADDRESS = System.getProperty("com.qualeno.LAN_BROADCAST_ADDRESS", "255.255.255.255");
	private static final int DISCOVERY_BROADCAST_FREQUENCY = 5000;

	static final byte[] LIFX_BROADCAST_TARGET = new byte[8];
	static final byte[] LIFX_BROADCAST_SITE = new byte[6];

	/**
	 * Read by the broadcast task on its timer thread. It is null between a disconnect and the next
	 * connect.
	 */
	SocketGeneric mSocket;

	private Timer mReconnectTask;

	private Timer mDiscoveryTask;
	boolean mIsEnabled;

	private DiscoveryListener mLanDiscoveryListener;

	public LANDiscoveryManager(DiscoveryListener listener)
	{
		mLanDiscoveryListener = listener;
		mIsEnabled = true;
		connect();
	}


	public void disable()
	{
		if(!mIsEnabled)
		{
			return;
		}

		Log.d("LAN Discovery was disabled.");

		mIsEnabled = false;
		disconnect();
		destroyReconnectProcess();
	}

	public void enable()
	{
		if(mIsEnabled)
		{
			return;
		}

		Log.d("Enabled LAN Discovery");

		mIsEnabled = true;
		startReconnectProcess();
	}

	private synchronized void disconnect()
	{
		mIsEnabled = false;
		destroyDiscoveryProcess();
		destroyReconnectProcess();
		disconnectFromSocket();
	}

	private void destroyDiscoveryProcess()
	{
		if (mDiscoveryTask != null)
		{
			mDiscoveryTask.cancel();
			mDiscoveryTask.purge();
			mDiscoveryTask = null;
		}
	}

	private synchronized void disconnectFromSocket()
	{
		destroyDiscoveryProcess();

		if(mSocket != null)
		{
			mSocket.removeConnectionStateListener(this);
			mSocket.removeMessageListener(this);
			mSocket.disconnect();
			mSocket = null;
		}
	}

	final synchronized void connect()
	{
		// Each call builds a fresh socket and registers this object for its state and data before
		// connecting. This way the resulting CONNECTED or DISCONNECTED event reaches
		// onSocketStateChanged.
		mSocket = new SocketUDP(BROADCAST_ADDRESS, LIFX_DISCOVERY_PORT);
		mSocket.addConnectionStateListener(this);
		mSocket.addMessageListener(this);
		mSocket.connect();
	}

	private void startDiscoveryProcess()
	{
		// Start the Discovery Process timer if not already started.
		if (mDiscoveryTask == null)
		{
			mDiscoveryTask = new Timer();
			mDiscoveryTask.schedule(new LANBroadcastTask(this), 100, DISCOVERY_BROADCAST_FREQUENCY);
		}
	}

	private void startReconnectProcess()
	{
		// Does nothing when disabled or when a reconnect timer already runs, so repeated
		// DISCONNECTED events start at most one timer.
		if (mIsEnabled && mReconnectTask == null)
		{
			mReconnectTask = new Timer();
			mReconnectTask.scheduleAtFixedRate(new LANReconnectTask(this), 300, 3000);
		}
	}

	private void destroyReconnectProcess()
	{
		if (mReconnectTask != null)
		{
			mReconnectTask.cancel();
			mReconnectTask.purge();
			mReconnectTask = null;
		}
	}

	@Override
	public void onSocketStateChanged(SocketGeneric socket, SocketGeneric.SocketState state)
	{
		switch (state)
		{
			case CONNECTED:
			{
				Log.d("Discovery is connected");
				destroyReconnectProcess();
				startDiscoveryProcess();
			}
			break;

			case DISCONNECTED:
			{
				Log.d("Discovery is down");
				disconnectFromSocket();
				destroyDiscoveryProcess();
				startReconnectProcess();
			}
			break;
		}
	}

	@Override
	public void onDataReceived(SocketGeneric socket, byte[] data, String host, int port)
	{
		Message message = Message.createMessage(data, host, Message$SourceType.LAN);
		// Only state-service replies count, and only while enabled. Each one yields a LAN_UDP
		// descriptor for the replying host and port, with the message's source as the device ID,
		// followed by the message itself.
		if(message != null && mIsEnabled && message.getType() == Protocol.MessageType.DEVICE_STATE_SERVICE)
		{
			TransportDescriptor transport = new TransportDescriptor(TransportDescriptor.TransportType.LAN_UDP, host, port, message.getSource());
			mLanDiscoveryListener.onDiscovered(transport);
			mLanDiscoveryListener.onDiscovered(message);
		}
	}
}
