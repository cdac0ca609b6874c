package com.qualeno.core.entity;

import java.util.ArrayList;

/**
 * Class that represents a LIFX Location.
 */
public class Location implements LightEntity {

    private final ArrayList<Location$LocationListener> mListeners = new ArrayList<Location$LocationListener>();
    private final LightCollection mLights = new LightCollection();
    private final ArrayList<Group> mGroups = new ArrayList<Group>();
    private long mNameTimeStamp = 0;
    protected final GroupManager mGroupManager;

    /**
     * The account ID of the owner of this location.
     */
    private LUID mOwnerAccountID;

    /**
     * The common ID for this location.
     */
    private LUID mID;

    /**
     * The human readable name for this location.
     */
    private String mName;

    Location(LUID ownerAccountID, LUID id, String name, GroupManager groupManager) {
        mGroupManager = groupManager;
        mOwnerAccountID = ownerAccountID;
        mID = id;
        mName = name;
    }

    /**
     * @return Returns the lights associated with this location.
     */
    public LightCollection getLights() {
        return mLights;
    }

    /**
     * @return Returns the groups associated with this location in the order added.
     * It is a copy, should not be held onto.
     */
    public ArrayList<Group> getGroups() {
        // The clone is shallow: the list is new, but its Group objects are the live ones held
        // here.
        return (ArrayList<Group>) mGroups.clone();
    }

    /**
     * Find a group by its identifier.
     *
     * @return Returns the group with the matching identifier or null.
     */
    public synchronized Group getGroup(LUID groupID) {
        for (Group group : mGroups) {
            if (group.getID().equals(groupID)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Determines if the location is owned by the user or not
     */
    public boolean isOwnedByUser() {
        // With no account ID on the client, no location counts as owned by the user.
        return mGroupManager.getClient().getAccountID() == null ? false
                : mGroupManager.getClient().getAccountID().equals(mOwnerAccountID);
    }

    /**
     * Find a group by its name.
     *
     * @return Returns the first group with the matching name or null.
     */
    public synchronized Group getGroupByName(String name) {
        for (Group group : mGroups) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Find a light by its identifier.
     *
     * @return Returns the light or null if not found.
     */
    public Light getLight(LUID lightID) {
        return mLights.get(lightID);
    }

    /**
     * Set the name of this location.
     *
     * @param name The new name for the location.
     */
    public void setName(String name) {
        // Passes false and no callback, so the caller gets no result back.
        mGroupManager.setLocationNameInternal(name, getID(), false, null);
    }

    /**
     * Set the name of this location.
     *
     * @param name     The new name for the location.
     * @param callback The result of the name change.
     */
    public PendingResult<Location$NameChangeResult> setName(String name,
            PendingResult.ResultCallback<Location$NameChangeResult> callback) {
        return mGroupManager.setLocationNameInternal(name, getID(), true, callback);
    }

    /**
     * @return Returns the name of the location formatted as human readable text.
     */
    @Override
    public String getName() {
        return mName;
    }

    /**
     * @return Returns the Component Unique Identifier.
     */
    @Override
    public LUID getID() {
        return mID;
    }

    /**
     * @return Returns a selector capable of targeting this location.
     */
    @Override
    public String getSelectorName() {
        // For example, this gives "location_id:" followed by the ID's string form.
        return String.format("location_id:%s", getID().toString());
    }

    /**
     * Get the LightCollection associated with this entity that can be used with the transport
     * layer.
     *
     * @return Returns a LightCollection that can be used with the transport layer.
     */
    @Override
    public LightCollection getLightTarget() {
        return getLights();
    }

    /**
     * Register a listener on this location to listen for updates.
     */
    public synchronized void addListener(Location$LocationListener listener) {
        // The same listener added twice is kept once, so it gets each event once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Unregister a listener on this location to stop listening for updates.
     */
    public synchronized void removeListener(Location$LocationListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Updates the name if the time stamp is newer than the stored one.
     */
    synchronized void setNameInternal(String name, long timeStampMS) {
        // A repeated name only advances the timestamp and notifies no one. Any other name, null
        // included, is applied only when the timestamp is strictly newer. For example, with a
        // stored time of 100, a new name at 100 is ignored and one at 101 is applied and reported.
        if (name != null && name.equals(mName)) {
            if (timeStampMS > mNameTimeStamp) {
                mNameTimeStamp = timeStampMS;
            }
        }
        else if (timeStampMS > mNameTimeStamp) {
            mNameTimeStamp = timeStampMS;
            mName = name;
            onNameWasUpdated(name);
        }
    }

    /**
     * Adds a group to this location.
     */
    synchronized void addGroupInternal(Group group) {
        // A group already present (by Group.equals) is ignored without a callback, so listeners
        // hear of each group once.
        if (!mGroups.contains(group)) {
            mGroups.add(group);
            onGroupWasAdded(group);
        }
    }

    /**
     * Removes a group from this location.
     */
    synchronized void removeGroupInternal(Group group) {
        // Listeners are notified whether or not the group was in the list.
        mGroups.remove(group);
        onGroupWasRemoved(group);
    }

    /**
     * Callback when name is updated.
     */
    private void onNameWasUpdated(String name) {
        for (Location$LocationListener listener : mListeners) {
            listener.onNameWasUpdated(this, name);
        }
    }

    /**
     * Callback when a group is added to location.
     */
    private void onGroupWasAdded(Group group) {
        for (Location$LocationListener listener : mListeners) {
            listener.onGroupWasAdded(this, group);
        }
    }

    /**
     * Callback when a group is removed from location.
     */
    private void onGroupWasRemoved(Group group) {
        for (Location$LocationListener listener : mListeners) {
            listener.onGroupWasRemoved(this, group);
        }
    }

    public void removeEmptyGroups() {
        // Remove all empty groups.
        ArrayList<Group> groupClone = new ArrayList<Group>(mGroups);
        for (Group group : groupClone) {
            if (group.getLights().isEmpty()) {
                removeGroupInternal(group);
            }
        }
    }

    @Override
    public int hashCode() {
        // Equality and hash depend only on mID, so two instances with the same ID are equal
        // whatever their name or groups.
        return mID.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Location && mID.equals(((Location) o).mID);
    }
}
