/*
 * One-byte payload holding a single on flag; put writes 1 for true and 0 for false, and getSize
 * reports that one byte.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$SetDummyLoad extends Structle {
    public static final int SIZE = 1;
    private boolean on;

    public Device$SetDummyLoad() {
    }

    public Device$SetDummyLoad(boolean on) {
        this.on = on;
    }

    public boolean getOn() {
        return on;
    }

    public String toString() {
        return String.format("[%b]", new Object[] {Boolean.valueOf(on)});
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void put(ByteBuffer buffer) {
        buffer.put(on ? (byte) 1 : (byte) 0);
    }

    @Override
    public void get(ByteBuffer buffer) {
        // Any nonzero byte reads as true, so a stored 2 comes back as on.
        on = buffer.get() != 0;
    }
}
