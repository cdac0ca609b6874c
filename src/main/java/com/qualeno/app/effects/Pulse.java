/*
 * Sends one sine waveform that swings a light's brightness toward 0.1 or 0.8, whichever is farther
 * from its current level. It returns the light's state as captured before any change.
 */
package com.qualeno.app.effects;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.lifx.effects.LightState;

public class Pulse {
    public static LightState applyPulse(Client client, Light light) {
        final HSBKColor oldColor = light.getColor();
        // For a brightness of 0.3, the distance to 0.1 is 0.2 and to 0.8 is 0.5, so 0.8 is chosen.
        float newBrightness = Math.abs(oldColor.getBrightness() - 0.1f) < Math.abs(oldColor.getBrightness() - 0.8f) ? 0.8f : 0.1f;
        HSBKColor newColor = new HSBKColor(oldColor.getHue(), oldColor.getSaturation(), newBrightness, oldColor.getKelvin());
        // Hue, saturation and kelvin are kept. The period is 4000 ms, repeated 5 times.
        LightDevice.SetWaveform waveform = new LightDevice.SetWaveform((short) 0, false, newColor.getHsbk(), 2000L * 2, 5, (short) 0, LightDevice.Waveform.SINE);

        // Captured before the power and colour updates, so it records the light as it was before
        // the pulse.
        LightState state = new LightState(light);

        if (light.getPowerState() != PowerState.ON) {
            light.updatePowerState(PowerState.ON);
        }

        // The light is set back to its old colour before the waveform message is sent.
        light.updateColor(oldColor);

        client.sendMessageTransaction(MessageTransaction.obtain(new LightDevice.SetWaveformMessage(waveform).setHeader(light.getID())));
        return state;
    }
}
