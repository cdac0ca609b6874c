/*
 * Applies each stored /com.qualeno.lifx/reachable data item, read once when the Wear client
 * connects, through the service's updateReachable, then releases the buffer.
 */
package com.qualeno.app.virtual;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;

class VirtualBulbService$2 implements ResultCallback {
    final VirtualBulbService service;

    VirtualBulbService$2(VirtualBulbService service) {
        this.service = service;
    }

    @Override
    public final void onResult(Result result) {
        DataItemBuffer buffer = (DataItemBuffer) result;
        for (DataItem dataItem : buffer) {
            this.service.updateReachable(dataItem);
        }
        // The buffer is released only after every item has been handled, because the items come
        // from it.
        buffer.release();
    }
}
