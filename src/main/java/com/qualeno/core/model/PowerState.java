/*
 * Power states of a device, with conversions to and from a 16-bit level, a boolean and a string.
 */
package com.qualeno.core.model;

public enum PowerState {
    ON,
    OFF,
    MIXED,
    UNKNOWN;
    
    /**
     * Only ON maps to 0xFFFF (65535). OFF, MIXED and UNKNOWN all fall to the default of 0.
     */
    public final int toLevel() {
        final int level;
        switch(this) {
            default:
                level = 0x0000;
                break;
            case ON:
                level = 0xFFFF;
                break;
        }
        return level;
    }
    
    public final boolean toBoolean() {
        return this == ON;
    }
    
    /**
     * Matches only all-lowercase or all-uppercase names. "On", any other text, or null gives null.
     * The null check is needed because a switch on a null String throws.
     */
    public static PowerState fromString(String s) {
        PowerState state = null;
        if(s != null) {
            switch(s){
                case "on":
                case "ON":
                    state = ON;
                    break;
                case "off":
                case "OFF":
                    state = OFF;
                    break;
                case "mixed":
                case "MIXED":
                    state = MIXED;
                    break;
                case "unknown":
                case "UNKNOWN":
                    state = UNKNOWN;
                    break;
            }
        }
        return state;
    }
    
    public static PowerState fromLevel(int level) {
        // Any nonzero level, such as 1, gives ON. MIXED and UNKNOWN are never produced, so
        // fromLevel(MIXED.toLevel()) is OFF.
        return level == 0x0000 ? OFF : ON;
    }
    
    public static PowerState fromBoolean(boolean value) {
        return value ? ON : OFF;
    }
}
