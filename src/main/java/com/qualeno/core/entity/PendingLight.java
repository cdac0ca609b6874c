package com.qualeno.core.entity;

import com.qualeno.core.cloud.CloudDeviceService;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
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
import com.qualeno.core.util.Log;

/**
 * Represents a light that is not complete yet, i.e. one whose properties are still being filled in from LAN messages
 * or Cloud information. The listener is notified once all required information is known.
 */
public class PendingLight {
    /**
     * Set once by every constructor and never reassigned.
     */
    private LUID mID;
    private PendingLight$PendingLightListener mListener;

    private String mName = null;
    private PowerState mPowerState = null;
    private HSBKColor mColor = null;

    private String mLocationName = null;
    private String mGroupName = null;
    private LUID mLocationID = null;
    private LUID mGroupID = null;
    private LUID mOwnerID = null;
    private Long mGroupTimestamp = null;
    private Long mLocationTimestamp = null;

    private FirmwareVersion mHostFirmwareVersion = null;
    private FirmwareVersion mWifiFirmwareVersion = null;

    private Reachability mReachability = null;
    private Long mProductID = null;
    private Long mVendorID = null;
    private String mIpAddress;
    private Integer mPort;
    private Boolean mIsGateway;
    /**
     * Refreshed only when the reachability value actually changes, so it marks the last change
     * rather than the last report.
     */
    private long mLastReachabilityUpdate = 0;

    /**
     * Constructs a new PendingLight. The listener is notified when the light is completely filled in.
     *
     * @param id           The id of this pending light. It will have this ID as soon as it is constructed, even if its
     *                     other properties are not known.
     * @param listener     This listener will be notified when the light is completely filled in.
     * @param reachability The initial reachability of the light.
     */
    PendingLight(LUID id, PendingLight$PendingLightListener listener, Reachability reachability) {
        // The listener is set only here. The Cloud and gateway constructors leave it unset.
        mID = id;
        mListener = listener;
        mReachability = reachability;
        // Stamp the initial reachability so getTimeSinceLastReachabilityUpdate counts from
        // construction.
        mLastReachabilityUpdate = System.currentTimeMillis();
    }

    /**
     * Constructor for a pending light that is discovered by Cloud instead of by LAN. Takes an id and an optional
     * device info that can be null. A light will be constructed no matter what; whatever is not known is left unset.
     *
     * @param id         The ID to give the created light.
     * @param deviceInfo Information from Cloud to set in the pending light.
     */
    public PendingLight(LUID id, CloudDeviceService.CloudDeviceInfo deviceInfo) {
        mID = id;

        if (deviceInfo != null) {
            CloudDeviceService.CloudDeviceState state = deviceInfo.getState();

            if (state != null) {
                mName = state.getLabel();
                mPowerState = PowerState.fromString(state.getPower());

                CloudDeviceService.CloudDeviceColor color = state.getColor();

                // A color is built only when hue, saturation, brightness and kelvin are all present.
                // Brightness is taken from the state, not from the color object.
                if (color != null && color.getHue() != null && color.getSaturation() != null && color.getKelvin() != null
                        && state.getBrightness() != null) {
                    mColor = new HSBKColor(color.getHue().floatValue(), color.getSaturation().floatValue(),
                            state.getBrightness().floatValue(), color.getKelvin().intValue());
                }

                CloudDeviceService.CloudGroup location = state.getLocation();

                if (location != null) {
                    mLocationName = location.getName();
                    mLocationID = new LUID(location.getLuid());
                    // Seeding the timestamp means a later LAN location message replaces this info
                    // only if it is strictly newer or the location is still incomplete.
                    mLocationTimestamp = location.getUpdatedAt();
                }

                CloudDeviceService.CloudGroup group = state.getGroup();

                if (group != null) {
                    mGroupName = group.getName();
                    mGroupID = new LUID(group.getLuid());
                    // Same seeding as for location: later LAN group messages are compared against
                    // this timestamp.
                    mGroupTimestamp = group.getUpdatedAt();
                }

                CloudDeviceService.CloudGroup owner = state.getOwner();

                if (owner != null) {
                    mOwnerID = new LUID(owner.getLuid());
                }

                CloudDeviceService.CloudFirmwareCollection firmware = state.getFirmware();

                if (firmware != null) {
                    CloudDeviceService.CloudFirmware host = firmware.getHost();

                    if (host != null) {
                        mHostFirmwareVersion = FirmwareVersion.fromString(host.getVersion());
                    }

                    CloudDeviceService.CloudFirmware wifi = firmware.getWifi();

                    if (wifi != null) {
                        mWifiFirmwareVersion = FirmwareVersion.fromString(wifi.getVersion());
                    }
                }

                CloudDeviceService.CloudProductInfo productInfo = state.getProductInfo();

                if (productInfo != null) {
                    mProductID = productInfo.getProductID();
                    mVendorID = productInfo.getVendorID();
                }
            }
        }

        // A Cloud-discovered light starts out unreachable
        if (mReachability == null) {
            // All three reachability flags start false.
            mReachability = new Reachability(false, false, false);
            mLastReachabilityUpdate = System.currentTimeMillis();
        }
    }

