/*
 * Represents the current network as a Location with the default user and location IDs and a fixed
 * name, and manages three special groups with fixed IDs. setUpSpecialCaseGroups creates those
 * groups without adding them, and the getters return null until it has run. Adds and removes
 * through this location pass a filter driven by the INCLUDE flags. With the flags as set, the
 * legacy and unconfigured groups are never stored or removed here, while the combined group and
 * every ordinary group pass through to Location.
 */
package com.qualeno.core.entity;

import com.qualeno.core.util.Log;

/**
 * Location standing for the current network, holding its special-case groups.
 */
public class CurrentNetwork extends Location
{
    /**
     * Each flag decides whether the group with the matching special ID may be stored in this
     * location; false means it is filtered out.
     */
    private static final boolean INCLUDE_LEGACY_GROUP = false;
    private static final boolean INCLUDE_UNCONFIGURED_GROUP = false;
    private static final boolean INCLUDE_COMBINED_GROUP = true;

    private static final String LEGACY_HEX_LUID =              "06000000000000000000000000000003";
    private static final String UNCONFIGURED_HEX_LUID =        "06000000000000000000000000000004";
    private static final String LEGACY_UNCONFIG_COMBINED_HEX_LUID = "06000000000000000000000000000005";

    public static final String CURRENT_NETWORK_NAME = "Current Network";
    public static final String UNCONFIGURED_GROUP_NAME = "Unconfigured Lights";
    public static final String LEGACY_GROUP_NAME = "Legacy Lights";
    public static final String COMBINED_GROUP_NAME = "Legacy + Unconfigured";

    /**
     * The special IDs are static, so every CurrentNetwork and every caller comparing group IDs
     * shares the same values.
     */
    public static final LUID LEGACY_UNCONFIG_COMBINED_ID = new LUID(LEGACY_UNCONFIG_COMBINED_HEX_LUID);
    public static final LUID LEGACY_GROUP_ID = new LUID(LEGACY_HEX_LUID);
    public static final LUID UNCONFIGURED_GROUP_ID = new LUID(UNCONFIGURED_HEX_LUID);

    private Group mLegacyLights;
    private Group mUnconfiguredLights;
    private Group mCombinedLights;

    public CurrentNetwork(GroupManager groupManager)
    {
        super(LUID.DEFAULT_USER_ID, LUID.DEFAULT_LOCATION_ID, CURRENT_NETWORK_NAME, groupManager);
    }

    /**
     * Builds new Group objects on each call, replacing any earlier ones; all three belong to the
     * default location and use the group manager inherited from Location.
     */
    void setUpSpecialCaseGroups()
    {
        mLegacyLights       = new Group(LUID.DEFAULT_LOCATION_ID, LEGACY_GROUP_ID, LEGACY_GROUP_NAME, mGroupManager);
        mUnconfiguredLights = new Group(LUID.DEFAULT_LOCATION_ID, UNCONFIGURED_GROUP_ID, UNCONFIGURED_GROUP_NAME, mGroupManager);
        mCombinedLights = new Group(LUID.DEFAULT_LOCATION_ID, LEGACY_UNCONFIG_COMBINED_ID, COMBINED_GROUP_NAME, mGroupManager);
    }

    public Group getLegacyGroup() {
        return mLegacyLights;
    }

    public Group getUnconfiguredGroup()
    {
        return mUnconfiguredLights;
    }

    public Group getCombinedGroup() {return mCombinedLights;}

    @Override
    void addGroupInternal(Group group)
    {
        // A group is kept unless it carries a special ID whose flag is false. For LEGACY_GROUP_ID
        // the first clause is false || false, so the group is skipped; for
        // LEGACY_UNCONFIG_COMBINED_ID every clause is true, so it is added.
        if((INCLUDE_LEGACY_GROUP||!group.getID().equals(LEGACY_GROUP_ID)) &&
                (INCLUDE_UNCONFIGURED_GROUP||!group.getID().equals(UNCONFIGURED_GROUP_ID)) &&
                (INCLUDE_COMBINED_GROUP||!group.getID().equals(LEGACY_UNCONFIG_COMBINED_ID)))
        {
            Log.d("Added Group %s", group.getName());
            super.addGroupInternal(group);
        }
    }

    @Override
    void removeGroupInternal(Group group)
    {
        // Uses the same filter as addGroupInternal, so removing a filtered-out group is a silent
        // no-op.
        if((INCLUDE_LEGACY_GROUP||!group.getID().equals(LEGACY_GROUP_ID)) &&
                (INCLUDE_UNCONFIGURED_GROUP||!group.getID().equals(UNCONFIGURED_GROUP_ID)) &&
                (INCLUDE_COMBINED_GROUP||!group.getID().equals(LEGACY_UNCONFIG_COMBINED_ID)))
        {
            Log.d("Removed Group %s", group.getName());
            super.removeGroupInternal(group);
        }
    }
}
