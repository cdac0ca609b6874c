package com.qualeno.lifx.onboarding;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualeno.core.structle.Wifi;

/**
 * A Wi-Fi network a device can join. Known by its SSID: equals and compareTo both look at it
 * alone, so a sorted set keeps one entry per network however often the device reports it.
 */
public class AccessPoint implements Parcelable, Comparable<AccessPoint> {

    public final String ssid;
    public final Wifi.Security security;
    /**
     * The interface the device sees the network on; null for a network typed in by hand.
     */
    public final Wifi.Interface wifiInterface;

    public AccessPoint(String ssid, Wifi.Security security) {
        this(null, ssid, security);
    }

    /**
     * One network from a device's list of the networks it sees.
     */
    public AccessPoint(Wifi.StateAccessPoints state) {
        this(state.getInterface(), state.getSsid(), state.getSecurity());
    }

    private AccessPoint(Wifi.Interface wifiInterface, String ssid, Wifi.Security security) {
        this.wifiInterface = wifiInterface;
        this.ssid = ssid;
        this.security = security;
    }

    @Override
    public int compareTo(AccessPoint another) {
        return ssid.compareTo(another.ssid);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccessPoint && ssid.equals(((AccessPoint) o).ssid);
    }

    @Override
    public int hashCode() {
        return ssid.hashCode();
    }

    /**
     * The SSID, as list rows show it.
     */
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
        dest.writeString(security == null ? null : security.name());
        dest.writeString(wifiInterface == null ? null : wifiInterface.name());
    }

    public static final Creator<AccessPoint> CREATOR = new Creator<AccessPoint>() {
        @Override
        public AccessPoint createFromParcel(Parcel source) {
            String ssid = source.readString();
            String security = source.readString();
            String wifiInterface = source.readString();
            return new AccessPoint(wifiInterface == null ? null : Wifi.Interface.valueOf(wifiInterface),
                    ssid, security == null ? null : Wifi.Security.valueOf(security));
        }

        @Override
        public AccessPoint[] newArray(int size) {
            return new AccessPoint[size];
        }
    };
}
