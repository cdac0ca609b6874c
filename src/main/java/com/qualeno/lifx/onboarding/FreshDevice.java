package com.qualeno.lifx.onboarding;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A bulb that is not set up yet, known by the Wi-Fi network it offers for its set-up.
 */
public class FreshDevice implements Parcelable {

    /**
     * Set-up networks carry the maker's name, as the one OnboardingService knows the password of.
     */
    private static final String SETUP_NETWORK_PREFIX = "LIFX";

    public final String ssid;

    public FreshDevice(String ssid) {
        this.ssid = ssid;
    }

    public FreshDevice(ScanResult scanResult) {
        this(scanResult.SSID);
    }

    /**
     * Whether the phone is on a bulb's set-up network. WifiInfo quotes names that decode as UTF-8.
     */
    public static boolean isFreshDevice(WifiInfo info) {
        return info != null && info.getSSID() != null
                && info.getSSID().replace("\"", "").startsWith(SETUP_NETWORK_PREFIX);
    }

    /**
     * Whether a network the phone sees is a bulb's set-up network.
     */
    public static boolean isFreshDevice(ScanResult scanResult) {
        return scanResult.SSID != null && scanResult.SSID.startsWith(SETUP_NETWORK_PREFIX);
    }

    public boolean isConnectedTo(WifiInfo info) {
        return info != null && (("\"" + ssid + "\"").equals(info.getSSID()) || ssid.equals(info.getSSID()));
    }

    /**
     * Has the phone forget the set-up network, once it is done with the device.
     */
    public void forget(Context context) {
        WifiConnection.forgetNetwork(context, ssid);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FreshDevice && ssid.equals(((FreshDevice) o).ssid);
    }

    @Override
    public int hashCode() {
        return ssid.hashCode();
    }

    @Override
    public String toString() {
        return ssid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
    }

    public static final Creator<FreshDevice> CREATOR = new Creator<FreshDevice>() {
        @Override
        public FreshDevice createFromParcel(Parcel source) {
            return new FreshDevice(source.readString());
        }

        @Override
        public FreshDevice[] newArray(int size) {
            return new FreshDevice[size];
        }
    };
}
