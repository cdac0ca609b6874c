/*
 * Maps numeric vendor and product ids to display names, and builds a combined product name from a
 * vendor id and product id pair.
 */
package com.qualeno.core.entity;

import java.util.ArrayList;

/**
 * Pairs vendor and product IDs with their (metaphorical)
 * Human-Readable identifiers.
 */
@SuppressWarnings("unused")
public enum ProductRegistry {

    VID_LIFX(1, "LIFX"),

    PID_LMBV6_A21_COLOR(1, "LMB A21 Color"),
    PID_LMBG_GU10_COLOR(4, "LMBg GU10 Color"),
    PID_LIGHT_EMULATOR(7, "Light Emulator"),
    PID_LCMV4_A19_WHITE_LV(10, "LCMv4 A19 White LV"),
    PID_LCMV4_A19_WHITE_HV(11, "LCMv4 A19 White HV"),
    PID_LCMV4_A19_WHITE_OEM_LV(12, "LCMv4 A19 White OEM LV"),
    PID_LCMV4_A19_WHITE_OEM_HV(13, "LCMv4 A19 White OEM HV"),
    PID_LCMV4_A19_COLOR(14, "LCMv4 A19 Color"),
    PID_LCMV4_A21_COLOR(15, "LCMv4 A21 Color"),


    ;

    /**
     * Vendor and product constants share this id space, so VID_LIFX and PID_LMBV6_A21_COLOR both
     * hold 1.
     */
    private long id;
    private String name;

    ProductRegistry(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public final long getID() {
        return id;
    }

    public final String toString() {
        return name;
    }

    /**
     * vid and pid are unboxed for the comparisons, so a null argument throws NullPointerException.
     * For example, (1, 10) gives "LIFX LCMv4 A19 White LV", (1, 99) gives "LIFX ?", and any other
     * vid gives "? ?".
     */
    public static String getProductName(Long vid, Long pid) {
        String vendor;
        String product;

        if (vid == VID_LIFX.getID()) {
            vendor = VID_LIFX.toString();
            // Only product constants are listed, so pid 1 matches PID_LMBV6_A21_COLOR rather than
            // the vendor constant with the same id.
            for (ProductRegistry productRegistry : new ArrayList<ProductRegistry>() {{
                add(PID_LMBV6_A21_COLOR);
                add(PID_LMBG_GU10_COLOR);
                add(PID_LIGHT_EMULATOR);
                add(PID_LCMV4_A19_WHITE_LV);
                add(PID_LCMV4_A19_WHITE_HV);
                add(PID_LCMV4_A19_WHITE_OEM_LV);
                add(PID_LCMV4_A19_WHITE_OEM_HV);
                add(PID_LCMV4_A19_COLOR);
                add(PID_LCMV4_A21_COLOR);
            }}) {
                if (pid == productRegistry.getID()) {
                    product = productRegistry.toString();
                    return String.format("%s %s", vendor, product).trim();
                }
            }

            product = "?";
        } else {
            vendor = "?";
            product = "?";
        }

        return String.format("%s %s", vendor, product).trim();
    }
}
