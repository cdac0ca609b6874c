/*
 * Empty callbacks used as the chooser's default before a host attaches.
 */
package com.qualeno.app.onboarding;

import android.app.Fragment;

import com.qualeno.app.onboarding.adapters.DeviceAdapter;

final class ChooseBulbFragment$NoOpCallbacks implements ChooseBulbFragment$Callbacks {
    @Override
    public final void showFragment(Fragment fragment) {
    }

    @Override
    public final DeviceAdapter getAdapter() {
        // Callers reading the adapter through these get null.
        return null;
    }

    @Override
    public final void prepare() {
    }
}
