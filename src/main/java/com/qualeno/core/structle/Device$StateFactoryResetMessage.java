/*
 * Wraps an empty Device$StateFactoryReset payload under the DEVICE_STATE_FACTORY_RESET type; since
 * the payload has no data, the type alone distinguishes this message.
 */
package com.qualeno.core.structle;

public final class Device$StateFactoryResetMessage extends Message {
    private final Device$StateFactoryReset payload;

    public Device$StateFactoryResetMessage() {
        this(null);
    }

    /**
     * Null is replaced by a new empty payload, so getPayload always returns an object even though
     * it holds nothing.
     */
    public Device$StateFactoryResetMessage(Device$StateFactoryReset reset) {
        this.payload = reset == null ? new Device$StateFactoryReset() : reset;
    }

    public final Device$StateFactoryReset getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_FACTORY_RESET;
    }
}
