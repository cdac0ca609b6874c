/*
 * Holds a 16-byte owner identifier, a label and a 64-bit updatedAt value, written as the
 * identifier bytes, the label via putString, then the long, and read back in the same order. SIZE
 * 56 matches 16 + 32 + 8 only while the label helpers use LABEL_MAX_LENGTH bytes.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class Device$StateOwner extends Structle {
    public static final int OWNER_SIZE = 16;
    public static final int LABEL_MAX_LENGTH = 32;
    public static final int SIZE = 56;

    private byte[] owner;
    private String label;
    private long updatedAt;

    public Device$StateOwner() {
        this.owner = new byte[OWNER_SIZE];
        this.label = "";
    }

    /**
     * Arrays.copyOf makes the owner array exactly 16 bytes, padding with zeros or cutting, e.g. 8
     * bytes gain 8 zeros; an exact 16-byte array is stored by reference. Labels over 32 chars keep
     * the first 32; nulls throw NullPointerException.
     */
    public Device$StateOwner(byte[] owner, String label, long updatedAt) {
        this.owner = owner.length != OWNER_SIZE ? Arrays.copyOf(owner, OWNER_SIZE) : owner;
        this.label = label.length() > LABEL_MAX_LENGTH ? label.substring(0, LABEL_MAX_LENGTH) : label;
        this.updatedAt = updatedAt;
    }

    public final byte[] getOwner() {
        return this.owner;
    }

    public final String getLabel() {
        return this.label;
    }

    public final long getUpdatedAt() {
        return this.updatedAt;
    }

    public final String toString() {
        return String.format("[%s, %s, %d]", Arrays.toString(this.owner), this.label, this.updatedAt);
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        buffer.put(this.owner);
        putString(buffer, LABEL_MAX_LENGTH, this.label);
        buffer.putLong(this.updatedAt);
    }

    public final void get(ByteBuffer buffer) {
        // Overwrites the current owner array in place instead of replacing it.
        buffer.get(this.owner);
        this.label = getString(buffer, LABEL_MAX_LENGTH);
        this.updatedAt = buffer.getLong();
    }
}
