/*
 * Stand-in for Google Play Services' wearable NodeApi (not served): the local node and the nodes
 * connected to it.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public interface NodeApi {

    /** Told on the main thread of the nodes that connect and disconnect. */
    interface NodeListener {
        void onPeerConnected(Node peer);

        void onPeerDisconnected(Node peer);
    }

    interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    interface GetLocalNodeResult extends Result {
        Node getNode();
    }

    PendingResult<Status> addListener(GoogleApiClient client, NodeListener listener);

    PendingResult<Status> removeListener(GoogleApiClient client, NodeListener listener);

    PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);

    PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client);
}
