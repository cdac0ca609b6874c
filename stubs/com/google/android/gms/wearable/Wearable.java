/*
 * Stand-in for Google Play Services' Wearable (not served): the wearable API and its parts, done
 * by an in-process data layer (DataLayer), one per application: it keeps the data items put,
 * tells the listeners, and delivers messages between the phone and the watch nodes a run adds.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Wearable.API");

    public static final DataApi DataApi = new DataLayer.Apis();

    public static final MessageApi MessageApi = (MessageApi) DataApi;

    public static final NodeApi NodeApi = (NodeApi) DataApi;

    private Wearable() {
    }
}
