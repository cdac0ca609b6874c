/*
 * Pairs the dummy-load payload with the DEVICE_SET_DUMMY_LOAD message type. A null argument is
 * replaced by a default payload whose flag is false, so getPayload never returns null.
 */
package com.qualeno.core.structle;

public final class Device$SetDummyLoadMessage extends Message {
    private final Device$SetDummyLoad payload;

    public Device$SetDummyLoadMessage() {
        this((Device$SetDummyLoad)null);
    }

    public Device$SetDummyLoadMessage(Device$SetDummyLoad payload) {
        this.payload = (payload == null ? new Device$SetDummyLoad() : payload);
    }

    public Device$SetDummyLoad getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_SET_DUMMY_LOAD;
    }
}
