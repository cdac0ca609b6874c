package com.qualeno.app;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.qualeno.app.util.Analytics;

import java.io.File;

import timber.log.Timber;

/**
 * The application: plants the log tree, holds the one shared Analytics, and wipes the user's
 * local data at logout.
 */
public class LifxApplication extends Application {

    private static Application application;
    private static Analytics analytics;
    private static boolean treePlanted;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LifxApplication.class) {
            application = this;
            if (!treePlanted) {
                Timber.plant(new Timber.DebugTree());
                treePlanted = true;
            }
        }
    }

    /**
     * The shared Analytics, made on first use from the application context. The context may be
     * null, and the call may come from any thread.
     */
    public static synchronized Analytics getAnalytics(Context context) {
        if (analytics == null) {
            analytics = new Analytics(context != null ? context.getApplicationContext() : application);
        }
        return analytics;
    }

    /**
     * Wipes what the signed-out user leaves on this device: the preferences (last location,
     * schedules, saved Wi-Fi passwords, effect settings, update prompts, checkout details) and
     * the cached images.
     */
    public static void clearAppData(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
        File[] cached = context.getCacheDir().listFiles();
        if (cached != null) {
            for (File file : cached) {
                file.delete();
            }
        }
    }
}
