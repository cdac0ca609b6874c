/*
 * Wraps a Device$StateLabel payload under the DEVICE_STATE_LABEL type; a null argument becomes a
 * payload with an empty label.
 */
package com.qualeno.core.structle;

public final class Device$StateLabelMessage extends Message {
    private final Device$StateLabel payload;

    public Device$StateLabelMessage() {
        this(null);
    }

    public Device$StateLabelMessage(Device$StateLabel label) {
        this.payload = label == null ? new Device$StateLabel() : label;
    }

    public final Device$StateLabel getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_LABEL;
    }
}
