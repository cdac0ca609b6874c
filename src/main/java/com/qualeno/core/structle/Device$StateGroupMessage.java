/*
 * Wraps a Device$StateGroup payload under the DEVICE_STATE_GROUP type; null yields a payload with
 * a zeroed identifier and empty label.
 */
package com.qualeno.core.structle;

public final class Device$StateGroupMessage extends Message {
    private final Device$StateGroup payload;

    public Device$StateGroupMessage() {
        this(null);
    }

    public Device$StateGroupMessage(Device$StateGroup group) {
        this.payload = group == null ? new Device$StateGroup() : group;
    }

    public final Device$StateGroup getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_GROUP;
    }
}
