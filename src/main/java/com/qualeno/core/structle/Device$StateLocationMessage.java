/*
 * Wraps a Device$StateLocation payload under the DEVICE_STATE_LOCATION type; null becomes a zeroed
 * identifier with an empty label.
 */
package com.qualeno.core.structle;

public final class Device$StateLocationMessage extends Message {
    private final Device$StateLocation payload;

    public Device$StateLocationMessage() {
        this(null);
    }

    public Device$StateLocationMessage(Device$StateLocation location) {
        this.payload = location == null ? new Device$StateLocation() : location;
    }

    public final Device$StateLocation getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_LOCATION;
    }
}
