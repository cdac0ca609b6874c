/*
 * Completes a Wear data-item write started by WearTransport. It acknowledges the captured
 * transaction from the put result and, for set-color writes, stores the written color on the
 * transport. The transaction and color are captured at construction so that the callback can act
 * when the asynchronous put returns.
 */
package com.qualeno.app.virtual;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.core.transport.MessageTransaction$AcknowledgementResult;

class VirtualBulbService$WearTransport$1 implements ResultCallback {
    final VirtualBulbService$WearTransport transport;
    final MessageTransaction transaction;
    /**
     * Null for power commands, so their completion leaves the transport's color unchanged.
     */
    final LightDevice.Hsbk hsbk;

    VirtualBulbService$WearTransport$1(VirtualBulbService$WearTransport transport, MessageTransaction messageTransaction, LightDevice.Hsbk hsbk) {
        this.transport = transport;
        this.transaction = messageTransaction;
        this.hsbk = hsbk;
    }

    @Override
    public final void onResult(Result result) {
        // A null getDataItem() on the result fails the transaction as no transport available. Any
        // other result succeeds.
        if (((DataApi.DataItemResult) result).getDataItem() == null) {
            this.transaction.acknowledge(MessageTransaction$AcknowledgementResult.FAILURE_NO_TRANSPORT_AVAILABLE);
        } else {
            this.transaction.acknowledge(MessageTransaction$AcknowledgementResult.SUCCESS);
        }

        // The color is stored whichever acknowledgement was given, so a later power command
        // restates this color.
        if (this.hsbk != null) {
            this.transport.currentColor = new HSBKColor(this.hsbk);
        }
    }
}
