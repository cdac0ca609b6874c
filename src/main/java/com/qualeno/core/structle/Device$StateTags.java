/*
 * Holds a single 64-bit tags value that is written and read as one long, so the payload is always
 * 8 bytes. The no-argument constructor starts it at 0.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateTags extends Structle {
    public static final int SIZE = 8;
    private long tags;

    public Device$StateTags() {
        this.tags = 0;
    }

    public Device$StateTags(long tags) {
        this.tags = tags;
    }

    public final long getTags() {
        return this.tags;
    }

    public final String toString() {
        return String.format("[%d]", new Object[]{Long.valueOf(this.tags)});
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        buffer.putLong(this.tags);
    }

    public final void get(ByteBuffer buffer) {
        this.tags = buffer.getLong();
    }
}
