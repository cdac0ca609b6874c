/*
 * Handles the list of connected nodes fetched once the Wear client connects. Each node's id goes
 * into the service's shared nodeIds set, and each node is sent an empty /com.qualeno.lifx/start
 * message.
 */
package com.qualeno.app.virtual;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

class VirtualBulbService$1 implements ResultCallback {
    final VirtualBulbService service;

    VirtualBulbService$1(VirtualBulbService service) {
        this.service = service;
    }

    @Override
    public final void onResult(Result result) {
        for (Node node : ((NodeApi.GetConnectedNodesResult) result).getNodes()) {
            // The ids recorded here are the ones sent /com.qualeno.lifx/end in onDestroy. The set
            // holds each id only once, even when onPeerConnected also adds it.
            this.service.nodeIds.add(node.getId());
            Wearable.MessageApi.sendMessage(this.service.googleApiClient, node.getId(), "/com.qualeno.lifx/start", new byte[0]);
        }
    }
}
