/*
 * Stands for a payload with no fields: SIZE is 0 and put and get neither write nor read, so the
 * message type alone conveys the request.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateReboot extends Structle {
    public static final int SIZE = 0;

    public Device$StateReboot() {
    }

    public final String toString() {
        return "[]";
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
    }

    public final void get(ByteBuffer buffer) {
    }
}
