/*
 * Wraps a Device$StateDummyLoad payload under the DEVICE_STATE_DUMMY_LOAD type, building a default
 * payload when none is given so getPayload is never null.
 */
package com.qualeno.core.structle;

public final class Device$StateDummyLoadMessage extends Message {
    private final Device$StateDummyLoad payload;

    public Device$StateDummyLoadMessage() {
        this(null);
    }

    /**
     * A null argument yields a fresh payload whose flag is false.
     */
    public Device$StateDummyLoadMessage(Device$StateDummyLoad load) {
        this.payload = load == null ? new Device$StateDummyLoad() : load;
    }

    public final Device$StateDummyLoad getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_DUMMY_LOAD;
    }
}
