/*
 * Pairs the empty reboot payload with the DEVICE_SET_REBOOT message type. A null argument is
 * replaced by a fresh empty payload, so getPayload never returns null.
 */
package com.qualeno.core.structle;

public final class Device$SetRebootMessage extends Message {
    private final Device$SetReboot payload;

    public Device$SetRebootMessage() {
        this((Device$SetReboot)null);
    }

    public Device$SetRebootMessage(Device$SetReboot payload) {
        this.payload = (payload == null ? new Device$SetReboot() : payload);
    }

    public Device$SetReboot getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_SET_REBOOT;
    }
}
