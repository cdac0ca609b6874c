/*
 * Stand-in for Google Play Services' wearable PutDataRequest (not served): the data to store at a
 * path of the local node.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {

    public static final String WEAR_URI_SCHEME = "wear";

    private final Uri uri;
    private byte[] data;

    private PutDataRequest(Uri uri) {
        this.uri = uri;
    }

    /** path: starts with one "/". */
    public static PutDataRequest create(String path) {
        if (path == null || !path.startsWith("/") || path.startsWith("//")) {
            throw new IllegalArgumentException("An absolute path must start with one '/': " + path);
        }
        return new PutDataRequest(new Uri.Builder().scheme(WEAR_URI_SCHEME).path(path).build());
    }

    public Uri getUri() {
        return uri;
    }

    public byte[] getData() {
        return data;
    }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        return "PutDataRequest[" + uri + ", dataSz=" + (data == null ? "null" : data.length) + "]";
    }
}
