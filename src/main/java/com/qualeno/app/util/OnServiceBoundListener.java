/*
 * Callback that hands over a bound LifxService together with an Activity.
 */
package com.qualeno.app.util;

import android.app.Activity;

import com.qualeno.lifx.service.LifxService;

public interface OnServiceBoundListener {
    void onServiceBound(Activity activity, LifxService service);
}
