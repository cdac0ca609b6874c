/*
 * Stand-in for Google Play Services' wearable DataItem (not served): the data a node stored at a
 * wear://<node id>/<path> uri, which every node of the network sees.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {

    Uri getUri();

    byte[] getData();

    DataItem setData(byte[] data);

    /** A copy that stays valid after the buffer it came in is released. */
    DataItem freeze();
}
