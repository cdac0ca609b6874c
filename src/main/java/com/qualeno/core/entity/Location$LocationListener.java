package com.qualeno.core.entity;

/**
 * Interface definition for callbacks when interacting with location changes.
 */
public interface Location$LocationListener {

    /**
     * Triggered when the name of the location is updated.
     *
     * @param location The location that was updated.
     * @param name     The new name of the location.
     */
    public void onNameWasUpdated(Location location, String name);

    /**
     * Triggered when a group has been added to the location.
     *
     * @param location The location that was updated.
     * @param group    The group that was added.
     */
    public void onGroupWasAdded(Location location, Group group);

    /**
     * Triggered when a group has been removed from the location.
     *
     * @param location The location that was updated.
     * @param group    The group that was removed.
     */
    public void onGroupWasRemoved(Location location, Group group);
}
