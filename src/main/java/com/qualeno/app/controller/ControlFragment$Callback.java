package com.qualeno.app.controller;

import com.qualeno.app.util.OnServiceBoundListener;

/**
 * Implemented by activities that host a {@link ControlFragment}.
 */
public interface ControlFragment$Callback {
    /**
     * Called from every onResume. The fragment gets its client only through the listener's
     * onServiceBound.
     */
    void registerServiceListener(OnServiceBoundListener l);
}
