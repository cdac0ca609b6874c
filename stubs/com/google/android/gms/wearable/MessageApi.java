/*
 * Stand-in for Google Play Services' wearable MessageApi (not served): messages from one node to
 * another that is connected.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface MessageApi {

    int UNKNOWN_REQUEST_ID = -1;

    /** Told on the main thread of the messages that reach the local node. */
    interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    interface SendMessageResult extends Result {
        /** UNKNOWN_REQUEST_ID when the message was not sent. */
        int getRequestId();
    }

    /** Fails with status TARGET_NODE_NOT_CONNECTED (4000) when nodeId is not connected. */
    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);

    PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener);

    PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener);
}
