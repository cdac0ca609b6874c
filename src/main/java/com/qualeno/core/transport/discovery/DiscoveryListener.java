/*
 * Receives discovery results: transport descriptors, LAN state-service messages and pending lights
 * built from cloud data.
 */
package com.qualeno.core.transport.discovery;

import com.qualeno.core.entity.PendingLight;
import com.qualeno.core.structle.Message;

public interface DiscoveryListener
{
	void onDiscovered(TransportDescriptor descriptor);
	void onDiscovered(Message message);
	void onDiscovered(PendingLight light);
}
