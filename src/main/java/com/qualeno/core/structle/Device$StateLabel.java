/*
 * Holds one text label, written and read through the shared putString and getString helpers with
 * width LABEL_MAX_LENGTH, which SIZE 32 also equals.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateLabel extends Structle {
    public static final int LABEL_MAX_LENGTH = 32;
    public static final int SIZE = 32;

    private String label;

    public Device$StateLabel() {
        this.label = "";
    }

    /**
     * A label over 32 chars keeps its first 32; null throws NullPointerException. The no-arg
     * constructor starts from an empty string so put never sees null.
     */
    public Device$StateLabel(String label) {
        this.label = label.length() > LABEL_MAX_LENGTH ? label.substring(0, LABEL_MAX_LENGTH) : label;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String toString() {
        return String.format("[%s]", this.label);
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        putString(buffer, LABEL_MAX_LENGTH, this.label);
    }

    public final void get(ByteBuffer buffer) {
        this.label = getString(buffer, LABEL_MAX_LENGTH);
    }
}
