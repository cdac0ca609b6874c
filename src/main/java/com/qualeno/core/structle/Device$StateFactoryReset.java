/*
 * Stands for a payload with no fields: SIZE is 0 and put and get leave the buffer untouched, so
 * only the message type carries meaning.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateFactoryReset extends Structle {
    public static final int SIZE = 0;

    public Device$StateFactoryReset() {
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
