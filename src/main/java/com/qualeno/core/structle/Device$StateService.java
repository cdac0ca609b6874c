/*
 * Holds a service value and a port as a payload that getSize reports as 5 bytes. put writes the
 * service first and then the port as a 32-bit int, and get reads them back in that same order.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

public final class Device$StateService extends Structle {
    public static final int SIZE = 5;
    private Device$Service service;
    private long port;

    public Device$StateService() {
        this.service = null;
        this.port = 0;
    }

    public Device$StateService(Device$Service service, long port) {
        this.service = service;
        this.port = port;
    }

    public final Device$Service getService() {
        return this.service;
    }

    public final long getPort() {
        return this.port;
    }

    public final String toString() {
        return String.format("[%s, %d]", new Object[]{this.service, Long.valueOf(this.port)});
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        this.service.put(buffer);
        // Only the low 32 bits of the port are written, so any value above 4294967295 loses its
        // upper bits.
        buffer.putInt((int) this.port);
    }

    public final void get(ByteBuffer buffer) {
        this.service = Device$Service.get(buffer);
        // The 4294967295L mask reads the int as unsigned, so wire bytes FF FF FF FF give
        // 4294967295 instead of -1.
        this.port = 4294967295L & ((long) buffer.getInt());
    }
}
