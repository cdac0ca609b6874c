/*
 * Holds build and install as 64-bit values and a 32-bit version, written in that order as 8 + 8 +
 * 4 = 20 bytes, and splits the version into two 16-bit halves to build a major.minor string.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateHostFirmware extends Structle {
    public static final int SIZE = 20;

    private long build;
    private long install;
    private long version;

    public Device$StateHostFirmware() {
    }

    public Device$StateHostFirmware(long build, long install, long version) {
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

    /**
     * Takes the upper 16 bits: version 0x00020050 gives major 2. The shift is arithmetic and the
     * result a signed short, so an upper half of 0x8000 or more comes out negative.
     */
    public final short getMajorVersion() {
        return (short) (((int) this.version & 0xffff0000) >> 16);
    }

    /**
     * Takes the lower 16 bits: 0x00020050 gives minor 80, so getVersionString returns 2.80.
     */
    public final short getMinorVersion() {
        return (short) ((int) this.version & 0xffff);
    }

    public final String getVersionString() {
        return String.format("%d.%d", this.getMajorVersion(), this.getMinorVersion());
    }

    public final String toString() {
        return String.format("[%d, %d, %d]", this.build, this.install, this.version);
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        buffer.putLong(this.build);
        buffer.putLong(this.install);
        // Only the low 32 bits of version are written, matching the 4 bytes counted in SIZE.
        buffer.putInt((int) this.version);
    }

    public final void get(ByteBuffer buffer) {
        this.build = buffer.getLong();
        this.install = buffer.getLong();
        // Masking with 0xffffffffL reads the 4 bytes as unsigned, so FF FF FF FF becomes
        // 4294967295 rather than -1.
        this.version = buffer.getInt() & 0xffffffffL;
    }
}
