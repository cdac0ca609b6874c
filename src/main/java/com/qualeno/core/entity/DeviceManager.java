/*
 * Keeps the collection of registered lights and routes device traffic and cloud events to them.
 * Each incoming message passes through the cloud association manager and the pending-light manager
 * first. It is then applied as properties to the light whose ID matches the message source. A
 * pending light becomes a Light in createLight once the pending-light manager completes it, and
 * its owner, group and location are then requested. Registration, unregistration and cloud
 * deletion run through the DeviceManager$1 to $4 handlers. Those handlers reach the client and the
 * cloud services through package-visible fields.
 */
package com.qualeno.core.entity;

import com.qualeno.core.Client;
import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.cloud.CloudAssociationManager;
import com.qualeno.core.cloud.CloudDeviceRegistrationService;
import com.qualeno.core.cloud.CloudDeviceService;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.Device.GetGroup;
import com.qualeno.core.structle.Device.GetGroupMessage;
import com.qualeno.core.structle.Device.GetLocation;
import com.qualeno.core.structle.Device.GetLocationMessage;
import com.qualeno.core.structle.Device.GetOwner;
import com.qualeno.core.structle.Device.GetOwnerMessage;
import com.qualeno.core.structle.Device$SetGroup;
import com.qualeno.core.structle.Device$SetGroupMessage;
import com.qualeno.core.structle.Device$SetLabel;
import com.qualeno.core.structle.Device$SetLabelMessage;
import com.qualeno.core.structle.Device$SetLocation;
import com.qualeno.core.structle.Device$SetLocationMessage;
import com.qualeno.core.structle.Device$SetOwner;
import com.qualeno.core.structle.Device$SetOwnerMessage;
import com.qualeno.core.structle.Device$SetPower;
import com.qualeno.core.structle.Device$SetPowerMessage;
import com.qualeno.core.structle.Device$StateGroup;
import com.qualeno.core.structle.Device$StateGroupMessage;
import com.qualeno.core.structle.Device$StateHostFirmware;
import com.qualeno.core.structle.Device$StateHostFirmwareMessage;
import com.qualeno.core.structle.Device$StateLabel;
import com.qualeno.core.structle.Device$StateLabelMessage;
import com.qualeno.core.structle.Device$StateLocation;
import com.qualeno.core.structle.Device$StateLocationMessage;
import com.qualeno.core.structle.Device$StateOwner;
import com.qualeno.core.structle.Device$StateOwnerMessage;
import com.qualeno.core.structle.Device$StatePower;
import com.qualeno.core.structle.Device$StatePowerMessage;
import com.qualeno.core.structle.Device$StateService;
import com.qualeno.core.structle.Device$StateServiceMessage;
import com.qualeno.core.structle.Device$StateVersion;
import com.qualeno.core.structle.Device$StateVersionMessage;
import com.qualeno.core.structle.Device$StateWifiFirmware;
import com.qualeno.core.structle.Device$StateWifiFirmwareMessage;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Wan;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.core.transport.MessageTransactionResult;
import com.qualeno.core.transport.MessageTransactionResult$TransactionResultType;
import com.qualeno.core.transport.ReachabilityListener;
import com.qualeno.core.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a cloud device-state listener in the constructor and given to the pending-light
 * manager as its handler. Reachability changes arrive through onReachabilityChanged.
 */
public class DeviceManager implements CloudDeviceService.CloudDeviceStateListener,PendingLightManager.PendingLightCompleteHandler, PendingLightManager.PendingLightCreationListener,ReachabilityListener {

    /**
     * Tracks devices that are not yet in mAllLights. It receives this object as its handler, and
     * completed pending lights come back through onPendingLightCompleted.
     */
    private final PendingLightManager mPendingLightManager;
    /**
     * Sees every incoming message before any light does. Each registration adds a new
     * DeviceManager$3 listener to it.
     */
    private final CloudAssociationManager mCloudAssociationManager;
    /**
     * Told about each new light from createLight.
     */
    private final AggregateListener mAggregateListener;
    /**
     * Package-visible rather than private because the DeviceManager$ handler classes use it
     * through their deviceManager field.
     */
    final CloudDeviceService mDeviceService;
    final Client mClient;
    private final GroupManager mGroupManager;
    /**
     * Registered lights, looked up by device LUID. Message routing, reachability and external
     * pending lights all check it to tell a known light from a device still pending. Within this
     * class, lights are added only in createLight.
     */
    private final LightCollection mAllLights = new LightCollection();
    /**
     * Used only in onDeviceStatesReceived, to check the lights in mAllLights against the cloud's
     * device states.
     */
    private final OwnerConflictResolver mResolver;

