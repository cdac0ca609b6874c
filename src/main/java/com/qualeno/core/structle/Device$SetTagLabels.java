/*
 * Payload of an 8-byte tags value followed by a label bounded to 32 characters. put and get both
 * take tags first, so the two orders must stay matched.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$SetTagLabels extends Structle {
    /**
     * 40 = 8 bytes for the long + 32 for the label.
     */
    public static final int SIZE = 40;
    public static final int LABEL_MAX_LENGTH = 32;
    private long tags;
    private String label;

    public Device$SetTagLabels() {
        this.label = "";
    }

    public Device$SetTagLabels(long tags, String label) {
        this.tags = tags;
        // A label over 32 characters keeps its first 32. A null label throws NullPointerException.
        // tags is stored as given.
        this.label = label.length() > LABEL_MAX_LENGTH ? label.substring(0, LABEL_MAX_LENGTH) : label;
    }

    public long getTags() {
        return tags;
    }

    public String getLabel() {
        return label;
    }

    public String toString() {
        return String.format("[%d, %s]", new Object[] {Long.valueOf(tags), label});
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void put(ByteBuffer buffer) {
        buffer.putLong(tags);
        putString(buffer, LABEL_MAX_LENGTH, label);
    }

    @Override
    public void get(ByteBuffer buffer) {
        // Must read the long before the label, mirroring put, or both fields come out garbled.
        tags = buffer.getLong();
        label = getString(buffer, LABEL_MAX_LENGTH);
    }
}
