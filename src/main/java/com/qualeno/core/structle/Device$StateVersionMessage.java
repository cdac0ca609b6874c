/*
 * Wraps a Device$StateVersion payload as a Message of type DEVICE_STATE_VERSION. A null argument
 * becomes a payload with all three fields zero.
 */
package com.qualeno.core.structle;

public final class Device$StateVersionMessage extends Message {
    private final Device$StateVersion payload;

    public Device$StateVersionMessage() {
        this(null);
    }

    public Device$StateVersionMessage(Device$StateVersion payload) {
        this.payload = (payload == null) ? new Device$StateVersion() : payload;
    }

    public final Device$StateVersion getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_VERSION;
    }
}
