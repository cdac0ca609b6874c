/*
 * Holds a float signal, tx and rx counters and a signed MCU temperature, serialized in that order
 * as 4 + 4 + 4 + 2 = 14 bytes.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateHostInfo extends Structle {
    public static final int SIZE = 14;

    private float signal;
    private long tx;
    private long rx;
    private short mcuTemperature;

    public Device$StateHostInfo() {
    }

    public Device$StateHostInfo(float signal, long tx, long rx, short mcuTemperature) {
        this.signal = signal;
        this.tx = tx;
        this.rx = rx;
        this.mcuTemperature = mcuTemperature;
    }

    public final float getSignal() {
        return this.signal;
    }

    public final long getTx() {
        return this.tx;
    }

    public final long getRx() {
        return this.rx;
    }

    public final short getMcuTemperature() {
        return this.mcuTemperature;
    }

    public final String toString() {
        // %g prints signal with six significant digits, switching to exponent form for small
        // values such as 1.00000e-06.
        return String.format("[%g, %d, %d, %d]", this.signal, this.tx, this.rx, this.mcuTemperature);
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        buffer.putFloat(this.signal);
        // tx and rx are kept as long but written as their low 32 bits; get masks them back into
        // the unsigned range 0 to 4294967295.
        buffer.putInt((int) this.tx);
        buffer.putInt((int) this.rx);
        buffer.putShort(this.mcuTemperature);
    }

    public final void get(ByteBuffer buffer) {
        this.signal = buffer.getFloat();
        this.tx = buffer.getInt() & 0xffffffffL;
        this.rx = buffer.getInt() & 0xffffffffL;
        // Temperature is not masked and stays signed, so bytes FF F6 read back as -10.
        this.mcuTemperature = buffer.getShort();
    }
}
