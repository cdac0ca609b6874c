/*
 * Holds one unsigned 32-bit voltage reading in a long and serializes it as exactly 4 bytes.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateMcuRailVoltage extends Structle {
    public static final int SIZE = 4;

    private long voltage;

    public Device$StateMcuRailVoltage() {
    }

    public Device$StateMcuRailVoltage(long voltage) {
        this.voltage = voltage;
    }

    public final long getVoltage() {
        return this.voltage;
    }

    public final String toString() {
        return String.format("[%d]", this.voltage);
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        buffer.putInt((int) this.voltage);
    }

    public final void get(ByteBuffer buffer) {
        // The mask keeps the value unsigned: FF FF FF FF reads as 4294967295, not -1, and put
        // writes back the same low 32 bits.
        this.voltage = buffer.getInt() & 0xffffffffL;
    }
}
