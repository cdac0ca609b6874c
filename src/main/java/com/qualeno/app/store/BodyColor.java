package com.qualeno.app.store;

import com.qualeno.lifx.beta.R;

/**
 * Represents the body colour of a specific bulb product
 */
public enum BodyColor {
    /** The LIFX bulb body is Pearl White */
    White,

    /** The LIFX bulb body is Gun Metal Grey */
    Gray;

    /** Pick out the string resource associated with this color */
    public final int getNameResId() {
        // Every constant has a case, so the 0 below is reached only if a constant is added without
        // one; 0 is not a valid resource ID.
        switch (this) {
            case Gray: return R.string.store_color_gray;
            case White: return R.string.store_color_white;
        }

        return 0;
    }

    /** Pick out the image resource associated with this color */
    public final int getIconResId() {
        switch (this) {
            case Gray: return R.drawable.store_color_gray;
            case White: return R.drawable.store_color_white;
        }

        return 0;
    }

    /** Get the display name of this color */
    public final String getDisplayName() {
        switch (this) {
            // Display names are fixed English text, unlike the localised resource from
            // getNameResId.
            case Gray: return "Gun Metal Gray";
            case White: return "Pearl White";
        }

        return "";
    }
}
