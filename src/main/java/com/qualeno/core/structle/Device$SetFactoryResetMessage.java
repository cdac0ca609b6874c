/*
 * Pairs the empty factory-reset payload with the DEVICE_SET_FACTORY_RESET message type. A null
 * argument, or the no-argument constructor, stores a fresh empty payload, so getPayload never
 * returns null.
 */
package com.qualeno.core.structle;

public final class Device$SetFactoryResetMessage extends Message {
    private final Device$SetFactoryReset payload;

    public Device$SetFactoryResetMessage() {
        this((Device$SetFactoryReset)null);
    }

    public Device$SetFactoryResetMessage(Device$SetFactoryReset payload) {
        this.payload = (payload == null ? new Device$SetFactoryReset() : payload);
    }

    public Device$SetFactoryReset getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_SET_FACTORY_RESET;
    }
}
