package com.qualeno.core.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fetches the states of the devices in the user's cloud account, keeps the last list in the
 * configuration store, and reports each successful fetch to its listeners.
 */
public class CloudDeviceService {

    /**
     * Told of every list of device states that the cloud returned.
     */
    public interface CloudDeviceStateListener {
        void onDeviceStatesReceived(List<CloudDeviceInfo> deviceStates);
    }

    /**
     * Told of the outcome of one {@link #getDevices(String, CloudDeviceStateCallback)} call.
     */
    public interface CloudDeviceStateCallback {
        void onCloudDeviceStatesRequestCompleted(List<CloudDeviceInfo> deviceStates, CloudError error);
    }

    /**
     * One device of the account, as the cloud knows it.
     */
    public static class CloudDeviceInfo {

        @SerializedName("serial_number")
        private String mSerialNumber;

        @SerializedName("shard_host")
        private String mShardHost;

        /**
         * Null when the device is not registered to the account.
         */
        @SerializedName("registered_at")
        private Long mRegisteredAt;

        @SerializedName("state")
        private CloudDeviceState mState;

        /**
         * The 12 hex digits of the device's serial number.
         */
        public String getSerialNumber() {
            return mSerialNumber;
        }

        public String getShardHost() {
            return mShardHost;
        }

        public Long getRegisteredAt() {
            return mRegisteredAt;
        }

        /**
         * The last state the cloud saw, or null when it has none.
         */
        public CloudDeviceState getState() {
            return mState;
        }
    }

    /**
     * The last state of a device that the cloud saw.
     */
    public static class CloudDeviceState {

        @SerializedName("label")
        private String mLabel;

        /**
         * "on" or "off".
         */
        @SerializedName("power")
        private String mPower;

        /**
         * From 0 to 1.
         */
        @SerializedName("brightness")
        private Double mBrightness;

        @SerializedName("color")
        private CloudDeviceColor mColor;

        @SerializedName("location")
        private CloudGroup mLocation;

        @SerializedName("group")
        private CloudGroup mGroup;

        @SerializedName("owner")
        private CloudGroup mOwner;

        @SerializedName("firmware")
        private CloudFirmwareCollection mFirmware;

        @SerializedName("product")
        private CloudProductInfo mProductInfo;

        public String getLabel() {
            return mLabel;
        }

        public String getPower() {
            return mPower;
        }

        public Double getBrightness() {
            return mBrightness;
        }

        public CloudDeviceColor getColor() {
            return mColor;
        }

        public CloudGroup getLocation() {
            return mLocation;
        }

        public CloudGroup getGroup() {
            return mGroup;
        }

        public CloudGroup getOwner() {
            return mOwner;
        }

        public CloudFirmwareCollection getFirmware() {
            return mFirmware;
        }

        public CloudProductInfo getProductInfo() {
            return mProductInfo;
        }
    }

    /**
     * The colour of a device. Its brightness is in {@link CloudDeviceState#getBrightness()}.
     */
    public static class CloudDeviceColor {

        /**
         * From 0 to 360.
         */
        @SerializedName("hue")
        private Double mHue;

        /**
         * From 0 to 1.
         */
        @SerializedName("saturation")
        private Double mSaturation;

        @SerializedName("kelvin")
        private Integer mKelvin;

        public Double getHue() {
            return mHue;
        }

        public Double getSaturation() {
            return mSaturation;
        }

        public Integer getKelvin() {
            return mKelvin;
        }
    }

    /**
     * A location, group or owner of a device.
     */
    public static class CloudGroup {

        /**
         * 32 hex digits, or 36 characters with dashes.
         */
        @SerializedName("luid")
        private String mLuid;

        @SerializedName("name")
        private String mName;

        /**
         * In nanoseconds since the epoch.
         */
        @SerializedName("updated_at")
        private Long mUpdatedAt;

        public String getLuid() {
            return mLuid;
        }

        public String getName() {
            return mName;
        }

        public Long getUpdatedAt() {
            return mUpdatedAt;
        }
    }

    /**
     * The firmware of one chip of a device.
     */
    public static class CloudFirmware {

        /**
         * "major.minor".
         */
        @SerializedName("version")
        private String mVersion;

        public String getVersion() {
            return mVersion;
        }
    }

    /**
     * The firmware of a device's host and wifi chips.
     */
    public static class CloudFirmwareCollection {

        @SerializedName("host")
        private CloudFirmware mHost;

        @SerializedName("wifi")
        private CloudFirmware mWifi;

        public CloudFirmware getHost() {
            return mHost;
        }

        public CloudFirmware getWifi() {
            return mWifi;
        }
    }

    /**
     * The vendor and product of a device.
     */
    public static class CloudProductInfo {

        @SerializedName("vendor_id")
        private Long mVendorID;

        @SerializedName("product_id")
        private Long mProductID;

        public Long getVendorID() {
            return mVendorID;
        }

        public Long getProductID() {
            return mProductID;
        }
    }

    private final CloudConfigurationStore mStore;

    private final CloudRequestManager mRequestManager;

    private final List<CloudDeviceStateListener> mListeners = new CopyOnWriteArrayList<>();

    public CloudDeviceService(CloudConfigurationStore store) {
        mStore = store;
        mRequestManager = new CloudRequestManager(store);
    }

    public void addListener(CloudDeviceStateListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Fetches the account's devices on a new thread and returns at once. On success the reply is
     * kept in the configuration store and every listener is told of the list. The callback, if
     * any, is then told of the outcome on that thread: the list, or null and the error.
     *
     * @param token    The user's token.
     * @param callback Told of the outcome; may be null.
     */
    public void getDevices(final String token, final CloudDeviceStateCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mRequestManager.makeRequest("GET", "devices/v2", null, token, new CloudRequestManager.ResponseHandler<List<CloudDeviceInfo>>() {
                    @Override
                    public void onComplete(List<CloudDeviceInfo> deviceStates, CloudError error) {
                        if (error == null) {
                            for (CloudDeviceStateListener listener : mListeners) {
                                listener.onDeviceStatesReceived(deviceStates);
                            }
                        } else {
                            Log.w("Fetching the cloud devices failed: %s", error);
                        }
                        if (callback != null) {
                            callback.onCloudDeviceStatesRequestCompleted(deviceStates, error);
                        }
                    }

                    @Override
                    public List<CloudDeviceInfo> onParse(String body) {
                        // Parsed first, so that only a readable list is kept for later.
                        List<CloudDeviceInfo> deviceStates = parseDevices(body);
                        mStore.storeUserDevices(body);
                        return deviceStates;
                    }
                });
            }
        }).start();
    }

    /**
     * The devices of the last successful fetch, from the configuration store. Never null: empty
     * when nothing was kept or what was kept cannot be read.
     */
    public List<CloudDeviceInfo> getCachedDeviceStates() {
        String json = mStore.retrieveUserDevices();
        if (json != null) {
            try {
                return parseDevices(json);
            } catch (JsonParseException e) {
                Log.w(e, "The cached cloud devices cannot be read");
            }
        }
        return new ArrayList<>();
    }

    /**
     * Reads a JSON array of devices. An empty body gives an empty list.
     */
    final List<CloudDeviceInfo> parseDevices(String json) {
        Type listType = new TypeToken<ArrayList<CloudDeviceInfo>>(){}.getType();
        List<CloudDeviceInfo> deviceStates = new Gson().fromJson(json, listType);
        return deviceStates == null ? new ArrayList<CloudDeviceInfo>() : deviceStates;
    }
}