    /**
     * Constructor for light coming from gateway
     */
    public PendingLight(LUID id, String name, HSBKColor color, PowerState powerState) {
        this.mID = id;
        this.mName = name;
        this.mColor = color;
        this.mPowerState = powerState;

        // Placeholder firmware versions and product info for gateway lights
        this.mHostFirmwareVersion = new FirmwareVersion(0, 0);
        this.mWifiFirmwareVersion = new FirmwareVersion(0, 0);
        this.mProductID = -1l;  // dummy
        this.mVendorID = -1l;   // dummy

        // The pending light is for a gateway device
        this.mReachability = new Reachability(false, false, true);
        this.mLastReachabilityUpdate = System.currentTimeMillis();

        // For debugging when PendingLights are incomplete
        if (needsProduct()) {
            Log.d("Needs product version");
        }
    }

    /**
     * Attempts to override missing info with the info from {@code other}. Will fill in whatever it can, then will check
     * if it is now complete.
     *
     * @param other The light to use to complete this light.
     */
    void completeWith(PendingLight other) {
        if (mName == null) {
            mName = other.mName;
        }

        if (mPowerState == null) {
            mPowerState = other.mPowerState;
        }

        if (mColor == null) {
            mColor = other.mColor;
        }

        // Location is copied as a unit only when both name and ID are missing. This keeps a
        // half-known location from being mixed with another source's timestamp, name and ID.
        if (mLocationName == null && mLocationID == null) {
            mLocationTimestamp = other.mLocationTimestamp;
            mLocationName = other.mLocationName;
            mLocationID = other.mLocationID;
        }

        // Same all-or-nothing rule as location.
        if (mGroupName == null && mGroupID == null) {
            mGroupTimestamp = other.mGroupTimestamp;
            mGroupName = other.mGroupName;
            mGroupID = other.mGroupID;
        }

        if (mOwnerID == null) {
            mOwnerID = other.mOwnerID;
        }

        if (mHostFirmwareVersion == null) {
            mHostFirmwareVersion = other.mHostFirmwareVersion;
        }

        if (mWifiFirmwareVersion == null) {
            mWifiFirmwareVersion = other.mWifiFirmwareVersion;
        }

        // Reachability is copied only when unset, and the last-update time is not touched.
        if (mReachability == null) {
            mReachability = other.mReachability;
        }

        if (mVendorID == null) {
            mVendorID = other.mVendorID;
        }

        if (mProductID == null) {
            mProductID = other.mProductID;
        }

        checkForCompletion();
    }

    /**
     * Get the ID of this pending light.
     *
     * @return The current light ID.
     */
    LUID getID() {
        return mID;
    }

    /**
     * Get the name of this pending light.
     *
     * @return The pending light name or null if it is not known.
     */
    String getName() {
        return mName;
    }

    /**
     * Get the current PowerState of this pending light.
     *
     * @return The pending light power state or null if it is not known.
     */
    PowerState getPowerState() {
        return mPowerState;
    }

    /**
     * Get the current HSBKColor of this pending light.
     *
     * @return The pending light color or null if it is not known.
     */
    HSBKColor getColor() {
        return mColor;
    }

    Long getProductID() {
        return mProductID;
    }

    Long getVendorID() {
        return mVendorID;
    }

    /**
     * Get the current location name of this pending light.
     *
     * @return The pending light location or empty string if it is not known.
     */
    String getLocationName() {
        // An unknown location reads as an empty string, never null.
        return (mLocationName == null) ? "" : mLocationName;
    }

    /**
     * Get the current group name of this pending light.
     *
     * @return The pending light group or empty string if it is not known.
     */
    String getGroupName() {
        return (mGroupName == null) ? "" : mGroupName;
    }

