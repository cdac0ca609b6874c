/*
 * Holds a single 64-bit time value that is written and read as one long, so the payload is always
 * 8 bytes. The no-argument constructor starts it at 0.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateTime extends Structle {
    public static final int SIZE = 8;
    private long time;

    public Device$StateTime() {
        this.time = 0;
    }

    public Device$StateTime(long time) {
        this.time = time;
    }

    public final long getTime() {
        return this.time;
    }

    public final String toString() {
        return String.format("[%d]", new Object[]{Long.valueOf(this.time)});
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        buffer.putLong(this.time);
    }

    public final void get(ByteBuffer buffer) {
        this.time = buffer.getLong();
    }
}
