/*
 * Pairs the power-level payload with the DEVICE_SET_POWER message type. A null argument is
 * replaced by a default payload with level 0.
 */
package com.qualeno.core.structle;

public final class Device$SetPowerMessage extends Message {
    private final Device$SetPower payload;

    public Device$SetPowerMessage() {
        this((Device$SetPower)null);
    }

    public Device$SetPowerMessage(Device$SetPower payload) {
        this.payload = (payload == null ? new Device$SetPower() : payload);
    }

    public Device$SetPower getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_SET_POWER;
    }
}
