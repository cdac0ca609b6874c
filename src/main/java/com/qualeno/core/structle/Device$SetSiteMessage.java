/*
 * Pairs the site payload with the DEVICE_SET_SITE message type. A null argument is replaced by a
 * default payload with six zero bytes.
 */
package com.qualeno.core.structle;

public final class Device$SetSiteMessage extends Message {
    private final Device$SetSite payload;

    public Device$SetSiteMessage() {
        this((Device$SetSite)null);
    }

    public Device$SetSiteMessage(Device$SetSite payload) {
        this.payload = (payload == null ? new Device$SetSite() : payload);
    }

    public Device$SetSite getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_SET_SITE;
    }
}
