/*
 * Keeps cloud account state in the app's default SharedPreferences: token credentials stored as
 * Gson JSON, plus raw JSON strings for user devices and schedules. Instance methods serve the
 * CloudConfigurationStore interface and also expose the endpoint, user agent and key-store file
 * path fixed at construction. Static helpers read and clear the same keys from any Context, so
 * they see what an instance wrote.
 */
package com.qualeno.lifx.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.auth.TokenCredentials;

public class AndroidCloudConfiguration implements CloudConfigurationStore {

    private static final Gson gson = new Gson();

    /**
     * Each key is prefixed with this class's name so it can't collide with other entries in the
     * shared default preferences.
     */
    private static final String
            className = AndroidCloudConfiguration.class.getName(),
            userDevicesKey = className + ".user_devices",
            userSchedulesKey = className + ".user_schedules",
            credentialsKey = className + ".credentials";

    private final String endpoint, userAgent, keyStorePath;

    private final SharedPreferences preferences;

    public AndroidCloudConfiguration(final Context context, final String hostName) {
        endpoint = hostName;
        userAgent = String.format("LIFX (Android/%s)", Build.VERSION.RELEASE);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        keyStorePath = String.format("%s/%s", context.getFilesDir().getAbsolutePath(), "key_store");
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public boolean storeCredentials(final TokenCredentials credentials) {
        // commit writes synchronously and returns whether the write succeeded.
        return preferences.edit().putString(credentialsKey, gson.toJson(credentials)).commit();
    }

    @Override
    public boolean deleteCredentials() {
        return preferences.edit().remove(credentialsKey).commit();
    }

    private static TokenCredentials parseCredentials(final SharedPreferences preferences) {
        final String tokenString = preferences.getString(credentialsKey, null);
        // Returns null when no credentials are stored.
        return (tokenString != null) ? gson.fromJson(tokenString, TokenCredentials.class) : null;
    }

    public static TokenCredentials loadCredentials(final Context context) {
        return parseCredentials(PreferenceManager.getDefaultSharedPreferences(context));
    }

    @Override
    public TokenCredentials retrieveCredentials() {
        return parseCredentials(preferences);
    }

    @Override
    public String retrieveUserDevices() {
        return preferences.getString(userDevicesKey, null);
    }

    @Override
    public String retrieveUserSchedules() {
        return preferences.getString(userSchedulesKey, null);
    }

    @Override
    public boolean storeUserDevices(final String json) {
        return preferences.edit().putString(userDevicesKey, json).commit();
    }

    @Override
    public boolean storeUserSchedules(final String json) {
        return preferences.edit().putString(userSchedulesKey, json).commit();
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Removes credentials and devices but keeps stored schedules; apply writes asynchronously and
     * reports nothing.
     */
    public static void clearSession(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(credentialsKey).remove(userDevicesKey).apply();
    }

    /**
     * Polls every 100 ms until the devices key exists or the timeout runs out. For example, a
     * timeout of 250 allows sleeps at 250, 150 and 50, about 300 ms in all. An interrupt ends the
     * wait early.
     */
    public static boolean waitForUserDevices(final Context context, long timeout) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            while (!prefs.contains(userDevicesKey) && timeout > 0) {
                Thread.sleep(100);
                timeout -= 100;
            }
        } catch (final InterruptedException eaten) {
        }
        // A missing key reads as "", and "[]" has length 2, so only a stored value longer than two
        // characters counts as having devices.
        return prefs.getString(userDevicesKey, "").length() > 2;
    }

    @Override
    public String getKeyStorePath() {
        return keyStorePath;
    }
}
