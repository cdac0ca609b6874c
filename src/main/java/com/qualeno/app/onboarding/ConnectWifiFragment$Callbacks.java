/*
 * Host hooks the Wi-Fi step uses to advance, report failure or ask for help.
 */
package com.qualeno.app.onboarding;

import android.app.Fragment;

public interface ConnectWifiFragment$Callbacks {
    void showFragment(Fragment fragment);

    void onOnboardingFailed();

    void onHelpRequested();
}
