/*
 * Stand-in for Google Play Services' wearable PutDataMapRequest (not served): a PutDataRequest
 * whose data is a DataMap.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {

    private final PutDataRequest request;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(PutDataRequest request) {
        this.request = request;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(PutDataRequest.create(path));
    }

    public Uri getUri() {
        return request.getUri();
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    /** The request with the data map as it is now. */
    public PutDataRequest asPutDataRequest() {
        return request.setData(dataMap.toByteArray());
    }
}
