/*
 * Fixed-size payload of a 16-byte owner id, a label bounded to 32 characters and an 8-byte
 * updatedAt value. put and get handle these in the same order, and changing one without the other
 * misreads every later field.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class Device$SetOwner extends Structle {
    /**
     * 56 = 16 owner bytes + 32 label bytes + 8 for the long.
     */
    public static final int SIZE = 56;
    public static final int OWNER_SIZE = 16;
    public static final int LABEL_MAX_LENGTH = 32;
    private byte[] owner;
    private String label;
    private long updatedAt;

    public Device$SetOwner() {
        this.owner = new byte[OWNER_SIZE];
        this.label = "";
    }

    public Device$SetOwner(byte[] owner, String label, long updatedAt) {
        // Arrays.copyOf zero-pads or cuts the id to 16 bytes. An array of exactly 16 is stored
        // itself, so get fills the caller's array in place.
        this.owner = owner.length != OWNER_SIZE ? Arrays.copyOf(owner, OWNER_SIZE) : owner;
        // A label over 32 characters keeps its first 32. A null label or owner throws
        // NullPointerException.
        this.label = label.length() > LABEL_MAX_LENGTH ? label.substring(0, LABEL_MAX_LENGTH) : label;
        this.updatedAt = updatedAt;
    }

    public byte[] getOwner() {
        return owner;
    }

    public String getLabel() {
        return label;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String toString() {
        return String.format("[%s, %s, %d]", new Object[]{Arrays.toString(owner), label, Long.valueOf(updatedAt)});
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void put(ByteBuffer buffer) {
        buffer.put(owner);
        putString(buffer, LABEL_MAX_LENGTH, label);
        buffer.putLong(updatedAt);
    }

    @Override
    public void get(ByteBuffer buffer) {
        buffer.get(owner);
        label = getString(buffer, LABEL_MAX_LENGTH);
        updatedAt = buffer.getLong();
    }
}
