/*
 * Keeps the client's lights sorted into user locations and their groups, plus one current-network
 * location that also holds special groups for legacy, unconfigured and combined lights, and sends
 * the device messages that change a light's group or location. Incoming messages of four types
 * trigger updateDeviceGroupAndLocation, which classifies the sending light, moves it with the
 * remove and add helpers, refreshes names from the light, then prunes emptied groups and user
 * locations. The listener is called directly when user locations appear or vanish, so setListener
 * must run before setUpCurrentNetwork or any message handling. The write methods build
 * PendingResult aggregates that complete once every per-device message is acknowledged.
 */
package com.qualeno.core.entity;

import com.qualeno.core.Client;
import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.Device$SetGroup;
import com.qualeno.core.structle.Device$SetGroupMessage;
import com.qualeno.core.structle.Device$SetLocation;
import com.qualeno.core.structle.Device$SetLocationMessage;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.transport.MessageListener;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.core.transport.MessageTransactionResult;
import com.qualeno.core.util.Log;

import java.util.ArrayList;

public class GroupManager implements MessageListener {
    /**
     * Holds user locations only. The current network is kept apart and appended by getLocations,
     * so loops over this field never touch it.
     */
    private final ArrayList<Location> mLocations = new ArrayList<>();
    private final CurrentNetwork mCurrentNetwork;
    private final Client mClient;
    private GroupManagerListener mListener;

    public GroupManager(Client client) {
        this.mClient = client;
        // Created once with a reference back to this manager, so the same current-network instance
        // is used for the manager's whole life.
        mCurrentNetwork = new CurrentNetwork(this);
    }

    /**
     * The current network's name is checked first, then user locations in insertion order, and the
     * first match wins when names repeat; returns null if nothing matches. The name must be
     * non-null because equals is called on it.
     */
    public Location getLocationByName(String name) {
        if (!name.equals(mCurrentNetwork.getName())) {
            for (Location l : mLocations) {
                if (l.getName().equals(name)) {
                    return l;
                }
            }
        } else {
            return mCurrentNetwork;
        }
        return null;
    }

    /**
     * Same lookup as getLocationByName but by ID. The ID must be non-null.
     */
    public Location getLocation(LUID id) {
        if (!id.equals(mCurrentNetwork.getID())) {
            for (Location l : mLocations) {
                if (l.getID().equals(id)) {
                    return l;
                }
            }
        } else {
            return mCurrentNetwork;
        }
        return null;
    }

    /**
     * Returns null both when the location is unknown and when it has no group of that name.
     */
    public Group getGroupByName(LUID locationId, String groupName) {
        final Location l = getLocation(locationId);
        return l == null ? null : l.getGroupByName(groupName);
    }

    /**
     * Searches user locations first and then the current network, following the order of
     * getLocations, and returns the group from the first location that has it.
     */
    public Group getGroup(LUID groupId) {
        for (Location l : getLocations()) {
            if (l.getGroup(groupId) != null) {
                return l.getGroup(groupId);
            }
        }
        return null;
    }

    public CurrentNetwork getCurrentNetwork() {
        return mCurrentNetwork;
    }

    @Override
    public void handleMessage(Message message) {
        // Any other message type is ignored. The source ID is the device that sent the message,
        // and it is used to look the light up again.
        if (message.getType() == Protocol.MessageType.LIGHT_STATE ||
                message.getType() == Protocol.MessageType.DEVICE_SET_LOCATION ||
                message.getType() == Protocol.MessageType.DEVICE_SET_GROUP ||
                message.getType() == Protocol.MessageType.DEVICE_SET_OWNER) {
            updateDeviceGroupAndLocation(message.getSource());
        }
    }

    /**
     * Receives user locations as they are created or pruned. The current network is reported only
     * once, through setUpCurrentNetwork.
     */
    public interface GroupManagerListener {
        void onLocationWasAdded(Location l);

        void onLocationWasRemoved(Location l);
    }

    public void setListener(GroupManagerListener listener) {
        this.mListener = listener;
    }

