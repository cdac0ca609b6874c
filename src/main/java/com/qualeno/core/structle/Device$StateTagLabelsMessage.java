/*
 * Wraps a Device$StateTagLabels payload as a Message of type DEVICE_STATE_TAG_LABELS. A null
 * argument is replaced by a default payload with an empty label.
 */
package com.qualeno.core.structle;

public final class Device$StateTagLabelsMessage extends Message {
    private final Device$StateTagLabels payload;

    public Device$StateTagLabelsMessage() {
        this(null);
    }

    public Device$StateTagLabelsMessage(Device$StateTagLabels payload) {
        this.payload = (payload == null) ? new Device$StateTagLabels() : payload;
    }

    public final Device$StateTagLabels getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_TAG_LABELS;
    }
}
