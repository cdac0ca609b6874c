/*
 * Turns location, group and light events into a single stream of entity-updated calls on one
 * Client.OnEntityUpdatedListener. When a location or group arrives, it subscribes itself to that
 * entity and to everything beneath it: the groups first, then each group's lights. On removal it
 * walks the same tree to unsubscribe, so nested events flow only while the parent is attached.
 * Every callback ends by passing the affected entity or entities to the wrapped listener.
 */
package com.qualeno.core.entity;

import com.qualeno.core.Client;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.Wan;

public class AggregateListener implements Group.GroupListener, GroupManager.GroupManagerListener, Light.LightListener, Location$LocationListener
{
    /**
     * Receives every forwarded update; this class keeps no other state.
     */
    private final Client.OnEntityUpdatedListener mListener;

    public AggregateListener(Client.OnEntityUpdatedListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onLocationWasAdded(Location location)
    {
        location.addListener(this);

        // Only the groups and lights present at this moment are subscribed; later arrivals come in
        // through onGroupWasAdded and onLightAdded, which subscribe them there.
        for (Group group : location.getGroups())
        {
            group.addListener(this);

            for (Light light : group.getLights())
            {
                light.addListener(this);
            }
        }

        mListener.onEntityUpdated(location);
    }

    @Override
    public void onLocationWasRemoved(Location location)
    {
        // Unsubscribes from the groups and lights the location holds at removal time, mirroring
        // the walk done when it was added.
        location.removeListener(this);

        for (Group group : location.getGroups())
        {
            group.removeListener(this);

            for (Light light : group.getLights())
            {
                light.removeListener(this);
            }
        }

        // The removed location is still passed on, so the listener learns of removals through the
        // same call it uses for changes.
        mListener.onEntityUpdated(location);
    }

    @Override
    public void onNameWasUpdated(Location location, String name)
    {
        mListener.onEntityUpdated(location);
    }

    @Override
    public void onGroupWasAdded(Location location, Group group)
    {
        group.addListener(this);

        for (Light light : group.getLights())
        {
            light.addListener(this);
        }

        // The location is reported before the group, since its group list has changed too.
        mListener.onEntityUpdated(location);
        mListener.onEntityUpdated(group);
    }

    @Override
    public void onGroupWasRemoved(Location location, Group group)
    {
        group.removeListener(this);

        for (Light light : group.getLights())
        {
            light.removeListener(this);
        }

        mListener.onEntityUpdated(location);
        mListener.onEntityUpdated(group);
    }

    @Override
    public void onNameUpdated(Group group, String name)
    {
        mListener.onEntityUpdated(group);
    }

    @Override
    public void onLightAdded(Group group, Light light)
    {
        light.addListener(this);

        // A light can arrive without a group; then only the light itself is reported.
        if (group != null)
        {
            mListener.onEntityUpdated(group);
        }

        mListener.onEntityUpdated(light);
    }

    @Override
    public void onLightRemoved(Group group, Light light)
    {
        light.removeListener(this);
        mListener.onEntityUpdated(group);
        mListener.onEntityUpdated(light);
    }

    @Override
    public void onColorChanged(Group group, HSBKColor color)
    {
        // Colour, power and reachable-count changes on a group all become the same plain update;
        // the new value is not passed on, so the listener must read it from the group.
        mListener.onEntityUpdated(group);
    }

    @Override
    public void onPowerStateChanged(Group group, PowerState powerState)
    {
        mListener.onEntityUpdated(group);
    }

    @Override
    public void onReachableCountChanged(Group group, int reachableCount)
    {
        mListener.onEntityUpdated(group);
    }

    @Override
    public void onNameChanged(Light light, String name)
    {
        // Each light property change, from name to WAN host, is reported as a plain update of the
        // light.
        mListener.onEntityUpdated(light);
    }

    @Override
    public void onColorChanged(Light light, HSBKColor color)
    {
        mListener.onEntityUpdated(light);
    }

    @Override
    public void onPowerStateChanged(Light light, PowerState powerState)
    {
        mListener.onEntityUpdated(light);
    }

    @Override
    public void onReachabilityChanged(Light light, Reachability reachability)
    {
        mListener.onEntityUpdated(light);
    }

    @Override
    public void onHostFirmwareVersionChanged(Light light, FirmwareVersion firmwareVersion)
    {
        mListener.onEntityUpdated(light);
    }

    @Override
    public void onWifiFirmwareVersionChanged(Light light, FirmwareVersion firmwareVersion)
    {
        mListener.onEntityUpdated(light);
    }

    @Override
    public void onWanStatusChanged(Light light, Wan.Status wanStatus)
    {
        mListener.onEntityUpdated(light);
    }

    @Override
    public void onWanAuthKeyChanged(Light light, String authKey)
    {
        mListener.onEntityUpdated(light);
    }

    @Override
    public void onWanHostChanged(Light light, String wanHost)
    {
        mListener.onEntityUpdated(light);
    }
}
