/*
 * Holds a 16-byte group identifier, a text label and a 64-bit updatedAt value, laid out as the raw
 * identifier bytes, then the label through the shared putString and getString helpers, then the
 * long. SIZE 56 equals 16 + 32 + 8, so it stays correct only while those helpers use
 * LABEL_MAX_LENGTH bytes for the label.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class Device$StateGroup extends Structle {
    public static final int GROUP_SIZE = 16;
    public static final int LABEL_MAX_LENGTH = 32;
    public static final int SIZE = 56;

    private byte[] group;
    private String label;
    private long updatedAt;

    public Device$StateGroup() {
        this.group = new byte[GROUP_SIZE];
        this.label = "";
    }

    /**
     * Arrays.copyOf pads a short array with zeros or cuts a long one to 16 bytes, e.g. a 4-byte
     * array becomes those 4 bytes plus 12 zeros; an array of exactly 16 is kept by reference.
     * Labels over 32 chars keep their first 32, and null arguments throw NullPointerException.
     */
    public Device$StateGroup(byte[] group, String label, long updatedAt) {
        this.group = group.length != GROUP_SIZE ? Arrays.copyOf(group, GROUP_SIZE) : group;
        this.label = label.length() > LABEL_MAX_LENGTH ? label.substring(0, LABEL_MAX_LENGTH) : label;
        this.updatedAt = updatedAt;
    }

    public final byte[] getGroup() {
        return this.group;
    }

    public final String getLabel() {
        return this.label;
    }

    public final long getUpdatedAt() {
        return this.updatedAt;
    }

    public final String toString() {
        return String.format("[%s, %s, %d]", Arrays.toString(this.group), this.label, this.updatedAt);
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        buffer.put(this.group);
        putString(buffer, LABEL_MAX_LENGTH, this.label);
        buffer.putLong(this.updatedAt);
    }

    public final void get(ByteBuffer buffer) {
        // Fills the existing group array in place, so an array handed to the constructor at
        // exactly 16 bytes is overwritten here.
        buffer.get(this.group);
        this.label = getString(buffer, LABEL_MAX_LENGTH);
        this.updatedAt = buffer.getLong();
    }
}
