/*
 * Stand-in for Google Play Services' FusedLocationProviderApi (not served): the fixes of
 * Android's location manager, from all its providers.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FusedLocationProviderApi {

    /** The newest fix any provider knows, or null. */
    Location getLastLocation(GoogleApiClient client);

    /** Updates stop after the request's number of updates, at its expiration, or on disconnect. */
    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