    /**
     * Reports the current network as added and then lets it create its special groups. The
     * listener must already be set.
     */
    public void setUpCurrentNetwork() {
        mListener.onLocationWasAdded(mCurrentNetwork);
        mCurrentNetwork.setUpSpecialCaseGroups();
    }

    /**
     * addUserLocation and removeUserLocation call the listener without a check, so a new listener
     * must be set before either can run again.
     */
    public void removeListener() {
        mListener = null;
    }

    /**
     * Resolves the target location through the client and, if it is missing, creates it under the
     * account ID and registers it, which notifies the listener. The group is then created inside
     * it if needed. Only user locations are cleared here, so any current-network membership must
     * already be gone, as the USER branch ensures.
     */
    private void addLightToGroupAndLocation(Light light) {
        LUID locationID = light.getLocationID();
        Location location = mClient.getLocation(locationID);
        if (location == null) {
            location = new Location(mClient.getAccountID(), locationID, light.getLocationName(), this);
            addUserLocation(location);
        }
        LUID groupID = light.getGroupID();
        Group group = location.getGroup(groupID);
        if (group == null) {
            group = new Group(locationID, groupID, light.getGroupName(), this);
            location.addGroupInternal(group);
        }

        //Shift light from any existing location/group
        for (Location existingLocation : mLocations) {
            for (Group existingGroup : existingLocation.getGroups()) {
                // The equality check keeps the light in the group it is about to join, so only
                // stale memberships are dropped.
                if (existingGroup.getLights().contains(light) && !existingGroup.equals(group)) {
                    existingGroup.getLights().removeLightInternal(light);
                }
            }
            if (existingLocation.getLights().contains(light) && !existingLocation.equals(location)) {
                existingLocation.getLights().removeLightInternal(light);
            }
        }
        // The location and the group each keep their own light collection, so both must be
        // updated.
        location.getLights().addLightInternal(light);
        group.getLights().addLightInternal(light);
    }

    /**
     * Builds the target group under the current network's ID rather than the light's location ID.
     * Stale memberships are cleared only among the current network's groups, because the LOCAL
     * branch clears user locations first.
     */
    private void addLightToGroupInCurrentNetwork(Light light) {
        CurrentNetwork currentNetwork = mCurrentNetwork;
        LUID groupID = light.getGroupID();
        Group group = currentNetwork.getGroup(groupID);
        if (group == null) {
            group = new Group(currentNetwork.getID(), groupID, light.getGroupName(), this);
            currentNetwork.addGroupInternal(group);
        }

        //Shift light from any existing group
        for (Group existingGroup : currentNetwork.getGroups()) {
            if (existingGroup.getLights().contains(light) && !existingGroup.equals(group)) {
                existingGroup.getLights().removeLightInternal(light);
            }
        }
        currentNetwork.getLights().addLightInternal(light);
        group.getLights().addLightInternal(light);
    }

    /**
     * The legacy group object always exists on the current network, but it is only attached when a
     * lookup by its ID finds it. That is why attachment is checked here before the light is added.
     */
    private void addLightToLegacyDevices(Light light) {
        addLightToLegacyUnconfiguredCombinedGroup(light);
        Group legacyGroup = mCurrentNetwork.getLegacyGroup();
        if (mCurrentNetwork.getGroup(legacyGroup.getID()) == null) {
            mCurrentNetwork.addGroupInternal(legacyGroup);
        }
        mCurrentNetwork.getLights().addLightInternal(light);
        legacyGroup.getLights().addLightInternal(light);
    }

    /**
     * Mirrors addLightToLegacyDevices for the unconfigured group. Both paths also put the light
     * into the combined group.
     */
    private void addLightToUnconfiguredDevices(Light light) {
        addLightToLegacyUnconfiguredCombinedGroup(light);
        Group unconfiguredGroup = mCurrentNetwork.getUnconfiguredGroup();
        if (mCurrentNetwork.getGroup(unconfiguredGroup.getID()) == null) {
            mCurrentNetwork.addGroupInternal(unconfiguredGroup);
        }
        mCurrentNetwork.getLights().addLightInternal(light);
        unconfiguredGroup.getLights().addLightInternal(light);
    }

