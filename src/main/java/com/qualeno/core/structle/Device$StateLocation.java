/*
 * Holds a 16-byte location identifier, a label and a 64-bit updatedAt value, serialized as raw
 * identifier bytes, then the label through putString and getString, then the long. SIZE 56 is 16 +
 * 32 + 8 and assumes the label helpers take LABEL_MAX_LENGTH bytes.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class Device$StateLocation extends Structle {
    public static final int LOCATION_SIZE = 16;
    public static final int LABEL_MAX_LENGTH = 32;
    public static final int SIZE = 56;

    private byte[] location;
    private String label;
    private long updatedAt;

    public Device$StateLocation() {
        this.location = new byte[LOCATION_SIZE];
        this.label = "";
    }

    /**
     * A location array of any other length is zero-padded or cut to 16 bytes, e.g. 20 bytes keep
     * their first 16; exactly 16 bytes are stored by reference. Labels over 32 chars are cut to
     * 32, and null arguments throw NullPointerException.
     */
    public Device$StateLocation(byte[] location, String label, long updatedAt) {
        this.location = location.length != LOCATION_SIZE ? Arrays.copyOf(location, LOCATION_SIZE) : location;
        this.label = label.length() > LABEL_MAX_LENGTH ? label.substring(0, LABEL_MAX_LENGTH) : label;
        this.updatedAt = updatedAt;
    }

    public final byte[] getLocation() {
        return this.location;
    }

    public final String getLabel() {
        return this.label;
    }

    public final long getUpdatedAt() {
        return this.updatedAt;
    }

    public final String toString() {
        return String.format("[%s, %s, %d]", Arrays.toString(this.location), this.label, this.updatedAt);
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        buffer.put(this.location);
        putString(buffer, LABEL_MAX_LENGTH, this.label);
        buffer.putLong(this.updatedAt);
    }

    public final void get(ByteBuffer buffer) {
        // Reads into the existing location array rather than allocating, so whoever holds that
        // array sees the decoded bytes.
        buffer.get(this.location);
        this.label = getString(buffer, LABEL_MAX_LENGTH);
        this.updatedAt = buffer.getLong();
    }
}
