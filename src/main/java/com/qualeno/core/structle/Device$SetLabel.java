/*
 * Payload holding one label, bounded to 32 characters and sent through the inherited string
 * helpers in a field counted as 32 bytes.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$SetLabel extends Structle {
    public static final int SIZE = 32;
    public static final int LABEL_MAX_LENGTH = 32;
    private String label;

    public Device$SetLabel() {
        this.label = "";
    }

    public Device$SetLabel(String label) {
        // A longer label keeps only its first 32 characters. For example, a 40-character label
        // drops its last 8. A null label throws NullPointerException.
        this.label = label.length() > LABEL_MAX_LENGTH ? label.substring(0, LABEL_MAX_LENGTH) : label;
    }

    public String getLabel() {
        return label;
    }

    public String toString() {
        return String.format("[%s]", new Object[]{label});
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void put(ByteBuffer buffer) {
        putString(buffer, LABEL_MAX_LENGTH, label);
    }

    @Override
    public void get(ByteBuffer buffer) {
        label = getString(buffer, LABEL_MAX_LENGTH);
    }
}
