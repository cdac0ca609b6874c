/*
 * Part of the stand-in for Google Play Services' location API (not served): FusedLocationApi on
 * Android's location manager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class FusedLocationProvider implements FusedLocationProviderApi {

    private final Map<LocationListener, Forwarder> requests = new IdentityHashMap<>();

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The providers that give real fixes: all but the passive one. */
    static List<String> providers(LocationManager manager) {
        List<String> providers = new ArrayList<>(manager.getAllProviders());
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    static Location newestFix(LocationManager manager) {
        Location newest = null;
        for (String provider : providers(manager)) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                newest = fix;
            }
        }
        return newest;
    }

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        LocationServices.checkConnected(client);
        return newestFix(locationManager(client.getContext()));
    }

    @Override
    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                                     LocationListener listener) {
        LocationServices.checkConnected(client);
        remove(listener);
        Forwarder forwarder = new Forwarder(client, request, listener);
        requests.put(listener, forwarder);
        LocationManager manager = locationManager(client.getContext());
        for (String provider : providers(manager)) {
            // Each provider gets its own request, paced only by the fastest interval, and fixes
            // arrive on the client's main looper; Play Services fuses them into one stream on the
            // calling thread's looper.
            manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, forwarder, client.getLooper());
        }
        return PendingResults.immediatePendingResult(new Status(0));
    }

    @Override
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationServices.checkConnected(client);
        remove(listener);
        return PendingResults.immediatePendingResult(new Status(0));
    }

    private synchronized void remove(LocationListener listener) {
        Forwarder forwarder = requests.remove(listener);
        if (forwarder != null) {
            locationManager(forwarder.client.getContext()).removeUpdates(forwarder);
        }
    }

    /** Hands the location manager's fixes to one listener while its request holds. */
    private final class Forwarder implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationRequest request;
        final LocationListener listener;
        int delivered;

        Forwarder(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            this.client = client;
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            synchronized (FusedLocationProvider.this) {
                if (requests.get(listener) != this) {
                    return;
                }
                // Expiry and disconnect are noticed only when a fix arrives, and that fix is then
                // dropped; Play Services ends the request at that time.
                if (!client.isConnected() || SystemClock.elapsedRealtime() > request.getExpirationTime()) {
                    remove(listener);
                    return;
                }
                if (++delivered >= request.getNumUpdates()) {
                    remove(listener);
                }
            }
            listener.onLocationChanged(location);
        }
    }
}
