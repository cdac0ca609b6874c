/*
 * Pairs the empty version-request payload with the DEVICE_GET_VERSION message type. A null payload
 * is replaced by a fresh instance, so getPayload never returns null.
 */
package com.qualeno.core.structle;

public final class Device$GetVersionMessage extends Message {
    private final Device$GetVersion payload;

    public Device$GetVersionMessage() {
        this((Device$GetVersion)null);
    }

    public Device$GetVersionMessage(Device$GetVersion payload) {
        this.payload = (payload == null ? new Device$GetVersion() : payload);
    }

    public Device$GetVersion getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_GET_VERSION;
    }
}
