/*
 * Wraps a Device$StateSite payload as a Message of type DEVICE_STATE_SITE. A null argument becomes
 * a default six-zero-byte site.
 */
package com.qualeno.core.structle;

public final class Device$StateSiteMessage extends Message {
    private final Device$StateSite payload;

    public Device$StateSiteMessage() {
        this(null);
    }

    public Device$StateSiteMessage(Device$StateSite payload) {
        this.payload = (payload == null) ? new Device$StateSite() : payload;
    }

    public final Device$StateSite getPayload() {
        return this.payload;
    }

    public final Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_STATE_SITE;
    }
}
