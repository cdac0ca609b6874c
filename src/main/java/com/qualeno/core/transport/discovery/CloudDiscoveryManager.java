package com.qualeno.core.transport.discovery;

import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.core.cloud.CloudDeviceService;
import com.qualeno.core.cloud.CloudDeviceService.CloudDeviceInfo;
import com.qualeno.core.cloud.CloudDeviceService.CloudDeviceStateCallback;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.PendingLight;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Polls the cloud for the account's devices and reports them to the listener as pending lights
 * plus one CLOUD_TCP transport descriptor. Polling starts fast and drops to slow once devices are
 * found or after more than six counted attempts.
 */
public class CloudDiscoveryManager implements CloudDeviceStateCallback
{
	/**
	 * Static lock guarding the creation and cancelling of mDiscoveryTask, shared by every
	 * instance.
	 */
	private static final Object DISCOVERY_TOKEN = new Object();
	/**
	 * Ten minutes in milliseconds.
	 */
	private static final int DISCOVERY_EVENT_FREQUENCY_SLOW = 10 * 60 * 1000;
	/**
	 * Ten seconds in milliseconds.
	 */
	private static final int DISCOVERY_EVENT_FREQUENCY_FAST = 10 * 1000;

	/**
	 * Message code posted to CloudCachedLightsHandler; it must stay equal to the case value that
	 * handler checks.
	 */
	private static final int LOAD_CACHED_LIGHTS = 10;

	private boolean mEnabled = false;
	private boolean mFastDiscoveryEnabled = true;

	//Cloud callback fields.
	private Timer mDiscoveryTask;
	int mDiscoveryAttempts = 0;

	String mAuthenticationKey;

	final CloudDeviceService mDeviceStateService;
	private final CloudConfigurationStore mConfigurationStore;
	final DiscoveryListener mDiscoveryListener;

	private Handler mHandler = new CloudCachedLightsHandler(this, Looper.getMainLooper());

	public CloudDiscoveryManager(DiscoveryListener listener, CloudConfigurationStore configurationStore, CloudDeviceService deviceService)
	{
		mDeviceStateService = deviceService;

		mDiscoveryListener = listener;

		mConfigurationStore = configurationStore;
		TokenCredentials cred = configurationStore.retrieveCredentials();
		mAuthenticationKey = cred == null ? null : cred.getToken();
		loadCachedLights();
		// Passing true enables polling even though mEnabled starts false.
		restart(true);
	}

	public void loadCachedLights()
	{
		mHandler.sendEmptyMessage(LOAD_CACHED_LIGHTS);
	}

	/**
	 * Re-reads the token so changed credentials are used by later polls. Polling restarts fast if
	 * enable is true or it was already enabled; otherwise it stays stopped.
	 */
	public void restart(boolean enable)
	{
		TokenCredentials cred = mConfigurationStore.retrieveCredentials();
		mAuthenticationKey = cred == null ? null : cred.getToken();

		// The existing timer must be cancelled first, because the start methods only create a
		// timer when none exists.
		destroyDiscoveryProcess();
		if (enable || mEnabled)
		{
			Log.d("Enabling Cloud Discovery.");
			enable();
		}
	}

	private void enable()
	{
		mEnabled = true;

		// Start the discovery process.
		startDiscoveryProcessFast();
	}

	public void disable()
	{
		if (mEnabled)
		{
			mEnabled = false;

			destroyDiscoveryProcess();
		}
	}

	private void destroyDiscoveryProcess()
	{
		synchronized (DISCOVERY_TOKEN)
		{
			if (mDiscoveryTask != null)
			{
				Log.d("Cloud Discovery disabled.");
				mDiscoveryTask.cancel();
				mDiscoveryTask.purge();
				mDiscoveryTask = null;
			}
		}
	}

	//Switches from fast to slow polling of the cloud, if currently polling fast.
	private void slowDiscoveryRate()
	{
		if (mFastDiscoveryEnabled)
		{
			Log.d("Slowing Cloud Discovery Rate");
			// Cancels the fast timer so that startDiscoveryProcessSlow can create the slow one.
			destroyDiscoveryProcess();
			startDiscoveryProcessSlow();
		}
	}

	private void startDiscoveryProcessSlow()
	{
		mFastDiscoveryEnabled = false;

		synchronized (DISCOVERY_TOKEN)
		{
			// Start the Discovery Process timer if not already started.
			if (mDiscoveryTask == null)
			{
				mDiscoveryTask = new Timer();
				// The first slow poll runs only after a full ten minutes.
				mDiscoveryTask.schedule(new CloudDiscoveryTask(this), DISCOVERY_EVENT_FREQUENCY_SLOW, DISCOVERY_EVENT_FREQUENCY_SLOW);
			}
		}
	}

	private void startDiscoveryProcessFast()
	{
		mFastDiscoveryEnabled = true;
		mDiscoveryAttempts = 0;

		synchronized (DISCOVERY_TOKEN)
		{
			// Start the Discovery Process timer if not already started.
			if (mDiscoveryTask == null)
			{
				mDiscoveryTask = new Timer();
				// The first poll runs after 100 ms, then every ten seconds.
				mDiscoveryTask.schedule(new CloudDiscoveryTask(this), 100, DISCOVERY_EVENT_FREQUENCY_FAST);
			}
		}
	}

	@Override
	public void onCloudDeviceStatesRequestCompleted(List<CloudDeviceInfo> deviceStateInformationList, CloudError error)
	{
		//After more than six attempts fall back to the slow discovery rate.
		if(mDiscoveryAttempts > 6)
		{
			slowDiscoveryRate();
		}

		// The error argument is not read. A null or empty list, or a disabled manager, ends this
		// round with nothing reported, but the attempt has already been counted above.
		if(deviceStateInformationList == null || deviceStateInformationList.isEmpty() || !mEnabled)
		{
			return;
		}

		Log.v("Saw Cloud Device States: %d devices available.", deviceStateInformationList.size());

		String deviceShard = null;
		//Collect the registered devices and create pending lights for them.
		List<LUID> cloudDevices = new ArrayList<>();
		for(CloudDeviceInfo device : deviceStateInformationList)
		{
			//Only track cloud devices that are registered.
			if(device.getRegisteredAt() != null)
			{
				//This is a registered device. Add it to the list.
				LUID deviceLuid = LUID.createDeviceLUIDWithDefaultSiteID(device.getSerialNumber());
				cloudDevices.add(deviceLuid);

				//Cloud device is registered and has a current state, so report it as a pending light.
				if(device.getState() != null)
				{
					PendingLight deviceFromCloud = new PendingLight(deviceLuid, device);
					mDiscoveryListener.onDiscovered(deviceFromCloud);
				}
			}

			//Store the first available shard host from the list.
			if(deviceShard == null)
			{
				// The shard is taken from the first device that has one, whether or not that
				// device is registered.
				deviceShard = device.getShardHost();
			}
		}

		//If we have cloud devices create a transport descriptor.
		if(cloudDevices.size() > 0 && mEnabled && deviceShard != null)
		{
			//Pending lights have been reported, so now send a transport descriptor.
			TransportDescriptor desc = new TransportDescriptor(TransportDescriptor.TransportType.CLOUD_TCP, deviceShard, 56700, cloudDevices, mAuthenticationKey);
			Log.v("Cloud Discovery manager: %s didDiscoverTransportWithDescriptor: %s", this, desc);
			// One descriptor carries every registered device from this round and is sent after
			// their pending lights.
			mDiscoveryListener.onDiscovered(desc);

			//If we've discovered cloud devices let's not be expeditious.
			slowDiscoveryRate();
		}
	}
}
