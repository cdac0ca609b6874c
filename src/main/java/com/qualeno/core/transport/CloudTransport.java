/*
 * Runs the device protocol over a secure TCP socket to a cloud broker, and tracks which devices
 * can be reached through it. Once the socket connects, the authentication key is sent. The
 * broker's auth reply triggers a WAN Get, and a CONNECTED WAN state from the broker starts device
 * discovery and a four-second heartbeat. Outgoing transactions go through a rate-limited queue;
 * its callback writes each one to the socket and hands it to the reliability manager, which can
 * feed it back through resendMessageTransaction. A dropped connection is retried on a three-second
 * timer until the attempt counter reaches its limit.
 */
package com.qualeno.core.transport;

import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.cloud.CloudCertificateTrustManager;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Message$SourceType;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.structle.Wan;
import com.qualeno.core.transport.discovery.TransportDescriptor;
import com.qualeno.core.util.ByteUtil;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.socket.SocketGeneric;
import com.qualeno.core.util.socket.SocketSecureTCP;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Looper;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CloudTransport extends Transport implements
		MessageTransactionRateLimitedQueue$MessageTransactionHandler,
		ReliabilityManager.TransactionResendListener,
		SocketGeneric.SocketDataReceivedListener,
		SocketGeneric.SocketStateListener {

	/**
	 * After a socket drop this is compared with mConnectionAttemptCount; at 3 or more attempts the
	 * transport reports DISCONNECTED instead of scheduling another connect.
	 */
	private static final int CONNECTION_RETRY_COUNT_MAX = 3;
	private static final long DEVICE_HEARTBEAT_INTERVAL = 1000 * 4;

	/**
	 * Heartbeat windows in milliseconds, measured from a device's last received message. Older
	 * than 7000 but younger than 12000 gets a direct state query, and older than 12000 is dropped;
	 * exactly 12000 falls into neither branch on that tick.
	 */
	private static final long DEVICE_IDLE_TEST = 1000 * 7;
	private static final long DEVICE_IDLE_TIMEOUT = 1000 * 12;
	/**
	 * Handler message code posted by HeartbeatTask, so the heartbeat work runs on the main looper
	 * and not on the Timer thread.
	 */
	private static final int DEVICE_HEARTBEAT_TIMER_FIRED = 0;

	private String mAuthenticationKey;
	private String mHostName;
	/**
	 * Incremented on every connect() call and reset to 0 when the broker reports CONNECTED.
	 * disconnect() forces it to the limit so the socket drop that follows schedules no reconnect.
	 */
	private int mConnectionAttemptCount = 0;

	private Timer mKeepAliveTimer;
	private Timer mReconnectTimer;
	private Timer mDeviceHeartBeatTimer;

	private final static byte[] BROADCAST_TARGET = new byte[8];
	private final static byte[] BROADCAST_SITE = new byte[6];

	/**
	 * Milliseconds of the last message received from each device, written in onDataReceived and
	 * read by the heartbeat; a device with no entry is never queried or expired by the heartbeat.
	 */
	private final HashMap<LUID, Long> mLastSeenTimeStamp = new HashMap<LUID, Long>();
	/**
	 * Because this is bound to the main looper, onDeviceHeartbeatTimerDidFire runs there even
	 * though HeartbeatTask fires on its Timer thread.
	 */
	Handler mHandler = new HeartbeatHandler(this, Looper.getMainLooper());
	private final ReliabilityManager mReliabilityHandler;

	/**
	 * Takes the socket directly and leaves the authentication key null, in which case connect()
	 * does nothing. The queue is started here, so transactions can be enqueued before the socket
	 * connects.
	 */
	CloudTransport(TransportListener listener, SocketGeneric socket) {
		super(listener, socket);
		mReliabilityHandler = new ReliabilityManager(this);
		mBuffer = new MessageTransactionRateLimitedQueue(5, true);
		mBuffer.setMessageTransactionHandler(this);
		mBuffer.start();
	}

	/**
	 * Builds a SocketSecureTCP with trust managers from the configuration store, then records the
	 * key and host that connect(), sendSetWanKeyMessage and getHost use later.
	 */
	public CloudTransport(TransportListener listener, String authenticationKey,
			String hostName, int port,
			CloudConfigurationStore cloudConfigurationStore) {
		this(listener, new SocketSecureTCP(hostName, port,
				CloudCertificateTrustManager
						.loadTrustManagers(cloudConfigurationStore)));
		mAuthenticationKey = authenticationKey;
		mHostName = hostName;
	}

	@Override
	void sendMessageTransaction(MessageTransaction messageTransaction) {
		mBuffer.sendMessage(messageTransaction);
		onMessageSent(messageTransaction.getMessage());
	}

	String getHost() {
		return mHostName;
	}

	@Override
	boolean isTransportForDevice(LUID deviceId) {
		return getDeviceIDs().contains(deviceId);
	}

	@Override
	public TransportDescriptor.TransportType getType() {
		return TransportDescriptor.TransportType.CLOUD_TCP;
	}

	@Override
	void connect() {
		if (mAuthenticationKey != null) {
			mConnectionAttemptCount++;
			mSocket.addConnectionStateListener(this);
			mSocket.addMessageListener(this);
			mSocket.connect();
		}
	}

	@Override
	void disconnect() {
		destroyDeviceHeartbeatTimer();
		destroyReconnectTimer();
		destroyKeepAliveTimer();
		mSocket.removeMessageListener(this);
		mBuffer.stop();
		mReliabilityHandler.stop();

		// Pinning the attempt count to the limit makes this disconnect's DISCONNECTED callback
		// report DISCONNECTED instead of reconnecting. If the socket is already down no callback
		// will arrive, so the state is reported directly.
		if (mSocket.getSocketState() != SocketGeneric.SocketState.DISCONNECTED) {
			mConnectionAttemptCount = CONNECTION_RETRY_COUNT_MAX;
			mSocket.disconnect();
		} else { // Already Disconnected
			onConnectionStateChanged(TransportState.DISCONNECTED);
		}
	}

	@Override
	void sendDeviceDiscoveryMessage() {
		LightDevice.GetMessage getMessage = new LightDevice.GetMessage(
				new LightDevice.Get());
		getMessage.setHeader(BROADCAST_TARGET, BROADCAST_SITE, true, 0, false);
		sendMessageTransaction(MessageTransaction.obtain(getMessage));
	}

	/**
	 * The hex key string is converted to bytes and queued straight onto mBuffer, so unlike
	 * sendMessageTransaction this does not report onMessageSent.
	 */
	private void sendSetWanKeyMessage() {
		byte[] authenticationKey = ByteUtil
				.convertHexStringToByteArray(mAuthenticationKey);
		Wan.SetAuthKeyMessage setAuthKeyMessage = new Wan.SetAuthKeyMessage(
				new Wan.SetAuthKey(authenticationKey));
		setAuthKeyMessage.setHeader(LUID.BROADCAST, false);
		mBuffer.sendMessage(MessageTransaction.obtain(setAuthKeyMessage));
	}

	@Override
	public void onSocketStateChanged(SocketGeneric socket,
			SocketGeneric.SocketState socketState) {
		switch (socketState) {
		case CONNECTED:
			onConnectionStateChanged(TransportState.CONNECTED);
			// This is the first step of the handshake; the reply comes back as WAN_STATE_AUTH_KEY
			// in onDataReceived.
			sendSetWanKeyMessage();
			break;
		case CONNECTING:
			onConnectionStateChanged(TransportState.CONNECTING);
			break;
		case DISCONNECTED:
			// Device IDs are cleared on every drop and rebuilt from discovery after the next
			// broker CONNECTED state.
			onSocketDisconnected();
			removeAllDevices();
			mSocket.removeConnectionStateListener(this);
			break;
		}
	}

	private void onSocketDisconnected() {
		if (mConnectionAttemptCount >= CONNECTION_RETRY_COUNT_MAX) {
			onConnectionStateChanged(TransportState.DISCONNECTED);
		} else {
			Log.i("Cloud Transport: %s will reconnect in a little bit", this);
			setupReconnectTimer();
		}
	}

	@Override
	public void onDataReceived(SocketGeneric socket, byte[] data, String host,
			int port) {
		// Order matters here. Broker-level WAN messages are handled first. Then any message whose
		// source carries a target is recorded as a live device and forwarded to the listener.
		// Last, acknowledgements go to the reliability manager, so an acknowledgement from a
		// device takes both the device path and the reliability path.
		Message message = Message.createMessage(data, host,
				Message$SourceType.CLOUD);
		if (message == null) {
			return;
		}
		if (message.getType() == Protocol.MessageType.DEVICE_STATE_SERVICE) {
			return;
		}
		if (message.getType() == Protocol.MessageType.WAN_STATE_AUTH_KEY) {
			handleWanStateAuthKey((Wan.StateAuthKeyMessage) message);
		}
		if (message.getType() == Protocol.MessageType.WAN_SET_KEEP_ALIVE) {
			handleWanSetKeepAlive((Wan.SetKeepAliveMessage) message);
		}
		if (message.getType() == Protocol.MessageType.WAN_STATE) {
			// A device WAN_STATE also falls through to the device block below, which adds the
			// device whatever its status.
			if (isSourceDevice(message)) { // If the cloud device layer is
											// talking to us
				handleDeviceWanState((Wan.StateMessage) message);
			} else { // If the cloud broker is talking to us instead.
				handleBrokerWanState((Wan.StateMessage) message);
			}
		}
		if (isSourceDevice(message)) { // Cloud Only Device Handling
			addDeviceID(message.getSource());
			mLastSeenTimeStamp.put(message.getSource(),
					System.currentTimeMillis());
			onMessageRecieved(message);
		}
		if (message.getType() == Protocol.MessageType.DEVICE_ACKNOWLEDGEMENT) {
			mReliabilityHandler.handleReceivedMessage(message);
		}
	}

	// Wan messages that talk directly to devices have the target attached.
	private boolean isSourceDevice(Message message) {
		return !ByteUtil.isArrayEmpty(message.getSource().getTarget());
	}

	private void handleWanStateAuthKey(Wan.StateAuthKeyMessage message) {
		// The key comparison is only logged. The WAN Get is sent whether or not the echoed key
		// matches, and the broker's WAN_STATE reply is what drives handleBrokerWanState.
		if (ByteUtil.areByteArraysEqual(
				ByteUtil.convertHexStringToByteArray(mAuthenticationKey),
				message.getPayload().getKey())) {
			Log.v("Cloud Transport: %s auth succeeded", this);
		} else {
			Log.e("Cloud Transport: %s auth failed", this);
		}
		Wan.GetMessage wanGetMessage = new Wan.GetMessage(
				new Wan.Get());
		wanGetMessage.setHeader(LUID.BROADCAST, false);
		sendMessageTransaction(MessageTransaction.obtain(wanGetMessage));
	}

	private void handleDeviceWanState(Wan.StateMessage message) {
		if (message.getPayload().getStatus() == Wan.Status.CONNECTED) {
			addDeviceID(message.getSource());
		}
	}

	private void handleBrokerWanState(Wan.StateMessage message) {
		if (message.getPayload().getStatus() == Wan.Status.CONNECTED) { // If
																		// connected
																		// then
																		// discover
																		// devices.
			mConnectionAttemptCount = 0;
			// Broker success resets the retry count, so later drops get the full set of reconnect
			// attempts. setUpDeviceHeartbeatTimer ignores repeat calls, so repeated CONNECTED
			// states do not stack heartbeat timers.
			LightDevice.GetMessage lightGetMessage = new LightDevice.GetMessage(
					new LightDevice.Get());
			lightGetMessage.setHeader(BROADCAST_TARGET, BROADCAST_SITE, true,
					0, false);
			sendMessageTransaction(MessageTransaction
					.obtain(lightGetMessage));
			setUpDeviceHeartbeatTimer();
		} else { // If the bridge doesn't say 'Connected' then try to reconnect
					// in a little bit.
			setupReconnectTimer();
		}
	}

	private void handleWanSetKeepAlive(Wan.SetKeepAliveMessage message) {
		Log.v("Cloud Transport: %s received WanSetKeepAlive: %d seconds", this,
				message.getPayload().getSeconds());
		// The broker gives seconds and the timer needs milliseconds, so 30 becomes 30000. The
		// first keep-alive goes out 100 ms after scheduling, and any earlier keep-alive timer is
		// replaced.
		setupKeepAliveTimer(message.getPayload().getSeconds() * 1000);
	}

	// -- MTQ and Socket Results -- //

	@Override
	public void handleMessageTransaction(MessageTransaction messageTransaction) {
		// The rate-limited queue calls this when a transaction's turn comes; cancelled
		// transactions are dropped without being written or tracked. Registering after the write
		// lets the reliability manager resend unacknowledged transactions through
		// resendMessageTransaction.
		if (!messageTransaction.isCancelled()) {
			Message message = messageTransaction.getMessage();
			mSocket.sendData(message.toData());
			mReliabilityHandler.handleSentMessage(messageTransaction);
		}
	}

	// -- Reconnect -- //

	private void setupReconnectTimer() {
		// Cancelling first keeps at most one ReconnectTask pending; it calls connect() on the
		// Timer thread 3000 ms later.
		destroyReconnectTimer();
		mReconnectTimer = new Timer();
		mReconnectTimer.schedule(new ReconnectTask(this), 3000);
	}

	private void destroyReconnectTimer() {
		if (mReconnectTimer != null) {
			mReconnectTimer.cancel();
			mReconnectTimer.purge();
			mReconnectTimer = null;
		}
	}

	// -- Keep alive -- //

	final void onKeepAliveTimerFired() { // Send StateKeepAlive message.
		// Runs on the keep-alive Timer thread. Ticks while not CONNECTED send nothing, but the
		// timer keeps running.
		Log.d("Keep Alive Fired: connectionState = %s", getConnectionState());
		if (getConnectionState() == TransportState.CONNECTED) {
			Wan.StateKeepAliveMessage keepAlive = new Wan.StateKeepAliveMessage(
					new Wan.StateKeepAlive());
			keepAlive.setHeader(LUID.BROADCAST, false);
			sendMessageTransaction(MessageTransaction.obtain(keepAlive));
		}
	}

	private void setupKeepAliveTimer(long period) {
		destroyKeepAliveTimer();
		mKeepAliveTimer = new Timer();
		mKeepAliveTimer.scheduleAtFixedRate(new KeepAliveTask(this), 100,
				period);
	}

	private void destroyKeepAliveTimer() {
		if (mKeepAliveTimer != null) {
			Log.d("Cloud Transport Keep Alive Task was destroyed.");
			mKeepAliveTimer.cancel();
			mKeepAliveTimer.purge();
			mKeepAliveTimer = null;
		}
	}

	// -- Light Status Updates -- //

	private void setUpDeviceHeartbeatTimer() {
		// Only one heartbeat timer ever exists, and only disconnect() tears it down.
		if (mDeviceHeartBeatTimer == null) {
			Log.d("Setting up Device Heartbeat timer.");
			mDeviceHeartBeatTimer = new Timer();
			mDeviceHeartBeatTimer.scheduleAtFixedRate(new HeartbeatTask(this),
					DEVICE_HEARTBEAT_INTERVAL, DEVICE_HEARTBEAT_INTERVAL);
		}
	}

	private void destroyDeviceHeartbeatTimer() {
		if (mDeviceHeartBeatTimer != null) {
			Log.d("Cloud Transport Device Heartbeat was destroyed.");
			mDeviceHeartBeatTimer.cancel();
			mDeviceHeartBeatTimer.purge();
			mDeviceHeartBeatTimer = null;
		}
	}

	final void onDeviceHeartbeatTimerDidFire() {
		if (getConnectionState() == TransportState.CONNECTED) {
			// With no known devices, each tick broadcasts discovery again. Example: a device last
			// heard 9000 ms ago gets a LightDevice Get addressed to it, and at 13000 ms it is
			// removed.
			if (getDeviceIDs().size() == 0) {
				this.sendDeviceDiscoveryMessage();
			} else {
				for (LUID id : getDeviceIDs()) {
					Long lastSeen = mLastSeenTimeStamp.get(id);
					if (lastSeen != null) { // If the transport knows about the
											// device
						long timeSinceLastSeen = System.currentTimeMillis()
								- lastSeen;
						if ((timeSinceLastSeen > DEVICE_IDLE_TEST)
								&& (timeSinceLastSeen < DEVICE_IDLE_TIMEOUT)) {
							// Query device for state
							LightDevice.GetMessage queryMessage = new LightDevice.GetMessage(
									new LightDevice.Get());
							queryMessage.setHeader(id);
							sendMessageTransaction(MessageTransaction
									.obtain(queryMessage));
						} else if (timeSinceLastSeen > DEVICE_IDLE_TIMEOUT) { // Remove
																				// MIA
																				// device
							Log.d("Device %s Was Removed As Delta: %d", id,
									timeSinceLastSeen);
							removeDeviceID(id);
						}
					}
				}
			}
		}
	}

	// ------- ReliabilityManager.TransactionResendListener ------

	@Override
	public ReliabilityManager.ResendResult resendMessageTransaction(
			MessageTransaction messageTransaction) {
		// INSERTED and REPLACED both count as a successful resend; REJECTED and any other result
		// count as failure.
		MessageTransactionRateLimitedQueue$InsertionResult insertionResult = mBuffer
				.sendMessage(messageTransaction);
		switch (insertionResult) {
		case INSERTED:
			return ReliabilityManager.ResendResult.SUCCESS;
		case REPLACED:
			return ReliabilityManager.ResendResult.SUCCESS;
		case REJECTED:
			return ReliabilityManager.ResendResult.FAILURE;
		}
		return ReliabilityManager.ResendResult.FAILURE;
	}

	// ---- Private Classes ---- //

	class HeartbeatHandler extends Handler {
		final CloudTransport transport;

		HeartbeatHandler(CloudTransport transport, Looper looper) {
			super(looper);
			this.transport = transport;
		}

		@Override
		public void handleMessage(Handler.Message msg) {
			if (msg.what == DEVICE_HEARTBEAT_TIMER_FIRED) {
				transport.onDeviceHeartbeatTimerDidFire();
			}
		}
	}

	/**
	 * Only posts a message, which hands the heartbeat work from the Timer thread to mHandler.
	 */
	class HeartbeatTask extends TimerTask {
		final CloudTransport transport;

		HeartbeatTask(CloudTransport transport) {
			super();
			this.transport = transport;
		}

		@Override
		public void run() {
			Handler.Message msg = Handler.obtainMessage();
			msg.what = DEVICE_HEARTBEAT_TIMER_FIRED;
			transport.mHandler.sendMessage(msg);
		}
	}

	/**
	 * Unlike HeartbeatTask, this calls onKeepAliveTimerFired directly on the Timer thread.
	 */
	class KeepAliveTask extends TimerTask {
		final CloudTransport transport;

		KeepAliveTask(CloudTransport transport) {
			super();
			this.transport = transport;
		}

		@Override
		public void run() { // Send StateKeepAlive message.
			transport.onKeepAliveTimerFired();
		}
	}

	/**
	 * Fired once by setupReconnectTimer; the connect() it calls increments the attempt count
	 * again.
	 */
	class ReconnectTask extends TimerTask {
		final CloudTransport transport;

		ReconnectTask(CloudTransport transport) {
			super();
			this.transport = transport;
		}

		@Override
		public void run() {
			transport.connect();
		}
	}
}
