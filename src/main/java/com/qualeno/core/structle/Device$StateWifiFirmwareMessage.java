/*
 * Wraps a Device$StateWifiFirmware payload as a Message of type DEVICE_STATE_WIFI_FIRMWARE. A null
 * argument is replaced by a default payload whose build, install and version are zero.
 */
package com.qualeno.core.structle;

public final class Device$StateWifiFirmwareMessage extends Message {
    private final Device$StateWifiFirmware payload;

    public Device$StateWifiFirmwareMessage() {
        this(null);
    }

    public Device$StateWifiFirmwareMessage(Device$StateWifiFirmware payload) {
        this.payload = (payload == null) ? new Device$StateWifiFirmware() : payload;
    }

    public final Device$StateWifiFirmware getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_WIFI_FIRMWARE;
    }
}
