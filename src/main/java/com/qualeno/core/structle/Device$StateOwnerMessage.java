/*
 * Wraps a Device$StateOwner payload under the DEVICE_STATE_OWNER type; null becomes a zeroed owner
 * with an empty label.
 */
package com.qualeno.core.structle;

public final class Device$StateOwnerMessage extends Message {
    private final Device$StateOwner payload;

    public Device$StateOwnerMessage() {
        this(null);
    }

    public Device$StateOwnerMessage(Device$StateOwner owner) {
        this.payload = owner == null ? new Device$StateOwner() : owner;
    }

    public final Device$StateOwner getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_OWNER;
    }
}
