/*
 * Hooks the host activity must supply to the bulb chooser: showing the next fragment, giving the
 * device adapter and preparing it.
 */
package com.qualeno.app.onboarding;

import android.app.Fragment;

import com.qualeno.app.onboarding.adapters.DeviceAdapter;

public interface ChooseBulbFragment$Callbacks {
    void showFragment(Fragment fragment);

    DeviceAdapter getAdapter();

    void prepare();
}
