/*
 * Wraps a Device$StateWifiInfo payload as a Message of type DEVICE_STATE_WIFI_INFO. A null
 * argument becomes a default payload with every field zero.
 */
package com.qualeno.core.structle;

public final class Device$StateWifiInfoMessage extends Message {
    private final Device$StateWifiInfo payload;

    public Device$StateWifiInfoMessage() {
        this(null);
    }

    public Device$StateWifiInfoMessage(Device$StateWifiInfo payload) {
        this.payload = (payload == null) ? new Device$StateWifiInfo() : payload;
    }

    public final Device$StateWifiInfo getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_WIFI_INFO;
    }
}
