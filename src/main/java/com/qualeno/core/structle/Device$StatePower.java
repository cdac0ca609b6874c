/*
 * Holds an unsigned 16-bit power level in an int and serializes it as 2 bytes.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StatePower extends Structle {
    public static final int SIZE = 2;
    private int level;

    public Device$StatePower() {
    }

    public Device$StatePower(int level) {
        this.level = level;
    }

    public final int getLevel() {
        return this.level;
    }

    public final String toString() {
        return String.format("[%d]", this.level);
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        // Only the low 16 bits are written: 65535 round-trips, while 70000 is written as 4464 and
        // get reads back 4464.
        buffer.putShort((short) this.level);
    }

    public final void get(ByteBuffer buffer) {
        this.level = buffer.getShort() & 0xFFFF;
    }
}
