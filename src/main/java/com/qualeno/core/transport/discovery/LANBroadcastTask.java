/*
 * Timer task that sends one discovery broadcast over the manager's socket on each tick.
 */
package com.qualeno.core.transport.discovery;

import com.qualeno.core.structle.Device;

import java.util.TimerTask;

class LANBroadcastTask extends TimerTask
{
	final LANDiscoveryManager manager;
	/**
	 * Encoded once when the task is built and resent unchanged on every tick.
	 */
	private byte[] mDiscoveryMessageData = new Device.GetServiceMessage().setHeader(LANDiscoveryManager.LIFX_BROADCAST_TARGET, LANDiscoveryManager.LIFX_BROADCAST_SITE, true, 0L, false).toData();

	public LANBroadcastTask(LANDiscoveryManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run()
	{
		// The socket is null after a disconnect, so those ticks send nothing.
		if (manager.mSocket != null)
		{
			manager.mSocket.sendData(mDiscoveryMessageData);
		}
	}
}
