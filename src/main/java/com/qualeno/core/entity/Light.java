/*
 * Represents one light as a local cache of its state: name, color, power, firmware, group and
 * location, owner, gateway address and WAN data. It sends commands and lookups on to DeviceManager
 * and GroupManager. Values arrive as keyed property changes and are dispatched in
 * didChangePropertyValueForKey to private setters, and some of those changes are then broadcast to
 * registered LightListeners. One static LOCK, shared by every Light instance, guards most field
 * writes and several reads, while the listener list has its own lock. The result classes at the
 * end carry outcomes back through PendingResult callbacks.
 */
package com.qualeno.core.entity;

import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.Wan.Status;
import com.qualeno.core.transport.MessageTransactionResult;
import com.qualeno.core.transport.MultiTransactionResult;

import java.util.ArrayList;
import java.util.List;

public class Light extends Device implements LightEntity, LightTarget {
    /**
     * Static, so one monitor is shared by all Light objects rather than one per light; code
     * holding it blocks field access on every other light too.
     */
    private static final Object LOCK = new Object();
    /**
     * Starting value for both name timestamps until the pending light or a later property change
     * supplies one.
     */
    private static final Long EPOCH = 0L;
    /**
     * Returned by getIpAddress when no address is stored, and written as the gateway IP whenever
     * the light is not reachable over the LAN.
     */
    private static final String UNKNOWN_IP = "NO_IP_AVAILABLE";
    /**
     * Sentinel port, used the same way as UNKNOWN_IP: by getPort on a null port and by
     * onReachabilityUpdated when the LAN is lost.
     */
    private static final int UNKNOWN_PORT = -1;

    /**
     * Property keys matched in didChangePropertyValueForKey; the constructor and
     * onReachabilityUpdated use them too. A key with no case there is ignored.
     */
    static final String KEY_WAN_AUTH_KEY = "wan_auth_key";
    static final String KEY_WAN_HOST = "wan_host";
    static final String KEY_WAN_STATUS = "wan_status";
    static final String KEY_COLOR = "color";
    static final String KEY_HOST_FW_VERSION = "host_fw_version";
    static final String KEY_WIFI_FW_VERSION = "wifi_fw_version";
    static final String KEY_NAME = "name";
    static final String KEY_GROUP_ID = "group_id";
    static final String KEY_LOCATION_ID = "location_id";
    static final String KEY_GROUP_NAME_TIMESTAMP = "group_name_timestamp";
    static final String KEY_GROUP_NAME = "group_name";
    static final String KEY_LOCATION_NAME_TIMESTAMP = "location_name_timestamp";
    static final String KEY_LOCATION_NAME = "location_name";
    static final String KEY_POWER_STATE = "power_state";
    static final String KEY_OWNER_ID = "account_id";
    static final String KEY_OWNER_NAME = "account_name";
    static final String KEY_OWNER_NAME_TIMESTAMP = "account_name_timestamp";
    static final String KEY_PRODUCT = "product";
    static final String KEY_VENDOR = "vendor";
    static final String KEY_GATEWAY_IP = "gateway_ip";
    static final String KEY_GATEWAY_PORT = "gateway_port";
    static final String KEY_IS_GATEWAY = "is_gateway";
    private static final String EMPTY_STRING = "";

    private final LUID mDeviceID;
    /**
     * Guarded by its own monitor in add, remove and every notify loop; it holds no duplicate
     * entries by equals, because addListener checks contains first.
     */
    private final ArrayList<LightListener> mListeners = new ArrayList<>();
    private String mName;
    private HSBKColor mColor;
    private PowerState mPowerState;
    private FirmwareVersion mHostFirmwareVersion;
    private FirmwareVersion mWifiFirmwareVersion;
    private Reachability mReachability;
    private String mIpAddress;
    private Integer mPort;
    private Boolean mIsGateway;
    /**
     * Sticky flag: it starts false, becomes true on the first reachable update, and nothing in
     * this class sets it back.
     */
    private boolean mEverReachable;
    private LUID mOwnerAccountID = LUID.DEFAULT_USER_ID;
    private String mOwnerAccountDescription = EMPTY_STRING;
    private LUID mLocationID = LUID.DEFAULT_LOCATION_ID;
    private String mLocationName = "Current Network";
    private Long mLocationNameTimestamp = EPOCH;
    private Long mProductID;
    private Long mVendorID;
    private LUID mGroupID = LUID.DEFAULT_GROUP_ID;
    private String mGroupName = EMPTY_STRING;
    private Long mGroupNameTimestamp = EPOCH;
    /**
     * Stays null until a WAN status property arrives, so callers of getWanStatus must handle null.
     */
    private Status mWanStatus = null;
    private String mWanAuthKey = "Unknown";
    private String mWanHost = "Unknown";

