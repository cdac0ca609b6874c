/*
 * Stand-in for Google Play Services' Geofence (not served): a circular region that the location
 * stand-in (LocationServices.GeofencingApi) watches for the transitions it names.
 */
package com.google.android.gms.location;

import android.os.SystemClock;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private long expirationTime = Long.MIN_VALUE;
        private boolean regionSet;
        private double latitude;
        private double longitude;
        private float radius;
        private int notificationResponsiveness;
        private int loiteringDelay = -1;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.regionSet = true;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** A negative duration never expires; otherwise the fence goes that many ms from now. */
        public Builder setExpirationDuration(long durationMillis) {
            expirationTime = durationMillis < 0 ? NEVER_EXPIRE : SystemClock.elapsedRealtime() + durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelay = loiteringDelayMs;
            return this;
        }

        public Builder setNotificationResponsiveness(int notificationResponsivenessMs) {
            this.notificationResponsiveness = notificationResponsivenessMs;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            if ((transitionTypes & GEOFENCE_TRANSITION_DWELL) != 0 && loiteringDelay < 0) {
                throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELLING.");
            }
            if (expirationTime == Long.MIN_VALUE) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            if (!regionSet) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (notificationResponsiveness < 0) {
                throw new IllegalArgumentException("Notification responsiveness should be nonnegative.");
            }
            // The loitering delay and responsiveness are dropped, and coordinates and radius go
            // unchecked; Play Services keeps those settings and rejects an invalid latitude,
            // longitude or radius with IllegalArgumentException.
            return new ParcelableGeofence(requestId, transitionTypes, latitude, longitude, radius, expirationTime);
        }
    }
}

/** The geofence Builder makes, and the one a GeofencingEvent gives back (by its request ID). */
final class ParcelableGeofence implements Geofence {
    final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationTime;

    ParcelableGeofence(String requestId, int transitionTypes, double latitude, double longitude,
                       float radius, long expirationTime) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationTime = expirationTime;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius + "]";
    }
}