    /**
     * Attaches the combined group on first use. Both legacy and unconfigured lights pass through
     * here.
     */
    private void addLightToLegacyUnconfiguredCombinedGroup(Light light) {
        Group combinedGroup = mCurrentNetwork.getCombinedGroup();
        if (mCurrentNetwork.getGroup(combinedGroup.getID()) == null) {
            mCurrentNetwork.addGroupInternal(combinedGroup);
        }
        mCurrentNetwork.getLights().addLightInternal(light);
        combinedGroup.getLights().addLightInternal(light);
    }

    /**
     * Drops the light from the legacy group's own collection even when that group is detached. It
     * leaves the current network's collection and prunes an emptied group only when the group is
     * attached. The light stays in the combined group because removeFromCombinedGroup does
     * nothing.
     */
    private void removeFromLegacy(Light light) {
        removeFromCombinedGroup(light);
        Group legacyGroup = mCurrentNetwork.getLegacyGroup();
        legacyGroup.getLights().removeLightInternal(light);
         if (mCurrentNetwork.getGroup(legacyGroup.getID()) != null) {
            mCurrentNetwork.getLights().removeLightInternal(light);
            //Remove group if it is empty
            if (legacyGroup.getLights().size() == 0) {
                mCurrentNetwork.removeGroupInternal(legacyGroup);
            }
        }
    }

    /**
     * Same steps as removeFromLegacy, applied to the unconfigured group.
     */
    private void removeFromUnconfigured(Light light) {
        removeFromCombinedGroup(light);
        Group unconfiguredGroup = mCurrentNetwork.getUnconfiguredGroup();
        unconfiguredGroup.getLights().removeLightInternal(light);
         if (mCurrentNetwork.getGroup(unconfiguredGroup.getID()) != null) {
            mCurrentNetwork.getLights().removeLightInternal(light);
            if (unconfiguredGroup.getLights().size() == 0) {
                mCurrentNetwork.removeGroupInternal(unconfiguredGroup);
            }
        }
    }

    private void removeFromCombinedGroup(Light light) {
        //Intentionally empty: lights are left in the combined group
    }

    /**
     * Does nothing while the light is still in the legacy or unconfigured group, so callers must
     * clear those first when the light is to leave the current network entirely. Otherwise it is
     * removed from every group the current network lists and from the network itself.
     */
    private void removeFromCurrentNetwork(Light light) {
        if (!mCurrentNetwork.getLegacyGroup().getLights().contains(light)
                && !mCurrentNetwork.getUnconfiguredGroup().getLights().contains(light)) {
            //Light is in neither the Unconfigured nor the Legacy group, so remove it from every group and the current network
            for (Group group : mCurrentNetwork.getGroups()) {
                group.getLights().removeLightInternal(light);
            }
            mCurrentNetwork.getLights().removeLightInternal(light);
        }
    }

    /**
     * Removes the light from every user location and each of its groups, whether or not it is
     * there. Emptied groups and locations are left for removeEmptyGroupsAndLocations.
     */
    private void removeFromUserLocations(Light light) {
        for (Location location : mLocations) {
            for (Group group : location.getGroups()) {
                group.getLights().removeLightInternal(light);
            }
            location.getLights().removeLightInternal(light);
        }
    }

    /**
     * The first pass covers every location, the current network included, so emptied special
     * groups are detached as well. The second pass walks only mLocations, so the current network
     * is never removed.
     */
    public void removeEmptyGroupsAndLocations() {
        for (Location location : getLocations()) {
            // Example: a user location whose only group has zero lights loses that group here, and
            // the second pass then sees no groups and removes the location, notifying the
            // listener.
            for (Group group : new ArrayList<>(location.getGroups())) { //Copy to avoid concurrent modification exceptions
                if (group.getLights().isEmpty()) {
                    location.removeGroupInternal(group);
                }
            }
        }
        // Iterating over a copy is needed because removeUserLocation changes mLocations.
        for (Location location : new ArrayList<>(mLocations)) {
            if (location.getGroups().isEmpty() || location.getLights().isEmpty()) {
                removeUserLocation(location);
            }
        }
    }