    final DeviceManager mDeviceManager;
    private final GroupManager mGroupManager;

    /**
     * Copies every value from the pending light with source DEVICE, so the fields are filled by
     * the same dispatch path later updates use. Reachability is applied last on purpose: when the
     * light is not reachable over the LAN, onReachabilityUpdated overwrites the gateway flag, IP
     * and port just copied here. Because mReachability is still null at that point, that first
     * call always counts as a change and always notifies listeners.
     */
    Light(final PendingLight pendingLight, DeviceManager deviceManager, GroupManager groupManager) {
        mDeviceManager = deviceManager;
        mGroupManager = groupManager;
        mDeviceID = pendingLight.getID();
        setPropertyValueForKeyFromSource(pendingLight.getVendorID(), KEY_VENDOR, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.getProductID(), KEY_PRODUCT, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.getName(), KEY_NAME, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.getPowerState(), KEY_POWER_STATE, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.getColor(), KEY_COLOR, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.getGroupName(), KEY_GROUP_NAME, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.getLocationName(), KEY_LOCATION_NAME, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.getGroupID(), KEY_GROUP_ID, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.getLocationID(), KEY_LOCATION_ID, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.getLocationTimestamp(), KEY_LOCATION_NAME_TIMESTAMP, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.getGroupTimestamp(), KEY_GROUP_NAME_TIMESTAMP, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.getOwnerID(), KEY_OWNER_ID, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.getHostFirmwareVersion(), KEY_HOST_FW_VERSION, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.getWifiFirmwareVersion(), KEY_WIFI_FW_VERSION, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.getIpAddress(), KEY_GATEWAY_IP, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.getPort(), KEY_GATEWAY_PORT, PropertySource.DEVICE);
        setPropertyValueForKeyFromSource(pendingLight.isGateway(), KEY_IS_GATEWAY, PropertySource.DEVICE);
        onReachabilityUpdated(pendingLight.getReachability());
    }

    /**
     * Registration is done entirely by DeviceManager; this passes the light itself plus the target
     * location, group and token. The overload below is the same call with no callback.
     */
    public PendingResult<LightRegistrationResult> register(LUID locationID, String locationName, LUID groupID, String groupName, String authToken, PendingResult.ResultCallback<LightRegistrationResult> callback) {
        return mDeviceManager.registerLight(this, locationID, locationName, groupID, groupName, authToken, callback);
    }

    public PendingResult<LightRegistrationResult> register(LUID locationID, String locationName, LUID groupID, String groupName, String authToken) {
        return register(locationID, locationName, groupID, groupName, authToken, null);
    }

    /**
     * Unregisters by this light's ID and returns DeviceManager's pending result unchanged.
     */
    public PendingResult<LightUnregisterResult> unregister() {
        return mDeviceManager.unregisterLight(getID());
    }

    /**
     * Fire-and-forget variant: passes false and a null callback, so the caller gets nothing back.
     */
    public void updateName(final String newName) {
        mDeviceManager.updateName(newName, mDeviceID, false, null);
    }

    /**
     * The callback variant wraps one DeviceManager transaction. An aggregate with a child count of
     * 1 completes parentResult with the NameChangeResult once its single child callback fires.
     * That child callback is handed to DeviceManager with the flag set to true.
     */
    public PendingResult<NameChangeResult> updateName(final String newName, PendingResult.ResultCallback<NameChangeResult> callback) {
        PendingResult<NameChangeResult> parentResult = new PendingResult<>();
        NameChangeResult intermediateResult = new NameChangeResult(getID(), newName);
        AggregatePendingResult<NameChangeResult, MessageTransactionResult> aggregatedResult = new AggregatePendingResult<>(parentResult, intermediateResult);
        parentResult.setResultCallback(callback);
        // Must match the number of getNextChildCallback calls below, which is one; a different
        // count would leave the parent result waiting or completing early.
        aggregatedResult.setChildCallbackCount(1);
        mDeviceManager.updateName(newName, mDeviceID, true, aggregatedResult.<NameChangeResult>getNextChildCallback());
        return parentResult;
    }

