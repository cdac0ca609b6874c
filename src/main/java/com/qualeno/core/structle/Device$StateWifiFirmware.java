/*
 * Holds build and install as full 64-bit longs and version as an unsigned 32-bit value, 20 bytes
 * in all (8 + 8 + 4). put and get keep the order build, install, version. The version is split
 * into 16-bit major and minor halves for getVersionString, just as the device version payload
 * does.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateWifiFirmware extends Structle {
    public static final int SIZE = 20;
    private long build;
    private long install;
    private long version;

    public Device$StateWifiFirmware() {
        this.build = 0;
        this.install = 0;
        this.version = 0;
    }

    public Device$StateWifiFirmware(long build, long install, long version) {
        this.build = build;
        this.install = install;
        this.version = version;
    }

    public final long getBuild() {
        return this.build;
    }

    public final long getInstall() {
        return this.install;
    }

    public final long getVersion() {
        return this.version;
    }

    // Major version lives in the upper 16 bits, minor in the lower 16 bits
    public final short getMajorVersion() {
        // Clearing the low half and then shifting leaves the upper 16 bits. The short cast makes a
        // major above 32767 negative: 0x00030005 gives 3, while 0x80000000 gives -32768.
        return (short) ((((int) this.version) & ~0xffff) >> 16);
    }

    public final short getMinorVersion() {
        // For example 0x00030005 gives 5, so getVersionString returns "3.5". A low half above
        // 0x7FFF prints as negative.
        return (short) (((int) this.version) & 0xffff);
    }

    public final String getVersionString() {
        return String.format("%d.%d", new Object[]{Short.valueOf(getMajorVersion()), Short.valueOf(getMinorVersion())});
    }

    public final String toString() {
        return String.format("[%d, %d, %d]", new Object[]{Long.valueOf(this.build), Long.valueOf(this.install), Long.valueOf(this.version)});
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        // Build and install are written as full longs. Only version is cut to its low 32 bits.
        buffer.putLong(this.build);
        buffer.putLong(this.install);
        buffer.putInt((int) this.version);
    }

    public final void get(ByteBuffer buffer) {
        this.build = buffer.getLong();
        this.install = buffer.getLong();
        // Only version needs the unsigned mask, because build and install are read as whole signed
        // longs.
        this.version = 4294967295L & ((long) buffer.getInt());
    }
}
