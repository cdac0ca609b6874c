/*
 * Stand-in for Google Play Services' wearable Node (not served): a device of the wearable network
 * (the phone itself, or a watch).
 */
package com.google.android.gms.wearable;

public interface Node {

    String getId();

    String getDisplayName();

    boolean isNearby();
}
