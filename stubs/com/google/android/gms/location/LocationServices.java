/*
 * Stand-in for Google Play Services' LocationServices (not served): the location APIs, done on
 * Android's location manager. GeofencingApi keeps the registered geofences and, when a fix that
 * the location manager reports enters or leaves one, sends the geofence's PendingIntent with the
 * extras GeofencingEvent.fromIntent reads, as Play Services would.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProvider();

    public static final GeofencingApi GeofencingApi = new GeofenceMonitor();

    private LocationServices() {
    }

    /** As Play Services: a call through a client that is not connected is a programming error. */
    static void checkConnected(GoogleApiClient client) {
        if (!client.hasConnectedApi(API)) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
