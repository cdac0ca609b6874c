package com.qualeno.core.entity;

import com.qualeno.core.transport.MultiDeviceTransactionResult;

/**
 * Result object of a name change.
 */
public class Location$NameChangeResult extends MultiDeviceTransactionResult {

    /**
     * getEntityID returns the value given here as groupID, whichever entity's name was changed.
     */
    private LUID mGroupID;
    private String mName;

    public Location$NameChangeResult(LUID groupID, String name) {
        mGroupID = groupID;
        mName = name;
    }

    /**
     * Getter for the ID of the entity that has had its name changed.
     *
     * @return Returns the ID of the entity that name was changed for.
     */
    public LUID getEntityID() {
        return mGroupID;
    }

    /**
     * Getter for the name.
     *
     * @return Returns the name that was pushed to the entity.
     */
    public String getName() {
        return mName;
    }
}