    /**
     * Get the current location id of this pending light.
     *
     * @return The pending light location id or LUID.DEFAULT_LOCATION_ID if it is not known.
     */
    LUID getLocationID() {
        // An unknown ID falls back to the default location ID, so callers never see null.
        return (mLocationID == null) ? LUID.DEFAULT_LOCATION_ID : mLocationID;
    }

    /**
     * Get the current group id of this pending light.
     *
     * @return The pending light group id or LUID.DEFAULT_GROUP_ID if it is not known.
     */
    LUID getGroupID() {
        return (mGroupID == null) ? LUID.DEFAULT_GROUP_ID : mGroupID;
    }

    /**
     * Get the user id of this pending light.
     *
     * @return The pending light user id or LUID.DEFAULT_USER_ID if it is not known.
     */
    LUID getOwnerID() {
        return (mOwnerID == null) ? LUID.DEFAULT_USER_ID : mOwnerID;
    }

    /**
     * Get the current host firmware version of this pending light.
     *
     * @return The pending light host firmware version or null if it is not known.
     */
    FirmwareVersion getHostFirmwareVersion() {
        return mHostFirmwareVersion;
    }

    /**
     * Get the current wifi firmware version of this pending light.
     *
     * @return The pending light wifi firmware version or null if it is not known.
     */
    FirmwareVersion getWifiFirmwareVersion() {
        return mWifiFirmwareVersion;
    }

    Reachability getReachability() {
        return mReachability;
    }

    void setReachability(Reachability reachability) {
        // The argument must be non-null because equals is called on it. Repeating an equal value
        // changes nothing and does not re-check completion.
        if (!reachability.equals(mReachability)) {
            mLastReachabilityUpdate = System.currentTimeMillis();
            mReachability = reachability;
            checkForCompletion();
        }
    }

    /**
     * Set the current power state of this pending light.
     *
     * @param powerState The pending light power state.
     */
    private void setPowerState(PowerState powerState) {
        mPowerState = powerState;
        checkForCompletion();
    }

    /**
     * Set the current color of this pending light.
     *
     * @param color The pending light color.
     */
    private void setColor(HSBKColor color) {
        mColor = color;
        checkForCompletion();
    }

    /**
     * Set the current name of this pending light.
     *
     * @param name The pending light name.
     */
    private void setName(String name) {
        mName = name;
        checkForCompletion();
    }

    /**
     * Set the current location name of this pending light.
     *
     * @param locationName The pending light location name.
     */
    private void setLocationName(String locationName) {
        mLocationName = locationName;
        checkForCompletion();
    }

    private void setLocationTimestamp(Long locationTimestamp) {
        mLocationTimestamp = locationTimestamp;
        checkForCompletion();
    }

    private void setGroupTimestamp(Long groupTimestamp) {
        mGroupTimestamp = groupTimestamp;
        checkForCompletion();
    }


    /**
     * Set the current group name of this pending light.
     *
     * @param groupName The pending light group name.
     */
    private void setGroupName(String groupName) {
        mGroupName = groupName;
        checkForCompletion();
    }

    Long getLocationTimestamp() {
        // An unknown timestamp reads as 0, not null.
        return (mLocationTimestamp == null) ? 0 : mLocationTimestamp;
    }

    Long getGroupTimestamp() {
        return (mGroupTimestamp == null) ? 0 : mGroupTimestamp;
    }

    /**
     * Set the current location id of this pending light.
     *
     * @param deviceLocationID The pending light location id.
     */
    private void setLocationID(LUID deviceLocationID) {
        mLocationID = deviceLocationID;
        checkForCompletion();
    }

    /**
     * Set the owner id of this pending light.
     *
     * @param deviceOwnerID The pending light owner id.
     */
    private void setOwnerID(LUID deviceOwnerID) {
        mOwnerID = deviceOwnerID;
        checkForCompletion();
    }

    /**
     * Set the current group id of this pending light.
     *
     * @param deviceGroupID The pending light group id.
     */
    private void setGroupID(LUID deviceGroupID) {
        mGroupID = deviceGroupID;
        checkForCompletion();
    }

    /**
     * Set the current host firmware version of this pending light.
     *
     * @param firmwareVersion The pending light host firmware version.
     */
    private void setHostFirmwareVersion(FirmwareVersion firmwareVersion) {
        mHostFirmwareVersion = firmwareVersion;
        checkForCompletion();
    }

