/*
 * Do-nothing callbacks installed while the Wi-Fi fragment has no host, so late events are dropped.
 */
package com.qualeno.app.onboarding;

import android.app.Fragment;

final class ConnectWifiFragment$NoOpCallbacks implements ConnectWifiFragment$Callbacks {
    @Override
    public final void showFragment(Fragment fragment) {
    }

    @Override
    public final void onOnboardingFailed() {
    }

    @Override
    public final void onHelpRequested() {
    }
}
