/*
 * Flickers each light below the color it had when the effect started. start stores every target
 * light's color in a static map keyed by id. Each applyFrame then scales that stored brightness
 * down by a random fraction, bounded by the Amount setting, and fades to the result over Speed
 * milliseconds, the same value getDuration returns.
 */
package com.qualeno.app.effects;

import android.content.Context;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.util.MathUtil;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.util.LightUtil;

import java.util.HashMap;
import java.util.Map;

public class CandleEffect extends BaseEffect {
  private static final String className = CandleEffect.class.getName();
  private static final String speedKey = className + ".Speed";
  private static final String amountKey = className + ".Amount";

  public CandleEffect() {
    super(
        R.string.effect_candle,
        R.string.effect_settings_candle_title,
        R.string.notification_description_candle,
        0,
        new Setting(
            speedKey,
            R.string.effect_candle_speed_title,
            R.string.effect_candle_speed_description,
            250, 3000, 250,
            R.string.effect_setting_format_ms),
        new Setting(
            amountKey,
            R.string.effect_candle_amount_title,
            R.string.effect_candle_amount_description,
            0, 100, 35,
            R.string.effect_setting_format_percent));
  }

  /**
   * Static, so it is shared by all instances; entries are overwritten on each start and never
   * removed.
   */
  private static final Map<LUID, HSBKColor> lightColors = new HashMap<>();

  @Override
  public final long getDuration() {
    return getSetting(speedKey);
  }

  @Override
  public final void start(Context context, Client client, LightTarget light) {
    super.start(context, client, light, true);
    for (Light l : LightUtil.toLightList(light)) {
      lightColors.put(l.getID(), l.getColor());
    }
  }

  @Override
  public final String getName() {
    return "Candle Light";
  }

  @Override
  public final void applyFrame() {
    int speed = getSetting(speedKey);
    // The Amount percentage becomes a fraction; 35 becomes 0.35.
    float amount = ((float) getSetting(amountKey)) / 100f;
    for (Light l : lights) {
      HSBKColor base = lightColors.get(l.getID());
      float brightness = base.getBrightness();
      // The random fraction only ever dims the light. For example, base 0.8, amount 0.35 and
      // nextFloat 0.5 give 0.8 × (1 − 0.175) = 0.66.
      brightness *= (1.0f - (amount * random.nextFloat()));
      HSBKColor next = new HSBKColor(
          base.getHue(), base.getSaturation(),
          MathUtil.clamp(brightness, 0.0f, 1.0f), base.getKelvin());
      // The fade time equals the Speed setting, so each change takes as long as getDuration
      // reports.
      l.updateColor(next, speed);
    }
  }
}
