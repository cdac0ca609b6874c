package com.qualeno.core.entity;

import com.qualeno.core.Client;
import com.qualeno.core.cloud.CloudDeviceService;
import com.qualeno.core.structle.Device$SetGroup;
import com.qualeno.core.structle.Device$SetGroupMessage;
import com.qualeno.core.structle.Device$SetLocation;
import com.qualeno.core.structle.Device$SetLocationMessage;
import com.qualeno.core.structle.Device$SetOwner;
import com.qualeno.core.structle.Device$SetOwnerMessage;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.core.util.Log;

import java.util.List;

/**
 * This class resolves owner ID conflicts between the user's LAN devices and user's cloud devices.
 */
public class OwnerConflictResolver {

    // The client to send messages over
    private Client mClient;

    /**
     * Creates an instance of this class using the provided client to
     * send reset messages, if necessary.
     */
    OwnerConflictResolver(Client client) {
        mClient = client;
    }

    /**
     * This method checks owner lan devices exist in cloud list
     */
    public void checkOwnerLANDevicesExistInCloud(List<CloudDeviceService.CloudDeviceInfo> deviceInfoList,
            LightCollection lights) {
        // Only lights owned by the user and reachable over LAN are checked. Each one missing from
        // the cloud list is unclaimed, so an empty list unclaims all of them.
        for (Light light : lights) {
            if (light.isOwnedByUser()) {
                if (light.getReachability().isReachableViaLAN()) {
                    boolean foundLight = checkDeviceStatesForLUID(deviceInfoList, light.getID());
                    if (!foundLight) {
                        unclaimDevice(light.getID());
                    }
                }
            }
        }
    }

    /**
     * This method unclaims the device by resetting the owner, the location and the group
     *
     * @param luid of the device
     */
    private void unclaimDevice(LUID luid) {
        Log.d("Confirmed device does not exist in cloud response for user. Factory resetting.");
        // Reset the owner (unclaim)
        Device$SetOwnerMessage ownerMessage = new Device$SetOwnerMessage(new Device$SetOwner());
        ownerMessage.setHeader(luid, true);
        mClient.sendMessageTransaction(MessageTransaction.obtain(ownerMessage, (PendingResult.ResultCallback) null));

        // Reset the location
        Device$SetLocationMessage locationMessage = new Device$SetLocationMessage(new Device$SetLocation());
        locationMessage.setHeader(luid, true);
        mClient.sendMessageTransaction(MessageTransaction.obtain(locationMessage, (PendingResult.ResultCallback) null));

        // Reset the group
        Device$SetGroupMessage groupMessage = new Device$SetGroupMessage(new Device$SetGroup());
        groupMessage.setHeader(luid, true);
        mClient.sendMessageTransaction(MessageTransaction.obtain(groupMessage, (PendingResult.ResultCallback) null));
    }

    /**
     * This method checks whether the device is returned in the list of devices from the cloud
     *
     * @param deviceInfoList of devices from the cloud
     * @param luid           of LAN device to look for in the cloud devices
     */
    private boolean checkDeviceStatesForLUID(List<CloudDeviceService.CloudDeviceInfo> deviceInfoList,
            LUID luid) {
        // The search stops at the first match and returns false for an empty list.
        boolean found = false;
        for (CloudDeviceService.CloudDeviceInfo lightInfo : deviceInfoList) {
            // A cloud entry is matched by building a device LUID from its serial number with the
            // default site ID and comparing it with LUID.equals.
            LUID lightLuid = LUID.createDeviceLUIDWithDefaultSiteID(lightInfo.getSerialNumber());
            if (lightLuid.equals(luid)) {
                Log.d("Found the device!. All is well - returning");
                found = true;
                break;
            }
        }
        return found;
    }

}