    /**
     * Copies the light's location and group names, with their timestamps, onto the objects the
     * client resolves. Objects with the default location or group ID are never renamed.
     */
    private void updateGroupLocationNames(Light light) {
        Location location = mClient.getLocation(light.getLocationID());
        if (location != null && !location.getID().equals(LUID.DEFAULT_LOCATION_ID)) {
            location.setNameInternal(light.getLocationName(), light.getLocationNameTimestamp());
        }

        Group group = mClient.getGroup(light.getGroupID());
        if (group != null && !group.getID().equals(LUID.DEFAULT_GROUP_ID)) {
            group.setNameInternal(light.getGroupName(), light.getGroupNameTimestamp());
        }
    }

    /**
     * Each branch first clears the light from every place it must not be, then adds it to its
     * target. Order matters: removeFromCurrentNetwork does nothing while the light is still in the
     * legacy or unconfigured group, so a user's light leaves those first.
     */
    private void updateDeviceLocationMembership(Light light, DeviceType groupToAddDeviceTo) {
        // Each branch clears the light from every place outside its target and then adds it there.
        // UNKNOWN and default only clear it.
        switch (groupToAddDeviceTo) {
            case USER:
                removeFromUnconfigured(light);
                removeFromLegacy(light);
                removeFromCurrentNetwork(light);
                addLightToGroupAndLocation(light);
                break;
            case LOCAL:
                removeFromUserLocations(light);
                removeFromUnconfigured(light);
                removeFromLegacy(light);
                addLightToGroupInCurrentNetwork(light);
                break;
            case UNCONFIGURED:
                removeFromUserLocations(light);
                removeFromCurrentNetwork(light);
                removeFromLegacy(light);
                addLightToUnconfiguredDevices(light);
                break;
            case LEGACY:
                removeFromUserLocations(light);
                removeFromCurrentNetwork(light);
                removeFromUnconfigured(light);
                addLightToLegacyDevices(light);
                break;
            case UNKNOWN:
                removeFromUserLocations(light);
                removeFromCurrentNetwork(light);
                removeFromUnconfigured(light);
                removeFromLegacy(light);
                break;
            default:
                removeFromUserLocations(light);
                removeFromCurrentNetwork(light);
                removeFromUnconfigured(light);
                removeFromLegacy(light);
                break;
        }
    }

    /**
     * USER means owned by this user, LOCAL means owned by someone else, LEGACY and UNCONFIGURED
     * mean no owner, and UNKNOWN is only the initial value.
     */
    enum DeviceType {USER, LOCAL, UNCONFIGURED, LEGACY, UNKNOWN}

    /**
     * Ownership is tested first, so a legacy light owned by the user is classified USER. If the
     * light is unknown to the client, nothing happens at all, and the UNKNOWN default never
     * reaches the switch.
     */
    void updateDeviceGroupAndLocation(LUID id) {
        DeviceType groupToAddDeviceTo = DeviceType.UNKNOWN;
        Light light = mClient.getLight(id);
        if (light != null) {
            if (light.isOwnedByUser()) {
                groupToAddDeviceTo = DeviceType.USER;
            } else if (light.hasAnOwner()) {
                groupToAddDeviceTo = DeviceType.LOCAL;
            } else if (light.isLegacy()) {
                groupToAddDeviceTo = DeviceType.LEGACY;
            } else {
                groupToAddDeviceTo = DeviceType.UNCONFIGURED;
            }
            // Membership is updated before names so a location or group created by the move exists
            // when it is renamed. Pruning comes last to drop whatever the move emptied.
            updateDeviceLocationMembership(light, groupToAddDeviceTo);
            updateGroupLocationNames(light);
            removeEmptyGroupsAndLocations();
        }
    }

