/*
 * Turns OTA broadcast intents into analytics events. onReceive reads four firmware-version extras
 * into a property map shared by every action, then switches on the intent action. The start action
 * sends that map as is. The light-upgrade action first adds product, vendor, CRC32, size and
 * base-address extras. The finish action tracks a bare event with no properties.
 */
package com.qualeno.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualeno.app.LifxApplication;
import com.qualeno.core.util.Log;

import java.util.HashMap;

public class OTABroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The Analytics instance is fetched from the application through the receiving context on
        // every broadcast; the receiver caches nothing.
        Analytics analytics = LifxApplication.getAnalytics(context);
        HashMap<String, Object> dataProperties;
        
        // Base attributes shared by the start and light upgrade events
        dataProperties = new HashMap<>();
        // Extras are read with getStringExtra, so an absent extra, or one stored under a
        // non-String type, puts a null value into the map instead of failing.
        dataProperties.put("fromMeshFirmware", intent.getStringExtra("fromMeshFirmware"));
        dataProperties.put("toMeshFirmware", intent.getStringExtra("toMeshFirmware"));
        dataProperties.put("fromWifiFirmware", intent.getStringExtra("fromWifiFirmware"));
        dataProperties.put("toWifiFirmware", intent.getStringExtra("toWifiFirmware"));

        // A String switch calls equals on the action, so an intent with a null action throws a
        // NullPointerException here; any action not listed below sends no event.
        switch(intent.getAction()) {

            case "com.qualeno.ota.LIFX_OTA_START":
                Log.d("Received OTA START!");
                analytics.sendEvent("OTA Start", dataProperties);

                break;

            case "com.qualeno.ota.LIFX_OTA_LIGHT_UPGRADE":
                Log.d("Received OTA LIGHT UPGRADE!");

                // The map keys end in "ID" while the extra names end in "Id", so the analytics
                // property names differ in case from the intent extras they come from.
                dataProperties.put("fromMeshProductID", intent.getStringExtra("fromMeshProductId"));
                dataProperties.put("toMeshProductID", intent.getStringExtra("toMeshProductId"));
                dataProperties.put("fromWifiProductID", intent.getStringExtra("fromWifiProductId"));
                dataProperties.put("toWifiProductID", intent.getStringExtra("toWifiProductId"));

                dataProperties.put("fromMeshVendorID", intent.getStringExtra("fromMeshVendorId"));
                dataProperties.put("toMeshVendorID", intent.getStringExtra("toMeshVendorId"));
                dataProperties.put("fromWifiVendorID", intent.getStringExtra("fromWifiVendorId"));
                dataProperties.put("toWifiVendorID", intent.getStringExtra("toWifiVendorId"));

                dataProperties.put("fromMeshCRC32", intent.getStringExtra("fromMeshCRC32"));
                dataProperties.put("toMeshCRC32", intent.getStringExtra("toMeshCRC32"));
                dataProperties.put("fromWifiCRC32", intent.getStringExtra("fromWifiCRC32"));
                dataProperties.put("toWifiCRC32", intent.getStringExtra("toWifiCRC32"));

                dataProperties.put("fromMeshSize", intent.getStringExtra("fromMeshSize"));
                dataProperties.put("toMeshSize", intent.getStringExtra("toMeshSize"));
                dataProperties.put("fromWifiSize", intent.getStringExtra("fromWifiSize"));
                dataProperties.put("toWifiSize", intent.getStringExtra("toWifiSize"));

                dataProperties.put("fromMeshBaseAddr", intent.getStringExtra("fromMeshBaseAddr"));
                dataProperties.put("toMeshBaseAddr", intent.getStringExtra("toMeshBaseAddr"));
                dataProperties.put("fromWifiBaseAddr", intent.getStringExtra("fromWifiBaseAddr"));
                dataProperties.put("toWifiBaseAddr", intent.getStringExtra("toWifiBaseAddr"));

                analytics.sendEvent("OTA Light Upgrade", dataProperties);

                break;

            case "com.qualeno.ota.LIFX_OTA_FINISH":
                Log.d("Received OTA FINISH!");
                // Unlike the other two cases, the finish event goes through track and carries none
                // of the firmware properties built above.
                analytics.track("OTA Finish");

                break;
        }
    }


}
