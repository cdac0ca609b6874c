/*
 * Holds two flags, on and disabled, and serializes them as two bytes in that fixed order, each 1
 * for true and 0 for false, giving SIZE 2.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateFactoryTestMode extends Structle {
    public static final int SIZE = 2;

    private boolean on;
    private boolean disabled;

    public Device$StateFactoryTestMode() {
    }

    public Device$StateFactoryTestMode(boolean on, boolean disabled) {
        this.on = on;
        this.disabled = disabled;
    }

    public final boolean getOn() {
        return this.on;
    }

    public final boolean getDisabled() {
        return this.disabled;
    }

    public final String toString() {
        return String.format("[%b, %b]", this.on, this.disabled);
    }

    public final int getSize() {
        return SIZE;
    }

    /**
     * The on-then-disabled order must match get exactly; swapping it on either side would swap the
     * two flags when decoding.
     */
    public final void put(ByteBuffer buffer) {
        buffer.put(this.on ? (byte) 1 : (byte) 0);
        buffer.put(this.disabled ? (byte) 1 : (byte) 0);
    }

    public final void get(ByteBuffer buffer) {
        // Each byte is read independently and any nonzero value counts as true.
        this.on = buffer.get() != 0;
        this.disabled = buffer.get() != 0;
    }
}
