/*
 * Flashes lights with a pulse waveform whose colour keeps the hue, saturation and kelvin recorded
 * at start but has brightness 0. The speed setting gives the period in milliseconds, and the
 * number of cycles is chosen to fill a fixed 30 seconds.
 */
package com.qualeno.app.effects;

import android.content.Context;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.util.LightUtil;

import java.util.HashMap;
import java.util.Map;

public class StrobeEffect extends BaseEffect {
    /**
     * Static, so the map is shared by every instance. Entries are written in start and not removed
     * in this class.
     */
    private final static Map<LUID, HSBKColor> lastColors = new HashMap<>();
    private final static String settingsKeyPrefix = StrobeEffect.class.getName();
    private final static String speedKey = settingsKeyPrefix + ".Speed";

    public StrobeEffect() {
        super(
                R.string.effect_strobe,
                R.string.effect_settings_strobe_title,
                R.string.notification_description_strobe,
                0,
                new Setting(
                        speedKey,
                        R.string.effect_strobe_speed_title,
                        R.string.effect_strobe_speed_description,
                        50, 999, 100,
                        R.string.effect_setting_format_ms
                )
        );
    }

    @Override
    public final long getDuration() {
        // Fixed at 30 s, and applyFrame divides this by the period to get its cycle count.
        return 30000L;
    }

    @Override
    public final void start(Context context, Client client, LightTarget target) {
        super.start(context, client, target, true);

        // Records every target light's colour. applyFrame reads these entries, so start must run
        // first.
        for (Light light : LightUtil.toLightList(target)) {
            lastColors.put(light.getID(), light.getColor());
        }
    }

    @Override
    public final String getName() {
        return "Strobe Light";
    }

    @Override
    public final void applyFrame() {
        final long period = getSetting(speedKey);
        // Integer division: a period of 100 gives 300 cycles, and 999 gives 30.
        final long cycles = getDuration() / period;
        for (Light light : lights) {
            HSBKColor bulbColor, oldColor = lastColors.get(light.getID());
            bulbColor = new HSBKColor(oldColor.getHue(), oldColor.getSaturation(), 0, oldColor.getKelvin());
            // (short) (0.1 * Short.MAX_VALUE) truncates to 3276.
            sendWaveform(light, bulbColor, period, cycles, (short) (0.1 * Short.MAX_VALUE), LightDevice.Waveform.PULSE);
        }
    }
}
