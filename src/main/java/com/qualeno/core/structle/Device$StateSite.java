/*
 * Carries a fixed 6-byte site value that put and get copy to and from a buffer byte for byte. get
 * fills the existing array in place rather than replacing it.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class Device$StateSite extends Structle {
    public static final int SITE_SIZE = 6;
    public static final int SIZE = 6;
    private byte[] site;

    public Device$StateSite() {
        this.site = new byte[6];
    }

    public Device$StateSite(byte[] site) {
        // copyOf pads a shorter array with zeros and cuts a longer one to 6 bytes. A 6-byte array
        // is stored as the same reference, so later writes to it show through getSite.
        this.site = (site.length != 6) ? Arrays.copyOf(site, 6) : site;
    }

    public final byte[] getSite() {
        return this.site;
    }

    public final String toString() {
        return String.format("[%s]", new Object[]{Arrays.toString(this.site)});
    }

    public final int getSize() {
        return SIZE;
    }

    public final void put(ByteBuffer buffer) {
        buffer.put(this.site);
    }

    public final void get(ByteBuffer buffer) {
        buffer.get(this.site);
    }
}
