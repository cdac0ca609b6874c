/*
 * Timer task that asks the cloud for device states, with the manager as the callback, on each tick
 * of the manager's discovery timer.
 */
package com.qualeno.core.transport.discovery;

import com.qualeno.core.util.Log;

import java.util.TimerTask;

class CloudDiscoveryTask extends TimerTask
{
	final CloudDiscoveryManager manager;

	CloudDiscoveryTask(CloudDiscoveryManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run()
	{
		// Request the device states from the cloud.
		Log.d("Cloud Discovery task running!");

		// Only runs with a key count as attempts. The manager slows polling once the count passes
		// 6, about 60 seconds into fast polling.
		if(manager.mAuthenticationKey != null)
		{
			manager.mDiscoveryAttempts++;
			manager.mDeviceStateService.getDevices(manager.mAuthenticationKey, manager);
		}
	}
}
