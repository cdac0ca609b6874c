/*
 * Static float helpers for clamping, wrapping into a range and converting between degrees and
 * radians.
 */
package com.qualeno.core.util;

public final class MathUtil {

    private MathUtil() {
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Wraps value into [min, max), as an angle wraps into [0, 360).
     */
    public static float loop(float value, float min, float max) {
        float range = max - min;
        // Java's % keeps the dividend's sign, so loop(-30, 0, 360) gives -30 here and the step
        // below turns it into 330.
        float offset = (value - min) % range;
        if (offset < 0) {
            offset += range;
        }
        return min + offset;
    }

    public static float toDegrees(float radians) {
        return (float) Math.toDegrees(radians);
    }

    public static float toRadians(float degrees) {
        return (float) Math.toRadians(degrees);
    }
}
