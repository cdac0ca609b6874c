/*
 * Carries a single on/off flag and serializes it as exactly one byte, 1 for true and 0 for false,
 * matching SIZE 1.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateDummyLoad extends Structle {
    public static final int SIZE = 1;

    private boolean on;

    public Device$StateDummyLoad() {
    }

    public Device$StateDummyLoad(boolean on) {
        this.on = on;
    }

    public final boolean getOn() {
        return this.on;
    }

    public final String toString() {
        return String.format("[%b]", this.on);
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        buffer.put(this.on ? (byte) 1 : (byte) 0);
    }

    public final void get(ByteBuffer buffer) {
        // Any nonzero byte decodes as true, so a received 0x02 reads back as on even though put
        // itself only writes 1 or 0.
        this.on = buffer.get() != 0;
    }
}
