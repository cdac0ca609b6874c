/*
 * Runs a native firmware update over a list of lights. doStartUpdate and doFinalizeUpdate both
 * build a descriptor and hand it, with the asset manager and a finalize flag, to the native start.
 * To build the descriptor, lights that are reachable over LAN, have compatible hardware and are
 * gateways are grouped by site ID. Waiting for a light to become a gateway may block until it
 * reports so or doStopUpdate sets _abort. The native side reports back through notifyStateChanged
 * and notifyProgressChanged. The lights accepted while building the descriptor are kept in
 * _updatingLights, which is returned as the targets and emptied by doStopUpdate.
 */
package com.qualeno.ota.v1;

import android.content.res.AssetManager;
import android.util.Log;

import com.qualeno.core.Client;
import com.qualeno.core.entity.FirmwareVersion;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.structle.Device$SetPanGateway;
import com.qualeno.core.structle.Device$SetPanGatewayMessage;
import com.qualeno.core.structle.Message;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.ota.LifxAndroidOTAUpdater;
import com.qualeno.ota.LifxAndroidOTAUpdater$Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class LifxAndroidOTAv1 extends LifxAndroidOTAUpdater
{
	private static final String TAG = LifxAndroidOTAv1.class.getName();

	/**
	 * Lights on this host firmware version are never asked to become gateways in isGateway.
	 */
	private static final FirmwareVersion FIRMWARE_1_1 = new FirmwareVersion(1, 1);

	static
	{
		// Runs at class initialisation, so the native methods below are bound before any instance
		// can call them.
		System.loadLibrary("lifx-ota-v1");
	}

	/**
	 * Set by doStopUpdate and checked by the isGateway retry loop, and reset to false before each
	 * start or finalize.
	 */
	private boolean _abort = false;
	/**
	 * Filled by generateDescriptor, returned by doGetTargets and emptied by doStopUpdate.
	 */
	private List<Light> _updatingLights = new ArrayList<Light>();
	/**
	 * Delay in milliseconds between set-gateway requests in isGateway.
	 */
	private static final int SET_PAN_GATEWAY_TIMER = 1000; // 1 second

	public LifxAndroidOTAv1(AssetManager assetManager, final Client client)
	{
		super(assetManager, client);
	}

	@Override
	protected void doStartUpdate(List<Light> devices)
	{
		try
		{
			// Without this reset, a stop from an earlier run would end the gateway wait at once.
			_abort = false;
			// generateDescriptor runs first and may block in isGateway; false selects the normal
			// update rather than finalize.
			start(this, _assetManager, generateDescriptor(devices), false);
			doGetStatus();
		}
		catch (Exception e)
		{
			// Any failure, including one while building the descriptor, stops the update, clears
			// the targets and tells the listeners.
			Log.d(TAG, e.getMessage());
			stopUpdate();
			notifyListenersStateChanged();
		}
	}

	@Override
	protected List<Light> doGetTargets()
	{
		// Returns the live list itself, so callers see later additions and clears.
		return _updatingLights;
	}

	@Override
	protected LifxAndroidOTAUpdater$Status doGetStatus()
	{
		return status();
	}

	@Override
	protected void doStopUpdate()
	{
		// Ends any isGateway loop at its next check, after its current sleep.
		_abort = true;
		_updatingLights.clear();
		stop();
	}

	@Override
	protected void doFinalizeUpdate(List<Light> devices)
	{
		try
		{
			_abort = false;
			// Same flow as doStartUpdate, but with the finalize flag set to true.
			start(this, _assetManager, generateDescriptor(devices), true);
			doGetStatus();
		}
		catch (Exception e)
		{
			Log.d(TAG, e.getMessage());
			stopUpdate();
			notifyListenersStateChanged();
		}
	}

	/**
	 * Returns true at once for a gateway light. A non-gateway light on firmware 1.1 returns false
	 * without retries. Any other light gets a SetPanGateway(true) message once a second, blocking
	 * the calling thread until it reports gateway or _abort is set.
	 */
	private boolean isGateway(Light light)
	{
		boolean isGateway = light.isGateway();

		//Lights not on firmware 1.1 are asked to become gateways until they report it or the update is aborted.
		if (!isGateway && !FIRMWARE_1_1.equals(light.getHostFirmwareVersion()))
		{
			// Built once, with the header set again for this light before each send.
			Message setGatewayMsg = new Device$SetPanGatewayMessage(new Device$SetPanGateway(true));
			while (!_abort && !isGateway)
			{
				_client.sendMessageTransaction(MessageTransaction.obtain(setGatewayMsg.setHeader(light.getID(), false)));
				try
				{
					Thread.sleep(SET_PAN_GATEWAY_TIMER);
				}
				catch (InterruptedException e)
				{
					// An interrupt is only printed, and the loop keeps retrying.
					e.printStackTrace();
				}
				isGateway = light.isGateway();
			}
		}
		return isGateway;
	}

	/**
	 * Compatible means vendor ID 1 with product ID 1 or 2; a null vendor or product ID gives
	 * false.
	 */
	public static boolean isCompatibleHardware(Light light)
	{
		boolean isCompatible = false;
		Long vendorID = light.getVendorID();
		if (vendorID != null && vendorID == 1L)
		{
			Long productID = light.getProductID();
			if (productID != null && (productID == 1L || productID == 2L)) isCompatible = true;
		}
		return isCompatible;
	}

	private long get32bitIpAddressFromInetv4String(String ipaddr)
	{
		long ip = 0;
		String[] split = ipaddr.split("\\.");
		for (String s : split)
		{
			ip <<= 8;
			// For example, an octet of 300 contributes 44.
			ip |= (Long.parseLong(s) & 0xFF); // keep only the low 8 bits of each octet
		}
		return ip;
	}

	/**
	 * Filters and groups the lights, and as a side effect appends each accepted light to
	 * _updatingLights.
	 */
	private LifxAndroidOTAv1$UpdateDescriptor generateDescriptor(List<Light> lights)
	{
		// byte[] keys compare by identity, so a site ID equal in contents to an existing key is
		// mapped to that key before lookup.
		HashMap<byte[], List<LifxAndroidOTAv1$UpdateDevice>> sites = new HashMap<byte[], List<LifxAndroidOTAv1$UpdateDevice>>();

		// A null list yields a descriptor with zero sites.
		if (lights == null) lights = new ArrayList<Light>();

		for (Light light : lights)
		{
			//Make sure we have only compatible light as gateways.
			if (light.getReachability().isReachableViaLAN() && isCompatibleHardware(light) && isGateway(light))
			{
				_updatingLights.add(light);
				LUID id = light.getID();
				byte[] siteID = id.getSite();
				for (byte[] key : sites.keySet())
				{
					if (Arrays.equals(key, siteID)) siteID = key;
				}
				if (!sites.containsKey(siteID))
				{
					sites.put(siteID, new ArrayList<LifxAndroidOTAv1$UpdateDevice>());
				}

				List<LifxAndroidOTAv1$UpdateDevice> device = sites.get(siteID);
				LifxAndroidOTAv1$UpdateDevice updateDevice = new LifxAndroidOTAv1$UpdateDevice();
				updateDevice.id = id.getTarget();
				updateDevice.ip = get32bitIpAddressFromInetv4String(light.getIpAddress());
				device.add(updateDevice);
			}
		}

		// HashMap iteration order is unspecified, so the order of sites in the array is arbitrary.
		Set<byte[]> siteIDs = sites.keySet();

		LifxAndroidOTAv1$UpdateDescriptor result = new LifxAndroidOTAv1$UpdateDescriptor();
		result.sites = new LifxAndroidOTAv1$UpdateSite[siteIDs.size()];

		int i = 0;
		for (byte[] siteID : siteIDs)
		{
			LifxAndroidOTAv1$UpdateSite site = new LifxAndroidOTAv1$UpdateSite();
			site.id = siteID;

			// This lookup finds the entry because site.id is the very key object taken from the
			// key set.
			List<LifxAndroidOTAv1$UpdateDevice> devices = sites.get(site.id);
			site.devices = devices.toArray(new LifxAndroidOTAv1$UpdateDevice[devices.size()]);

			result.sites[i++] = site;
		}

		return result;
	}

	// Called from native code.
	private void notifyStateChanged()
	{
		notifyListenersStateChanged();
	}

	// Called from native code.
	private void notifyProgressChanged()
	{
		notifyListenersProgressChanged();
	}

	/**
	 * Receives this instance, so that native code can call notifyStateChanged and
	 * notifyProgressChanged on it.
	 */
	private native void start(LifxAndroidOTAv1 instance, AssetManager manager,
							  LifxAndroidOTAv1$UpdateDescriptor desc, boolean finalizeUpdate);

	private native LifxAndroidOTAUpdater$Status status();

	private native void stop();
}
