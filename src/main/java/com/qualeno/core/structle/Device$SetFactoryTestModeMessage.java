/*
 * Pairs the factory-test-mode payload with the DEVICE_SET_FACTORY_TEST_MODE message type. A null
 * argument is replaced by a default payload with the flag false, so getPayload never returns null
 * and callers can read it directly.
 */
package com.qualeno.core.structle;

public final class Device$SetFactoryTestModeMessage extends Message {
    private final Device$SetFactoryTestMode payload;

    public Device$SetFactoryTestModeMessage() {
        this((Device$SetFactoryTestMode)null);
    }

    public Device$SetFactoryTestModeMessage(Device$SetFactoryTestMode payload) {
        this.payload = (payload == null ? new Device$SetFactoryTestMode() : payload);
    }

    public Device$SetFactoryTestMode getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_SET_FACTORY_TEST_MODE;
    }
}
