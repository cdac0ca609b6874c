/*
 * Holds a float signal, two unsigned 32-bit values tx and rx, and a signed 16-bit mcuTemperature.
 * They are packed in that order into 14 bytes (4 + 4 + 4 + 2), and get reads them back in the same
 * order.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateWifiInfo extends Structle {
    public static final int SIZE = 14;
    private float signal;
    private long tx;
    private long rx;
    private short mcuTemperature;

    public Device$StateWifiInfo() {
        this.signal = 0.0f;
        this.tx = 0;
        this.rx = 0;
        this.mcuTemperature = (short) 0;
    }

    public Device$StateWifiInfo(float signal, long tx, long rx, short mcuTemperature) {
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
        // %g prints the signal with six significant digits, so 0.5 shows as 0.500000.
        return String.format("[%g, %d, %d, %d]", new Object[]{Float.valueOf(this.signal), Long.valueOf(this.tx), Long.valueOf(this.rx), Short.valueOf(this.mcuTemperature)});
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        buffer.putFloat(this.signal);
        // tx and rx are cut to their low 32 bits when written.
        buffer.putInt((int) this.tx);
        buffer.putInt((int) this.rx);
        buffer.putShort(this.mcuTemperature);
    }

    public final void get(ByteBuffer buffer) {
        this.signal = buffer.getFloat();
        // The mask makes tx and rx come back non-negative, up to 4294967295.
        this.tx = 4294967295L & ((long) buffer.getInt());
        this.rx = 4294967295L & ((long) buffer.getInt());
        // mcuTemperature is read without a mask, so the bytes FF FF give -1.
        this.mcuTemperature = buffer.getShort();
    }
}
