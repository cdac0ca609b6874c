/*
 * Wraps a Device$StateService payload as a Message of type DEVICE_STATE_SERVICE. When given null
 * it makes a default payload, so getPayload is never null.
 */
package com.qualeno.core.structle;

public final class Device$StateServiceMessage extends Message {
    private final Device$StateService payload;

    public Device$StateServiceMessage() {
        this(null);
    }

    public Device$StateServiceMessage(Device$StateService payload) {
        this.payload = (payload == null) ? new Device$StateService() : payload;
    }

    public final Device$StateService getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_SERVICE;
    }
}
