/*
 * Wraps a Device$StatePower payload under the DEVICE_STATE_POWER type, replacing a null argument
 * with a level-0 payload.
 */
package com.qualeno.core.structle;

public final class Device$StatePowerMessage extends Message {
    private final Device$StatePower payload;

    public Device$StatePowerMessage() {
        this(null);
    }

    public Device$StatePowerMessage(Device$StatePower power) {
        this.payload = power == null ? new Device$StatePower() : power;
    }

    public final Device$StatePower getPayload() {
        return this.payload;
    }

    @Override
    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_POWER;
    }
}
