/*
 * Lets a subclass act as a transport: it sends outgoing transactions itself and reports received
 * messages and state changes back. Lights added through addLight are buffered until
 * setTransportManager wraps the subclass in a TransportProxy, which replays them to the manager's
 * discovery listener. After that, new lights, messages and state changes are forwarded as they
 * happen. The proxy sends through the subclass's sendMessageTransaction and reads its state field;
 * connect and discovery do nothing.
 */
package com.qualeno.core.transport;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.PendingLight;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.Message;
import com.qualeno.core.transport.discovery.DiscoveryListener;
import com.qualeno.core.transport.discovery.TransportDescriptor;
import com.qualeno.core.util.Log;

import java.util.ArrayList;
import java.util.Collection;

public abstract class CustomTransport {

	/**
	 * Starts DISCONNECTED. setConnectionState updates it even before a proxy exists, and the proxy
	 * reads it directly.
	 */
	TransportState state = TransportState.DISCONNECTED;
	private TransportProxy transport;
	private final Collection<LUID> deviceIDs = new ArrayList<LUID>();
	private final Collection<PendingLight> devices = new ArrayList<PendingLight>();
	
	/**
	 * IDs are kept in lists, so adding the same id twice stores it twice.
	 */
	public void addLight(LUID id, String displayName,HSBKColor color, PowerState powerState ){
		deviceIDs.add(id);
		PendingLight light = new PendingLight(id, displayName,color,powerState);
		devices.add(light);
		
		if(transport != null){
			transport.discoveryListener.onDiscovered(light);
			transport.addDeviceID(id);
		}
	}

	public abstract void sendMessageTransaction(MessageTransaction message);
	public abstract void disconnect();
	
	/**
	 * Each call builds a new proxy and replays every buffered light to the manager as discovered.
	 */
	void setTransportManager(TransportManager transportManager){
		transport = new TransportProxy(this,transportManager);
		transport.addDeviceIDs(deviceIDs);
		for(PendingLight light : devices){
			transport.discoveryListener.onDiscovered(light);
		}
	}
	
	Transport getTransport(){
		return transport;
	}
	
	void removeTransportStateListener(){
		if(transport != null){
			transport.removeListener();
		}
	}
	
	
	public final void handleMessage(Message message){
		if(transport != null){
			transport.onMessageRecieved(message);
		}
	}
	
	public final void setConnectionState(TransportState s){
		this.state = s;
		if(transport != null){
			transport.onConnectionStateChanged(s);
		}
	}
	
	public final TransportState getConnectionState(){
		return this.state;
	}
	
	/**
	 * Returns the internal list itself, the same one addLight appends to.
	 */
	public final Collection<LUID> getDeviceIDs(){
		return this.deviceIDs;
	}
	
	class TransportProxy extends Transport{
		final CustomTransport transport;
		DiscoveryListener discoveryListener;
		TransportProxy(CustomTransport transport, TransportManager discoveryListener){
			super(discoveryListener, null);
			this.transport = transport;
			this.discoveryListener = discoveryListener;
		}
		@Override
		void sendMessageTransaction(MessageTransaction messageTransaction) {
			transport.sendMessageTransaction(messageTransaction);
			onMessageSent(messageTransaction.getMessage());
		}

		@Override
		void sendDeviceDiscoveryMessage() {
			
		}

		@Override
		boolean isTransportForDevice(LUID deviceID) {
			// getDeviceIDs here is the proxy's inherited list, filled through addDeviceIDs and
			// addDeviceID, not the outer class's list.
			Log.d("%s in %s ? %b", deviceID, getDeviceIDs(), getDeviceIDs().contains(deviceID));
			return getDeviceIDs().contains(deviceID);
		}

		@Override
		TransportDescriptor.TransportType getType() {
			return TransportDescriptor.TransportType.CUSTOM;
		}

		@Override
		void connect() {
		}

		@Override
		void disconnect() {
			transport.disconnect();
		}
		
		@Override
		protected TransportState getConnectionState(){
			return transport.state;
		}
		
		CustomTransport getCustomTransport(){
			return transport;
		}
		
	}
}
