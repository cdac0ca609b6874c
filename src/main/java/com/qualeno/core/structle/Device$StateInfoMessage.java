/*
 * Wraps a Device$StateInfo payload under the DEVICE_STATE_INFO type; null becomes a payload with
 * all three values at 0.
 */
package com.qualeno.core.structle;

public final class Device$StateInfoMessage extends Message {
    private final Device$StateInfo payload;

    public Device$StateInfoMessage() {
        this(null);
    }

    public Device$StateInfoMessage(Device$StateInfo info) {
        this.payload = info == null ? new Device$StateInfo() : info;
    }

    public final Device$StateInfo getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_INFO;
    }
}