    /**
     * Package-visible so that registerLight's token handler and the association listener can call
     * the registration service.
     */
    final CloudDeviceRegistrationService mCloudDeviceRegistrationService;

    /**
     * Builds the association, pending-light and registration helpers itself and takes the rest
     * from the caller. The pending-light manager receives this object while construction is still
     * running. Registration with the device service comes last, after every field is assigned, so
     * state callbacks see a complete object.
     */
    public DeviceManager(Client client, CloudConfigurationStore cloudConfigurationStore, GroupManager groupManager, AggregateListener aggregateListener, CloudDeviceService deviceService) {
        mCloudAssociationManager = new CloudAssociationManager(client);
        mPendingLightManager = new PendingLightManager(client, this);
        mCloudDeviceRegistrationService = new CloudDeviceRegistrationService(cloudConfigurationStore);
        mClient = client;
        mGroupManager = groupManager;
        mAggregateListener = aggregateListener;
        mResolver = new OwnerConflictResolver(mClient);
        mDeviceService = deviceService;
        mDeviceService.addListener(this);
    }

    /**
     * With this order, the association and pending-light managers see each message before any
     * registered light's properties are updated from it.
     */
    public void handleMessage(Message message) {
        mCloudAssociationManager.handleMessage(message);
        mPendingLightManager.handleMessage(message);
        LUID source = message.getSource();
        forwardMessage(message, source);
    }

    /**
     * Returns the field itself, not a copy, so callers see lights added later.
     */
    public LightCollection getAllLights() {
        return mAllLights;

    }

    /**
     * Converts the string with the LUID constructor, then uses the LUID lookup below.
     */
    public Light getLight(String deviceIdString){

        return this.getLight(new LUID(deviceIdString));
    }

    public Light getLight(LUID deviceId){

        return mAllLights.get(deviceId);
    }

    /**
     * Stops both helpers. removePendingLights stops only the pending-light manager and leaves
     * cloud association running.
     */
    public void stop() {
        mCloudAssociationManager.stop();
        mPendingLightManager.stop();
    }

    public void removePendingLights() {
        mPendingLightManager.stop();
    }

    /**
     * With acknowledge true, the device is asked to acknowledge and the transaction carries the
     * callback. With false, the callback is ignored and the message goes out without one. The
     * returned PendingResult can be awaited, as setDeviceLocationGroupOwner does.
     */
    PendingResult<MessageTransactionResult> updateName(String name, LUID lightId, boolean acknowledge, PendingResult.ResultCallback<MessageTransactionResult> callback) {
        Device$SetLabel payload = new Device$SetLabel(name);
        Message message = new Device$SetLabelMessage(payload);
        message.setHeader(lightId, acknowledge);
        if (acknowledge)
            return mClient.sendMessageTransaction(MessageTransaction.obtain(message, callback));
        else
            return mClient.sendMessageTransaction(MessageTransaction.obtain(message));
    }

    /**
     * Follows the same acknowledge rule as updateName. The duration in milliseconds is passed
     * straight into the payload along with the color's HSBK value.
     */
    PendingResult<MessageTransactionResult> updateColor(HSBKColor color, long milliseconds, LUID lightId, boolean acknowledge, PendingResult.ResultCallback<MessageTransactionResult> callback) {
        LightDevice.SetColor payload = new LightDevice.SetColor((short) 0, color.getHsbk(), milliseconds);
        Message message = new LightDevice.SetColorMessage(payload);
        message.setHeader(lightId, acknowledge);
        if (acknowledge)
            return mClient.sendMessageTransaction(MessageTransaction.obtain(message, callback));
        else
            return mClient.sendMessageTransaction(MessageTransaction.obtain(message));
    }

    /**
     * A duration of zero or more selects the light-level SetPower message, which carries the
     * duration. A negative duration selects the device-level SetPower, which has no duration
     * field. For example, 0 ms sends the light message with 0, and -1 sends the device message.
     */
    PendingResult<MessageTransactionResult> updatePowerState(PowerState powerState, long milliseconds, LUID lightId, boolean acknowledge, PendingResult.ResultCallback<MessageTransactionResult> callback) {
        Message message;
        if (milliseconds >= 0) {
            message = new LightDevice.SetPowerMessage(new LightDevice.SetPower(powerState.toLevel(), milliseconds));
        } else {
            message = new Device$SetPowerMessage(new Device$SetPower(powerState.toLevel()));
        }
        message.setHeader(lightId, acknowledge);
        if (acknowledge)
            return mClient.sendMessageTransaction(MessageTransaction.obtain(message, callback));
        else
            return mClient.sendMessageTransaction(MessageTransaction.obtain(message));
    }


