/*
 * Part of the stand-in for Google Play Services' location API (not served): GeofencingApi. It
 * keeps the registered geofences of the app, listens to Android's location manager while it has
 * any, and on each fix sends the PendingIntent of the fences whose side of the border changed:
 * entered (also a fence the device is already in when it is added), or left. When location goes
 * off on every provider, the fences are dropped and GEOFENCE_NOT_AVAILABLE is sent.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GeofenceMonitor implements GeofencingApi, android.location.LocationListener {

    private static final int MAX_GEOFENCES = 100;

    /** A fence as registered, with the side of its border the device was last seen on. */
    private static final class Registered {
        final ParcelableGeofence fence;
        final PendingIntent intent;
        Boolean inside;

        Registered(ParcelableGeofence fence, PendingIntent intent) {
            this.fence = fence;
            this.intent = intent;
        }
    }

    private final List<Registered> fences = new ArrayList<>();
    private Context context;
    private boolean listening;

    @Override
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences,
                                                           PendingIntent pendingIntent) {
        LocationServices.checkConnected(client);
        attach(client.getContext());
        LocationManager manager = FusedLocationProvider.locationManager(context);
        if (!anyProviderEnabled(manager)) {
            return PendingResults.immediatePendingResult(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        }
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : geofences) {
            ids.add(geofence.getRequestId());
        }
        removeIds(ids);
        if (fences.size() + geofences.size() > MAX_GEOFENCES) {
            return PendingResults.immediatePendingResult(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES));
        }
        for (Geofence geofence : geofences) {
            fences.add(new Registered((ParcelableGeofence) geofence, pendingIntent));
        }
        if (!listening) {
            for (String provider : FusedLocationProvider.providers(manager)) {
                manager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
            }
            listening = true;
        }
        Location fix = FusedLocationProvider.newestFix(manager);
        if (fix != null) {
            onLocationChanged(fix);
        }
        return PendingResults.immediatePendingResult(new Status(0));
    }

    @Override
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        LocationServices.checkConnected(client);
        attach(client.getContext());
        for (Iterator<Registered> it = fences.iterator(); it.hasNext(); ) {
            if (it.next().intent.equals(pendingIntent)) {
                it.remove();
            }
        }
        stopIfEmpty();
        return PendingResults.immediatePendingResult(new Status(0));
    }

    @Override
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        LocationServices.checkConnected(client);
        attach(client.getContext());
        removeIds(geofenceRequestIds);
        stopIfEmpty();
        return PendingResults.immediatePendingResult(new Status(0));
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        long now = SystemClock.elapsedRealtime();
        float[] distance = new float[1];
        for (Iterator<Registered> it = fences.iterator(); it.hasNext(); ) {
            Registered registered = it.next();
            ParcelableGeofence fence = registered.fence;
            if (fence.expirationTime != Geofence.NEVER_EXPIRE && now > fence.expirationTime) {
                it.remove();
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    fence.latitude, fence.longitude, distance);
            boolean inside = distance[0] <= fence.radius;
            // Only entry and exit are reported here: a fence's transition types are tested for
            // ENTER and EXIT alone. So GEOFENCE_TRANSITION_DWELL, which Play Services sends once
            // the device has stayed in a fence for its loitering delay, never comes from this
            // stub.
            if (inside && !Boolean.TRUE.equals(registered.inside)
                    && (fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                add(entered, registered);
            } else if (!inside && Boolean.TRUE.equals(registered.inside)
                    && (fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                add(exited, registered);
            }
            registered.inside = inside;
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
        stopIfEmpty();
    }

    @Override
    public synchronized void onProviderDisabled(String provider) {
        LocationManager manager = FusedLocationProvider.locationManager(context);
        if (anyProviderEnabled(manager)) {
            return;
        }
        Set<PendingIntent> intents = new LinkedHashSet<>();
        for (Registered registered : fences) {
            intents.add(registered.intent);
        }
        fences.clear();
        stopIfEmpty();
        for (PendingIntent intent : intents) {
            send(intent, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        }
    }

    /** The fences belong to one app: a new application (a new process) starts with none. */
    private void attach(Context client) {
        Context application = client.getApplicationContext() != null ? client.getApplicationContext() : client;
        // A call from a client of another application context drops every fence here. Play
        // Services keeps an app's geofences until they are removed or expire, location goes off,
        // or the device reboots.
        if (context != application) {
            fences.clear();
            listening = false;
            context = application;
        }
    }

    private static boolean anyProviderEnabled(LocationManager manager) {
        for (String provider : FusedLocationProvider.providers(manager)) {
            if (manager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    private void removeIds(List<String> ids) {
        for (Iterator<Registered> it = fences.iterator(); it.hasNext(); ) {
            if (ids.contains(it.next().fence.requestId)) {
                it.remove();
            }
        }
    }

    private void stopIfEmpty() {
        if (listening && fences.isEmpty()) {
            FusedLocationProvider.locationManager(context).removeUpdates(this);
            listening = false;
        }
    }

    private static void add(Map<PendingIntent, ArrayList<String>> byIntent, Registered registered) {
        ArrayList<String> ids = byIntent.get(registered.intent);
        if (ids == null) {
            ids = new ArrayList<>();
            byIntent.put(registered.intent, ids);
        }
        ids.add(registered.fence.requestId);
    }

    private void send(Map<PendingIntent, ArrayList<String>> byIntent, int transition, Location location) {
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : byIntent.entrySet()) {
            send(entry.getKey(), new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_LIST, entry.getValue())
                    .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location));
        }
    }

    /** A cancelled intent has no one left to tell: its fences go. */
    private void send(PendingIntent intent, Intent extras) {
        try {
            intent.send(context, 0, extras);
        } catch (PendingIntent.CanceledException e) {
            for (Iterator<Registered> it = fences.iterator(); it.hasNext(); ) {
                if (it.next().intent.equals(intent)) {
                    it.remove();
                }
            }
            stopIfEmpty();
        }
    }
}
