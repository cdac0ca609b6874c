/*
 * Pairs a Device$SetTime payload with the DEVICE_SET_TIME type; the no-arg constructor passes
 * null, which the main constructor replaces with a zeroed payload so getPayload never returns
 * null.
 */
package com.qualeno.core.structle;

public final class Device$SetTimeMessage extends Message {
    private final Device$SetTime payload;

    public Device$SetTimeMessage() {
        this(null);
    }

    public Device$SetTimeMessage(Device$SetTime time) {
        this.payload = time == null ? new Device$SetTime() : time;
    }

    public final Device$SetTime getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_SET_TIME;
    }
}
