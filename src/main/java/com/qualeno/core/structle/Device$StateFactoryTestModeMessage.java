/*
 * Wraps a Device$StateFactoryTestMode payload under the DEVICE_STATE_FACTORY_TEST_MODE type,
 * substituting a default payload when given null.
 */
package com.qualeno.core.structle;

public final class Device$StateFactoryTestModeMessage extends Message {
    private final Device$StateFactoryTestMode payload;

    public Device$StateFactoryTestModeMessage() {
        this(null);
    }

    /**
     * With null, both flags of the substituted payload start false.
     */
    public Device$StateFactoryTestModeMessage(Device$StateFactoryTestMode mode) {
        this.payload = mode == null ? new Device$StateFactoryTestMode() : mode;
    }

    public final Device$StateFactoryTestMode getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_FACTORY_TEST_MODE;
    }
}
