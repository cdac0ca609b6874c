/*
 * Pairs the empty Wi-Fi firmware request payload with the DEVICE_GET_WIFI_FIRMWARE message type.
 * Passing null, or using the no-argument constructor, stores a fresh empty payload, so getPayload
 * never returns null.
 */
package com.qualeno.core.structle;

public final class Device$GetWifiFirmwareMessage extends Message {
    private final Device$GetWifiFirmware payload;

    public Device$GetWifiFirmwareMessage() {
        this((Device$GetWifiFirmware)null);
    }

    public Device$GetWifiFirmwareMessage(Device$GetWifiFirmware payload) {
        this.payload = (payload == null ? new Device$GetWifiFirmware() : payload);
    }

    public Device$GetWifiFirmware getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_GET_WIFI_FIRMWARE;
    }
}
