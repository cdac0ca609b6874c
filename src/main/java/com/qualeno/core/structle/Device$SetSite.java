/*
 * Six-byte payload holding a site id, copied byte for byte into and out of the buffer.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class Device$SetSite extends Structle {
    public static final int SITE_SIZE = 6;
    public static final int SIZE = 6;
    private byte[] site;

    public Device$SetSite() {
        this.site = new byte[SITE_SIZE];
    }

    public Device$SetSite(byte[] site) {
        // Arrays.copyOf zero-pads or cuts the id to 6 bytes. For example, 4 bytes gain 2 zeros. An
        // array of exactly 6 is kept itself, so get overwrites it in place. A null array throws
        // NullPointerException.
        this.site = site.length != SITE_SIZE ? Arrays.copyOf(site, SITE_SIZE) : site;
    }

    public byte[] getSite() {
        return site;
    }

    public String toString() {
        return String.format("[%s]", new Object[]{Arrays.toString(site)});
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void put(ByteBuffer buffer) {
        buffer.put(site);
    }

    @Override
    public void get(ByteBuffer buffer) {
        buffer.get(site);
    }
}
