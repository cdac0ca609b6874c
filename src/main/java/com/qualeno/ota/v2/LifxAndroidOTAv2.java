/*
 * Runs a native firmware update over every light it is given, with no filtering by reachability,
 * hardware or gateway state. Start and finalize both go through processUpdate, which records the
 * lights as targets, builds a descriptor of target IDs and calls the native start. Any exception
 * stops the update and notifies listeners. The native side reports back through notifyStateChanged
 * and notifyProgressChanged.
 */
package com.qualeno.ota.v2;

import android.content.res.AssetManager;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.core.util.Log;
import com.qualeno.ota.LifxAndroidOTAUpdater;
import com.qualeno.ota.LifxAndroidOTAUpdater$Status;

import java.util.ArrayList;
import java.util.List;

public class LifxAndroidOTAv2 extends LifxAndroidOTAUpdater
{
	private static final String TAG = LifxAndroidOTAv2.class.getName();

	static
	{
		System.loadLibrary("lifx-ota-v2");
	}

	private boolean _abort = false;
	private List<Light> _updatingLights = new ArrayList<Light>();

	public LifxAndroidOTAv2(AssetManager assetManager, final Client client)
	{
		super(assetManager, client);
	}

	@Override
	protected void doStartUpdate(List<Light> devices)
	{
		processUpdate(devices, false);
	}

	private void processUpdate(List<Light> devices, boolean finalizeUpdate)
	{
		try
		{
			_abort = false;
			// Clearing first makes the targets exactly this call's lights.
			_updatingLights.clear();
			// A null list throws here and goes to stopUpdate before generateDescriptor runs.
			_updatingLights.addAll(devices);
			start(this, _assetManager, generateDescriptor(devices), finalizeUpdate);
			doGetStatus();
		}
		catch (Exception e)
		{
			Log.d(e.getMessage());
			stopUpdate();
			notifyListenersStateChanged();
		}
	}

	@Override
	protected List<Light> doGetTargets()
	{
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
		_abort = true;
		_updatingLights.clear();
		stop();
	}

	@Override
	protected void doFinalizeUpdate(List<Light> devices)
	{
		processUpdate(devices, true);
	}

	private LifxAndroidOTAv2$UpdateDescriptor generateDescriptor(List<Light> lights)
	{
		LifxAndroidOTAv2$UpdateDescriptor descriptor = new LifxAndroidOTAv2$UpdateDescriptor();
		// Starts as an empty array so that a null list yields zero devices.
		descriptor.devices = new LifxAndroidOTAv2$UpdateDevice[0];
		if (lights != null)
		{
			List<LifxAndroidOTAv2$UpdateDevice> updateDevices = new ArrayList<LifxAndroidOTAv2$UpdateDevice>();
			for (Light d : lights)
			{
				LifxAndroidOTAv2$UpdateDevice updateDevice = new LifxAndroidOTAv2$UpdateDevice();
				// Only the target part of each light's ID is sent.
				updateDevice.id = d.getID().getTarget();
				updateDevices.add(updateDevice);
			}
			descriptor.devices = new LifxAndroidOTAv2$UpdateDevice[updateDevices.size()];
			// Fills the array sized on the line above, in list order.
			descriptor.devices = updateDevices.toArray(descriptor.devices);
		}

		return descriptor;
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
	 * Receives this instance for the native callbacks.
	 */
	private native void start(LifxAndroidOTAv2 instance, AssetManager manager,
							  LifxAndroidOTAv2$UpdateDescriptor desc, boolean finalizeUpdate);

	private native LifxAndroidOTAUpdater$Status status();

	private native void stop();
}
