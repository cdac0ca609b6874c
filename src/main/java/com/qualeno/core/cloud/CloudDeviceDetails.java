package com.qualeno.core.cloud;

import com.google.gson.annotations.SerializedName;

/**
 * The general message that is returned from a call to the internet regarding a device. What you get back here will be:
 * 1.) The Shard Host this device's cloud infrastructure lives on.
 * 2.) The Serial Number {@link LUID#getSerialNumber()} that the cloud used to identify the device.
 * 3.) The API Token for the device.
 * 4.) The date representing when the details were created.
 */
public class CloudDeviceDetails {

    /**
     * Gson fills these private fields from the JSON keys named in SerializedName. Renaming a field
     * is harmless, but changing a key string breaks parsing.
     */
    @SerializedName(value = "serial_number")
    private String mSerialNumber;

    @SerializedName(value = "token")
    private String mToken;

    @SerializedName(value = "shard_host")
    private String mShardHost;

    /**
     * Boxed Long, so the value is null when created_at is absent from the response.
     */
    @SerializedName(value = "created_at")
    private Long mCreatedAt;

    /**
     * The Serial Number ({@link LUID#getSerialNumber()}) that was matched to this device.
     * @return The serial number
     */
    public String getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * The API token for the device.
     * @return The API Token.
     */
    public String getToken() {
        return mToken;
    }

    /**
     * The address of the Shard Host server living on the internet.
     * @return The shard host.
     */
    public String getShardHost() {
        return mShardHost;
    }

    /**
     * The time these details were created in the cloud.
     * @return The creation date.
     */
    public Long getCreatedAt() {
        return mCreatedAt;
    }
}
