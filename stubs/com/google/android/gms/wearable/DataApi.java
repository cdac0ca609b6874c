/*
 * Stand-in for Google Play Services' wearable DataApi (not served): the data items of the
 * wearable network, which every node sees, and the listeners told of their changes.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface DataApi {

    /** Told on the main thread of every data item that changes, of any node. */
    interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    interface DataItemResult extends Result {
        /** The item as stored; null when the put failed. */
        DataItem getDataItem();
    }

    interface DeleteDataItemsResult extends Result {
        int getNumDeleted();
    }

    PendingResult<Status> addListener(GoogleApiClient client, DataListener listener);

    PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener);

    /** Stores the data at the request's path on the local node and tells the listeners. */
    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

    PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client);

    /** uri: wear://node/path, or wear:/path for that path on every node. */
    PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client, Uri uri);

    PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri);
}
