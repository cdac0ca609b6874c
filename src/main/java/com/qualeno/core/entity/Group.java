/*
 * Models a named group of lights tied to a location and identified by its LUID for hashing and
 * equality. Light changes flow from the owned LightCollection through a private collection
 * listener, which re-emits each event to every registered GroupListener with this group as the
 * source. Renames requested by callers are delegated to the GroupManager, while incoming names
 * pass through setNameInternal, which applies them only when their timestamp is newer than the
 * last one seen and then notifies listeners.
 */
package com.qualeno.core.entity;

import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.transport.MultiDeviceTransactionResult;

import java.util.ArrayList;

/**
 * Represents a group of Light entities.
 */
public class Group implements LightEntity {

    /*
     * Non-static fields
     */

    final ArrayList<GroupListener> mListeners = new ArrayList<>();

    /**
     * Owned collection whose events reach GroupListeners only through the listener registered in
     * the constructor.
     */
    private final LightCollection mLights = new LightCollection();

    private final GroupManager mGroupManager;
    private LUID mId;
    private String mName;
    private Location mLocation;
    /**
     * Timestamp of the last accepted name; starts at zero, so the first update with a positive
     * timestamp is accepted.
     */
    private long mNameTimeStamp = 0;


    /**
     * Non-public constructor.
     */
    Group(LUID locationId, LUID id, String name, GroupManager groupManager) {

        mGroupManager = groupManager;

        // The location is resolved once through the manager at construction and not refreshed
        // afterwards.
        mLocation = groupManager.getLocation(locationId);

        mName = name;
        mId = id;

        // Field initializers run in declaration order before the constructor body, so the inner
        // listener field is already assigned here although it is declared further down.
        mLights.addListener(listener);

    }

    /*
     * Public methods
     */

    public void setName(String groupName){

        // Rename without a result: the manager is asked for no pending result and given no
        // callback.
        mGroupManager.setGroupNameInternal(groupName, this.getID(), false, null);

    }

    /**
     * Returns the manager's pending result so the caller can be called back with the
     * NameChangeResult.
     */
    public PendingResult<NameChangeResult> setName(String groupName, PendingResult.ResultCallback<NameChangeResult> callback){

        return mGroupManager.setGroupNameInternal(groupName, this.getID(), true, callback);
    }

    public void addListener(GroupListener listener) {

        // Blocks duplicate registration, so a listener added twice is notified once per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }

    }

    public void removeListener(GroupListener listener) {
        mListeners.remove(listener);
    }

    public LightCollection getLights() {
        return mLights;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public LUID getID() {
        return mId;
    }

    @Override
    public String getSelectorName() {
        // Builds a selector of the form "group_id:" followed by the LUID's string form.
        return String.format("group_id:%s", this.getID().toString());
    }

    public Location getLocation() { return mLocation; }

    @Override
    public LightCollection getLightTarget() {
        return this.getLights();
    }

    /*
     * Package methods
     */

    void setNameInternal(String name, long timeStampNs) {

        // Same name: only advance the timestamp, listeners are not notified
        if (name != null && name.equals(mName)) {
            if (timeStampNs > mNameTimeStamp) mNameTimeStamp = timeStampNs;
            return;
        }

        // Only strictly newer updates win: with a stored timestamp of 100, a new name at 90 or 100
        // is dropped, while one at 120 replaces the name and notifies listeners.
        if (timeStampNs > mNameTimeStamp) {
            mNameTimeStamp = timeStampNs;
            mName = name;
            onGroupNameUpdated(name);
        }

    }

    private void onGroupNameUpdated(String newName) {

        for (GroupListener listener : mListeners) {
            listener.onNameUpdated(this, newName);
        }

    }

    /*
     * Inner classes
     */

    private final LightCollection.LightCollectionListener listener = new LightCollection.LightCollectionListener(){

        // Each relay below forwards to every GroupListener, substituting this group for the
        // collection as the event source.
        @Override
        public void onLightAdded(LightCollection collection, Light light) {

            for (GroupListener listener : mListeners) {
                listener.onLightAdded(Group.this, light);
            }

        }

        @Override
        public void onLightRemoved(LightCollection collection, Light light) {

            for (GroupListener listener : mListeners) {
                listener.onLightRemoved(Group.this, light);
            }

        }

        @Override
        public void onColorChanged(LightCollection collection, HSBKColor color) {

            for (GroupListener listener : mListeners) {
                listener.onColorChanged(Group.this, color);
            }

        }

        @Override
        public void onPowerStateChanged(LightCollection collection, PowerState state) {

            for (GroupListener listener : mListeners) {
                listener.onPowerStateChanged(Group.this, state);
            }

        }

        @Override
        public void onReachableCountChanged(LightCollection collection, int reachableCount) {

            for (GroupListener listener : mListeners) {
                listener.onReachableCountChanged(Group.this, reachableCount);
            }

        }

    };

    /**
     * A listener for state updates of a Group.
     */
    public interface GroupListener {

        void onNameUpdated(Group group, String name);

        void onLightAdded(Group group, Light light);

        void onLightRemoved(Group group, Light light);

        void onPowerStateChanged(Group group, PowerState state);

        void onColorChanged(Group group, HSBKColor color);

        void onReachableCountChanged(Group group, int reachableCount);

    }

    /**
     * Carries the group ID and requested name back through the pending result that the callback
     * form of setName returns.
     */
    public static class NameChangeResult extends MultiDeviceTransactionResult{

        private LUID mGroupID;
        private String mName;

        public NameChangeResult(LUID groupID, String name){
            mGroupID = groupID;
            mName = name;
        }

        public LUID getEntityID() {
            return mGroupID;
        }

        public String getName(){
            return mName;
        }
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Groups are equal when their IDs are equal, regardless of name, location or lights, which
        // matches hashCode.
        return other != null && other instanceof Group &&
               this.mId.equals(((Group)other).mId);
    }

}
