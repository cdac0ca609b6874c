/*
 * Stand-in for Google Play Services' GeofencingApi (not served). The geofences stay registered
 * after the client disconnects, until they are removed, expire, or location goes off.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public interface GeofencingApi {

    /**
     * Watches the geofences (replacing any with the same request ID) and sends the intent on
     * their transitions; a fence that already holds the device's location is entered at once.
     */
    PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent);

    PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent);

    PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds);
}
