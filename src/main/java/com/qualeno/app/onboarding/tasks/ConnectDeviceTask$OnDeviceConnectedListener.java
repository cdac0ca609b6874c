/*
 * Receives the device alone when no access points came back, or the device together with the
 * access points found.
 */
package com.qualeno.app.onboarding.tasks;

import com.qualeno.lifx.onboarding.AccessPoint;
import com.qualeno.lifx.onboarding.FreshDevice;

import java.util.List;

public interface ConnectDeviceTask$OnDeviceConnectedListener {
    void onDeviceConnected(FreshDevice device);

    void onAccessPointsFound(FreshDevice device, List<AccessPoint> accessPoints);
}
