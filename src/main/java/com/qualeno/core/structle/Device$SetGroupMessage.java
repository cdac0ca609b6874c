/*
 * Pairs the group payload with the DEVICE_SET_GROUP message type. A null argument is replaced by a
 * default payload with a zeroed group and an empty label.
 */
package com.qualeno.core.structle;

public final class Device$SetGroupMessage extends Message {
    private final Device$SetGroup payload;

    public Device$SetGroupMessage() {
        this((Device$SetGroup)null);
    }

    public Device$SetGroupMessage(Device$SetGroup payload) {
        this.payload = (payload == null ? new Device$SetGroup() : payload);
    }

    public Device$SetGroup getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_SET_GROUP;
    }
}
