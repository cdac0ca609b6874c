package com.qualeno.app;

import android.app.Activity;

import net.hockeyapp.android.UpdateManager;

/**
 * What differs in this build variant (the beta): it checks for updates while the main screen is
 * shown. MainActivity starts the checks in onCreate and ends them in onPause.
 */
public final class VariantConfig {
    private static final String UPDATE_APP_ID = "YOUR_HOCKEYAPP_APP_ID";

    private VariantConfig() {
    }

    public static void startUpdateChecks(Activity activity) {
        UpdateManager.register(activity, UPDATE_APP_ID);
    }
}