    /**
     * Set the current wifi firmware version of this pending light.
     *
     * @param firmwareVersion The pending light wifi firmware version.
     */
    private void setWifiFirmwareVersion(FirmwareVersion firmwareVersion) {
        mWifiFirmwareVersion = firmwareVersion;
        checkForCompletion();
    }

    /**
     * Set the product ID of the light
     */
    void setProductID(Long productID) {
        mProductID = productID;
        checkForCompletion();
    }

    /**
     * Set the vendor ID of the light
     */
    void setVendorID(Long vendorID) {
        mVendorID = vendorID;
        checkForCompletion();
    }

    void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    void setPort(Integer port) {
        mPort = port;
    }

    public int getPort() {
        // -1 means no StateService message has been seen.
        return (mPort != null) ? mPort.intValue() : -1;
    }

    void setIsGateway(Boolean isGateway) {
        mIsGateway = isGateway;
    }

    public boolean isGateway() {
        // Unknown counts as not a gateway.
        return (mIsGateway == null) ? false : mIsGateway.booleanValue();
    }

    public long getTimeSinceLastReachabilityUpdate() {
        // Milliseconds since the last reachability change, or since construction if it never
        // changed.
        return System.currentTimeMillis() - mLastReachabilityUpdate;
    }

    /**
     * Fill in any missing information in this pending light by scanning the given message for relevant info.
     *
     * @param message The message containing info about this pending light.
     */
    void handleMessage(Message message) {
        // The payload cast follows the message type; types not listed are ignored. Each setter
        // re-checks completion, so one LIGHT_STATE message can notify the listener up to three
        // times.
        switch (message.getType()) {
            case DEVICE_STATE_VERSION:
                Device$StateVersion stateVersion =
                        ((Device$StateVersionMessage) message).getPayload();
                Long stateVendor = stateVersion.getVendor();
                Long stateProduct = stateVersion.getProduct();

                // Vendor is set before product. If product was unknown, the check after the vendor
                // setter still fails on needsProduct.
                setVendorID(stateVendor);
                setProductID(stateProduct);
                break;
            case DEVICE_STATE_SERVICE:
                Device$StateService serviceInfo =
                        ((Device$StateServiceMessage) message).getPayload();
                // The port is narrowed to int and then boxed for setPort.
                setPort((int)serviceInfo.getPort());
                setIpAddress(message.getSourceIpAddress());
                // Any StateService message marks this light as a gateway.
                setIsGateway(true);
                break;
            case LIGHT_STATE:
                LightDevice.State deviceState =
                        ((LightDevice.StateMessage) message).getPayload();
                setName(deviceState.getLabel());
                setColor(new HSBKColor(deviceState.getColor()));
                setPowerState(PowerState.fromLevel(deviceState.getPower()));
                break;
            case DEVICE_STATE_LABEL:
                Device$StateLabel deviceLabel =
                        ((Device$StateLabelMessage) message).getPayload();
                setName(deviceLabel.getLabel());
                break;
            case LIGHT_STATE_POWER:
                LightDevice.StatePower lightPower =
                        ((LightDevice.StatePowerMessage) message).getPayload();
                setPowerState(PowerState.fromLevel(lightPower.getLevel()));
                break;
            case DEVICE_STATE_POWER:
                Device$StatePower devicePower =
                        ((Device$StatePowerMessage) message).getPayload();
                setPowerState(PowerState.fromLevel(devicePower.getLevel()));
                break;
            case DEVICE_STATE_HOST_FIRMWARE:
                Device$StateHostFirmware stateFirmware =
                        ((Device$StateHostFirmwareMessage) message).getPayload();
                setHostFirmwareVersion(new FirmwareVersion(
                        stateFirmware.getMajorVersion(),
                        stateFirmware.getMinorVersion(),
                        stateFirmware.getBuild()));
                break;
            case DEVICE_STATE_WIFI_FIRMWARE:
                Device$StateWifiFirmware stateWifiFirmware =
                        ((Device$StateWifiFirmwareMessage) message).getPayload();
                setWifiFirmwareVersion(new FirmwareVersion(
                        stateWifiFirmware.getMajorVersion(),
                        stateWifiFirmware.getMinorVersion(),
                        stateWifiFirmware.getBuild()));
                break;
            case DEVICE_STATE_OWNER:
                Device$StateOwner deviceOwner =
                        ((Device$StateOwnerMessage) message).getPayload();
                byte[] ownerBytes = deviceOwner.getOwner();
                setOwnerID(new LUID(ownerBytes));
                break;
            case DEVICE_STATE_GROUP:
                Device$StateGroup stateGroup =
                        ((Device$StateGroupMessage) message).getPayload();
                String groupName = stateGroup.getLabel();
                byte[] groupIDBytes = stateGroup.getGroup();
                Long groupTimestamp = stateGroup.getUpdatedAt();

                // Only take newer group info unless group info is still missing
                if (mGroupTimestamp == null || groupTimestamp > mGroupTimestamp || needsGroup()) {
                    // Each setter re-checks completion. On a light that is already complete, the
                    // listener can be called between these steps with a new timestamp or name but
                    // the old ID.
                    setGroupTimestamp(groupTimestamp);
                    setGroupName(groupName);
                    setGroupID(new LUID(groupIDBytes));
                }

                break;
            case DEVICE_STATE_LOCATION:
                Device$StateLocation stateLocation =
                        ((Device$StateLocationMessage) message).getPayload();
                String locationName = stateLocation.getLabel();
                byte[] locationIDBytes = stateLocation.getLocation();
                Long locationTimestamp = stateLocation.getUpdatedAt();

                // Only take newer location info unless location info is still missing
                if (mLocationTimestamp == null || locationTimestamp > mLocationTimestamp || needsLocation()) {
                    // As with group, a complete light can be reported between these steps with
                    // partly updated location info.
                    setLocationTimestamp(locationTimestamp);
                    setLocationName(locationName);
                    setLocationID(new LUID(locationIDBytes));
                }

                break;
        }
    }

