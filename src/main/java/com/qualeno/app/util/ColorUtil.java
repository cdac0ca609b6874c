/*
 * Maps light colors to on-screen colors and to brightness slider values. A saturated color is
 * drawn from its hue. A white color is drawn from the table entry picked by its kelvin step.
 * fromHueAndBrightness turns a slider value back into a color.
 */
package com.qualeno.app.util;

import android.graphics.Color;

import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.util.MathUtil;

public abstract class ColorUtil {

    public static final int kelvinSteps[] = {2500, 2750, 3000, 3200, 3500, 4000, 4500, 5000, 5500, 6000, 6500, 7000, 7500, 8000, 8500, 9000};
    // display colors matching each entry of kelvinSteps
    public static final int colorCodes[] = {-8520, -7752, -6974, -6457, -6197, -5167, -4136, -69412, -134943, -331033, -461587, -592655, -723466, -985863, -1182469, -1313539};

    public static int getDisplayColor(HSBKColor color, float minimumBrightness, float maximumBrightness) {
        if (color == null) {
            return Color.BLACK;
        }
        float hsv[] = new float[3];
        // Saturated colors get a fixed 0.7 saturation. Their value is at least 0.7 or
        // minimumBrightness, then capped: min 0.8 and max 1 give 0.8, while min 0.2 and max 0.6
        // give 0.6.
        if (isSaturated(color)) {
            hsv[0] = color.getHue();
            hsv[1] = 0.7f;
            float saturatedBrightness = Math.max(.7f, minimumBrightness);
            saturatedBrightness = Math.min(saturatedBrightness, maximumBrightness);
            hsv[2] = saturatedBrightness;
        } else {
            int c = colorCodes[kelvinSteps.length - 1];
            int kelvin = color.getKelvin();
            // Picks the last step not above kelvin. For 3300 K the loop stops at 3500 and uses
            // colorCodes[3], the 3200 step. Anything below 2500 uses the first entry, and 9000 or
            // more keeps the last entry.
            if (kelvin >= kelvinSteps[0]) {
                for (int i = 1; i < kelvinSteps.length; i++) {
                    if (kelvinSteps[i] > kelvin) {
                        c = colorCodes[i - 1];
                        break;
                    }
                }
            } else {
                c = colorCodes[0];
            }
            Color.colorToHSV(c, hsv);
            // Scales the table color's value. For example, minimum 0.2 and brightness 0.5 multiply
            // it by 0.7, unless maximumBrightness is lower.
            hsv[2] *= Math.min(maximumBrightness, minimumBrightness + color.getBrightness());
        }

        return Color.HSVToColor(hsv);
    }

    public static float getDisplayBrightness(HSBKColor color) {
        if (isSaturated(color)) {
            float brightness = color.getBrightness();
            float saturation = color.getSaturation();
            // Fully saturated colors map brightness 0..1 onto 0..0.5. Full-brightness colors map
            // falling saturation onto 0.5..1. Any other saturated mix returns 0.
            if (saturation > 0.999f) {
                return brightness * 0.5f;
            } else if (brightness > 0.999f) {
                return Math.min(0.625f * (1 - saturation) + 0.5f, 1.0f);
            }
            return 0;
        } else {
            return color.getBrightness();
        }
    }

    public static boolean isSaturated(HSBKColor color) {
        return color != null && color.getSaturation() > 0.001;
    }

    public static HSBKColor fromHueAndBrightness(float hue, float brightness) {
        float saturation = 1;
        if (brightness <= 0.5f) {
            brightness = MathUtil.clamp(brightness / 0.5f, 0.001f, 1);
        } else {
            // Example: brightness 0.75 gives saturation (0.5 - 0.75) / 0.625 + 1 = 0.6 at full
            // brightness. getDisplayBrightness maps that color back to 0.625 * 0.4 + 0.5 = 0.75.
            saturation = Math.min((0.5f - brightness)/0.625f + 1, 1);
            brightness = 1;
        }

        return new HSBKColor(hue, saturation, brightness, 3500);
    }

}
