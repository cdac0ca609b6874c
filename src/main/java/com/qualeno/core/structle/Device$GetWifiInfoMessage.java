/*
 * Pairs the empty Wi-Fi info request payload with the DEVICE_GET_WIFI_INFO message type. A null
 * constructor argument is replaced by a new empty payload, so getPayload never returns null.
 */
package com.qualeno.core.structle;

public final class Device$GetWifiInfoMessage extends Message {
    private final Device$GetWifiInfo payload;

    public Device$GetWifiInfoMessage() {
        this((Device$GetWifiInfo)null);
    }

    public Device$GetWifiInfoMessage(Device$GetWifiInfo payload) {
        this.payload = (payload == null ? new Device$GetWifiInfo() : payload);
    }

    public Device$GetWifiInfo getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_GET_WIFI_INFO;
    }
}
