/*
 * Stand-in for Google Play Services' LocationListener (not served): told the fixes that
 * FusedLocationApi.requestLocationUpdates asked for.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
