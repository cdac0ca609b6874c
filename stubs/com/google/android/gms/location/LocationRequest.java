/*
 * Stand-in for Google Play Services' LocationRequest (not served): how often, how many times and
 * until when FusedLocationApi sends fixes.
 */
package com.google.android.gms.location;

import android.os.SystemClock;

public final class LocationRequest {

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private boolean explicitFastestInterval;
    private long expireAt = Long.MAX_VALUE;
    private int numUpdates = Integer.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Unless a fastest interval was set, it follows as a sixth of this one. */
    public LocationRequest setInterval(long millis) {
        if (millis < 0L) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        interval = millis;
        if (!explicitFastestInterval) {
            fastestInterval = (long) (interval / 6.0);
        }
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0L) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        explicitFastestInterval = true;
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        }
        this.numUpdates = numUpdates;
        return this;
    }

    /** From now on the elapsed-realtime clock; an overflow gives "never", never a negative time. */
    public LocationRequest setExpirationDuration(long millis) {
        long now = SystemClock.elapsedRealtime();
        expireAt = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : Math.max(0L, now + millis);
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getNumUpdates() {
        return numUpdates;
    }

    /** In elapsed realtime. */
    public long getExpirationTime() {
        return expireAt;
    }
}
