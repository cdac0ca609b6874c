/*
 * Drifts all lights through pale colours. Each frame advances the hue by a random step and fades
 * every light to it at 30% saturation and 3500 K, at a brightness percentage setting, over the
 * speed setting's number of seconds.
 */
package com.qualeno.app.effects;

import android.content.Context;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.lifx.beta.R;

public class PastelsEffect extends BaseEffect {
    /**
     * The class-name prefix keeps these setting keys apart from other effects' keys.
     */
    private final static String settingsKeyPrefix = PastelsEffect.class.getName();
    private static final String speedKey = settingsKeyPrefix + ".Speed";
    private static final String brightnessKey = settingsKeyPrefix + ".Brightness";

    private float hue;

    /**
     * Speed runs from 2 to 20 seconds with a default of 8, and brightness from 10 to 100 percent
     * with a default of 50.
     */
    public PastelsEffect() {
        super(
                R.string.effect_pastels,
                R.string.effect_settings_pastels_title,
                R.string.notification_description_pastel,
                R.string.effect_pastels_description,
                new Setting(
                        speedKey,
                        R.string.effect_pastels_speed_title,
                        R.string.effect_pastels_speed_description,
                        2, 20, 8,
                        R.string.effect_setting_format_s
                ),
                new Setting(
                        brightnessKey,
                        R.string.effect_pastels_brightness_title,
                        R.string.effect_pastels_brightness_description,
                        10, 100, 50,
                        R.string.effect_setting_format_percent
                )
        );
    }

    @Override
    public final long getDuration() {
        // Matches the fade time used in applyFrame; a speed of 8 gives 8000 ms.
        return getSpeedMillis();
    }

    private long getSpeedMillis() {
        return 1000L * getSetting(speedKey);
    }

    @Override
    public final void start(Context context, Client client, LightTarget target) {
        super.start(context, client, target, true);

        // The starting hue is random, a whole degree from 0 to 359.
        hue = random.nextInt(360);
    }

    @Override
    public final String getName() {
        return "Pastels";
    }

    @Override
    public final void applyFrame() {
        // The step is 0 to 15 degrees and wraps once past 360: 355 plus 10 gives 365, which
        // becomes 5. Exactly 360 is kept.
        hue += random.nextFloat() * 15f;
        if (hue > 360f) {
            hue -= 360f;
        }

        final long durationMillis = getSpeedMillis();
        // The percentage maps to 0..1, so 50 gives 0.5.
        HSBKColor bulbColor = new HSBKColor(hue, 0.3f, getSetting(brightnessKey) / 100f, 3500);
        for (Light light : lights) {
            light.updateColor(bulbColor, durationMillis);
        }
    }
}
