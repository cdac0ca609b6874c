package com.qualeno.lifx.onboarding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.qualeno.lifx.service.AppHost;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the platform does for onboarding under Robolectric: the Wi-Fi networks in range (the scan
 * results), joining the network the app enables when it is in range and given its password (with
 * DHCP gateway 127.0.0.1, where the stand-in bulbs are) and the broadcasts that tell of it, and
 * handing the starts of the services to them.
 */
public final class WifiHost {

    /** 127.0.0.1, as DhcpInfo holds an address. */
    private static final int LOOPBACK = 0x0100007f;

    private final Application app;
    private final WifiManager wifiManager;
    private final Map<String, String> passwords = new HashMap<>();
    private final List<ScanResult> inRange = new ArrayList<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private int startId;
    /** The network the phone is on, or -1 and null. */
    private int networkId = -1;
    private String ssid;

    public WifiHost(Application app) {
        this.app = app;
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** A network comes in range; password null for an open one. */
    public void inRange(String ssid, String password) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = password == null ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
        inRange.add(result);
        passwords.put(ssid, password);
        shadowOf(wifiManager).setScanResults(new ArrayList<>(inRange));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /** The phone is on this network, as the user left it. */
    public void join(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (passwords.get(ssid) != null) {
            config.preSharedKey = "\"" + passwords.get(ssid) + "\"";
        }
        config.networkId = wifiManager.addNetwork(config);
        connect(config);
    }

    /** The network the phone is on. */
    public String getSsid() {
        return ssid;
    }

    /** Starts of this service go to it. */
    public void serve(ServiceController<?> service) {
        services.put(service.get().getClass().getName(), service);
    }

    /** Runs the platform and the main looper until the condition holds, for at most 20 seconds. */
    public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        AppHost.waitFor(what, () -> {
            step();
            return condition.getAsBoolean();
        });
    }

    private void step() {
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<?> service = services.get(start.getComponent().getClassName());
            if (service != null) {
                service.withIntent(start).startCommand(0, ++startId);
            }
        }
        // Robolectric's WifiManager takes the network the app enables as the connection at once;
        // the platform joins it only when it is in range and given its password.
        int enabled = wifiManager.getConnectionInfo().getNetworkId();
        if (enabled != -1 && enabled != networkId) {
            connect(shadowOf(wifiManager).getWifiConfiguration(enabled));
        }
    }

    /** Joins the network if it is in range and the configuration holds its password. */
    private void connect(WifiConfiguration config) {
        String ssid = config.SSID.replace("\"", "");
        String password = passwords.get(ssid);
        if (!passwords.containsKey(ssid) || (password != null && !("\"" + password + "\"").equals(config.preSharedKey))) {
            networkId = -1;
            this.ssid = null;
            shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance());
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            return;
        }
        networkId = config.networkId;
        this.ssid = ssid;
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID(ssid);
        shadowOf(connection).setNetworkId(networkId);
        shadowOf(wifiManager).setConnectionInfo(connection);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = LOOPBACK;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(network).setExtraInfo("\"" + ssid + "\"");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, connection));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
