/*
 * Fixed-size payload of a 16-byte location id, a label bounded to 32 characters and an 8-byte
 * updatedAt value. put and get handle the fields in the same order, id then label then long, and
 * the two must stay in step.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class Device$SetLocation extends Structle {
    /**
     * 56 = 16 location bytes + 32 label bytes + 8 for the long.
     */
    public static final int SIZE = 56;
    public static final int LOCATION_SIZE = 16;
    public static final int LABEL_MAX_LENGTH = 32;
    private byte[] location;
    private String label;
    private long updatedAt;

    public Device$SetLocation() {
        this.location = new byte[LOCATION_SIZE];
        this.label = "";
    }

    public Device$SetLocation(byte[] location, String label, long updatedAt) {
        // Arrays.copyOf zero-pads or cuts the id to 16 bytes. For example, a 10-byte array gains 6
        // zero bytes. An array of exactly 16 is kept itself, so get overwrites it in place.
        this.location = location.length != LOCATION_SIZE ? Arrays.copyOf(location, LOCATION_SIZE) : location;
        // A label over 32 characters keeps its first 32. A null label or location throws
        // NullPointerException.
        this.label = label.length() > LABEL_MAX_LENGTH ? label.substring(0, LABEL_MAX_LENGTH) : label;
        this.updatedAt = updatedAt;
    }

    public byte[] getLocation() {
        return location;
    }

    public String getLabel() {
        return label;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String toString() {
        return String.format("[%s, %s, %d]", new Object[]{Arrays.toString(location), label, Long.valueOf(updatedAt)});
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void put(ByteBuffer buffer) {
        buffer.put(location);
        putString(buffer, LABEL_MAX_LENGTH, label);
        buffer.putLong(updatedAt);
    }

    @Override
    public void get(ByteBuffer buffer) {
        buffer.get(location);
        label = getString(buffer, LABEL_MAX_LENGTH);
        updatedAt = buffer.getLong();
    }
}
