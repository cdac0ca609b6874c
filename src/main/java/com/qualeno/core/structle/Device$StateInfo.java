/*
 * Holds time, uptime and downtime as three signed 64-bit values, written and read back in that
 * order as 24 bytes.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateInfo extends Structle {
    public static final int SIZE = 24;

    private long time;
    private long uptime;
    private long downtime;

    public Device$StateInfo() {
    }

    public Device$StateInfo(long time, long uptime, long downtime) {
        this.time = time;
        this.uptime = uptime;
        this.downtime = downtime;
    }

    public final long getTime() {
        return this.time;
    }

    public final long getUptime() {
        return this.uptime;
    }

    public final long getDowntime() {
        return this.downtime;
    }

    public final String toString() {
        return String.format("[%d, %d, %d]", this.time, this.uptime, this.downtime);
    }

    public final int getSize() {
        return SIZE;
    }

    /**
     * This order must mirror get; no masking or narrowing is applied, so any long value
     * round-trips unchanged.
     */
    public final void put(ByteBuffer buffer) {
        buffer.putLong(this.time);
        buffer.putLong(this.uptime);
        buffer.putLong(this.downtime);
    }

    public final void get(ByteBuffer buffer) {
        this.time = buffer.getLong();
        this.uptime = buffer.getLong();
        this.downtime = buffer.getLong();
    }
}
