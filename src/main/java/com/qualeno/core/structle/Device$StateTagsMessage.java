/*
 * Wraps a Device$StateTags payload as a Message of type DEVICE_STATE_TAGS. A null argument becomes
 * a payload whose tags are zero.
 */
package com.qualeno.core.structle;

public final class Device$StateTagsMessage extends Message {
    private final Device$StateTags payload;

    public Device$StateTagsMessage() {
        this(null);
    }

    public Device$StateTagsMessage(Device$StateTags payload) {
        this.payload = (payload == null) ? new Device$StateTags() : payload;
    }

    public final Device$StateTags getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_TAGS;
    }
}
