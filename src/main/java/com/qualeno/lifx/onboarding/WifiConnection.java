/*
 * Connects the device to a named Wi-Fi network, forgets a saved network, and toggles mobile data.
 * connectToNetwork updates or adds the saved configuration, then forces a reconnect to it, and
 * returns before the link is up. A WifiConnectedReceiver then watches network-state broadcasts on
 * the application context. It reports the outcome through OnWifiConnectedListener: onWifiConnected
 * once a connected broadcast arrives, or onConnectionFailed when no accepted connection happens
 * within 20 seconds. setMobileDataEnabled works on its own, reaching hidden ConnectivityManager
 * methods through reflection.
 */
package com.qualeno.lifx.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Method;
import java.util.List;

import timber.log.Timber;

public class WifiConnection {
    /**
     * Removes the saved configuration whose SSID matches and returns true, or returns false when
     * nothing matches or the configured list is null.
     */
    public static boolean forgetNetwork(final Context context, final String SSID) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Saved configurations hold the SSID wrapped in double quotes, so the name is quoted
        // before comparing; a bare name would never match.
        final String quoted_SSID = "\"" + SSID + "\"";
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration conf : networks) {
                if (quoted_SSID.equals(conf.SSID)) {
                    wifiManager.removeNetwork(conf.networkId);
                    // Returns at the first match, so only one saved entry with that SSID is
                    // removed.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stands in when the caller passes a null listener: it accepts every connection, so the wait
     * ends at the first connected broadcast, and it ignores failures.
     */
    private static final OnWifiConnectedListener defaultListener = new OnWifiConnectedListener() {
        @Override
        public final boolean onWifiConnected(final WifiInfo info) {
            return true;
        }

        @Override
        public final void onConnectionFailed() {
        }
    };

    /**
     * Returns true when a connection attempt was started, or when the device is already on this
     * SSID and the listener accepts it. Returns false when Wi-Fi can't be enabled or no network id
     * could be obtained. When true, the real outcome arrives later through the listener.
     */
    public static boolean connectToNetwork(final Context context,
                                           final String SSID, String preSharedKey,
                                           final int auth_mode,
                                           OnWifiConnectedListener listener) {
        if (listener == null) {
            listener = defaultListener;
        }
        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final String quoted_SSID = "\"" + SSID + "\"";
        if (preSharedKey != null) {
            preSharedKey = "\"" + preSharedKey + "\"";
        }
        // Logs the quoted key with every character replaced by an asterisk, so only its length
        // shows.
        Timber.d("Connecting to %s with %s", quoted_SSID, preSharedKey == null ? null : preSharedKey.replaceAll(".", "*"));

        final WifiInfo connection = wm.getConnectionInfo();
        // If the listener rejects the current connection, the method goes on and reconnects
        // anyway.
        if (connection != null && quoted_SSID.equals(connection.getSSID())) {
            // We're already connected, don't do anything
            if (listener.onWifiConnected(connection)) {
                return true;
            }
        }
        if (!wm.setWifiEnabled(true)) {
            return false;
        }
        // Unbinds the process from any network it was pinned to before, so traffic can follow the
        // new Wi-Fi link.
        if (Build.VERSION.SDK_INT >= 21) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }

        int networkId = -1;
        final List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (final WifiConfiguration conf : configuredNetworks) {
                if (quoted_SSID.equals(conf.SSID)) {
                    Timber.d("Modifying configuration");
                    // A null key means an open network (KeyMgmt.NONE); otherwise auth_mode is used
                    // as the key-management bit to set.
                    if (preSharedKey == null) {
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    } else {
                        conf.preSharedKey = preSharedKey;
                        conf.allowedKeyManagement.set(auth_mode);
                    }
                    // updateNetwork returns -1 on failure, which leads into the branch below that
                    // creates a fresh configuration instead.
                    networkId = wm.updateNetwork(conf);
                    break;
                }
            }
        }

        if (networkId == -1) {
            Timber.d("Creating new configuration");
            WifiConfiguration conf = new WifiConfiguration();

            conf.SSID = quoted_SSID;
            if (preSharedKey == null) {
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                conf.preSharedKey = preSharedKey;
                conf.allowedKeyManagement.set(auth_mode);
            }
            networkId = wm.addNetwork(conf);
        }

        // Failure here is reported both through the listener and by the return value; no receiver
        // is registered.
        if (networkId == -1) {
            listener.onConnectionFailed();
            return false;
        }

        final WifiConnectedReceiver receiver = new WifiConnectedReceiver(listener);
        // Registering and unregistering both go through the application context, so the pair
        // always uses the same context whatever component called this.
        receiver.appContext = context.getApplicationContext();
        {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            receiver.appContext.registerReceiver(receiver, filter);
        }
        // Set the timeout
        receiver.handler.sendEmptyMessageDelayed(WifiConnectedReceiver.MSG_TIMEOUT, 20 * 1000/*ms*/);

        // Disconnecting first and enabling with true (which disables the other saved networks)
        // makes the reconnect go to this network id.
        wm.disconnect();
        wm.enableNetwork(networkId, true);
        wm.reconnect();
        return true;
    }

    /**
     * Receives network-state broadcasts and uses its own Handler to delay and time out the
     * reports, so the listener is always called on that handler's thread.
     */
    static final class WifiConnectedReceiver extends BroadcastReceiver implements Handler.Callback {
        /**
         * Arbitrary distinct codes that tell the two message kinds apart in handleMessage.
         */
        private static final int
                MSG_TIMEOUT = 713,
                MSG_CONNECTED = 774;

        private final OnWifiConnectedListener listener;
        /**
         * Created with this object as callback on the constructing thread's Looper, so that thread
         * must have one.
         */
        final Handler handler = new Handler(this);
        /* package */ Context appContext;

        public WifiConnectedReceiver(final OnWifiConnectedListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Broadcasts without network info, or with a state that isn't connected, are ignored
            // and the timeout keeps running.
            if (networkInfo == null || !networkInfo.isConnected()) return;
            final WifiInfo info = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            if (info == null) return;
            // Clearing both pending messages stops the timeout and drops any earlier connected
            // report, so only the latest WifiInfo is delivered 500 ms later.
            handler.removeMessages(MSG_TIMEOUT);
            handler.removeMessages(MSG_CONNECTED);
            // Report the connection after a short delay
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CONNECTED, info), 500);
        }

        /**
         * Safe to call more than once: a second unregister throws IllegalArgumentException, which
         * is swallowed.
         */
        private void unregister() {
            if (appContext != null) {
                try {
                    appContext.unregisterReceiver(this);
                } catch (final IllegalArgumentException eaten) {
                    // it never existed
                }
            }
        }

        @Override
        public final boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_CONNECTED:
                    // If the listener accepts, listening stops. If it declines, a new 20 s timeout
                    // is armed and the receiver stays registered for a later connection.
                    if (listener.onWifiConnected((WifiInfo) msg.obj)) {
                        handler.removeMessages(MSG_CONNECTED);
                        unregister();
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 20 * 1000);
                    }
                    return true;

                case MSG_TIMEOUT:
                    // Failure also unregisters the receiver, so no further broadcasts reach the
                    // listener.
                    listener.onConnectionFailed();
                    unregister();
                    return true;
            }

            return false;
        }
    }

    public interface OnWifiConnectedListener {
        boolean onWifiConnected(final WifiInfo info);

        void onConnectionFailed();
    }

    /**
     * Returns the mobile-data state read before any change; for example, with data on and
     * enabled=false it turns data off and returns true. Any reflection failure is swallowed and
     * yields false.
     */
    public static boolean setMobileDataEnabled(final Context context, final boolean enabled) {
        boolean current;
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final Method getMobileDataEnabled = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabled.setAccessible(true);
            current = (Boolean) getMobileDataEnabled.invoke(connectivityManager);
            if (current != enabled) {
                final Method setMobileDataEnabled = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                setMobileDataEnabled.setAccessible(true);
                setMobileDataEnabled.invoke(connectivityManager, enabled);
            }
        } catch (final Exception ignored) {
            current = false;
        }
        return current;
    }
}
