/*
 * Runs a background service that owns one device client, keeps the client's cloud and
 * local-network transports in step with the phone's current connection, and passes the client's
 * entity and schedule callbacks to the app as local broadcasts. Connectivity changes, delayed
 * pauses and update flushes all go through one Handler built on the main thread, so they run one
 * at a time in message order. Binding resumes the service. The last unbind queues a pause 15
 * seconds later, which releases network resources and stops the service. Other components reach
 * the client through bind or fetchClient.
 */
package com.qualeno.lifx.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Entity;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.PendingResult;
import com.qualeno.core.entity.scheduling.ScheduleManager;
import com.qualeno.lifx.onboarding.FreshDevice;

import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class LifxService extends Service implements Handler.Callback, Client.OnEntityUpdatedListener, ScheduleManager.OnScheduleUpdatedListener {

    /**
     * Boolean extra for onStartCommand. When it is true, the session is cleared and the client is
     * rebuilt from scratch.
     */
    public static final String ACTION_LOGOUT = "com.qualeno.lifx.service.LifxService.logout";
    /**
     * String extra holding a LUID in string form. The client removes that device.
     */
    public static final String ACTION_CLEAR_DEVICE = "com.qualeno.lifx.service.LifxService.clear_device";
    /**
     * Boolean extra that turns client network discovery on or off. It is read with true as the
     * default.
     */
    public static final String ACTION_DISCOVERY = "com.qualeno.lifx.service.LifxService.discovery";
    /**
     * Local broadcast sent only when the stored SSID actually changes. EXTRA_SSID may be null
     * after a disconnect or pause.
     */
    public static final String ACTION_SSID_CHANGED = "com.qualeno.lifx.service.LifxService.ssid_changed";
    /**
     * Local broadcast that carries the batched IDs of updated entities in EXTRA_IDS.
     */
    public static final String ACTION_ENTITIES_UPDATED = "com.qualeno.lifx.service.LifxService.entities_updated";
    public static final String ACTION_SCHEDULES_UPDATED = "com.qualeno.lifx.service.LifxService.schedules_updated";
    public static final String BROADCAST_SCHEDULE_CREATE_FAILED = "com.qualeno.lifx.service.LifxService.schedules_create_failed";
    public static final String BROADCAST_SCHEDULE_DELETE_FAILED = "com.qualeno.lifx.service.LifxService.schedule_delete_failed";
    public static final String BROADCAST_SCHEDULE_EDIT_FAILED = "com.qualeno.lifx.service.LifxService.schedule_edit_failed";
    public static final String BROADCAST_SCHEDULE_CREATE_SUCCESS = "com.qualeno.lifx.service.LifxService.schedules_create_success";
    public static final String BROADCAST_SCHEDULE_DELETE_SUCCESS = "com.qualeno.lifx.service.LifxService.schedule_delete_success";
    public static final String BROADCAST_SCHEDULE_EDIT_SUCCESS = "com.qualeno.lifx.service.LifxService.schedule_edit_success";

    public static final String EXTRA_SSID = "com.qualeno.lifx.service.LifxService.ssid";
    public static final String EXTRA_IDS = "com.qualeno.lifx.service.LifxService.ids";

    /**
     * Handler message codes. Every value is distinct, so removeMessages and hasMessages can target
     * one kind.
     */
    private static final int MESSAGE_PAUSE = 3;

    /**
     * Milliseconds of quiet after the last entity update before a partial flush.
     */
    private static final int THROTTLE_DELAY = 200;
    /**
     * Upper bound in milliseconds that a steady stream of updates can delay a flush.
     */
    private static final int MAX_THROTTLE = 5000;
    private static final int IMMEDIATE = 4;
    private static final int PARTIAL = 1;
    private static final int FULL_UPDATE = 2;
    private static final int SCHEDULE_UPDATE = 5;
    private static final int SCHEDULE_CREATE_FAILED = 6;
    private static final int SCHEDULE_DELETE_FAILED = 7;
    private static final int SCHEDULE_EDIT_FAILED = 8;
    private static final int SCHEDULE_CREATE_SUCCESS = 9;
    private static final int SCHEDULE_DELETE_SUCCESS = 10;
    private static final int SCHEDULE_EDIT_SUCCESS = 11;

    /**
     * IDs of entities updated since the last flush. It is guarded by its own monitor because
     * onEntityUpdated and handleMessage both change it.
     */
    private final Set<LUID> pendingIds = new HashSet<>();
    /**
     * Current Wi-Fi network name, or null when not on Wi-Fi or paused. Change it only through
     * setSsid so listeners are told.
     */
    public String ssid;
    public Client client;
    /**
     * True only when the last refreshConnectivity found a Wi-Fi connection that FreshDevice
     * recognises.
     */
    public boolean onFreshDevice;
    Handler handler;

    /**
     * True between onBind or onRebind and onUnbind. refreshConnectivity pauses on a disconnect
     * only when this is false.
     */
    private boolean bound;
    /**
     * Set by pause and cleared by resume. onDestroy uses it to skip teardown that pause already
     * did.
     */
    private boolean paused;
    private WifiManager.MulticastLock multicastLock;

    /**
     * Held as Object and checked with instanceof before unregistering. It stays null below
     * Lollipop.
     */
    private Object networkCallback;
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Debounces bursts of connectivity broadcasts. Each broadcast pushes the refresh back,
            // so several within a second give a single refreshConnectivity run 1000 ms after the
            // last one.
            handler.removeMessages(IMMEDIATE);
            handler.sendEmptyMessageDelayed(IMMEDIATE, 1000);
        }
    };

    /**
     * Starts the service before binding, so it stays alive as a started service after the caller
     * unbinds, until pause calls stopSelf. The caller must pass the returned connection to
     * unbindService. A false from bindService, such as from a missing manifest entry, becomes a
     * RuntimeException.
     */
    public static ServiceConnection bind(Context context, final OnBindListener listener) {
        Intent intent = new Intent(context, LifxService.class);
        context.startService(intent);
        ServiceBinding connection = new ServiceBinding(listener);
        if (!context.bindService(intent, connection, BIND_AUTO_CREATE)) {
            throw new RuntimeException(String.format("Unable to bind to service, did you forget to add <service android:name=\"%s\" /> to the manifest?", LifxService.class.getName()));
        }
        return connection;
    }

    /**
     * Gets the client without holding a binding. A worker thread binds with the application
     * context and blocks until the service reports itself bound. It then completes the result with
     * the service's client and unbinds at once. If binding is refused, the result completes with a
     * null client instead.
     */
    public static PendingResult<ClientResult> fetchClient(final Context context) {
        final PendingResult<ClientResult> result = new PendingResult<>();
        final Context applicationContext = context.getApplicationContext();
        new Thread(() -> {
            // The class-level lock makes concurrent fetches run one after another, each with its
            // own bind and unbind.
            synchronized (LifxService.class) {
                final Object lock = new Object();
                final boolean[] bound = {false};
                ServiceBinding connection = new ServiceBinding(new OnBindListener() {
                    @Override
                    public void onServiceBound(LifxService service) {
                        // onServiceBound can enter this block only after the worker's wait
                        // releases the lock, so the notify cannot be missed. The flag also lets
                        // the wait loop ignore spurious wakeups.
                        synchronized (lock) {
                            result.onRequestCompleted(new ClientResult(service.client));
                            bound[0] = true;
                            lock.notify();
                        }
                    }

                    @Override
                    public void onServiceUnbound() {
                    }
                });
                synchronized (lock) {
                    if (applicationContext.bindService(new Intent(applicationContext, LifxService.class), connection, BIND_AUTO_CREATE)) {
                        try {
                            while (!bound[0]) {
                                lock.wait();
                            }
                        } catch (InterruptedException ignored) {
                        }
                        // The client is handed over with no binding held. If no other caller is
                        // bound, onUnbind then queues the 15-second pause.
                        applicationContext.unbindService(connection);
                    } else {
                        result.onRequestCompleted(new ClientResult(null));
                    }
                }
            }
        }).start();
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // resume does nothing on the first bind, because paused starts false and onCreate has
        // already set everything up. It matters only after a pause.
        bound = true;
        // Binding cancels any pending pause, including one queued by
        // refreshConnectivity while unbound.
        handler.removeMessages(MESSAGE_PAUSE);
        resume();
        // The binder wraps this instance directly, and ServiceBinding unwraps it. This works only
        // for callers in the same process.
        return new ServiceBinding.LifxServiceBinder(this);
    }

    @Override
    public void onRebind(Intent intent) {
        // Called for binds that follow an onUnbind that returned true. It cancels the pending
        // pause the same way onBind does.
        bound = true;
        handler.removeMessages(MESSAGE_PAUSE);
        resume();
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        Timber.d("Unbound, delayed pausing");
        // Gives clients 15 seconds to bind again before network resources are dropped.
        handler.sendEmptyMessageDelayed(MESSAGE_PAUSE, 15000);
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts deliver a null intent, which carries nothing to act on.
        if (intent != null) {
            if (intent.getBooleanExtra(ACTION_LOGOUT, false)) {
                Timber.d("Performing log out");
                //user has logged out, perform a full client clear
                client.disconnect();
                client.removeEntityUpdatedListener(this);
                client = null;
                AndroidCloudConfiguration.clearSession(this);
                client = new Client(new AndroidCloudConfiguration(this, getCloudEndpoint()));
                client.addEntityUpdatedListener(this);
                client.setScheduleUpdateListener(this);
                refreshConnectivity();
            } else {
                // The clear-device and discovery extras are independent, and both may be present
                // in one intent.
                if (intent.hasExtra(ACTION_CLEAR_DEVICE)) {
                    client.removeLight(new LUID(intent.getStringExtra(ACTION_CLEAR_DEVICE)));
                }
                if (intent.hasExtra(ACTION_DISCOVERY)) {
                    client.setNetworkEnabled(intent.getBooleanExtra(ACTION_DISCOVERY, true));
                    // Re-applies the transport settings for the current network after discovery is
                    // toggled.
                    refreshConnectivity();
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler must exist before anything that posts to it, since refreshConnectivity may
        // queue MESSAGE_PAUSE and the receiver posts IMMEDIATE. The client must likewise be built
        // and wired before refreshConnectivity configures it.
        handler = new Handler(this);
        startNetworkMonitoring();
        client = new Client(new AndroidCloudConfiguration(this, getCloudEndpoint()));
        client.addEntityUpdatedListener(this);
        client.setScheduleUpdateListener(this);
        refreshConnectivity();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Reads the endpoint from the service's manifest meta-data. When the service has no meta-data,
     * info.metaData is null, and the resulting NullPointerException falls through to the default.
     */
    private String getCloudEndpoint() {
        String cloudEndpoint;
        try {
            //noinspection ConstantConditions
            ServiceInfo info = getPackageManager().getServiceInfo(new ComponentName(this, LifxService.class), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            cloudEndpoint = data.getString("com.qualeno.CLOUD_ENDPOINT");
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            cloudEndpoint = null;
        }

        // A missing value and an empty value both fall back to the built-in endpoint.
        if (cloudEndpoint == null || cloudEndpoint.length() == 0) {
            cloudEndpoint = "https://cloud.vendor.example";
        }
        return cloudEndpoint;
    }

    /**
     * Tears down in roughly the reverse order of resume, then stops the service. The paused flag
     * makes repeat calls only log.
     */
    private synchronized void pause() {
        if (!paused) {
            if (multicastLock != null) {
                multicastLock.release();
                multicastLock = null;
            }
            // If an SSID was set, clearing it sends ACTION_SSID_CHANGED with a null extra, so the
            // app sees the pause as a disconnect.
            setSsid(null);
            Timber.d("Pausing");
            try {
                // The receiver may already be unregistered, so the IllegalArgumentException is
                // ignored.
                unregisterReceiver(connectivityReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            client.disconnect();
            stopNetworkMonitoring();
            paused = true;
            // stopSelf ends the started state. The service is destroyed once no client is bound.
            stopSelf();
        } else {
            Timber.d("Not Pausing...");
        }
    }

    /**
     * Only undoes a pause. Monitoring and the client are restored before refreshConnectivity sets
     * transports for the current network.
     */
    private synchronized void resume() {
        if (paused) {
            startNetworkMonitoring();
            client.reconnect();
            refreshConnectivity();
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            paused = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued pauses, refreshes and flushes so none of them run after destruction.
        // Pending entity IDs are therefore never broadcast.
        handler.removeCallbacksAndMessages(null);
        client.removeEntityUpdatedListener(this);
        client.setScheduleUpdateListener(null);
        synchronized (this) {
            // When paused, pause has already released these resources and unregistered the
            // receiver.
            if (!paused) {
                if (multicastLock != null) {
                    multicastLock.release();
                    multicastLock = null;
                }
                stopNetworkMonitoring();
                unregisterReceiver(connectivityReceiver);
            }
        }
        client.disconnect();
        Timber.d("Destroying");
    }

    private void setSsid(String ssid) {
        // Broadcasts only on a real change. "home" to "home" or null to null sends nothing, while
        // "home" to null sends one broadcast with a null extra.
        if ((ssid == null && this.ssid != null) || (ssid != null && !ssid.equals(this.ssid))) {
            this.ssid = ssid;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SSID_CHANGED).putExtra(EXTRA_SSID, this.ssid));
        }
    }

    @SuppressLint("NewApi")
    private void startNetworkMonitoring() {
        // The multicast lock lets the Wi-Fi stack deliver multicast packets for device discovery.
        // It is created once per active period and released in pause or onDestroy.
        if (multicastLock == null) {
            multicastLock = ((WifiManager) getSystemService(WIFI_SERVICE)).createMulticastLock("device discovery");
            multicastLock.acquire();
        }
        // On Lollipop and later, a Wi-Fi network is requested and bound as the process default
        // while it is available. The process's traffic then goes over Wi-Fi even when another
        // network is the system default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    ConnectivityManager.setProcessDefaultNetwork(network);
                    Timber.d("Connected to %s", network);
                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                    // Clearing the process default sends traffic back to the system default
                    // network once Wi-Fi is going away.
                    ConnectivityManager.setProcessDefaultNetwork(null);
                    Timber.d("Disconnecting from %s", network);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    ConnectivityManager.setProcessDefaultNetwork(null);
                    Timber.d("Disconnected from %s", network);
                }
            };
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).requestNetwork(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build(), callback);
            networkCallback = callback;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopNetworkMonitoring() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && networkCallback instanceof ConnectivityManager.NetworkCallback) {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback((ConnectivityManager.NetworkCallback) networkCallback);
        }
    }

    /**
     * Maps the active network to client settings. No connection disables everything and pauses if
     * unbound. Wi-Fi to a fresh device keeps the SSID but turns cloud and LAN off. Other Wi-Fi
     * enables both, and any other network type enables only the cloud. A network that is
     * connecting but not yet connected leaves the client as it is, though onFreshDevice is reset
     * to false.
     */
    private void refreshConnectivity() {
        Timber.d("Refreshing connectivity");
        boolean onFreshDevice = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // FYI: there can be an active network info, but there may not be connectivity
        if (info == null || !info.isConnectedOrConnecting()) {
            setSsid(null);
            client.clearLANTransports();
            client.removeAllNonUserDevices();
            client.setCloudEnabled(false);
            client.setLANEnabled(false);
            Timber.d("Disconnected");
            // Only an unbound service pauses here. A bound one stays up and waits for the next
            // connectivity change.
            if (!bound) handler.sendEmptyMessage(MESSAGE_PAUSE);
        } else if (info.isConnected()) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                    if (FreshDevice.isFreshDevice(wifiManager.getConnectionInfo())) {
                        onFreshDevice = true;
                        setSsid(info.getExtraInfo());
                        client.clearLANTransports();
                        client.removeAllNonUserDevices();
                        client.setCloudEnabled(false);
                        client.setLANEnabled(false);
                        Timber.d("Disconnected");
                    } else {
                        String ssid = info.getExtraInfo();
                        // On a new SSID, the cloud is switched off and LAN state from the previous
                        // network is dropped before both are enabled again for this one.
                        if (this.ssid == null || !this.ssid.equals(ssid)) {
                            client.setCloudEnabled(false);
                            client.removeAllNonUserDevices();
                            client.clearLANTransports();
                            setSsid(ssid);
                            Timber.d("Connected to WIFI on %s", this.ssid);
                        }
                        client.setCloudEnabled(true);
                        client.setLANEnabled(true);
                    }
                    break;
                default:
                    // When leaving Wi-Fi (ssid still set), the cloud is switched off first and
                    // enabled again below over the new network.
                    if (this.ssid != null) client.setCloudEnabled(false);
                    // Releases the process's binding to Wi-Fi so traffic uses this network.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        ConnectivityManager.setProcessDefaultNetwork(null);
                    setSsid(null);
                    client.clearLANTransports();
                    client.removeAllNonUserDevices();
                    Timber.d("Connected to mobile data");
                    client.setCloudEnabled(true);
                    client.setLANEnabled(false);
                    break;
            }
        }

        // Assigned last, so every branch except the fresh-device one leaves it false, including
        // the connecting-but-not-connected one.
        this.onFreshDevice = onFreshDevice;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            // PARTIAL and FULL_UPDATE flush the same batch. Whichever fires first sends all
            // pending IDs in one broadcast and cancels the other timer. For example, updates every
            // 100 ms keep pushing PARTIAL back, so FULL_UPDATE flushes 5000 ms after the first
            // update. A single update is flushed 200 ms later by PARTIAL.
            case PARTIAL:
                //noinspection fallthrough
            case FULL_UPDATE:
                synchronized (pendingIds) {
                    if (pendingIds.size() > 0) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_ENTITIES_UPDATED).putStringArrayListExtra(EXTRA_IDS, LUID.toStrings(pendingIds)));
                        pendingIds.clear();
                        handler.removeMessages(PARTIAL);
                        handler.removeMessages(FULL_UPDATE);
                    }
                }
                break;
            case MESSAGE_PAUSE:
                // Drops any other queued pause so pause runs once.
                handler.removeMessages(MESSAGE_PAUSE);
                pause();
                break;
            case IMMEDIATE:
                refreshConnectivity();
                break;
            case SCHEDULE_CREATE_FAILED:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_SCHEDULE_CREATE_FAILED));
                break;
            case SCHEDULE_DELETE_FAILED:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_SCHEDULE_DELETE_FAILED));
                break;
            case SCHEDULE_EDIT_FAILED:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_SCHEDULE_EDIT_FAILED));
                break;
            case SCHEDULE_CREATE_SUCCESS:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_SCHEDULE_CREATE_SUCCESS));
                break;
            case SCHEDULE_DELETE_SUCCESS:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_SCHEDULE_DELETE_SUCCESS));
                break;
            case SCHEDULE_EDIT_SUCCESS:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_SCHEDULE_EDIT_SUCCESS));
                break;
            case SCHEDULE_UPDATE:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCHEDULES_UPDATED));
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Each schedule callback only posts a message, so its broadcast is sent from the handler's
     * thread in order with the other messages.
     */
    @Override
    public void onCreateFailed() {
        handler.sendEmptyMessage(SCHEDULE_CREATE_FAILED);
    }

    @Override
    public void onDeleteFailed() {
        handler.sendEmptyMessage(SCHEDULE_DELETE_FAILED);
    }

    @Override
    public void onEditFailed() {
        handler.sendEmptyMessage(SCHEDULE_EDIT_FAILED);
    }

    @Override
    public void onCreateSuccess() {
        handler.sendEmptyMessage(SCHEDULE_CREATE_SUCCESS);
    }

    @Override
    public void onDeleteSuccess() {
        handler.sendEmptyMessage(SCHEDULE_DELETE_SUCCESS);
    }

    @Override
    public void onEditSuccess() {
        handler.sendEmptyMessage(SCHEDULE_EDIT_SUCCESS);
    }

    @Override
    public void onSchedulesUpdated() {
        handler.sendEmptyMessage(SCHEDULE_UPDATE);
    }

    @Override
    public void onEntityUpdated(Entity entity) {
        synchronized (pendingIds) {
            pendingIds.add(entity.getID());
            handler.removeMessages(PARTIAL);
            handler.sendEmptyMessageDelayed(PARTIAL, THROTTLE_DELAY);
            if (!handler.hasMessages(FULL_UPDATE)) {
                handler.sendEmptyMessageDelayed(FULL_UPDATE, MAX_THROTTLE);
            }
        }
    }

    /**
     * onServiceBound receives the running service instance, and onServiceUnbound follows the
     * system's disconnect callback.
     */
    public interface OnBindListener {
        void onServiceBound(LifxService lifxService);

        void onServiceUnbound();
    }
}
