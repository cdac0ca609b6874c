/*
 * Reacts to network-state broadcasts. When the device connects to a Wi-Fi network whose SSID is in
 * a set stored in the default shared preferences, and cloud credentials are stored, it starts
 * SceneSyncService in offer mode so that connected wear nodes receive an offer message.
 */
package com.qualeno.app.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.qualeno.lifx.service.AndroidCloudConfiguration;

import java.util.Set;
import java.util.WeakHashMap;

public class WifiReceiver extends BroadcastReceiver {
    private static final String SSIDS_KEY = WifiReceiver.class.getName() + ".ssids";
    private static WeakHashMap<String, Long> connectionTimes = new WeakHashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Broadcasts for a disconnect, or without any network info, do nothing.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored set, or an empty one, no offer is ever sent.
        Set<String> ssids = prefs.getStringSet(SSIDS_KEY, null);

        // If we've got a list of stored networks and are connected to one
        if (ssids != null && ssids.size() > 0) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            // The SSID is compared exactly as WifiManager reports it, so stored entries must use
            // the same form.
            if (ssids.contains(ssid)) {
                if (null != AndroidCloudConfiguration.loadCredentials(context)) {
                    Intent offerIntent = new Intent(context, SceneSyncService.class)
                            .setAction(SceneSyncService.offerAction);
                    context.startService(offerIntent);
                }
            }
        }
    }

}
