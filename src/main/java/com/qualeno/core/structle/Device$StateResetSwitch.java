/*
 * Holds one switch position as an unsigned byte, widened to short so the values 0 to 255 stay
 * positive.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateResetSwitch extends Structle {
    public static final int SIZE = 1;

    private short position;

    public Device$StateResetSwitch() {
    }

    public Device$StateResetSwitch(short position) {
        this.position = position;
    }

    public final short getPosition() {
        return this.position;
    }

    public final String toString() {
        return String.format("[%d]", this.position);
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        // The cast keeps only the low 8 bits: 200 is written as byte -56 and the & 255 in get
        // turns it back into 200, while 300 would come back as 44.
        buffer.put((byte) this.position);
    }

    public final void get(ByteBuffer buffer) {
        this.position = (short) (buffer.get() & 255);
    }
}
