/*
 * Links the core client to the bulb reached through the service's TCP relay socket, under the LUID
 * taken from the first relayed message. The constructor marks the transport connected and
 * registers one light under that LUID with the default color and power on. Outgoing transactions
 * are written as raw bytes to the shared socket. Disconnecting closes that socket and removes the
 * light when a client is bound.
 */
package com.qualeno.app.virtual;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.Message;
import com.qualeno.core.transport.CustomTransport;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.core.transport.MessageTransaction$AcknowledgementResult;
import com.qualeno.core.transport.TransportState;

public class VirtualBulbService$VirtualBulbTransport extends CustomTransport {
    private LUID luid;
    final VirtualBulbService service;

    public VirtualBulbService$VirtualBulbTransport(VirtualBulbService service, LUID luid) {
        super();
        this.service = service;
        this.luid = luid;
        setConnectionState(TransportState.CONNECTED);
        addLight(luid, "Virtual LIFX Bulb", HSBKColor.DEFAULT_COLOR, PowerState.ON);
    }

    @Override
    public void disconnect() {
        this.service.socket.disconnect();
        if (this.service.client != null) {
            this.service.client.removeLight(this.luid);
        }
    }

    @Override
    public void sendMessageTransaction(MessageTransaction messageTransaction) {
        Message message = messageTransaction.getMessage();
        this.service.socket.sendData(message.toData());
        // The transaction is acknowledged as SUCCESS as soon as its bytes are handed to the
        // socket; no reply from the relay is awaited.
        messageTransaction.acknowledge(MessageTransaction$AcknowledgementResult.SUCCESS);
    }
}
