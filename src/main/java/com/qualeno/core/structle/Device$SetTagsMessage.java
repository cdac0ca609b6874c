/*
 * Pairs the tags payload with the DEVICE_SET_TAGS message type. A null argument is replaced by a
 * default payload with tags 0.
 */
package com.qualeno.core.structle;

public final class Device$SetTagsMessage extends Message {
    private final Device$SetTags payload;

    public Device$SetTagsMessage() {
        this((Device$SetTags)null);
    }

    public Device$SetTagsMessage(Device$SetTags payload) {
        this.payload = (payload == null ? new Device$SetTags() : payload);
    }

    public Device$SetTags getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_SET_TAGS;
    }
}
