/*
 * Stand-in for Google Play Services' ConnectionResult (not served): the outcome of connecting a
 * GoogleApiClient, as its error code.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode, PendingIntent pendingIntent) {
        this.statusCode = statusCode;
        this.resolution = pendingIntent;
    }

    public int getErrorCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    /**
     * Any intent given counts, even with SUCCESS; Play Services also needs a nonzero error code.
     */
    public boolean hasResolution() {
        return resolution != null;
    }

    public PendingIntent getResolution() {
        return resolution;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + GooglePlayServicesUtil.getErrorString(statusCode) + "}";
    }
}
