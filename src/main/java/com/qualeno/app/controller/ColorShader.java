package com.qualeno.app.controller;

import android.graphics.Color;
import android.graphics.SweepGradient;

import com.qualeno.core.util.MathUtil;

/**
 * A ColorShader draws an arrangement of hues around the circle.
 * This class is thread-safe.
 */
public class ColorShader extends SweepGradient {
	/**
	 * The colours of the gradient.
	 */
	private static final int[] colors = new int[361];
	
	/**
	 * The HSV components used for each colour; the hue is set per angle.
	 */
	private static final float[] stops = {0,.57f,.75f};
	
	static {
		// Fills indices 45 to 134 with opaque black once. createShader skips this range, so these
		// entries stay black.
		for (int intAngle = 0; intAngle < colors.length; intAngle ++) {
			if (226 <= intAngle && intAngle <= 315) {
				colors[360 - intAngle] = Color.BLACK;
			}
		}
	}
		
	/**
	 * ColorShader constructor.
	 * @param  x  The x-coordinate of the center
	 * @param  y  The y-coordinate of the center
	 */
	private ColorShader(float x, float y, int[] colors) {
		super(x, y, colors, null);
	}
	
	/**
	 * Creates a shader for a given canvas size.
	 * This method is thread-safe--it renders the colour field under a lock.
	 * @param  width   The width of the canvas.
	 * @param  height  The height of the canvas.
	 * @param  angle   The angle (in radians) of the colour we require a shader centered on.
	 * @return The colour shader.
	 */
	public static ColorShader createShader(int width, int height, float angle) {
		// colors and stops are shared statics, so concurrent callers must not interleave their
		// writes.
		synchronized (colors) {
			float degrees = (float)MathUtil.loop(MathUtil.toDegrees(angle), 0, 360);
			for (int intAngle = 0; intAngle < 360; intAngle ++) {
				// This range keeps the colours set by the static initialiser.
				if (226 <= intAngle && intAngle <= 315) {
					continue;
				}
				int adjustedAngle = intAngle > 270 ? intAngle - 360 : intAngle;
				adjustedAngle -= 90;
				// The hue offset is a cubic in the adjusted angle, with 2460375 = 135^3. For
				// example, a = 135 gives 180 degrees and a = 45 gives about 6.7 degrees.
				stops[0] = (float)MathUtil.loop(degrees - (180 * adjustedAngle * adjustedAngle * adjustedAngle) / 2460375, 0, 360);
				colors[360 - intAngle] = Color.HSVToColor(stops);
			}
			// Index 360 is written when intAngle is 0. Copying it to index 0 makes both ends of
			// the sweep match.
			colors[0] = colors[360];
			return new ColorShader(width / 2, height / 2, colors);
		}
	}
}
