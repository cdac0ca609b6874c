/*
 * One-byte payload holding an enabled flag; put writes 1 for true and 0 for false, and a default
 * instance starts disabled.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$SetPanGateway extends Structle {
    public static final int SIZE = 1;
    private boolean enabled;

    public Device$SetPanGateway() {
    }

    public Device$SetPanGateway(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public String toString() {
        return String.format("[%b]", new Object[] {Boolean.valueOf(enabled)});
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void put(ByteBuffer buffer) {
        buffer.put(enabled ? (byte) 1 : (byte) 0);
    }

    @Override
    public void get(ByteBuffer buffer) {
        // Any nonzero byte reads as enabled, so 0xFF also comes back true; only 0 gives false.
        enabled = buffer.get() != 0;
    }
}