    /**
     * Delegates with a zero transition. Unlike the power-state methods, the color methods pass the
     * duration on unchanged even for legacy lights.
     */
    @Override
    public void updateColor(HSBKColor color) {
        updateColor(color, 0L);
    }

    @Override
    public void updateColor(HSBKColor color, long transitionPeriodInMillis) {
        mDeviceManager.updateColor(color, transitionPeriodInMillis, mDeviceID, false, null);
    }

    @Override
    public PendingResult<LightTarget.ColorChangeResult> updateColor(HSBKColor hsbkData, PendingResult.ResultCallback<ColorChangeResult> callback) {
        return updateColor(hsbkData, 0L, callback);
    }

    /**
     * Same aggregate pattern as updateName: one child callback, and parentResult completes with a
     * ColorChangeResult built from the requested color.
     */
    @Override
    public PendingResult<LightTarget.ColorChangeResult> updateColor(HSBKColor hsbkData, long duration, PendingResult.ResultCallback<ColorChangeResult> callback) {
        PendingResult<ColorChangeResult> parentResult = new PendingResult<>();
        ColorChangeResult intermediateResult = new ColorChangeResult(hsbkData);
        AggregatePendingResult<ColorChangeResult, MessageTransactionResult> aggregatedResult = new AggregatePendingResult<>(parentResult, intermediateResult);
        parentResult.setResultCallback(callback);
        aggregatedResult.setChildCallbackCount(1);
        mDeviceManager.updateColor(hsbkData, duration, mDeviceID, true, aggregatedResult.<MessageTransactionResult>getNextChildCallback());
        return parentResult;
    }

    /**
     * The zero transition passes through the two-argument overload, so a legacy light still gets
     * -1 there.
     */
    @Override
    public void updatePowerState(PowerState powerState) {
        updatePowerState(powerState, 0L);
    }

    /**
     * Legacy lights always get -1 in place of the requested period. For example, 500 ms becomes -1
     * when isLegacy() is true and stays 500 otherwise.
     */
    @Override
    public void updatePowerState(PowerState powerState, long transitionPeriodInMillis) {
        long localTransitionPeriodInMillis = isLegacy() ? -1L : transitionPeriodInMillis;
        mDeviceManager.updatePowerState(powerState, localTransitionPeriodInMillis, mDeviceID, false, null);
    }

    @Override
    public PendingResult<PowerStateChangeResult> updatePowerState(PowerState powerState, PendingResult.ResultCallback<PowerStateChangeResult> callback) {
        return updatePowerState(powerState, 0L, callback);
    }

    /**
     * Applies the same legacy -1 substitution before building the single-child aggregate that
     * completes with a PowerStateChangeResult.
     */
    @Override
    public PendingResult<PowerStateChangeResult> updatePowerState(PowerState powerState, long transitionPeriodInMillis, PendingResult.ResultCallback<PowerStateChangeResult> callback) {
        transitionPeriodInMillis = isLegacy() ? -1L : transitionPeriodInMillis;

        PendingResult<PowerStateChangeResult> parentResult = new PendingResult<>();
        PowerStateChangeResult intermediateResult = new PowerStateChangeResult(powerState);
        AggregatePendingResult<PowerStateChangeResult, MessageTransactionResult> aggregatedResult = new AggregatePendingResult<>(parentResult, intermediateResult);
        parentResult.setResultCallback(callback);
        aggregatedResult.setChildCallbackCount(1);
        mDeviceManager.updatePowerState(powerState, transitionPeriodInMillis, mDeviceID, true, aggregatedResult.<MessageTransactionResult>getNextChildCallback());
        return parentResult;
    }

    /**
     * Package-level hooks that return DeviceManager's raw transaction result and let the caller
     * choose the atomic flag. Power state still gets the legacy -1 substitution, and color does
     * not.
     */
    PendingResult<MessageTransactionResult> updateColorInternal(HSBKColor color, long duration, boolean atomic, PendingResult.ResultCallback<MessageTransactionResult> callback) {
        return mDeviceManager.updateColor(color, duration, mDeviceID, atomic, callback);
    }

