/*
 * Stand-in for Google Play Services' GeofenceStatusCodes (not served).
 */
package com.google.android.gms.location;

public final class GeofenceStatusCodes {

    /** Location is off: the registered geofences are dropped. */
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
    /** An app has at most 100 geofences. */
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;

    private GeofenceStatusCodes() {
    }
}
