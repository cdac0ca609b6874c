/*
 * Presents the Wear device to the core client as a light under VIRTUAL_BULB_LUID, starting from
 * the service's last known color with power on. Set-color messages and both kinds of set-power
 * message become a DataMap of hue, saturation, brightness, kelvin and duration, which is put on
 * the Wear data layer. A result callback acknowledges each transaction. The transport keeps its
 * own currentColor so that power commands can restate the last color; the callback updates it
 * after each set-color write.
 */
package com.qualeno.app.virtual;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.Device$SetPower;
import com.qualeno.core.structle.Device$SetPowerMessage;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;
import com.qualeno.core.transport.CustomTransport;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.core.transport.TransportState;

/**
 * Transport for the bulb shown on the Wear device. Every handled command becomes a write of the
 * /com.qualeno.lifx/color data item, not a LIFX packet.
 */
public class VirtualBulbService$WearTransport extends CustomTransport {
    /**
     * This is the color that power commands write back. It is seeded from the service at
     * construction and replaced only after set-color writes, never by the service's later
     * applyColor calls.
     */
    HSBKColor currentColor;
    final VirtualBulbService service;

    public VirtualBulbService$WearTransport(VirtualBulbService service) {
        super();
        this.service = service;
        setConnectionState(TransportState.CONNECTED);
        addLight(VirtualBulbService.VIRTUAL_BULB_LUID, "Virtual LIFX Bulb", service.currentColor, PowerState.ON);
        this.currentColor = service.currentColor;
    }

    @Override
    public void disconnect() {
        // Marks the transport disconnected and removes its light when a client is bound; nothing
        // is sent to the Wear device.
        setConnectionState(TransportState.DISCONNECTED);
        if (this.service.client != null) {
            this.service.client.removeLight(VirtualBulbService.VIRTUAL_BULB_LUID);
        }
    }

    @Override
    public void sendMessageTransaction(final MessageTransaction transaction) {
        final PutDataMapRequest putDataMapRequest;
        final DataMap mapRequest;
        final Message message = transaction.getMessage();
        LightDevice.Hsbk hsbk;
        // When googleApiClient.isConnected() is false, the transaction is neither sent nor acknowledged.
        if (this.service.googleApiClient.isConnected()) {
            int powerLevel;
            // hsbk stays null for power commands, so their callback leaves currentColor as it is.
            hsbk = null;
            putDataMapRequest = PutDataMapRequest.create("/com.qualeno.lifx/color");
            mapRequest = putDataMapRequest.getDataMap();
            if (message instanceof LightDevice.SetColorMessage) {
                LightDevice.SetColor payload = ((LightDevice.SetColorMessage) message).getPayload();
                hsbk = payload.getColor();
                // Hue is written as the scaled hue times 360; for example, a scaled hue of 0.5 is
                // written as 180.0. Saturation and brightness stay scaled and kelvin is written
                // raw.
                mapRequest.putFloat("com.qualeno.lifx.hue", hsbk.getScaledHue() * 360.0f);
                mapRequest.putFloat("com.qualeno.lifx.saturation", hsbk.getScaledSaturation());
                mapRequest.putFloat("com.qualeno.lifx.brightness", hsbk.getScaledBrightness());
                mapRequest.putInt("com.qualeno.lifx.kelvin", hsbk.getKelvin());
                mapRequest.putLong("com.qualeno.lifx.duration", payload.getDuration());
            } else if ((message instanceof Device$SetPowerMessage) || (message instanceof LightDevice.SetPowerMessage)) {
                if (message instanceof Device$SetPowerMessage) {
                    powerLevel = ((Device$SetPower) message.getPayload()).getLevel();
                } else {
                    powerLevel = ((LightDevice.SetPower) message.getPayload()).getLevel();
                }
                mapRequest.putFloat("com.qualeno.lifx.hue", this.currentColor.getHue());
                mapRequest.putFloat("com.qualeno.lifx.saturation", this.currentColor.getSaturation());
                mapRequest.putFloat("com.qualeno.lifx.brightness", PowerState.fromLevel(powerLevel).toBoolean() ? this.currentColor.getBrightness() : 0.0f);
                mapRequest.putInt("com.qualeno.lifx.kelvin", this.currentColor.getKelvin());
                mapRequest.putLong("com.qualeno.lifx.duration", 250L);
            } else {
                // Any other message type writes nothing and leaves the transaction unacknowledged.
                return;
            }
            DataApi dataApi = Wearable.DataApi;
            GoogleApiClient googleApiClient = this.service.googleApiClient;
            // The put is asynchronous. The acknowledgement and the color update happen in
            // VirtualBulbService$WearTransport$1 once the write completes.
            dataApi.putDataItem(googleApiClient, putDataMapRequest.asPutDataRequest()).setResultCallback(new VirtualBulbService$WearTransport$1(this, transaction, hsbk));
        }
    }
}
