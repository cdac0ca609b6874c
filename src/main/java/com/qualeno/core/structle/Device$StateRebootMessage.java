/*
 * Wraps an empty Device$StateReboot payload under the DEVICE_STATE_REBOOT type; null is replaced
 * by a new empty payload so getPayload is never null.
 */
package com.qualeno.core.structle;

public final class Device$StateRebootMessage extends Message {
    private final Device$StateReboot payload;

    public Device$StateRebootMessage() {
        this(null);
    }

    public Device$StateRebootMessage(Device$StateReboot reboot) {
        this.payload = reboot == null ? new Device$StateReboot() : reboot;
    }

    public final Device$StateReboot getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_REBOOT;
    }
}
