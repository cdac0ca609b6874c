package com.qualeno.core.transport;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Message;
import com.qualeno.core.transport.discovery.TransportDescriptor.TransportType;
import com.qualeno.core.util.socket.SocketGeneric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Defines the common interface for a messages transport medium. This communication mechanism could be serial, CAN,
 * 802.11 etc. A Communicator processes 0..N transport mediums and provides a common unified messages interface back to
 * the higher level system logic.
 */
abstract class Transport {
	/**
	 * This is guarded by the transport's monitor through the synchronized methods. Callers receive
	 * copies only.
	 */
	protected final Set<LUID> mDeviceIDs = new HashSet<LUID>();

	protected MessageTransactionRateLimitedQueue mBuffer;
	private TransportListener mListener;

	/** The socket representing the actual transmission medium needed to send/receive messages. */
	protected SocketGeneric mSocket;

	Transport(TransportListener listener, SocketGeneric socket) {
		mListener = listener;
		mSocket = socket;
	}

	/**
	 * Send a message transaction across this transport. The transaction contains a message type, as well as other
	 * information regarding the priority of the message and the handling of the response if applicable for retransmits.
	 * Ideally any other message altering activities are done before a transport deals with a message; could include
	 * changes such as updating message sequence numbers, adding acknowledge requests, grouping of messages etc.
	 * 
	 * @param transaction MessageTransaction object encapsulating the message to send
	 */
	abstract void sendMessageTransaction(MessageTransaction transaction);
	public void sendMessageTransactionTesting(MessageTransaction transaction, boolean bypassQueue){
		sendMessageTransaction(transaction);
	}

	/** Initiate broadcast of discovery messages across the transport socket. */
	abstract void sendDeviceDiscoveryMessage();

	synchronized Set<LUID> getDeviceIDs() {
		// This returns a copy, so callers can iterate it without holding the transport lock.
		return new HashSet<LUID>(mDeviceIDs);
	}

	/**
	 * Enable or disable the underlying socket communication.
	 */
	abstract void connect();

	abstract void disconnect();

	abstract boolean isTransportForDevice(LUID luid);

	/** Remove all listeners for this transport object. */
	void removeListener() {
		mListener = null;
	}

	/**
	 * Each id goes through addDeviceID, so the listener hears only about ids not already known.
	 * Duplicates are skipped silently.
	 */
	void addDeviceIDs(Collection<LUID> deviceIDs) {
		for (LUID luid : deviceIDs) {
			addDeviceID(luid);
		}
	}

	protected synchronized void addDeviceID(LUID luid) {
		if (!mDeviceIDs.contains(luid)) {
			mDeviceIDs.add(luid);
			// This callback runs while the transport lock is held.
			TransportListener listener = mListener;
			if (listener != null) {
				listener.onDeviceAdded(luid, this);
			}
		}
	}

	protected synchronized void removeDeviceID(LUID luid) {
		if (mDeviceIDs.contains(luid)) {
			mDeviceIDs.remove(luid);
			// The listener is told only when the id was actually present, so repeated removals
			// notify once.
			TransportListener listener = mListener;
			if (listener != null) {
				listener.onDeviceRemoved(luid, this);
			}
		}
	}

	protected void removeAllDevices() {
		// This iterates over a copy because removeDeviceID changes mDeviceIDs. Walking the set
		// directly would throw ConcurrentModificationException.
		List<LUID> deviceIDs = new ArrayList<LUID>(getDeviceIDs());
		for (LUID luid : deviceIDs) {
			removeDeviceID(luid);
		}
	}

	protected void onMessageRecieved(Message message) {
		TransportListener listener = mListener;
		if (listener != null) {
			listener.onMessageReceived(message, this);
		}
	}

	protected void onMessageSent(Message message) {
		// Messages whose source is the broadcast LUID are never reported as sent.
		TransportListener listener = mListener;
		if (listener != null && !message.getSource().equalTargets(LUID.BROADCAST)) {
			listener.onMessageSent(message, this);
		}
	}

	protected void onConnectionStateChanged(TransportState state) {
		// State changes are silently dropped after removeListener().
		if (mListener != null) {
			mListener.onTransportStateChanged(state, this);
		}
	}

	protected TransportState getConnectionState() {
		switch (mSocket.getSocketState()) {
		case CONNECTED:
			return TransportState.CONNECTED;
		case CONNECTING:
			return TransportState.CONNECTING;
		case DISCONNECTED:
			return TransportState.DISCONNECTED;
		// Any socket state not listed here is reported as DISCONNECTED.
		default:
			return TransportState.DISCONNECTED;
		}
	}

	abstract TransportType getType();
	
	/**
	 * This callback is used to signify that transport level has observed a status change (e.g. connect, disconnect)
	 */
	interface TransportListener {
		/** Communicator notification of discovered device */
		void onDeviceAdded(LUID luid, Transport transport);

		/** Communicator notification of lost device */
		void onDeviceRemoved(LUID luid, Transport transport);

		/** Communicator notification of connection state change. */
		void onTransportStateChanged(TransportState state, Transport transport);

		/** Notify that a message was received */
		void onMessageReceived(Message message, Transport transport);

		/** Notify that a message was sent */
		void onMessageSent(Message message, Transport transport);
	}

}
