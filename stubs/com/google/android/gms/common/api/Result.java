/*
 * Stand-in for Google Play Services' Result (not served): what a PendingResult delivers.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
