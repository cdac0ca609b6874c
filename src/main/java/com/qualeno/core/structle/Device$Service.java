/*
 * Maps four service kinds to the codes 1 to 4 and back, and writes or reads that code as one byte
 * in a buffer.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public enum Device$Service {
    UDP,
    TCP,
    ONBOARDING,
    OTA;

    public int toInteger() {
        switch(this) {
        case UDP:
            return 1;
        case TCP:
            return 2;
        case ONBOARDING:
            return 3;
        case OTA:
            return 4;
        }
        // Not reached for the four constants; the compiler needs a return after the switch.
        return 0;
    }

    public void put(ByteBuffer buffer) {
        buffer.put((byte) this.toInteger());
    }

    public static Device$Service valueOf(int val) {
        switch(val) {
        case 1:
            return UDP;
        case 2:
            return TCP;
        case 3:
            return ONBOARDING;
        case 4:
            return OTA;
        }
        // Any other code, including 0 or a negative byte, gives null, so a caller of get must
        // handle null.
        return null;
    }

    public static Device$Service get(ByteBuffer buffer) {
        return valueOf(buffer.get());
    }
}