    /**
     * Always asks for acknowledgment and attaches a fresh PendingResult as the callback. The
     * timestamp is passed through unchanged, so its unit is up to the caller;
     * setDeviceLocationGroupOwner passes nanoseconds.
     */
    PendingResult<MessageTransactionResult> updateOwner(LUID owner, String description, LUID lightID, long timestamp) {
        Device$SetOwner payload = new Device$SetOwner(owner.toBytes(), description, timestamp);
        Message message = new Device$SetOwnerMessage(payload);
        message.setHeader(lightID, true);

        PendingResult result = new PendingResult();

        return mClient.sendMessageTransaction(MessageTransaction.obtain(message, result));
    }

    public void removePendingDevice(LUID deviceId) {
        mPendingLightManager.removePendingDevice(deviceId);
    }

    /**
     * Starts registration and returns at once. The result is completed later by DeviceManager$1 or
     * the handlers it chains to. The callback is attached before validation, yet neither check
     * completes the result; both throw instead. A light whose ID is not a device LUID gives
     * IllegalArgumentException, and a missing authentication key gives IllegalStateException.
     */
    PendingResult<Light.LightRegistrationResult> registerLight(final Light light, final LUID locationID, final String locationName, final LUID groupID, final String groupName, final String deviceName, PendingResult.ResultCallback<Light.LightRegistrationResult> resultCallback) {

        final PendingResult<Light.LightRegistrationResult> result = new PendingResult<>();

        if (resultCallback != null)
            result.setResultCallback(resultCallback);

        if (!light.getID().isDeviceLUID()) {
            throw new IllegalArgumentException("The deviceID must be a LUID with type Device.");
        }

        // The token service takes a list. Here the list holds exactly one entry, so the list-form
        // reply normally carries one token.
        ArrayList<LUID> lightList = new ArrayList<>();
        lightList.add(light.getID());

        Log.v("Added Device To Token Request List. Making Token Request.");

        String authKey = mClient.getAuthenticationManager().getAuthenticationKey();

        if (authKey != null) {
            mCloudDeviceRegistrationService.getDeviceTokens(lightList, mClient.getAuthenticationManager().getAuthenticationKey(), new DeviceManager$1(this, result, locationID, locationName, groupID, groupName, deviceName, light));
        } else {
            throw new IllegalStateException("Register should not be called when there is no user currently logged in.");
        }

        return result;
    }

    /**
     * Deletes the device from the cloud first. DeviceManager$2 messages the light and removes it
     * only after the cloud accepts, so a cloud failure leaves the light registered locally.
     */
    public PendingResult<Light.LightUnregisterResult> unregisterLight(LUID deviceID) {

        final PendingResult<Light.LightUnregisterResult> pendingResult = new PendingResult<>();
        Log.d("Unregistering %s", deviceID);

        mCloudDeviceRegistrationService.deleteRegisteredDevice(deviceID, mClient.getAuthenticationManager().getAuthenticationKey(), new DeviceManager$2(this, deviceID, pendingResult));

        return pendingResult;
    }

    /**
     * The listener for this attempt is added before onboarding starts, so it is already in place
     * for any callback that onboarding triggers. The location and group IDs passed here are the
     * ones the success result reports.
     */
    final void associateDeviceWithCloud(final LUID deviceLUID, final String token, final String lightCloudHost, final LUID oldLocationID, final String newLocationName, final LUID oldGroupID, final String newGroupName, final String newDeviceName, final PendingResult<Light.LightRegistrationResult> resultObject) {

        mCloudAssociationManager.addListener(new DeviceManager$3(this, resultObject, oldLocationID, oldGroupID));

        mCloudAssociationManager.onboardDeviceToCloud(deviceLUID, token, lightCloudHost);
    }