    /**
     * Reclassifies every light the client knows. Each call also runs a pruning pass.
     */
    public void refreshUser() {
        for (Light light : mClient.getAllLights()) {
            updateDeviceGroupAndLocation(light.getID());
        }
    }

    /**
     * Builds a new list on each call, with capacity for the user locations plus one. Callers can
     * change the list without touching mLocations, and the current network is always the last
     * element.
     */
    public ArrayList<Location> getLocations() {
        ArrayList<Location> fullListOfLocations = new ArrayList<>(mLocations.size() + 1);
        fullListOfLocations.addAll(mLocations);
        fullListOfLocations.add(mCurrentNetwork); //The current network always comes last
        return fullListOfLocations;
    }

    /**
     * The listener is notified even if the location was not in the list.
     */
    private void removeUserLocation(Location locationToRemove) {
        mLocations.remove(locationToRemove);
        mListener.onLocationWasRemoved(locationToRemove);
    }

    private void addUserLocation(Location newLocation) {
        // The contains check makes repeated adds a no-op, so the listener hears about each
        // location once.
        if (!mLocations.contains(newLocation)) {
            mLocations.add(newLocation);
            mListener.onLocationWasAdded(newLocation);
        }
    }

    Client getClient() {
        return mClient;
    }

    /**
     * Sends one set-location message to each light in the location. With acknowledgement, the
     * aggregate expects as many child callbacks as there are lights, so it completes when all
     * devices answer. Without acknowledgement it returns null. The location ID must resolve, since
     * getLocation's result is used directly.
     */
    PendingResult<Location$NameChangeResult> setLocationNameInternal(String locationName, LUID locationId, boolean ackRequired, PendingResult.ResultCallback<Location$NameChangeResult> resultCallback) {
        PendingResult<Location$NameChangeResult> toReturn = null;
        final LightCollection lc = getLocation(locationId).getLights();

        if (ackRequired) {
            toReturn = new PendingResult<>();
            AggregatePendingResult<Location$NameChangeResult, MessageTransactionResult> aggregate = new AggregatePendingResult<>(toReturn, new Location$NameChangeResult(locationId, locationName));
            toReturn.setResultCallback(resultCallback);
            aggregate.setChildCallbackCount(lc.size());
            for (Light l : lc) {
                updateLocation(locationId, locationName, l.getID(), ackRequired, aggregate.getNextChildCallback());
            }
        } else {
            for (Light l : lc) {
                updateLocation(locationId, locationName, l.getID(), ackRequired, null);
            }
        }

        return toReturn;
    }


    /**
     * Group counterpart of setLocationNameInternal: one set-group message per light, and the
     * aggregate waits for lc.size() acknowledgements. The group ID must resolve through getGroup.
     */
    PendingResult<Group.NameChangeResult> setGroupNameInternal(String groupName, LUID groupId, boolean ackRequired, PendingResult.ResultCallback<Group.NameChangeResult> resultCallback) {
        PendingResult<Group.NameChangeResult> toReturn = null;
        final LightCollection lc = getGroup(groupId).getLights();

        if (ackRequired) {
            toReturn = new PendingResult<>();
            AggregatePendingResult<Group.NameChangeResult, MessageTransactionResult> aggregate = new AggregatePendingResult<>(toReturn, new Group.NameChangeResult(groupId, groupName));
            toReturn.setResultCallback(resultCallback);
            aggregate.setChildCallbackCount(lc.size());
            for (Light l : lc) {
                updateGroup(groupId, groupName, l.getID(), ackRequired, aggregate.getNextChildCallback());
            }
        } else {
            for (Light l : lc) {
                updateGroup(groupId, groupName, l.getID(), ackRequired, null);
            }
        }

        return toReturn;
    }

