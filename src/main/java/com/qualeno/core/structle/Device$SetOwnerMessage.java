/*
 * Pairs the owner payload with the DEVICE_SET_OWNER message type. A null argument is replaced by a
 * default payload with a zeroed id and an empty label.
 */
package com.qualeno.core.structle;

public final class Device$SetOwnerMessage extends Message {
    private final Device$SetOwner payload;

    public Device$SetOwnerMessage() {
        this((Device$SetOwner)null);
    }

    public Device$SetOwnerMessage(Device$SetOwner payload) {
        this.payload = (payload == null ? new Device$SetOwner() : payload);
    }

    public Device$SetOwner getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_SET_OWNER;
    }
}
