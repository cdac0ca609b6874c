/*
 * Runs heartbeat and disconnect work on the looper's thread: the heartbeat tasks post their id,
 * and this handler calls the matching transport callback or detaches the transport from both
 * shared heartbeats.
 */
package com.qualeno.core.transport;

import com.qualeno.core.util.Log;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Looper;

/**
 * The handler for the transport instance
 */
class LANTransport$TransportHandler extends Handler {
    final LANTransport transport;

    LANTransport$TransportHandler(LANTransport transport, Looper looper) {
        super(looper);
        this.transport = transport;
    }

    @Override
    public void handleMessage(Handler.Message msg) {

        // Codes 1 and 0 match the ids given to the two heartbeat tasks as msg.what; 23456 is the
        // code disconnect() posts.
        switch (msg.what) {
            case 1: // heartbeat timer fired
                transport.onHeartbeatTimerDidFire();
                break;
            case 0: // device heartbeat timer fired
                transport.onDeviceHeartbeatTimerDidFire();
                break;
            case 23456: { // disconnect transport
                // Same lock as connect(), so a task cannot be nulled while connect() adds a
                // listener to it.
                synchronized (LANTransport.class) {
                    if (LANTransport.mHeartBeat != null) {
                        if (LANTransport.mHeartBeat.removeListener(transport)) {
                            Log.d("LAN Transport Heartbeat was destroyed.");
                            // The stopped task's timer is cancelled, so the next connect() must
                            // build a fresh task.
                            LANTransport.mHeartBeat = null;
                        }
                    }

                    if (LANTransport.mDeviceHeartbeat != null) {
                        if (LANTransport.mDeviceHeartbeat.removeListener(transport)) {
                            Log.d("LAN Transport Device Heartbeat was destroyed.");
                            LANTransport.mDeviceHeartbeat = null;
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }
}
