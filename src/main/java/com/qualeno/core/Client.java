/*
 * Acts as the single entry point to the lighting core. It wires a device manager, group manager,
 * transport manager, cloud authentication manager, scene manager and schedule manager around one
 * configuration store and the main looper. Lookups for lights, groups, locations, scenes and
 * schedules delegate to these managers, and incoming messages go to the device and group managers.
 * Entity updates from either manager are fanned out to registered listeners. The looper is started
 * in the constructor and by reconnect, and stopped by disconnect.
 */
package com.qualeno.core;

import com.qualeno.core.auth.CloudAuthenticationManager;
import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.auth.DefaultConfigurationStore;
import com.qualeno.core.cloud.CloudDeviceService;
import com.qualeno.core.entity.AggregateListener;
import com.qualeno.core.entity.DeviceManager;
import com.qualeno.core.entity.Entity;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.GroupManager;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.Location;
import com.qualeno.core.entity.PendingLight;
import com.qualeno.core.entity.PendingLightManager;
import com.qualeno.core.entity.PendingResult;
import com.qualeno.core.entity.Reachability;
import com.qualeno.core.entity.scenes.Scene;
import com.qualeno.core.entity.scenes.SceneManager;
import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.core.entity.scheduling.ScheduleManager;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Wan;
import com.qualeno.core.transport.CustomTransport;
import com.qualeno.core.transport.MessageListener;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.core.transport.MessageTransactionResult;
import com.qualeno.core.transport.ReachabilityListener;
import com.qualeno.core.transport.TransportManager;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.thread.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Client implements CloudAuthenticationManager.CloudAuthenticationListener, PendingLightManager.PendingLightCreationListener, MessageListener, ReachabilityListener {
    private final DeviceManager mDeviceManager;
    private final TransportManager mTransportManager;
    /**
     * Receives updates from the device manager and the group manager, which both get it in the
     * constructor, and passes each one to notifyTargetUpdated.
     */
    private final AggregateListener mAggregateListener = new AggregateListener(new OnEntityUpdatedListener() {
        @Override
        public void onEntityUpdated(final Entity entity) {
            notifyTargetUpdated(entity);
        }
    });
    /**
     * Built in a field initializer because the device manager created in the constructor needs it.
     */
    private final GroupManager mGroupManager = new GroupManager(this);
    private final SceneManager mSceneManager;
    private final ScheduleManager mScheduleManager;
    /**
     * Guarded by synchronizing on the list itself in add, remove and notify.
     */
    private final Collection<OnEntityUpdatedListener> entityUpdatedListeners = new ArrayList<>();
    private final Looper mLooper = Looper.getMainLooper();
    /**
     * Set to the device manager, so reachability changes reported to this client end up there.
     */
    private final ReachabilityListener mReachabilityListener;
    private final CloudAuthenticationManager mCloudAuthenticationManager;

    public Client() {
        this(null);
    }

    public Client(CloudConfigurationStore configStore) {
        // Started first, so the looper is already running when the managers below are created.
        mLooper.start();
        if (configStore == null) {
            // A null store, including the one passed by the no-argument constructor, is replaced
            // by a default store for the cloud service.
            configStore = new DefaultConfigurationStore("https://cloud.example");
        }
        CloudDeviceService deviceService = new CloudDeviceService(configStore);
        // The same device service instance is shared with the transport manager created next.
        mDeviceManager = new DeviceManager(this, configStore, mGroupManager, mAggregateListener, deviceService);
        mReachabilityListener = mDeviceManager;
        mTransportManager = new TransportManager(this, this, configStore, this, deviceService);
        mCloudAuthenticationManager = new CloudAuthenticationManager(configStore, this);
        // The listener is attached before the current network is set up, so any update the group
        // manager raises during set-up reaches the listeners.
        mGroupManager.setListener(mAggregateListener);
        mGroupManager.setUpCurrentNetwork();
        mSceneManager = new SceneManager();
        mScheduleManager = new ScheduleManager(configStore);
        // Schedules are loaded once here; loadSchedules reloads them later.
        mScheduleManager.loadSchedules();
    }

    /**
     * Sends a {@link MessageTransaction} to the relevant targets.
     *
     * @param transaction The transaction to be sent.
     * @return A {@link PendingResult} object that can be observed
     * to receive completion notifications.
     */
    public PendingResult<MessageTransactionResult> sendMessageTransaction(MessageTransaction transaction) {
        mTransportManager.sendMessageTransaction(transaction);
        // The result is taken from the transaction itself, so callers observe the object the
        // transaction carries.
        return transaction.getPendingResult();
    }

    /**
     * Turns the client's network access on or off.
     *
     * @param enabled Whether or not the client is enabled.
     */
    public void setNetworkEnabled(boolean enabled) {
        mTransportManager.setNetworkEnabled(enabled);
    }

    /**
     * Restarts the looper and reconnects the transports.
     */
    public void reconnect() {
        // The looper is restarted first because disconnect stops it.
        mLooper.start();
        mTransportManager.reconnect();
    }

    /**
     * Stops the device manager, disconnects all transports and stops the looper.
     */
    public void disconnect() {
        mDeviceManager.stop();
        mTransportManager.disconnect();
        mLooper.stop();
    }

    public void addEntityUpdatedListener(OnEntityUpdatedListener entityUpdatedListener) {
        synchronized (entityUpdatedListeners) {
            entityUpdatedListeners.add(entityUpdatedListener);
        }
    }

    public void removeEntityUpdatedListener(OnEntityUpdatedListener entityUpdatedListener) {
        synchronized (entityUpdatedListeners) {
            entityUpdatedListeners.remove(entityUpdatedListener);
        }
    }

    public void notifyTargetUpdated(final Entity entity) {
        final Collection<OnEntityUpdatedListener> listeners;
        synchronized (entityUpdatedListeners) {
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove listeners during its callback, and a slow listener does not block
            // registration.
            listeners = new ArrayList<>(entityUpdatedListeners);
        }
        for (final OnEntityUpdatedListener listener : listeners) {
            listener.onEntityUpdated(entity);
        }
    }

    /**
     * Removes the given light from all light collections and from the transports.
     * If no such light is known, the pending device with that ID is removed instead.
     *
     * @param id The {@link LUID} of the light to be removed.
     */
    public void removeLight(LUID id) {

        Light lightToRemove = getLight(id);
        if (lightToRemove == null) {
            mDeviceManager.removePendingDevice(id);
        } else {
            // The light is taken out of every collection that can hold it: all lights, each group
            // and location, and the current network's legacy and unconfigured groups. Empty groups
            // and locations are then pruned, and the transports drop the device.
            getAllLights().removeLightInternal(lightToRemove);
            List<Location> locations = getLocations();
            for (Location location : locations) {
                List<Group> groups = location.getGroups();
                for (Group group : groups) {
                    group.getLights().removeLightInternal(lightToRemove);
                }
                location.getLights().removeLightInternal(lightToRemove);
                location.removeEmptyGroups();
            }
            mGroupManager.removeEmptyGroupsAndLocations();
            getLegacyLights().removeLightInternal(lightToRemove);
            getUnconfiguredLights().removeLightInternal(lightToRemove);

            mTransportManager.removeDevice(id);
            // Listeners hear of the removed light last, after every collection has dropped it.
            notifyTargetUpdated(lightToRemove);
        }
    }

    /**
     * Enable the LAN protocol or disable it.
     *
     * @param enabled Whether or not the LAN protocol is enabled.
     */
    public void setLANEnabled(boolean enabled) {
        // Disabling LAN or cloud also drops pending lights; enabling either leaves them untouched.
        if (!enabled) {
            mDeviceManager.removePendingLights();
        }
        mTransportManager.setLANEnabled(enabled);
    }

    /**
     * Removes all lights that are not owned by the user.
     */
    public void removeAllNonUserDevices() {
        List<Light> candidates = new ArrayList<Light>();
        // Copied so that removeLight, which removes from the all-lights collection, does not
        // change the list being iterated; candidates are gathered first for the same reason.
        List<Light> allLights = new ArrayList<>(getAllLights());
        for (Light light : allLights) {
            if (!light.isOwnedByUser()) {
                candidates.add(light);
            }
        }
        for (Light light : candidates) {
            removeLight(light.getID());
        }
    }

    public void setCloudEnabled(boolean enabled) {
        if (!enabled) {
            mDeviceManager.removePendingLights();
        }
        mTransportManager.setCloudEnabled(enabled);
    }

    public void clearLANTransports() {
        mTransportManager.clearLANTransports();
    }

    public Light getLight(final String id) {
        return mDeviceManager.getLight(id);
    }

    public Light getLight(final LUID id) {
        return mDeviceManager.getLight(id);
    }

    public Group getGroup(String groupId) {
        // The string is parsed into a LUID, and the group is searched through the group manager
        // without a location.
        return getGroup(null, new LUID(groupId));
    }

    public Group getGroup(LUID groupId) {
        return getGroup(null, groupId);
    }

    public Group getGroup(LUID locationId, LUID groupId) {
        Group group = null;
        // Without a location ID, the group manager is searched; with one, only that location is
        // searched, and an unknown location yields null.
        if (locationId == null) {
            group = mGroupManager.getGroup(groupId);
        } else {
            Location location = getLocation(locationId);
            if (location != null) {
                group = location.getGroup(groupId);
            }
        }
        return group;
    }

    public Location getLocation(String locationId) {
        return getLocation(new LUID(locationId));
    }

    public Location getLocation(LUID locationId) {
        return mGroupManager.getLocation(locationId);
    }

    /**
     * Gets all known light devices.
     *
     * @return A collection of all known light devices.
     */
    public LightCollection getAllLights() {
        return mDeviceManager.getAllLights();
    }

    public List<Group> getGroups(LUID locationID) {
        Location location = mGroupManager.getLocation(locationID);
        // Returns null, not an empty list, for an unknown location.
        return location != null ? location.getGroups() : null;
    }

    public List<Location> getLocations() {
        return mGroupManager.getLocations();
    }

    /**
     * Resolves an ID by trying a light first, then a group, then a location; a null ID or no match
     * gives null.
     */
    public LightEntity getLightEntity(LUID id) {
        LightEntity entity = null;
        if (id != null) {
            Light light = getLight(id);
            if (light != null) entity = light;
            else {
                Group group = getGroup(id.toString());
                if (group != null) entity = group;
                else {
                    Location location = getLocation(id);
                    if (location != null) entity = location;
                }
            }
        }
        return entity;
    }

    public LightEntity getLightEntity(LUID locationId, LUID lightEntityId) {
        LightEntity entity = null;
        Location location = getLocation(locationId);
        if (location != null) {
            // An entity ID equal to the location ID means the location itself; otherwise a group
            // in the location is preferred over a light with the same ID.
            if (!locationId.equals(lightEntityId)) {
                Group group = location.getGroup(lightEntityId);
                if (group != null) entity = group;
                else {
                    Light light = location.getLight(lightEntityId);
                    if (light != null) entity = light;
                }
            } else {
                entity = location;
            }
        } else {
            // An unknown location falls back to the global search by the entity ID alone.
            entity = getLightEntity(lightEntityId);
        }
        return entity;
    }

    public Entity getEntity(LUID id) {
        LightEntity lightEntity = getLightEntity(id);
        // Scenes are consulted only when no light, group or location has the ID.
        return (lightEntity == null) ? getScene(id) : lightEntity;
    }

    public Scene getScene(LUID sceneId) {
        return mSceneManager.getScene(sceneId);
    }

    public Schedule getSchedule(LUID scheduleId) {
        return mScheduleManager.getSchedule(scheduleId);
    }

    public void sendWANState() {
        // Sends three separate transactions per known light, each addressed by that light's ID: a
        // WAN get, an auth key get and a host get.
        for (Light l : getAllLights()) {
            Wan.GetMessage getMessage = new Wan.GetMessage(new Wan.Get());
            getMessage.setHeader(l.getID(), true);
            sendMessageTransaction(MessageTransaction.obtain(getMessage));

            Wan.GetAuthKeyMessage authKeyMessage = new Wan.GetAuthKeyMessage(new Wan.GetAuthKey());
            authKeyMessage.setHeader(l.getID(), true);
            sendMessageTransaction(MessageTransaction.obtain(authKeyMessage));

            Wan.GetHostMessage getHostMessage = new Wan.GetHostMessage(new Wan.GetHost());
            getHostMessage.setHeader(l.getID(), true);
            sendMessageTransaction(MessageTransaction.obtain(getHostMessage));
        }
    }

    @Override
    public void handleMessage(Message message) {
        // Each incoming message goes to the device manager first, then to the group manager.
        mDeviceManager.handleMessage(message);
        mGroupManager.handleMessage(message);
    }

    public LightCollection getLegacyLights() {
        // Legacy and unconfigured lights both come from special groups of the group manager's
        // current network.
        return mGroupManager.getCurrentNetwork().getLegacyGroup().getLights();
    }

    public LightCollection getUnconfiguredLights() {
        return mGroupManager.getCurrentNetwork().getUnconfiguredGroup().getLights();
    }

    public String getAccountEmailAddress() {
        return mCloudAuthenticationManager.getEmailAddress();
    }

    public LUID getAccountID() {
        return getAuthenticationManager().getAccountID();
    }

    @Override
    public void onReachabilityChanged(LUID id, Reachability reachability) {
        // Forwarded to the device manager, which is the stored reachability listener.
        mReachabilityListener.onReachabilityChanged(id, reachability);
    }

    public Collection<Schedule> getSchedules() {
        return mScheduleManager.getSchedules();
    }

    /*
     * Note that this is a single listener, not a collection.
     */
    public void setScheduleUpdateListener(ScheduleManager.OnScheduleUpdatedListener listener) {
        Log.d("Adding Schedule Listener: %s", listener);
        mScheduleManager.setListener(listener);
    }

    public void loadSchedules() {
        mScheduleManager.loadSchedules();
    }

    public void saveSchedule(Schedule schedule) {
        mScheduleManager.updateSchedule(schedule);
    }

    public void deleteSchedule(Schedule schedule) {
        mScheduleManager.removeSchedule(schedule);
    }

    public void addCustomTransport(CustomTransport transport) {
        mTransportManager.addCustomTransport(transport);
    }

    public List<CustomTransport> disconnectCustomTransports() {
        // Passing the base class selects every custom transport.
        return disconnectCustomTransports(CustomTransport.class);
    }

    public <T extends CustomTransport> List<T> disconnectCustomTransports(Class<T> transportType) {
        return mTransportManager.disconnectCustomTransports(transportType);
    }

    public CloudAuthenticationManager getAuthenticationManager() {
        return mCloudAuthenticationManager;
    }

    @Override
    public void userWasAuthenticated() {
        // After sign-in, the cloud transport is reset before the group manager refreshes the user.
        mTransportManager.resetCloud();
        mGroupManager.refreshUser();
    }

    @Override
    public void onExternalPendingLightWasCreated(PendingLight pendingLight) {
        // Pending lights created elsewhere are handed to the device manager.
        mDeviceManager.onExternalPendingLightWasCreated(pendingLight);
    }

    public String dumpDiagnostics() {
        return mDeviceManager.dumpDiagnostics();
    }

    public interface OnEntityUpdatedListener {
        public void onEntityUpdated(Entity entity);
    }

}
