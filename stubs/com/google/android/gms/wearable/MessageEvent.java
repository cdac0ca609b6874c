/*
 * Stand-in for Google Play Services' wearable MessageEvent (not served): a message one node sent
 * to another.
 */
package com.google.android.gms.wearable;

public interface MessageEvent {

    int getRequestId();

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