    /**
     * Checks if this pending light is fully resolved. If it is it notifies the listener.
     */
    private void checkForCompletion() {
        if (isComplete()) {
            mListener.onPendingLightComplete(this);
        }
    }

    /**
     * Returns true if the light is considered "legacy". For legacy lights Location, Group and Owner info is not
     * required.
     *
     * @return True if this light is legacy and thus we don't need to worry about Location, Group, or Owner info
     * for this light.
     */
    boolean isLegacy() {
        // The result depends on vendor, product and both firmware versions. As those arrive, the
        // answers of needsLocation, needsGroup and needsOwner can change.
        return Device.isLegacy(mVendorID, mProductID, mHostFirmwareVersion, mWifiFirmwareVersion);
    }

    /**
     * Returns if the Pending Light has all the information it needs
     *
     * @return True if the Pending Light has all the information it needs
     */
    private boolean isComplete() {
        // The order does not change the result. Only location, group and owner depend on isLegacy.
        if (needsLightState()) return false;
        if (needsHostFirmware()) return false;
        if (needsWifiFirmware()) return false;
        // Only presence is required; a light whose reachability flags are all false still counts
        // as complete.
        if (mReachability == null) return false;
        if (needsLocation()) return false;
        if (needsGroup()) return false;
        if (needsOwner()) return false;
        if (needsProduct()) return false;
        return true;
    }

    public boolean needsLightState() {
        return mName == null || mColor == null || mPowerState == null;

    }

    public boolean needsHostFirmware() {
        return mHostFirmwareVersion == null;

    }

    public boolean needsWifiFirmware() {
        return mWifiFirmwareVersion == null;
    }

    public boolean needsLocation() {
        // Legacy lights never need location info. Non-legacy lights need both ID and name.
        return (!isLegacy() && (mLocationID == null || mLocationName == null));
    }

    public boolean needsGroup() {
        // Legacy lights never need group info. Non-legacy lights need both ID and name.
        return (!isLegacy() && (mGroupID == null || mGroupName == null));
    }

    public boolean needsOwner() {
        // Legacy lights never need an owner.
        return (!isLegacy() && mOwnerID == null);
    }

    public boolean needsProduct() {
        // Both IDs are required; the -1 placeholders used for gateway lights satisfy this.
        return (mProductID == null || mVendorID == null);
    }

    @Override
    public String toString() {
        // Location, group and owner IDs are printed raw, so unknown ones show as null rather than
        // their defaults.
        String reportString = "PendingDevice: %s, Name: %s, Color: %s, PowerState: %s, HostFirmware: %s, " +
                "WifiFirmware: %s, GroupID: %s, LocationID: %s, OwnerID: %s, ProductID: %s, VendorID: %s";

        return String.format(reportString,
                mID.toString(), mName, mColor, mPowerState, mHostFirmwareVersion, mWifiFirmwareVersion,
                mGroupID, mLocationID, mOwnerID, mProductID, mVendorID);
    }
}
