/*
 * Holds vendor, product and version as three unsigned 32-bit values in a 12-byte payload, written
 * and read in that order. It also splits version into major and minor halves, which
 * getVersionString joins as "major.minor".
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateVersion extends Structle {
    public static final int SIZE = 12;
    private long vendor;
    private long product;
    private long version;

    public Device$StateVersion() {
        this.vendor = 0;
        this.product = 0;
        this.version = 0;
    }

    public Device$StateVersion(long vendor, long product, long version) {
        this.vendor = vendor;
        this.product = product;
        this.version = version;
    }

    public final long getVendor() {
        return this.vendor;
    }

    public final long getProduct() {
        return this.product;
    }

    public final long getVersion() {
        return this.version;
    }

    // Major version lives in the upper 16 bits, minor in the lower 16 bits
    public final short getMajorVersion() {
        // The mask clears the low half before the arithmetic shift. Because the result is cast to
        // short, a major above 32767 comes out negative: 0x00020001 gives 2, but 0xFFFF0000 gives
        // -1.
        return (short) ((((int) this.version) & ~0xffff) >> 16);
    }

    public final short getMinorVersion() {
        // A minor above 32767 also turns negative after the short cast. For example 0x0001FFFF
        // gives -1, and getVersionString then prints "1.-1".
        return (short) (((int) this.version) & 0xffff);
    }

    public final String getVersionString() {
        return String.format("%d.%d", new Object[]{Short.valueOf(getMajorVersion()), Short.valueOf(getMinorVersion())});
    }

    public final String toString() {
        return String.format("[%d, %d, %d]", new Object[]{Long.valueOf(this.vendor), Long.valueOf(this.product), Long.valueOf(this.version)});
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        // Each field is cut to its low 32 bits when written.
        buffer.putInt((int) this.vendor);
        buffer.putInt((int) this.product);
        buffer.putInt((int) this.version);
    }

    public final void get(ByteBuffer buffer) {
        // Masking with 4294967295L restores the unsigned value, so each field read back lies
        // between 0 and 4294967295.
        this.vendor = 4294967295L & ((long) buffer.getInt());
        this.product = 4294967295L & ((long) buffer.getInt());
        this.version = 4294967295L & ((long) buffer.getInt());
    }
}
