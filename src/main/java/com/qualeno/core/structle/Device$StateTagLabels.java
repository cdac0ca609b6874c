/*
 * Pairs a 64-bit tags value with a label of at most 32 characters in a 40-byte payload. The layout
 * is 8 bytes for the tags followed by a 32-byte string field, written and read through the base
 * class's string helpers. The no-argument constructor starts with tags 0 and an empty label.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateTagLabels extends Structle {
    public static final int LABEL_MAX_LENGTH = 32;
    public static final int SIZE = 40;
    private long tags;
    private String label;

    public Device$StateTagLabels() {
        this.label = "";
    }

    public Device$StateTagLabels(long tags, String label) {
        this.tags = tags;
        // Labels over 32 characters are cut, so a 40-character label keeps only its first 32. A
        // null label throws NullPointerException at length().
        this.label = (label.length() > LABEL_MAX_LENGTH) ? label.substring(0, LABEL_MAX_LENGTH) : label;
    }

    public final long getTags() {
        return this.tags;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String toString() {
        return String.format("[%d, %s]", new Object[]{Long.valueOf(this.tags), this.label});
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        buffer.putLong(this.tags);
        // The 32 passed here sets the width of the string field, which together with the 8-byte
        // long gives SIZE 40.
        putString(buffer, LABEL_MAX_LENGTH, this.label);
    }

    public final void get(ByteBuffer buffer) {
        this.tags = buffer.getLong();
        this.label = getString(buffer, LABEL_MAX_LENGTH);
    }
}
