/*
 * Sets lights to saturated hues spread around a center hue and gives each a randomized half
 * brightness on every frame. The center sits at 260°, and each frame checks how far the previous
 * frame's first-light hue (lastHue) is from it. When that gap is within half of the Change
 * setting, the center shifts by Change. Lights are then fanned out symmetrically by the Difference
 * setting, with brightness scaled down by up to the Variation setting.
 */
package com.qualeno.app.effects;

import android.content.Context;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.util.MathUtil;
import com.qualeno.lifx.beta.R;

import java.util.List;

public class ColorCycleEffect extends BaseEffect {
  private static final String className = ColorCycleEffect.class.getName();
  private static final String speedKey = className + ".Speed";
  private static final String variationKey = className + ".Variation";
  private static final String differenceKey = className + ".Difference";
  private static final String changeKey = className + ".Change";

  public ColorCycleEffect() {
    super(
        R.string.effect_lava_light,
        R.string.effect_settings_lava_lamp_title,
        R.string.notification_description_lava,
        0,
        new Setting(
            speedKey,
            R.string.effect_lava_speed_title,
            R.string.effect_lava_speed_description,
            1, 20, 8,
            R.string.effect_setting_format_s
        ),
        new Setting(
            variationKey,
            R.string.effect_lava_variation_title,
            R.string.effect_lava_variation_description,
            10, 100, 50,
            R.string.effect_setting_format_percent
        ),
        new Setting(
            differenceKey,
            R.string.effect_lava_difference_title,
            R.string.effect_lava_difference_description,
            0, 180, 15,
            R.string.effect_setting_format_degrees
        ),
        new Setting(
            changeKey,
            R.string.effect_lava_change_title,
            R.string.effect_lava_change_description,
            0, 360, 30,
            R.string.effect_setting_format_degrees
        )
    );
  }

  @Override
  public final long getDuration() {
    return getSpeedMillis();
  }

  private float lastHue;

  private long getSpeedMillis() {
    // The seconds setting becomes milliseconds; 8 becomes 8000.
    return getSetting(speedKey) * 1000L;
  }

  @Override
  public final void start(Context context, Client client, LightTarget light) {
    super.start(context, client, light, true);
    // The reset to 260 means the first frame always sees a gap of 0 and shifts by Change.
    lastHue = 260f;
  }

  @Override
  public final String getName() {
    return "Color Cycle";
  }

  @Override
  public final void applyFrame() {
    long speedMillis = getSpeedMillis();
    float variation = ((float) getSetting(variationKey)) / 100f;
    int change = getSetting(changeKey);
    // True hue center of color cycle
    float hueCenter = 260f;
    float diff = Math.abs(hueCenter - lastHue);
    if (diff > 180f) {
      // Measure the distance the short way around the hue circle
      float wrappedCenter = hueCenter;
      float wrappedLast = lastHue;
      // For example, lastHue 10 gives a gap of 250 > 180; adding 360 makes it 370, so the gap
      // becomes 110.
      if (lastHue < hueCenter) {
        wrappedLast = lastHue + 360f;
      } else if (hueCenter < lastHue) {
        wrappedCenter = hueCenter + 360f;
      }
      diff = Math.abs(wrappedCenter - wrappedLast);
    }

    // The gap is compared with half of |Change|. With Change 0, the gap 0 always passes and the
    // center stays 260.
    if (diff <= Math.abs(change) / 2.0f) {
      hueCenter += change;
    }
    // The center is passed through MathUtil.loop with a 0–360 range; the per-light hues below are
    // not.
    hueCenter = MathUtil.loop(hueCenter, 0f, 360f);

    List<Light> lights = this.lights;
    int size = lights.size();
    // Difference is divided by floor(size/2), so the outermost lights sit at ±Difference. With
    // fewer than two lights the step is 0, which avoids dividing by floor(0.5) = 0.
    float hueDifference = lights.size() < 2 ? 0
        : ((float) getSetting(differenceKey)) / (float) Math.floor(size * 0.5);

    for (int i = 0; i < size; i++) {
      // For size 5 and Difference 15 the step is 7.5, giving offsets of 0, +7.5, −7.5, +15 and −15
      // for lights 0 to 4.
      float hue = hueCenter + (hueDifference * (i % 2 == 0 ? -1 : 1)
          * (int) Math.ceil(i * 0.5));
      // Brightness starts at 0.5 and is reduced by up to Variation; Variation 0.5 gives a range of
      // about 0.25–0.5.
      float brightness = 0.5f * (1.0f - (variation * random.nextFloat()));

      HSBKColor next = new HSBKColor(hue, 1.0f,
          MathUtil.clamp(brightness, 0.0f, 1.0f), 3500);

      lights.get(i).updateColor(next, speedMillis);

      // Light 0 always has offset 0, so lastHue records the center used for the next frame's gap
      // check.
      if (i == 0) {
        lastHue = hue;
      }
    }
  }
}
