/*
 * Empty payload for a Wi-Fi info request: its size is zero, put and get move no bytes, and
 * toString prints empty brackets.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$GetWifiInfo extends Structle {
    public static final int SIZE = 0;

    public String toString() {
        return "[]";
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void put(ByteBuffer buffer) {
    }

    @Override
    public void get(ByteBuffer buffer) {
    }
}
