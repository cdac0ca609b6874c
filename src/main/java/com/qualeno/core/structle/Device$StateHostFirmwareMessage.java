/*
 * Wraps a Device$StateHostFirmware payload under the DEVICE_STATE_HOST_FIRMWARE type; a null
 * argument becomes a zeroed payload whose version string is 0.0.
 */
package com.qualeno.core.structle;

public final class Device$StateHostFirmwareMessage extends Message {
    private final Device$StateHostFirmware payload;

    public Device$StateHostFirmwareMessage() {
        this(null);
    }

    public Device$StateHostFirmwareMessage(Device$StateHostFirmware firmware) {
        this.payload = firmware == null ? new Device$StateHostFirmware() : firmware;
    }

    public final Device$StateHostFirmware getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_HOST_FIRMWARE;
    }
}
