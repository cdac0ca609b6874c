/*
 * Two-byte payload holding a level, written as a short.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$SetPower extends Structle {
    public static final int SIZE = 2;
    private int level;

    public Device$SetPower() {
    }

    public Device$SetPower(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public String toString() {
        return String.format("[%d]", new Object[] {Integer.valueOf(level)});
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void put(ByteBuffer buffer) {
        // The cast keeps only the low 16 bits. For example, 70000 is written as 4464 and reads
        // back as 4464, and -1 is written as 0xFFFF and reads back as 65535.
        buffer.putShort((short) level);
    }

    @Override
    public void get(ByteBuffer buffer) {
        // level is an unsigned 16-bit value
        level = buffer.getShort() & 0xffff;
    }
}
