/*
 * Holds one time value as a signed 64-bit long and moves it to and from a ByteBuffer as exactly 8
 * bytes, which is what SIZE reports; get overwrites the field in place, so a default instance
 * starts at 0 until filled.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$SetTime extends Structle {
    public static final int SIZE = 8;

    private long time;

    public Device$SetTime() {
    }

    public Device$SetTime(long time) {
        this.time = time;
    }

    public final long getTime() {
        return this.time;
    }

    public final String toString() {
        return String.format("[%d]", this.time);
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        // Uses the buffer's current byte order, so put and get must run against buffers with the
        // same order for the value to round-trip.
        buffer.putLong(this.time);
    }

    public final void get(ByteBuffer buffer) {
        this.time = buffer.getLong();
    }
}
