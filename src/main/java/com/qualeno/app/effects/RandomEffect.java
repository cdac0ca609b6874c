/*
 * Each frame, gives every light its own random fully saturated hue at 3500 K and a brightness
 * percentage, fading over the speed setting in milliseconds.
 */
package com.qualeno.app.effects;

import android.content.Context;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.lifx.beta.R;

public class RandomEffect extends BaseEffect {
    private final static String settingsKeyPrefix = RandomEffect.class.getName();
    private static final String speedKey = settingsKeyPrefix + ".Speed";
    private static final String brightnessKey = settingsKeyPrefix + ".Brightness";

    /**
     * Speed runs from 600 to 3000 ms with a default of 1000, and brightness from 10 to 100 percent
     * with a default of 100.
     */
    public RandomEffect() {
        super(
                R.string.effect_random,
                R.string.effect_settings_random_title,
                R.string.notification_description_random,
                R.string.effect_random_description,
                new Setting(
                        speedKey,
                        R.string.effect_random_speed_title,
                        R.string.effect_random_speed_description,
                        600, 3000, 1000,
                        R.string.effect_setting_format_ms
                ),
                new Setting(
                        brightnessKey,
                        R.string.effect_random_brightness_title,
                        R.string.effect_random_brightness_description,
                        10, 100, 100,
                        R.string.effect_setting_format_percent
                )
        );
    }

    @Override
    public final long getDuration() {
        // Adds 100 ms per light to the fade time: 1000 ms with 4 lights gives 1400.
        return getSetting(speedKey) + 100L * lights.size();
    }

    @Override
    public final void start(Context context, Client client, LightTarget target) {
        super.start(context, client, target, true);
    }

    @Override
    public final String getName() {
        return "Random";
    }

    @Override
    public final void applyFrame() {
        final int durationMillis = getSetting(speedKey);

        final float brightness = getSetting(brightnessKey) / 100f;

        for (Light light : lights) {
            // Each light draws its own hue in [0, 360), so lights in one target differ from each
            // other.
            HSBKColor bulbColor = new HSBKColor(random.nextFloat() * 360f, 1, brightness, 3500);
            light.updateColor(bulbColor, durationMillis);
        }
    }
}
