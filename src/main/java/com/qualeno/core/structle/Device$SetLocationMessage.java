/*
 * Pairs the location payload with the DEVICE_SET_LOCATION message type. A null argument is
 * replaced by a default payload with a zeroed id and an empty label.
 */
package com.qualeno.core.structle;

public final class Device$SetLocationMessage extends Message {
    private final Device$SetLocation payload;

    public Device$SetLocationMessage() {
        this((Device$SetLocation)null);
    }

    public Device$SetLocationMessage(Device$SetLocation payload) {
        this.payload = (payload == null ? new Device$SetLocation() : payload);
    }

    public Device$SetLocation getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_SET_LOCATION;
    }
}