    /**
     * Checks that the light exists and that no location already uses the name, then creates fresh
     * IDs for both the group and the location. The device receives a set-group and then a
     * set-location message, which is why the aggregate waits for two child callbacks. Local
     * membership is not changed here.
     */
    PendingResult<Light.GroupLocationChangeResult> addToNewGroupInNewLocation(LUID deviceId, String newGroupName, String newLocationName, boolean ackRequired, PendingResult.ResultCallback<Light.GroupLocationChangeResult> resultCallback) {
        if (mClient.getAllLights().get(deviceId) == null) {
            throw new IllegalStateException("The specified Light Device ID does not exist.");
        }
        if (getLocationByName(newLocationName) != null) {
            throw new IllegalStateException("The specified Location Name already exists.");
        }
        PendingResult<Light.GroupLocationChangeResult> toReturn = null;

        LUID newLocationId = LUID.createUniqueLUID();
        LUID newGroupId = LUID.createUniqueLUID();

        if (ackRequired) {
            toReturn = new PendingResult<>();
            AggregatePendingResult<Light.GroupLocationChangeResult, MessageTransactionResult> aggregate = new AggregatePendingResult<>(toReturn, new Light.GroupLocationChangeResult(deviceId, newGroupId, newLocationId));
            toReturn.setResultCallback(resultCallback);
            aggregate.setChildCallbackCount(2);
            updateGroup(newGroupId, newGroupName, deviceId, ackRequired, aggregate.getNextChildCallback());
            updateLocation(newLocationId, newLocationName, deviceId, ackRequired, aggregate.getNextChildCallback());
            Log.i("Sent Messages To Add %s to %s in %s", deviceId, newGroupId, newLocationId);
        } else {
            updateGroup(newGroupId, newGroupName, deviceId, ackRequired, null);
            updateLocation(newLocationId, newLocationName, deviceId, ackRequired, null);
            Log.i("Sent Messages To Add %s to %s in %s", deviceId, newGroupId, newLocationId);
        }
        return toReturn;
    }

    /**
     * Reuses the location's current name, so the set-location message moves the light without
     * renaming the location. Only the group gets a fresh ID.
     */
    PendingResult<Light.GroupLocationChangeResult> addToNewGroupInExistingLocation (LUID deviceId, String newGroupName, LUID existingLocationId, boolean ackRequired, PendingResult.ResultCallback<Light.GroupLocationChangeResult> resultCallback) {
        PendingResult<Light.GroupLocationChangeResult> toReturn = null;
        if (mClient.getAllLights().get(deviceId) == null) {
            throw new IllegalStateException("The specified Light Device ID does not exist.");
        }
        Location location = getLocation(existingLocationId);
        if (location == null) {
            throw new IllegalStateException("The specified Location ID does not exist.");
        }
        LUID newGroupId = LUID.createUniqueLUID();
        if (ackRequired) {
            toReturn = new PendingResult<>();
            AggregatePendingResult<Light.GroupLocationChangeResult, MessageTransactionResult> aggregate = new AggregatePendingResult<>(toReturn, new Light.GroupLocationChangeResult(deviceId, newGroupId, location.getID()));
            toReturn.setResultCallback(resultCallback);
            aggregate.setChildCallbackCount(2);
            updateGroup(newGroupId, newGroupName, deviceId, ackRequired, aggregate.getNextChildCallback());
            updateLocation(existingLocationId, location.getName(), deviceId, ackRequired, aggregate.getNextChildCallback());
        } else {
            updateGroup(newGroupId, newGroupName, deviceId, ackRequired, null);
            updateLocation(existingLocationId, location.getName(), deviceId, ackRequired, null);
        }
        return toReturn;
    }

