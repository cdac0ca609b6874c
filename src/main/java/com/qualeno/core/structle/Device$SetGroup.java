/*
 * Fixed-size payload of a 16-byte group id, a label bounded to 32 characters and an 8-byte
 * updatedAt value. put and get walk these fields in the same order, so changing one order without
 * the other misreads every later byte.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class Device$SetGroup extends Structle {
    /**
     * 56 = 16 group bytes + 32 label bytes + 8 for the long.
     */
    public static final int SIZE = 56;
    public static final int GROUP_SIZE = 16;
    public static final int LABEL_MAX_LENGTH = 32;
    private byte[] group;
    private String label;
    private long updatedAt;

    public Device$SetGroup() {
        this.group = new byte[GROUP_SIZE];
        this.label = "";
    }

    public Device$SetGroup(byte[] group, String label, long updatedAt) {
        // Arrays.copyOf pads a shorter array with zeros or cuts a longer one to 16 bytes. An array
        // of exactly 16 is kept as is, so get later fills the caller's array in place.
        this.group = group.length != GROUP_SIZE ? Arrays.copyOf(group, GROUP_SIZE) : group;
        // A label over 32 characters is cut to its first 32. A null label or group throws
        // NullPointerException.
        this.label = label.length() > LABEL_MAX_LENGTH ? label.substring(0, LABEL_MAX_LENGTH) : label;
        this.updatedAt = updatedAt;
    }

    public byte[] getGroup() {
        return group;
    }

    public String getLabel() {
        return label;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String toString() {
        return String.format("[%s, %s, %d]", new Object[]{Arrays.toString(group), label, Long.valueOf(updatedAt)});
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void put(ByteBuffer buffer) {
        buffer.put(group);
        putString(buffer, LABEL_MAX_LENGTH, label);
        buffer.putLong(updatedAt);
    }

    @Override
    public void get(ByteBuffer buffer) {
        buffer.get(group);
        label = getString(buffer, LABEL_MAX_LENGTH);
        updatedAt = buffer.getLong();
    }
}