    /**
     * Runs four acknowledged LAN transactions in a fixed order: name, group, location, owner. It
     * blocks on each one. The first that is not SUCCESS_DEVICE_ACKNOWLEDGED completes the result
     * with FAILURE_DEVICE_ASSOCIATION_FAILED, skips the remaining steps and makes the method
     * return false. Success is not reported to the result here, because the caller goes on to
     * cloud association. A null account ID throws IllegalStateException before any message is
     * sent.
     */
    final boolean setDeviceLocationGroupOwner(LUID bulbID, LUID newLocationID, String newLocationName, LUID newGroupId, String newGroupName, String newDeviceName, final PendingResult<Light.LightRegistrationResult> resultObject) {

        LUID newGroupID = newGroupId;
        LUID accountID = mClient.getAccountID();
        // Starts true and is cleared only by a failed step, so a true return means all four steps
        // were acknowledged.
        boolean success = true;

        if (accountID != null) {

            Log.v("Checking Group Provided");

            //Check that a group was already created.//
            if (newGroupID == null) {

                // A group can be reused only when both a location ID and a group name were given
                // and the client knows that location. A null group name, or an unknown location,
                // falls through to a new ID.
                if (newLocationID != null && newGroupName != null) {
                    Location loc = mClient.getLocation(newLocationID);
                    if(loc != null) {
                        //Check if a group with this name already exists, within this location.//
                        for (Group group : loc.getGroups()) {
                            // The first group in the location whose name matches exactly is
                            // reused. The comparison is case-sensitive, so "Kitchen" matches
                            // "Kitchen" but not "kitchen".
                            if (newGroupName.equals(group.getName())) {
                                Log.v("Reusing existing group");
                                newGroupID = group.getID();
                                break;
                            }
                        }
                    }
                }

                // A null ID here means there was no match, so a fresh unique group ID is created
                // and the device's group is then set to it with the given name.
                if (newGroupID == null) {
                    Log.v("Creating New Group");
                    newGroupID = LUID.createUniqueLUID();
                }
            }

            Log.v("Checking Location Provided");

            //Check that a location was already created.//
            if (newLocationID == null) {
                // Runs after the group search, which therefore sees only the caller's location ID,
                // never a freshly created one.
                Log.v("Creating New Location");
                newLocationID = LUID.createUniqueLUID();
            }
            //Now update the device with this new location and group.//

            //Update the name with the one the user provided.//
            Log.v("Setting Device Name - Device: %s, Name: %s", bulbID.toString(), newDeviceName);

            // The callback is null because this method waits on the result with await instead.
            PendingResult<MessageTransactionResult> result = updateName(newDeviceName, bulbID, true, null);

            Log.v("AWAIT");
            // Blocks the calling thread until the transaction completes; the later steps await in
            // the same way.
            MessageTransactionResult messageResult = result.await();
            Log.v("COMPLETE");
            if (messageResult.getTransactionResultType() != MessageTransactionResult$TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED) {
                success = false;
                Log.v("ERROR: %S", messageResult.getTransactionResultType());
                // Failure results still carry the resolved location and group IDs, including any
                // that were freshly created.
                resultObject.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_DEVICE_ASSOCIATION_FAILED, newLocationID, newGroupID));
            } else {
                Log.v("Setting Group - Device: %s, Group: %s, Group Name: %s", bulbID.toString(), newGroupID.toString(), newGroupName);
                // The group and location messages go through the group manager with acknowledgment
                // requested and no callback.
                result = mGroupManager.updateGroup(newGroupID, newGroupName, bulbID, true, null);

                messageResult = result.await();
                if (messageResult.getTransactionResultType() != MessageTransactionResult$TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED) {
                    success = false;
                    resultObject.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_DEVICE_ASSOCIATION_FAILED, newLocationID, newGroupID));
                } else {
                    Log.v("Setting Location - Device: %s, Location: %s, Location Name: %s", bulbID.toString(), newLocationID.toString(), newLocationName);
                    result = mGroupManager.updateLocation(newLocationID, newLocationName, bulbID, true, null);

                    messageResult = result.await();
                    if (messageResult.getTransactionResultType() != MessageTransactionResult$TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED) {
                        success = false;
                        resultObject.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_DEVICE_ASSOCIATION_FAILED, newLocationID, newGroupID));
                    } else {

                        String deviceDescription = "";
                        Log.v("Setting Owner - Device: %s, Description: %s, Owner: %s", bulbID.toString(), deviceDescription, accountID.toString());
                        // currentTimeMillis times 1,000,000 gives nanoseconds; 2,000 ms becomes
                        // 2,000,000,000. The owner description is empty.
                        result = updateOwner(accountID, deviceDescription, bulbID, System.currentTimeMillis() * 1000000);

                        messageResult = result.await();
                        if (messageResult.getTransactionResultType() != MessageTransactionResult$TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED) {
                            success = false;
                            resultObject.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_DEVICE_ASSOCIATION_FAILED, newLocationID, newGroupID));
                        }
                    }
                }
            }
        } else {
            throw new IllegalStateException("Register should not be called when there is no user currently logger in.");
        }
        return success;
    }

    /**
     * Only messages whose source maps to a registered light are applied. Messages from any other
     * source stop here, after the managers in handleMessage have seen them.
     */
    private void forwardMessage(Message message, LUID source) {
        Light light = mAllLights.get(source);

        //this light is registered
        if (light != null) {
            handleMessageForLight(message, light);
        }
    }

    /**
     * Maps each known message type onto the light's properties. Set messages are recorded with
     * source CLIENT, and state replies from the device with source DEVICE. Types not listed in the
     * switch change nothing beyond the ID update.
     */
    private void handleMessageForLight(Message message, Light light) {
        // Runs for every message before the switch, including types the switch ignores.
        light.getID().setTo(message.getSource());

        switch (message.getType()) {
            case DEVICE_STATE_SERVICE: {
                Device$StateService payload = ((Device$StateServiceMessage) message).getPayload();

                // A service reply marks the light as a gateway and records the port from the
                // payload and the IP address the message came from.
                light.setPropertyValueForKeyFromSource(payload.getPort(), "gateway_port", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(message.getSourceIpAddress(), "gateway_ip", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(true, "is_gateway", PropertySource.DEVICE);

                break;
            }
            case LIGHT_SET_COLOR: {
                LightDevice.SetColor payload = ((LightDevice.SetColorMessage) message).getPayload();
                light.setPropertyValueForKeyFromSource(new HSBKColor(payload.getColor()), "color", PropertySource.CLIENT);
                break;
            }
            // One state reply updates name, color and power together.
            case LIGHT_STATE: {
                LightDevice.State payload = ((LightDevice.StateMessage) message).getPayload();
                light.setPropertyValueForKeyFromSource(payload.getLabel(), "name", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(new HSBKColor(payload.getColor()), "color", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(PowerState.fromLevel(payload.getPower()), "power_state", PropertySource.DEVICE);
                break;
            }
            case DEVICE_SET_LABEL: {
                Device$SetLabel payload = ((Device$SetLabelMessage) message).getPayload();
                light.setPropertyValueForKeyFromSource(payload.getLabel(), "name", PropertySource.CLIENT);
                break;
            }
            case DEVICE_STATE_LABEL: {
                Device$StateLabel payload = ((Device$StateLabelMessage) message).getPayload();
                light.setPropertyValueForKeyFromSource(payload.getLabel(), "name", PropertySource.DEVICE);
                break;
            }
            // Power arrives in four forms: light-level or device-level, set or state. Each stores
            // a PowerState converted from the level under power_state; only the source differs.
            case LIGHT_SET_POWER: {
                LightDevice.SetPower payload = ((LightDevice.SetPowerMessage) message).getPayload();
                light.setPropertyValueForKeyFromSource(PowerState.fromLevel(payload.getLevel()), "power_state", PropertySource.CLIENT);
                break;
            }
            case LIGHT_STATE_POWER: {
                LightDevice.StatePower payload = ((LightDevice.StatePowerMessage) message).getPayload();
                light.setPropertyValueForKeyFromSource(PowerState.fromLevel(payload.getLevel()), "power_state", PropertySource.DEVICE);
                break;
            }
            case DEVICE_SET_POWER: {
                Device$SetPower payload = ((Device$SetPowerMessage) message).getPayload();
                light.setPropertyValueForKeyFromSource(PowerState.fromLevel(payload.getLevel()), "power_state", PropertySource.CLIENT);
                break;
            }
            case DEVICE_STATE_POWER: {
                Device$StatePower payload = ((Device$StatePowerMessage) message).getPayload();
                light.setPropertyValueForKeyFromSource(PowerState.fromLevel(payload.getLevel()), "power_state", PropertySource.DEVICE);
                break;
            }
            // Host and Wi-Fi firmware versions are kept under separate keys, each built from the
            // major version, minor version and build.
            case DEVICE_STATE_HOST_FIRMWARE: {
                Device$StateHostFirmware payload = ((Device$StateHostFirmwareMessage) message).getPayload();
                FirmwareVersion firmwareVersion = new FirmwareVersion(payload.getMajorVersion(), payload.getMinorVersion(), payload.getBuild());
                light.setPropertyValueForKeyFromSource(firmwareVersion, "host_fw_version", PropertySource.DEVICE);
                break;
            }
            case DEVICE_STATE_WIFI_FIRMWARE: {
                Device$StateWifiFirmware payload = ((Device$StateWifiFirmwareMessage) message).getPayload();
                FirmwareVersion firmwareVersion = new FirmwareVersion(payload.getMajorVersion(), payload.getMinorVersion(), payload.getBuild());
                light.setPropertyValueForKeyFromSource(firmwareVersion, "wifi_fw_version", PropertySource.DEVICE);
                break;
            }
            // Owner messages are applied without any timestamp comparison, unlike the group and
            // location messages below.
            case DEVICE_SET_OWNER: {
                Device$SetOwner payload = ((Device$SetOwnerMessage) message).getPayload();
                String accountName = payload.getLabel();
                byte[] accountID = payload.getOwner();
                light.setPropertyValueForKeyFromSource(accountName, "account_name", PropertySource.CLIENT);
                light.setPropertyValueForKeyFromSource(new LUID(accountID), "account_id", PropertySource.CLIENT);
                break;
            }
            case DEVICE_STATE_VERSION: {
                Device$StateVersion payload = ((Device$StateVersionMessage) message).getPayload();
                Long vendor = payload.getVendor();
                Long product = payload.getProduct();
                light.setPropertyValueForKeyFromSource(vendor, "vendor", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(product, "product", PropertySource.DEVICE);
                break;
            }
            case DEVICE_STATE_OWNER: {
                Device$StateOwner payload = ((Device$StateOwnerMessage) message).getPayload();
                String accountName = payload.getLabel();
                byte[] accountID = payload.getOwner();

                long updatedAt = payload.getUpdatedAt();
                light.setPropertyValueForKeyFromSource(updatedAt, "account_name_timestamp", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(accountName, "account_name", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(new LUID(accountID), "account_id", PropertySource.DEVICE);
                break;
            }
            case DEVICE_SET_GROUP: {
                Device$SetGroup payload = ((Device$SetGroupMessage) message).getPayload();
                String groupName = payload.getLabel();
                byte[] groupID = payload.getGroup();
                long updatedAt = payload.getUpdatedAt();
                // Applied only when strictly newer than the stored group timestamp: with 100
                // stored, an incoming 100 is ignored and 101 is applied. The timestamp is recorded
                // with source DEVICE, while the name and ID use CLIENT.
                if (updatedAt > light.getGroupNameTimestamp()) {
                    light.setPropertyValueForKeyFromSource(updatedAt, "group_name_timestamp", PropertySource.DEVICE);
                    light.setPropertyValueForKeyFromSource(groupName, "group_name", PropertySource.CLIENT);
                    light.setPropertyValueForKeyFromSource(new LUID(groupID), "group_id", PropertySource.CLIENT);
                }
                break;
            }
            case DEVICE_STATE_GROUP: {
                Device$StateGroup payload = ((Device$StateGroupMessage) message).getPayload();
                String groupName = payload.getLabel();
                byte[] groupID = payload.getGroup();
                long updatedAt = payload.getUpdatedAt();
                // Same strictly-newer rule as the set message, with all three values recorded as
                // DEVICE.
                if (updatedAt > light.getGroupNameTimestamp()) {
                    light.setPropertyValueForKeyFromSource(updatedAt, "group_name_timestamp", PropertySource.DEVICE);
                    light.setPropertyValueForKeyFromSource(groupName, "group_name", PropertySource.DEVICE);
                    light.setPropertyValueForKeyFromSource(new LUID(groupID), "group_id", PropertySource.DEVICE);
                }
                break;
            }
            case DEVICE_SET_LOCATION: {
                Device$SetLocation payload = ((Device$SetLocationMessage) message).getPayload();
                String locationName = payload.getLabel();
                byte[] locationID = payload.getLocation();
                long updatedAt = payload.getUpdatedAt();
                // Uses the location timestamp with the same strictly-newer rule and the same mix
                // of sources as DEVICE_SET_GROUP.
                if (updatedAt > light.getLocationNameTimestamp()) {
                    light.setPropertyValueForKeyFromSource(updatedAt, "location_name_timestamp", PropertySource.DEVICE);
                    light.setPropertyValueForKeyFromSource(locationName, "location_name", PropertySource.CLIENT);
                    light.setPropertyValueForKeyFromSource(new LUID(locationID), "location_id", PropertySource.CLIENT);
                }
                break;
            }
            case DEVICE_STATE_LOCATION: {
                Device$StateLocation payload = ((Device$StateLocationMessage) message).getPayload();
                String locationName = payload.getLabel();
                byte[] locationID = payload.getLocation();
                long updatedAt = payload.getUpdatedAt();
                if (updatedAt > light.getLocationNameTimestamp()) {
                    light.setPropertyValueForKeyFromSource(updatedAt, "location_name_timestamp", PropertySource.DEVICE);
                    light.setPropertyValueForKeyFromSource(locationName, "location_name", PropertySource.DEVICE);
                    light.setPropertyValueForKeyFromSource(new LUID(locationID), "location_id", PropertySource.DEVICE);
                }
                break;
            }
            case WAN_STATE: {
                Wan.State payload = ((Wan.StateMessage) message).getPayload();
                light.setPropertyValueForKeyFromSource(payload.getStatus(), "wan_status", PropertySource.DEVICE);
                break;
            }
            case WAN_STATE_AUTH_KEY: {
                Wan.StateAuthKey payload = ((Wan.StateAuthKeyMessage) message).getPayload();
                // The raw key bytes are stored as a hex string produced by LUID.bytesToHex.
                light.setPropertyValueForKeyFromSource(LUID.bytesToHex(payload.getKey()), "wan_auth_key", PropertySource.DEVICE);
                break;
            }
            case WAN_STATE_HOST: {
                Wan.StateHost payload = ((Wan.StateHostMessage) message).getPayload();
                light.setPropertyValueForKeyFromSource(payload.getHost(), "wan_host", PropertySource.DEVICE);
                break;
            }
        }
    }

    /**
     * Merges location and group from a pending light that belongs to an already registered device.
     * A default location or group ID is skipped entirely. Otherwise a value is applied only when
     * its timestamp is strictly newer than the light's, the same rule the group and location
     * messages use.
     */
    private void handlePendingLightForLight(Light light, PendingLight pendingLight) {

        LUID locationID = pendingLight.getLocationID();
        if (!locationID.equals(LUID.DEFAULT_LOCATION_ID)) {
            long locationTimestamp = pendingLight.getLocationTimestamp();
            if (locationTimestamp > light.getLocationNameTimestamp()) {
                light.setPropertyValueForKeyFromSource(pendingLight.getLocationName(), "location_name", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(pendingLight.getLocationID(), "location_id", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(pendingLight.getLocationTimestamp(), "location_name_timestamp", PropertySource.DEVICE);
            }
        }

        LUID groupID = pendingLight.getGroupID();

        if (!groupID.equals(LUID.DEFAULT_GROUP_ID)) {
            long groupTimestamp = pendingLight.getGroupTimestamp();
            if (groupTimestamp > light.getGroupNameTimestamp()) {
                light.setPropertyValueForKeyFromSource(pendingLight.getGroupName(), "group_name", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(pendingLight.getGroupID(), "group_id", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(pendingLight.getGroupTimestamp(), "group_name_timestamp", PropertySource.DEVICE);
            }
        }


    }

    /**
     * The light is already in mAllLights when the group manager and the aggregate listener are
     * called. The listener receives null as its first argument.
     */
    private Light createLight(final PendingLight pendingLight) {
        Light light = new Light(pendingLight, this, mGroupManager);
        mAllLights.addLightInternal(light);
        mGroupManager.updateDeviceGroupAndLocation(light.getID());
        mAggregateListener.onLightAdded(null, light);
        Log.d("New Device Created: %s, %d devices currently exist.", light.getID().toString(), mAllLights.size());
        return light;
    }

    /**
     * A registered light handles the change itself, and when onReachabilityUpdated returns true
     * its owner, group and location are requested again. A device not in mAllLights is passed to
     * the pending-light manager.
     */
    @Override
    public void onReachabilityChanged(LUID deviceID, Reachability reachability) {
        Light light = mAllLights.get(deviceID);
        if (light != null) {
            if (light.onReachabilityUpdated(reachability)) {
                refreshOwner(light);
                refreshGroup(light);
                refreshLocation(light);
            }
        } else {
            mPendingLightManager.onReachabilityChanged(deviceID, reachability);
        }
    }

    Client getClient() {
        return mClient;
    }

    /**
     * Creates the light first so that the owner, group and location replies find it in mAllLights
     * when they arrive through handleMessage.
     */
    @Override
    public void onPendingLightCompleted(PendingLight pendingLight) {
        Light light = createLight(pendingLight);
        refreshOwner(light);
        refreshGroup(light);
        refreshLocation(light);
    }

    /**
     * Sent without an acknowledgment request and without a callback; the reply takes effect only
     * when it arrives as an incoming message. refreshGroup and refreshLocation follow the same
     * pattern.
     */
    private void refreshOwner(Light light) {
        GetOwner getOwnerPayload = new GetOwner();
        Message getOwnerMessage = new GetOwnerMessage(getOwnerPayload);
        getOwnerMessage.setHeader(light.getID());
        mClient.sendMessageTransaction(MessageTransaction.obtain(getOwnerMessage));
    }

    private void refreshGroup(Light light) {
        GetGroup getGroupPayload = new GetGroup();
        Message getGroupMessage = new GetGroupMessage(getGroupPayload);
        getGroupMessage.setHeader(light.getID());
        mClient.sendMessageTransaction(MessageTransaction.obtain(getGroupMessage));
    }

    private void refreshLocation(Light light) {
        GetLocation getLocationPayload = new GetLocation();
        Message getLocationMessage = new GetLocationMessage(getLocationPayload);
        getLocationMessage.setHeader(light.getID());
        mClient.sendMessageTransaction(MessageTransaction.obtain(getLocationMessage));
    }

    /**
     * Requests acknowledgment with a null callback and hands the PendingResult to the caller to
     * wait on. The WAN_STATE reply updates wan_status through handleMessage.
     */
    PendingResult<MessageTransactionResult> sendWanStateRequest(Light light) {
        Wan.Get payload = new Wan.Get();
        Message message = new Wan.GetMessage(payload);
        message.setHeader(light.getID(), true);
        return mClient.sendMessageTransaction(MessageTransaction.obtain(message, (PendingResult.ResultCallback<MessageTransactionResult>) null));
    }

    /**
     * The WAN_STATE_AUTH_KEY reply stores the key as hex under wan_auth_key.
     */
    PendingResult<MessageTransactionResult> sendWanAuthKeyRequest(Light light) {
        Wan.GetAuthKey payload = new Wan.GetAuthKey();
        Message message = new Wan.GetAuthKeyMessage(payload);
        message.setHeader(light.getID(), true);
        return mClient.sendMessageTransaction(MessageTransaction.obtain(message, (PendingResult.ResultCallback<MessageTransactionResult>) null));
    }

    /**
     * The WAN_STATE_HOST reply stores the host under wan_host.
     */
    PendingResult<MessageTransactionResult> sendWanHostRequest(Light light) {
        Wan.GetHost payload = new Wan.GetHost();
        Message message = new Wan.GetHostMessage(payload);
        message.setHeader(light.getID(), true);
        return mClient.sendMessageTransaction(MessageTransaction.obtain(message, (PendingResult.ResultCallback<MessageTransactionResult>) null));
    }

    /**
     * A pending light reported from outside is merged into the existing light when its ID is
     * registered. Otherwise the pending-light manager takes it over.
     */
    @Override
    public void onExternalPendingLightWasCreated(PendingLight externalPendingLight) {
        LUID deviceID = externalPendingLight.getID();
        Light light = mAllLights.get(deviceID);
        if (light != null) {
            handlePendingLightForLight(light, externalPendingLight);
        } else {
            mPendingLightManager.handleExternalPendingLight(externalPendingLight);
        }
    }

    /**
     * Unlike unregisterLight, this only deletes the cloud record. It returns nothing, the local
     * light is not removed, and no messages are sent to the device.
     */
    public void deleteFromCloud(LUID deviceLUID) {
        mCloudDeviceRegistrationService.deleteRegisteredDevice(deviceLUID, mClient.getAuthenticationManager().getAuthenticationKey(), new DeviceManager$4(this));
    }

    public String dumpDiagnostics() {
        return mPendingLightManager.dumpDiagnostics();
    }

    /**
     * The owner check against cloud device states runs only when no lights are pending. While any
     * are pending, the received states go unused here.
     */
    @Override
    public void onDeviceStatesReceived(List<CloudDeviceService.CloudDeviceInfo> cloudDeviceInfos) {
        if (mPendingLightManager.hasPendingLights() == false) {
            mResolver.checkOwnerLANDevicesExistInCloud(cloudDeviceInfos, mAllLights);
        }
    }
}
