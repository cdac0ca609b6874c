package com.qualeno.core.model;

import com.qualeno.core.structle.LightDevice;

import java.util.Collection;

/**
 * This class wraps the different colours that a bulb can display. It also
 * performs operations over colours to support grouping functionality.
 * Note:
 * Brightness and Saturation must contain values in [0, 1] inclusive, Hue in [0, 360].
 * Kelvin must be in [2500, 9000] inclusive.
 */
public class HSBKColor {
    
    /**
     * Tolerance used by equals for hue, saturation and brightness. Kelvin must match exactly.
     */
    private static final float EPSILON = 0.00001f;
    private static final float FLOAT_ZERO = 0f;
    private static final float FLOAT_ONE = 1f;

    private static final float MINIMUM_HUE = FLOAT_ZERO;
    private static final float MAXIMUM_HUE = 360f;
    private static final float MINIMUM_SAT = FLOAT_ZERO;
    private static final float MAXIMUM_SAT = FLOAT_ONE;
    private static final float MINIMUM_BRI = FLOAT_ZERO;
    private static final float MAXIMUM_BRI = FLOAT_ONE;
    private static final int MINIMUM_KEL = 2500;
    private static final int MAXIMUM_KEL = 9000;
    private static final int DEFAULT_KEL = 3500;

    public static final HSBKColor DEFAULT_COLOR = new HSBKColor(		//white at 3500K
            FLOAT_ZERO, FLOAT_ZERO, MAXIMUM_BRI, DEFAULT_KEL);

    private float mHue = FLOAT_ZERO;
    private float mSat = FLOAT_ZERO;
    private float mBri = FLOAT_ZERO;
    private int mKel = DEFAULT_KEL;

    /**
     * Creates a new Colour object.
     * @param hue		The hue, [0f, 360f]
     * @param sat		The sat, [0f, 1f]
     * @param bri		The bri, [0f, 1f]
     * @param kel		The colour temp in Kelvin, [2500, 9000].
     */
    public HSBKColor(float hue, float sat, float bri, int kel) {

        // Values are stored as given, and no range is checked.
        this.mHue = hue;
        this.mSat = sat;
        this.mBri = bri;
        this.mKel = kel;
    }

    public HSBKColor(LightDevice.Hsbk hsbk) {
        // For example, a scaled hue of 0.25 gives 90.
        mHue = hsbk.getScaledHue() * MAXIMUM_HUE;		//convert from [0f,1f] to [0f,360f]
        mSat = hsbk.getScaledSaturation();
        mBri = hsbk.getScaledBrightness();
        mKel = hsbk.getKelvin();
    }
    
    /**
     * @return	A bulb structure representing the hsbk values.
     */
    public LightDevice.Hsbk getHsbk() {
        // This is the inverse of the device constructor, so a hue of 90 is sent as 0.25.
        return new LightDevice.Hsbk(mHue / MAXIMUM_HUE, mSat, mBri, mKel);
    }

    /**
     * 	@return The hue, on the interval [0f,360f].
     */
    public float getHue() {
        return this.mHue;
    }
    
    /**
     *  @return The saturation, on the interval [0f,1f] inclusive.
     */
    public float getSaturation() {
        return this.mSat;
    }
    /**
     * @return The brightness, on the interval [0f,1f] inclusive.
     */
    public float getBrightness() {
        return this.mBri;
    }
    /**
     * @return 	The Kelvin.
     */
    public int getKelvin() {
        return this.mKel;
    }
  
    /**
     * Gives the average colour for a collection of colours.
     *
     * @param list	The collection that will have its average colour calculated.
     *
     * @return 		The average hsbk colour.
     */
    public static HSBKColor getAverageColor(Collection<HSBKColor> list) {
        HSBKColor color;
        float ySum = 0f;
        float xSum = 0f;
        float satSum = 0f;
        float briSum = 0f;
        int kelSum = 0;
        float angle;
        // An empty collection returns the shared DEFAULT_COLOR instance, not a new object.
        if (list.isEmpty())
            color = DEFAULT_COLOR;
        else {
            // Hue is circular, so each hue is summed as a unit vector. Hues 350 and 10 average to
            // 0, where a plain mean would give 180. Opposite hues such as 0 and 180 cancel out and
            // leave the resulting hue without meaning.
            for(HSBKColor c : list) {
                //sin (h°*π/180) sum = sin(h1) + sin(h2)...			//convert to angle from x axis in radians, then calculate running sum of sin and cos
                ySum += Math.sin(c.mHue * 2.0 * Math.PI /MAXIMUM_HUE);
                //cos (h°*π/180) sum
                xSum += Math.cos(c.mHue * 2.0 * Math.PI / MAXIMUM_HUE);

                satSum += c.mSat;
                briSum += c.mBri;
                if(c.mKel == 0x0)		//a kelvin of 0 can't be averaged, so the default temperature is used instead
                    kelSum += DEFAULT_KEL;
                else
                    kelSum += c.mKel;
            }

            //tan(x) = y/x
            angle = (float) (Math.atan2(ySum, xSum) / (2 * Math.PI));        //calculate cumulative angle, and normalise it from radians to [0, 1] scale
            // After scaling, atan2 gives a value in (-0.5, 0.5]. Negatives wrap around, so -0.25
            // becomes 0.75, which is 270 degrees.
            if (angle < 0)
                angle += 1;
            angle *= MAXIMUM_HUE;

            // Kelvin uses integer division and truncates, so 2500 and 2501 average to 2500.
            color = new HSBKColor(angle,
                    satSum / list.size(),
                    briSum / list.size(),
                    kelSum / list.size());
        }
        return color;
    }

    @Override
    public String toString() {
        return String.format("(H,S,B,K) = (%f,%f,%f,%d)", mHue, mSat, mBri, mKel);
    }
    
    @Override
    public boolean equals(Object o) {
        boolean value = false;
        HSBKColor incoming;
        if(o != null && o instanceof HSBKColor) {
            incoming = (HSBKColor) o;
            if(areValuesEqual(incoming.mHue, this.mHue) && areValuesEqual(incoming.mSat, this.mSat) &&
                    areValuesEqual(incoming.mBri, this.mBri) && incoming.mKel == this.mKel) 
                value = true;
        }        
        return value;
    }

    /**
     * Convenience method for determining if two float values are equal, depending on the specified tolerance.
     */
    private boolean areValuesEqual (float v1, float v2) {
        return Math.abs(v1-v2) < EPSILON;
    }
}
