/*
 * Callback notified with an entity's ID and its new Reachability when it changes.
 */
package com.qualeno.core.transport;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Reachability;

public interface ReachabilityListener {
    public void onReachabilityChanged(LUID entityID, Reachability reachability);
}
