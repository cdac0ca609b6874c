/*
 * Pairs the gateway flag payload with the DEVICE_SET_PAN_GATEWAY message type. A null argument is
 * replaced by a default payload with the flag false, so getPayload never returns null.
 */
package com.qualeno.core.structle;

public final class Device$SetPanGatewayMessage extends Message {
    private final Device$SetPanGateway payload;

    public Device$SetPanGatewayMessage() {
        this((Device$SetPanGateway)null);
    }

    public Device$SetPanGatewayMessage(Device$SetPanGateway payload) {
        this.payload = (payload == null ? new Device$SetPanGateway() : payload);
    }

    public Device$SetPanGateway getPayload() {
        return payload;
    }

    public Protocol.MessageType getType() {
        return Protocol.MessageType.DEVICE_SET_PAN_GATEWAY;
    }
}
