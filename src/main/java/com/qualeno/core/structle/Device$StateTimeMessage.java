/*
 * Wraps a Device$StateTime payload as a Message of type DEVICE_STATE_TIME. A null argument becomes
 * a payload whose time is zero.
 */
package com.qualeno.core.structle;

public final class Device$StateTimeMessage extends Message {
    private final Device$StateTime payload;

    public Device$StateTimeMessage() {
        this(null);
    }

    public Device$StateTimeMessage(Device$StateTime payload) {
        this.payload = (payload == null) ? new Device$StateTime() : payload;
    }

    public final Device$StateTime getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_TIME;
    }
}
