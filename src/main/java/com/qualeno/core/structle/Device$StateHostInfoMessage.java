/*
 * Wraps a Device$StateHostInfo payload under the DEVICE_STATE_HOST_INFO type, supplying an
 * all-zero payload when given null.
 */
package com.qualeno.core.structle;

public final class Device$StateHostInfoMessage extends Message {
    private final Device$StateHostInfo payload;

    public Device$StateHostInfoMessage() {
        this(null);
    }

    public Device$StateHostInfoMessage(Device$StateHostInfo info) {
        this.payload = info == null ? new Device$StateHostInfo() : info;
    }

    public final Device$StateHostInfo getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_HOST_INFO;
    }
}
