package com.qualeno.lifx.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;

import com.qualeno.lifx.beta.R;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The fresh devices around the phone: the set-up networks in its Wi-Fi scan results, one row each.
 * The host registers wifiScanReceiver for SCAN_RESULTS_AVAILABLE_ACTION while it is shown, and
 * removes messages 1 and 2 of handler when it is not.
 */
public class DeviceAdapter extends ArrayAdapter<FreshDevice> implements Handler.Callback {

    /**
     * Starts a scan, and schedules the next.
     */
    private static final int MESSAGE_SCAN = 1;
    /**
     * Reads the scan results; a burst of scan broadcasts gives one update.
     */
    private static final int MESSAGE_UPDATE = 2;
    private static final int SCAN_INTERVAL_MS = 10000;

    public final Handler handler = new Handler(this);
    public final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.removeMessages(MESSAGE_UPDATE);
            handler.sendEmptyMessage(MESSAGE_UPDATE);
        }
    };

    private final WifiManager wifiManager;

    public DeviceAdapter(Context context) {
        super(context, R.layout.list_item_material, android.R.id.text1);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Lists the set-up networks of the latest scan, each SSID once, in the order seen.
     */
    public void updateDevices() {
        Set<FreshDevice> devices = new LinkedHashSet<>();
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (FreshDevice.isFreshDevice(result)) {
                    devices.add(new FreshDevice(result));
                }
            }
        }
        setNotifyOnChange(false);
        clear();
        addAll(devices);
        notifyDataSetChanged();
    }

    /**
     * Scans now and every 10 s after.
     */
    public void restartScan() {
        handler.removeMessages(MESSAGE_SCAN);
        //noinspection deprecation
        wifiManager.startScan();
        handler.sendEmptyMessageDelayed(MESSAGE_SCAN, SCAN_INTERVAL_MS);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_SCAN:
                restartScan();
                return true;
            case MESSAGE_UPDATE:
                updateDevices();
                return true;
        }
        return false;
    }
}
