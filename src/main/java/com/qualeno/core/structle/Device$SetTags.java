/*
 * Eight-byte payload holding one tags value, written and read as a single long with no checks; a
 * default instance holds 0.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$SetTags extends Structle {
    public static final int SIZE = 8;
    private long tags;

    public Device$SetTags() {
    }

    public Device$SetTags(long tags) {
        this.tags = tags;
    }

    public long getTags() {
        return tags;
    }

    public String toString() {
        return String.format("[%d]", new Object[] {Long.valueOf(tags)});
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void put(ByteBuffer buffer) {
        buffer.putLong(tags);
    }

    @Override
    public void get(ByteBuffer buffer) {
        // Consumes exactly the 8 bytes that getSize reports.
        tags = buffer.getLong();
    }
}
