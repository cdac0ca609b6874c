/*
 * Stand-in for HockeyApp's UpdateManager (update checks for beta builds), which is not served.
 * There is no update server: register keeps the activity and the app identifier it is given,
 * unregister forgets them, and nothing is checked or sent.
 */
package net.hockeyapp.android;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class UpdateManager {
    private static WeakReference<Activity> activity;
    private static String appIdentifier;

    public static void register(Activity activity, String appIdentifier) {
        UpdateManager.activity = new WeakReference<>(activity);
        UpdateManager.appIdentifier = appIdentifier;
    }

    public static void unregister() {
        activity = null;
        appIdentifier = null;
    }
}
