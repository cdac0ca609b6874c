/*
 * Pairs the label payload with the DEVICE_SET_LABEL message type. A null argument is replaced by a
 * payload with an empty label, so getPayload never returns null.
 */
package com.qualeno.core.structle;

public final class Device$SetLabelMessage extends Message {
    private final Device$SetLabel payload;

    public Device$SetLabelMessage() {
        this((Device$SetLabel)null);
    }

    public Device$SetLabelMessage(Device$SetLabel payload) {
        this.payload = (payload == null ? new Device$SetLabel() : payload);
    }

    public Device$SetLabel getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_SET_LABEL;
    }
}
