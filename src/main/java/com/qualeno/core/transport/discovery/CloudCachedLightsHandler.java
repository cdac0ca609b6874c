/*
 * Turns the cloud device states cached by the manager's device service into pending lights, on the
 * looper passed in. The manager requests this by posting LOAD_CACHED_LIGHTS, whose value is the 10
 * handled here.
 */
package com.qualeno.core.transport.discovery;

import com.qualeno.core.cloud.CloudDeviceService.CloudDeviceInfo;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.PendingLight;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Handler.Message;
import com.qualeno.core.util.thread.Looper;

import java.util.List;

class CloudCachedLightsHandler extends Handler
{
	final CloudDiscoveryManager manager;

	CloudCachedLightsHandler(CloudDiscoveryManager manager, Looper looper)
	{
		super(looper);
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message msg)
	{

		switch (msg.what)
		{
			// Load cached lights request from CloudDiscoveryManager.
			case 10:
			{
				List<CloudDeviceInfo> devices = manager.mDeviceStateService.getCachedDeviceStates();
				for(CloudDeviceInfo info : devices)
				{
					// Only registered devices are reported. Unlike the live cloud response, a
					// cached device needs no current state to become a pending light.
					if(info.getRegisteredAt() != null)
					{
						LUID deviceLuid = LUID.createDeviceLUIDWithDefaultSiteID(info.getSerialNumber());
						PendingLight light = new PendingLight(deviceLuid, info);
						Log.d("Pending Light Created From Cloud: %s", light.toString());
						manager.mDiscoveryListener.onDiscovered(light);
					}
				}
            }
            break;
		}
	}
}
