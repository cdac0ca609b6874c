/*
 * Pairs the tag-label payload with the DEVICE_SET_TAG_LABELS message type. A null argument is
 * replaced by a default payload with tags 0 and an empty label.
 */
package com.qualeno.core.structle;

public final class Device$SetTagLabelsMessage extends Message {
    private final Device$SetTagLabels payload;

    public Device$SetTagLabelsMessage() {
        this((Device$SetTagLabels)null);
    }

    public Device$SetTagLabelsMessage(Device$SetTagLabels payload) {
        this.payload = (payload == null ? new Device$SetTagLabels() : payload);
    }

    public Device$SetTagLabels getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_SET_TAG_LABELS;
    }
}