    PendingResult<MessageTransactionResult> updatePowerStateInternal(PowerState state, long transitionPeriodInMillis, boolean atomic, PendingResult.ResultCallback<MessageTransactionResult> callback) {
        transitionPeriodInMillis = isLegacy() ? -1L : transitionPeriodInMillis;
        return mDeviceManager.updatePowerState(state, transitionPeriodInMillis, mDeviceID, atomic, callback);
    }

    public LUID getOwnerAccountID() {
        return mOwnerAccountID;
    }

    public String getOwnerAccountDescription() {
        return mOwnerAccountDescription;
    }

    /**
     * False when the owner ID is the default user or LUID.NULL, or when the location ID equals the
     * default user ID; a light whose owner field is still at its initial value therefore has no
     * owner.
     */
    public boolean hasAnOwner() {
        return !(LUID.DEFAULT_USER_ID.equals(mOwnerAccountID) || LUID.NULL.equals(mOwnerAccountID) || LUID.DEFAULT_USER_ID.equals(getLocationID()));
    }

    public Long getLocationNameTimestamp() {
        return mLocationNameTimestamp;
    }

    public Long getGroupNameTimestamp() {
        return mGroupNameTimestamp;
    }

    public String getLocationName() {
        return mLocationName;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public LUID getGroupID() {
        return mGroupID;
    }

    public LUID getLocationID() {
        return mLocationID;
    }

    public FirmwareVersion getHostFirmwareVersion() {
        return mHostFirmwareVersion;
    }

    public FirmwareVersion getWifiFirmwareVersion() {
        return mWifiFirmwareVersion;
    }

    public Long getVendorID() {
        return mVendorID;
    }

    public Long getProductID() {
        return mProductID;
    }

    /**
     * Never returns null: an unset address is reported as UNKNOWN_IP.
     */
    public String getIpAddress() {
        return mIpAddress != null ? mIpAddress : UNKNOWN_IP;
    }

    /**
     * Unboxes safely: an unset port gives -1 rather than a NullPointerException.
     */
    public int getPort() {
        return mPort != null ? mPort : UNKNOWN_PORT;
    }

    /**
     * A null flag, meaning it was never set, counts as not a gateway.
     */
    public boolean isGateway() {
        return mIsGateway == null ? false : mIsGateway;
    }

    /**
     * Compares the client's current account ID with the owner; when the client has no account ID
     * the answer is false, whatever the owner is.
     */
    public boolean isOwnedByUser() {
        return mDeviceManager.getClient().getAccountID() == null ? false : mDeviceManager.getClient().getAccountID().equals(getOwnerAccountID());
    }

    @Override
    public LUID getID() {
        return mDeviceID;
    }

    /**
     * Builds a selector from the serial number: a serial "abc" yields "id:abc".
     */
    @Override
    public String getSelectorName() {
        return String.format("id:%s", getID().getSerialNumber());
    }

    /**
     * Creates a default Reachability under LOCK if none exists yet, so callers never get null
     * here.
     */
    public Reachability getReachability() {
        synchronized (LOCK) {
            if (mReachability == null) mReachability = new Reachability();
            return mReachability;
        }
    }

    public boolean wasEverReachable() {
        return mEverReachable;
    }

    @Override
    public String getName() {
        synchronized (LOCK) {
            return mName;
        }
    }

    /**
     * A single light is its own only member; a new one-element list is built on each call, so
     * callers may modify it.
     */
    @Override
    public List<LUID> getMembers() {
        List<LUID> members = new ArrayList<>();
        members.add(getID());
        return members;
    }

    /**
     * Falls back to HSBKColor.DEFAULT_COLOR until a color property has been set; getPowerState
     * does the same with PowerState.UNKNOWN.
     */
    @Override
    public HSBKColor getColor() {
        synchronized (LOCK) {
            return mColor != null ? mColor : HSBKColor.DEFAULT_COLOR;
        }
    }

    /**
     * Both checks depend on vendor, product and both firmware versions, so the result can change
     * as those properties arrive. The capability key passed to DeviceCapabilities.hasSupport is
     * the string shown.
     */
    public boolean isLegacy() {
        return Device.isLegacy(mVendorID, mProductID, mHostFirmwareVersion, mWifiFirmwareVersion);
    }

    public boolean supportsOTAv1() {
        return DeviceCapabilities.hasSupport(mVendorID, mProductID, mHostFirmwareVersion, mWifiFirmwareVersion, "protocol_otav1");
    }

    @Override
    public PowerState getPowerState() {
        synchronized (LOCK) {
            return mPowerState != null ? mPowerState : PowerState.UNKNOWN;
        }
    }

    public Status getWanStatus() {
        return mWanStatus;
    }

    public String getWanKey() {
        return mWanAuthKey;
    }

    public String getWanHost() {
        return mWanHost;
    }

    /**
     * Adding a listener that is already present does nothing, so each listener is notified at most
     * once per event.
     */
    public void addListener(LightListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) mListeners.add(listener);
        }
    }

    public void removeListener(LightListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Returns true only when the new value differs from the stored one by equals; in that case it
     * stores the value, sets the sticky flag and notifies listeners. newReachability must be
     * non-null, since it is dereferenced. For example, a first update that is reachable only
     * outside the LAN sets mEverReachable to true and resets the gateway to false, UNKNOWN_IP and
     * -1.
     */
    boolean onReachabilityUpdated(Reachability newReachability) {
        if (mReachability == null || !mReachability.equals(newReachability)) {
            synchronized (LOCK) {
                mReachability = newReachability;
                // An OR-assignment, so a later unreachable update never clears the flag.
                mEverReachable |= (mReachability.isReachable());
            }

            // Without a LAN path the stored gateway data would be stale, so it goes back to the
            // sentinels through the normal property path.
            if (!newReachability.isReachableViaLAN()) {
                setPropertyValueForKeyFromSource(false, KEY_IS_GATEWAY, PropertySource.DEVICE);
                setPropertyValueForKeyFromSource(UNKNOWN_IP, KEY_GATEWAY_IP, PropertySource.DEVICE);
                setPropertyValueForKeyFromSource(UNKNOWN_PORT, KEY_GATEWAY_PORT, PropertySource.DEVICE);
            }

            onReachabilityChanged(newReachability);
            return true;
        }
        return false;
    }

    /**
     * The single place where property changes reach the fields. Color, name, power, both firmware
     * versions and the three WAN keys also notify listeners after storing the value. Group,
     * location, owner, gateway, vendor and product keys update their fields silently. Each cast
     * requires the matching type, or a ClassCastException is thrown.
     */
    @Override
    protected void didChangePropertyValueForKey(String aKey, Object oldValue, Object newValue) {
        switch (aKey) {
            case KEY_COLOR:
                setColor((HSBKColor) newValue);
                onColorChanged();
                break;
            case KEY_NAME:
                setName((String) newValue);
                onNameChanged();
                break;
            case KEY_POWER_STATE:
                setPowerState((PowerState) newValue);
                onPowerStateChanged();
                break;
            case KEY_HOST_FW_VERSION:
                setHostFirmwareVersion((FirmwareVersion) newValue);
                onHostFirmwareVersionChanged();
                break;
            case KEY_WIFI_FW_VERSION:
                setWifiFirmwareVersion((FirmwareVersion) newValue);
                onWifiFirmwareVersionChanged();
                break;
            case KEY_GROUP_ID:
                setGroupID((LUID) newValue);
                break;
            case KEY_GROUP_NAME:
                setGroupName((String) newValue);
                break;
            case KEY_GROUP_NAME_TIMESTAMP:
                setGroupNameTimeStamp((Long) newValue);
                break;
            case KEY_LOCATION_ID:
                setLocationID((LUID) newValue);
                break;
            case KEY_LOCATION_NAME:
                setLocationName((String) newValue);
                break;
            case KEY_LOCATION_NAME_TIMESTAMP:
                setLocationNameTimeStamp((Long) newValue);
                break;
            case KEY_OWNER_ID:
                setOwnerAccountID((LUID) newValue);
                break;
            case KEY_GATEWAY_IP:
                setIpAddress((String) newValue);
                break;
            // The port is parsed from newValue's text, so both an Integer and a decimal String are
            // accepted. A null value or non-numeric text throws here instead of being stored.
            case KEY_GATEWAY_PORT:
                setPort(Integer.parseInt(newValue.toString()));
                break;
            case KEY_IS_GATEWAY:
                setIsGateway((Boolean) newValue);
                break;
            case KEY_VENDOR:
                setVendor((Long) newValue);
                break;
            case KEY_PRODUCT:
                setProduct((Long) newValue);
                break;
            case KEY_WAN_STATUS:
                setWanStatus((Status) newValue);
                onWanStatusChanged();
                break;
            case KEY_WAN_AUTH_KEY:
                setWanAuthKey((String) newValue);
                onWanAuthKeyChanged();
                break;
            case KEY_WAN_HOST:
                setWanHost((String) newValue);
                onWanHostChanged();
                break;
        }
    }

    private void setWanStatus(Status status) {
        mWanStatus = status;
    }

    private void setWanAuthKey(String key) {
        mWanAuthKey = key;
    }

    private void setWanHost(String host) {
        mWanHost = host;
    }

    private void setIpAddress(String ipAddress) {
        synchronized (LOCK) {
            mIpAddress = ipAddress;
        }
    }

    private void setPort(Integer port) {
        synchronized (LOCK) {
            mPort = port;
        }
    }

    private void setIsGateway(Boolean isGateway) {
        synchronized (LOCK) {
            mIsGateway = isGateway;
        }
    }

    private void setGroupID(LUID id) {
        synchronized (LOCK) {
            mGroupID = id;
        }
    }

    private void setOwnerAccountID(LUID accountId) {
        synchronized (LOCK) {
            mOwnerAccountID = accountId;
        }
    }

    private void setOwnerAccountDescription(String description) {
        synchronized (LOCK) {
            mOwnerAccountDescription = description;
        }
    }

    private void setGroupName(String name) {
        synchronized (LOCK) {
            mGroupName = name;
        }
    }

    private void setGroupNameTimeStamp(Long timestamp) {
        synchronized (LOCK) {
            mGroupNameTimestamp = timestamp;
        }
    }

    private void setLocationID(LUID id) {
        synchronized (LOCK) {
            mLocationID = id;
        }
    }

    private void setVendor(Long vendor) {
        synchronized (LOCK) {
            mVendorID = vendor;
        }
    }

    private void setProduct(Long product) {
        synchronized (LOCK) {
            mProductID = product;
        }
    }

    private void setLocationName(String name) {
        synchronized (LOCK) {
            mLocationName = name;
        }
    }

    private void setLocationNameTimeStamp(Long timestamp) {
        synchronized (LOCK) {
            mLocationNameTimestamp = timestamp;
        }
    }

    private void setName(final String name) {
        synchronized (LOCK) {
            mName = name;
        }
    }

    private void setColor(final HSBKColor color) {
        synchronized (LOCK) {
            mColor = color;
        }
    }

    private void setPowerState(final PowerState powerState) {
        synchronized (LOCK) {
            mPowerState = powerState;
        }
    }

    private void setHostFirmwareVersion(final FirmwareVersion firmwareVersion) {
        synchronized (LOCK) {
            mHostFirmwareVersion = firmwareVersion;
        }
    }

    private void setWifiFirmwareVersion(final FirmwareVersion firmwareVersion) {
        synchronized (LOCK) {
            mWifiFirmwareVersion = firmwareVersion;
        }
    }

    /**
     * Each notifier holds the listener-list lock while it calls listeners and passes the field as
     * it stands after the setter ran; a listener that blocks stalls add and remove for this light.
     */
    private void onColorChanged() {
        synchronized (mListeners) {
            for (LightListener listener : mListeners) {
                listener.onColorChanged(this, mColor);
            }
        }
    }

    private void onNameChanged() {
        synchronized (mListeners) {
            for (LightListener listener : mListeners) {
                listener.onNameChanged(this, mName);
            }
        }
    }

    private void onPowerStateChanged() {
        synchronized (mListeners) {
            for (LightListener listener : mListeners) {
                listener.onPowerStateChanged(this, mPowerState);
            }
        }
    }

    private void onWanStatusChanged() {
        synchronized (mListeners) {
            for (LightListener listener : mListeners) {
                listener.onWanStatusChanged(this, mWanStatus);
            }
        }
    }

    private void onWanAuthKeyChanged() {
        synchronized (mListeners) {
            for (LightListener listener : mListeners) {
                listener.onWanAuthKeyChanged(this, mWanAuthKey);
            }
        }
    }

    private void onWanHostChanged() {
        synchronized (mListeners) {
            for (LightListener listener : mListeners) {
                listener.onWanHostChanged(this, mWanHost);
            }
        }
    }

    private void onHostFirmwareVersionChanged() {
        synchronized (mListeners) {
            for (LightListener listener : mListeners) {
                listener.onHostFirmwareVersionChanged(this, mHostFirmwareVersion);
            }
        }
    }

    private void onWifiFirmwareVersionChanged() {
        synchronized (mListeners) {
            for (LightListener listener : mListeners) {
                listener.onWifiFirmwareVersionChanged(this, mWifiFirmwareVersion);
            }
        }
    }

    /**
     * Unlike the other notifiers, this one receives the value as a parameter, which lets
     * onReachabilityUpdated call it outside LOCK.
     */
    private void onReachabilityChanged(final Reachability reachability) {
        synchronized (mListeners) {
            for (LightListener listener : mListeners) {
                listener.onReachabilityChanged(this, reachability);
            }
        }
    }

    /**
     * Starts a new thread on every call and returns at once. The thread sends the auth key, host
     * and state requests one after another, waiting for each to finish, and then completes the
     * result from the current WAN fields. If no response has updated a field, the result carries
     * its initial value: "Unknown" for key and host, null for status.
     */
    public PendingResult<WANStatusFetchResult> fetchWANStatus(PendingResult.ResultCallback<WANStatusFetchResult> callback) {
        final PendingResult<WANStatusFetchResult> result = new PendingResult<>();
        final Light that = this;
        result.setResultCallback(callback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                mDeviceManager.sendWanAuthKeyRequest(that).await();
                mDeviceManager.sendWanHostRequest(that).await();
                mDeviceManager.sendWanStateRequest(that).await();
                result.onRequestCompleted(new WANStatusFetchResult(getWanKey(), getWanStatus(), getWanHost()));
            }
        }).start();
        return result;
    }

    @Override
    public Light getLightTarget() {
        return this;
    }

    /**
     * Group and location changes are done by GroupManager for this light's ID and always pass true
     * for its boolean flag. The Location and Group arguments in the next two methods must be
     * non-null, since their IDs are read.
     */
    public PendingResult<GroupLocationChangeResult> addToNewGroupInNewLocation(String groupName, String locationName, PendingResult.ResultCallback<GroupLocationChangeResult> callback) {
        return mGroupManager.addToNewGroupInNewLocation(getID(), groupName, locationName, true, callback);
    }

    public PendingResult<GroupLocationChangeResult> addToNewGroupInExistingLocation(String groupName, Location location, PendingResult.ResultCallback<GroupLocationChangeResult> callback) {
        return mGroupManager.addToNewGroupInExistingLocation(getID(), groupName, location.getID(), true, callback);
    }

    public PendingResult<GroupLocationChangeResult> addToGroup(Group group, PendingResult.ResultCallback<GroupLocationChangeResult> callback) {
        return mGroupManager.addToGroup(getID(), group.getID(), true, callback);
    }

    /**
     * Editing is allowed exactly when the signed-in account owns the light.
     */
    public boolean canEditLocationsAndGroups() {
        return isOwnedByUser();
    }

    /**
     * Identity is the device ID alone, so two Light objects for the same ID are equal and hash
     * alike, whatever their cached state.
     */
    @Override
    public int hashCode() {
        return getID().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Light && getID().equals(((Light) o).getID());
    }

    /**
     * Deletes whatever ID is passed, not necessarily this light's; the no-argument form uses
     * getID().
     */
    public void deleteFromCloud(LUID id) {
        mDeviceManager.deleteFromCloud(id);
    }

    public void deleteFromCloud() {
        mDeviceManager.deleteFromCloud(getID());
    }

    /**
     * Callbacks for the notifiers above. Each one runs on the thread that delivered the property
     * change, while the listener-list lock is held.
     */
    @SuppressWarnings("unused")
    public interface LightListener {
        void onNameChanged(Light light, String newName);
        void onColorChanged(Light light, HSBKColor newColor);
        void onPowerStateChanged(Light light, PowerState newPowerState);
        void onReachabilityChanged(Light light, Reachability newReachability);
        void onHostFirmwareVersionChanged(Light light, FirmwareVersion newFwVersion);
        void onWifiFirmwareVersionChanged(Light light, FirmwareVersion newFwVersion);
        void onWanStatusChanged(Light light, Status newWanStatus);
        void onWanAuthKeyChanged(Light light, String newWanAuthKey);
        void onWanHostChanged(Light light, String newWanHost);
    }

    /**
     * Completes updateName's aggregate: the requested name set at construction is kept, and only
     * the transaction result type is copied from the child result.
     */
    public static class NameChangeResult extends MessageTransactionResult {
        private String mName;

        public NameChangeResult(LUID light, String name) {
            super(light);
            mName = name;
        }

        void set(MessageTransactionResult messageTransactionResult) {
            super.set(messageTransactionResult.getTransactionResultType());
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * Carries the device, group and location IDs of a group or location change on top of the
     * multi-transaction outcome.
     */
    public static class GroupLocationChangeResult extends MultiTransactionResult {
        private LUID mDeviceID;
        private LUID mGroupID;
        private LUID mLocationID;

        public GroupLocationChangeResult(LUID deviceID, LUID groupID, LUID locationID) {
            super();
            mDeviceID = deviceID;
            mLocationID = locationID;
            mGroupID = groupID;
        }

        public LUID getDeviceID() {
            return mDeviceID;
        }

        public LUID getGroupID() {
            return mGroupID;
        }

        public LUID getLocationID() {
            return mLocationID;
        }
    }

    /**
     * Registration outcome; the location and group IDs are meaningful only with
     * SUCCESS_DEVICE_ASSOCIATED.
     */
    public static class LightRegistrationResult extends Result {
        private ResultType mResultType;
        private LUID mLocationID;
        private LUID mGroupID;

        /**
         * Used for failures only: the IDs are left null, so a success type is rejected. The check
         * runs after this(...) because Java requires that call to come first.
         */
        LightRegistrationResult(ResultType resultType) {
            this(resultType, null, null);
            if (resultType == ResultType.SUCCESS_DEVICE_ASSOCIATED)
                throw new IllegalArgumentException("Successful result must have location/group IDs");
        }

        LightRegistrationResult(ResultType resultType, LUID locationID, LUID groupID) {
            mResultType = resultType;
            mLocationID = locationID;
            mGroupID = groupID;
        }

        public ResultType getResultType() {
            return mResultType;
        }

        public LUID getGroupID() {
            return mGroupID;
        }

        public LUID getLocationID() {
            return mLocationID;
        }

        /**
         * Each result in this file is fully set by its constructor, so the list passed here is not
         * used.
         */
        @Override
        protected void set(List<Result> results) {

        }

        public enum ResultType {
            FAILURE_DEVICE_ASSOCIATION_FAILED,
            FAILURE_CLOUD_CONFIRMATION_FAILED,
            FAILURE_CLOUD_TOKEN_GENERATION_FAILED,
            SUCCESS_DEVICE_ASSOCIATED
        }
    }

    /**
     * Outcome of unregister, telling a cloud-side failure apart from a light-side failure.
     */
    public static class LightUnregisterResult extends Result {
        private final ResultType mResultType;

        public LightUnregisterResult(ResultType resultType) {
            mResultType = resultType;
        }

        public ResultType getResultType() {
            return mResultType;
        }

        @Override
        protected void set(List<Result> results) {

        }

        public enum ResultType {
            FAILURE_CLOUD_FAILED,
            FAILURE_LIGHT_FAILED,
            SUCCESS
        }
    }

    /**
     * Snapshot of the three WAN values, taken when the background fetch in fetchWANStatus
     * completes.
     */
    public static class WANStatusFetchResult extends Result {
        private String mWanKey;
        private Status mWanStatus;
        private String mWanHost;

        WANStatusFetchResult(String wanKey, Status wanStatus, String wanHost) {
            mWanKey = wanKey;
            mWanStatus = wanStatus;
            mWanHost = wanHost;
        }

        public String getWanKey() {
            return mWanKey;
        }

        public Status getWanStatus() {
            return mWanStatus;
        }

        public String getWanHost() {
            return mWanHost;
        }

        @Override
        protected void set(List<Result> results) {

        }
    }
}
