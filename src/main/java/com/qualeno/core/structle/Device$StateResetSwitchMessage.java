/*
 * Wraps a Device$StateResetSwitch payload as a Message of type DEVICE_STATE_RESET_SWITCH. A null
 * payload is replaced by a new default instance, so getPayload never returns null.
 */
package com.qualeno.core.structle;

public final class Device$StateResetSwitchMessage extends Message {
    private final Device$StateResetSwitch payload;

    public Device$StateResetSwitchMessage() {
        this(null);
    }

    public Device$StateResetSwitchMessage(Device$StateResetSwitch payload) {
        this.payload = (payload == null) ? new Device$StateResetSwitch() : payload;
    }

    public final Device$StateResetSwitch getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_RESET_SWITCH;
    }
}