    /**
     * Sends the group's and its location's existing IDs and names, so the device joins both
     * without renaming either. Two acknowledgements complete the aggregate.
     */
    PendingResult<Light.GroupLocationChangeResult> addToGroup (LUID deviceId, LUID groupId, boolean ackRequired, PendingResult.ResultCallback<Light.GroupLocationChangeResult> resultCallback) {
        PendingResult<Light.GroupLocationChangeResult> toReturn = null;
        Group groupToAddTo = getGroup(groupId);
        if (groupToAddTo == null) {
            throw new IllegalStateException("The specified Group ID does not exist.");
        }
        Location location = groupToAddTo.getLocation();
        if (location == null) {
            throw new IllegalStateException("The Location for this Group does not exist.");
        }
        if (ackRequired) {
            toReturn = new PendingResult<>();
            AggregatePendingResult<Light.GroupLocationChangeResult, MessageTransactionResult> aggregate = new AggregatePendingResult<>(toReturn, new Light.GroupLocationChangeResult(deviceId, groupId, location.getID()));
            toReturn.setResultCallback(resultCallback);
            aggregate.setChildCallbackCount(2);
            updateGroup(groupToAddTo.getID(), groupToAddTo.getName(), deviceId, ackRequired, aggregate.getNextChildCallback());
            updateLocation(location.getID(), location.getName(), deviceId, ackRequired, aggregate.getNextChildCallback());
        } else {
            updateGroup(groupToAddTo.getID(), groupToAddTo.getName(), deviceId, ackRequired, null);
            updateLocation(location.getID(), location.getName(), deviceId, ackRequired, null);
        }
        return toReturn;
    }


    /**
     * Sends a set-group message carrying the group ID bytes, the name (null becomes empty) and the
     * current time in nanoseconds. For example, 1,500 ms becomes 1,500,000,000. A get-group
     * request without acknowledgement always follows so the device reports its group back. Returns
     * a PendingResult only when ackRequired is true.
     */
    PendingResult<MessageTransactionResult> updateGroup(LUID groupId, String newName, LUID deviceId, boolean ackRequired, PendingResult.ResultCallback<MessageTransactionResult> resultCallback) {
        PendingResult<MessageTransactionResult> toReturn = null;

        if (newName == null) {
            newName = "";
        }
        Device$SetGroupMessage setGroupMsg = new Device$SetGroupMessage(new Device$SetGroup(groupId.toBytes(), newName, System.currentTimeMillis() * 1000000L));
        setGroupMsg.setHeader(deviceId, ackRequired);

        if (ackRequired) {
            toReturn = new PendingResult<>();
            toReturn.setResultCallback(resultCallback);
            mClient.sendMessageTransaction(MessageTransaction.obtain(setGroupMsg, toReturn));
        } else {
            mClient.sendMessageTransaction(MessageTransaction.obtain(setGroupMsg));
        }

        Device.GetGroupMessage getGroupMsg = new Device.GetGroupMessage(new Device.GetGroup());
        getGroupMsg.setHeader(deviceId, false);
        mClient.sendMessageTransaction(MessageTransaction.obtain(getGroupMsg));

        return toReturn;
    }

    /**
     * Location counterpart of updateGroup: a set-location message with the same null-name and
     * timestamp handling, followed by a get-location request. Returns null unless acknowledgement
     * is requested.
     */
    PendingResult<MessageTransactionResult> updateLocation(LUID locationId, String newName, LUID deviceId, boolean ackRequired, PendingResult.ResultCallback<MessageTransactionResult> resultCallback) {
        PendingResult<MessageTransactionResult> toReturn = null;

        if (newName == null) {
            newName = "";
        }
        Device$SetLocationMessage setLocationMsg = new Device$SetLocationMessage(new Device$SetLocation(locationId.toBytes(), newName, System.currentTimeMillis() * 1000000L));
        setLocationMsg.setHeader(deviceId, ackRequired);

        if (ackRequired) {
            toReturn = new PendingResult<>();
            toReturn.setResultCallback(resultCallback);
            mClient.sendMessageTransaction(MessageTransaction.obtain(setLocationMsg, toReturn));
        } else {
            mClient.sendMessageTransaction(MessageTransaction.obtain(setLocationMsg));
        }

        Device.GetLocationMessage getLocationMsg = new Device.GetLocationMessage(new Device.GetLocation());
        getLocationMsg.setHeader(deviceId);
        mClient.sendMessageTransaction(MessageTransaction.obtain(getLocationMsg));

        return toReturn;
    }

}
