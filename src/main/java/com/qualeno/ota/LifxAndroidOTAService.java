/*
 * Runs a firmware over-the-air update as an Android service. onStartCommand reads the mode,
 * updater version and target device IDs from the intent and passes them to waitForClientThenStart.
 * That method starts a worker thread which waits for the LifxService client delivered through
 * onServiceBound, builds a v1 or v2 updater on first use, enters the foreground when a
 * notification creator is configured, and then starts or finalizes the update. The updater reports
 * back through onStageChanged and onProgressUpdate, which refresh the notification, send the local
 * status broadcast and the global start, finish and per-light broadcasts, and stop the service
 * once the status is inactive. _started, _client and _updater are shared between the main thread
 * and the worker; onDestroy clears _started so the worker stops waiting, or halts the update it
 * has just started.
 */
package com.qualeno.ota;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.lifx.service.LifxService.OnBindListener;
import com.qualeno.ota.v1.LifxAndroidOTAv1;
import com.qualeno.ota.v2.LifxAndroidOTAv2;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import timber.log.Timber;

public class LifxAndroidOTAService extends Service implements Handler.Callback,
        OnBindListener, LifxAndroidOTAUpdater$LifxAndroidOTAListener {

    /**
     * Namespace for action names, intent extras and the manifest meta-data key; the per-light
     * extra keys further down are not prefixed.
     */
    private static final String KEY_PREFIX = "com.qualeno.ota";

    /**
     * Chooses which updater call the worker makes: UPLOAD_ONLY calls startUpdate and FINALIZE
     * calls finalizeUpdate. UPLOAD_ONLY is used when the intent carries no mode.
     */
    public enum UpdateMode {
        UPLOAD_ONLY, FINALIZE
    }

    /**
     * V1 builds LifxAndroidOTAv1; any other value builds LifxAndroidOTAv2. V2 is used when the
     * intent carries no version.
     */
    public enum OTAUpdater {
        V1, V2
    }

    public static final boolean LIFX_OTA_MOCK = false;
    /**
     * Used by both startForeground and notify, so each status refresh replaces the foreground
     * notification. onDestroy cancels it by this same id.
     */
    public static final int LIFX_OTA_SERVICE_ID = 984793;
    /**
     * Global broadcast actions. START is sent when the worker has a target list. FINISH is sent on
     * COMPLETE, UPDATED or ERROR. LIGHT_UPGRADE is sent once per device on REBOOTING.
     */
    public static final String LIFX_OTA_START = KEY_PREFIX + ".LIFX_OTA_START";
    public static final String LIFX_OTA_FINISH = KEY_PREFIX + ".LIFX_OTA_FINISH";
    public static final String LIFX_OTA_LIGHT_UPGRADE = KEY_PREFIX + ".LIFX_OTA_LIGHT_UPGRADE";


    /**
     * UPDATE_MODE and OTA_UPDATER are read as Serializable enum extras and TARGETS as a String
     * ArrayList of device IDs. CANCEL_ACTION is compared with the intent action.
     * NOTIFICATION_CREATOR is read from the service meta-data. The status-update action and its
     * Parcelable extra form the local broadcast.
     */
    public static final String LIFX_OTA_UPDATE_MODE = KEY_PREFIX + ".UPDATE_MODE";
    public static final String LIFX_OTA_UPDATER = KEY_PREFIX + ".OTA_UPDATER";
    public static final String LIFX_OTA_TARGETS = KEY_PREFIX + ".TARGETS";
    public static final String LIFX_OTA_CANCEL_ACTION = KEY_PREFIX + ".CANCEL_ACTION";
    public static final String LIFX_OTA_NOTIFICATION_CREATOR = KEY_PREFIX + ".NOTIFICATION_CREATOR";
    public static final String LIFX_OTA_BROADCAST_STATUS_UPDATE = KEY_PREFIX + ".BROADCAST_STATUS_UPDATE";
    public static final String LIFX_OTA_PARCELABLE_STATUS = KEY_PREFIX + ".PARCELABLE_STATUS";

    /**
     * Extra keys of each LIGHT_UPGRADE broadcast; every value is put as a String, numbers in
     * decimal.
     */
    public static final String LIFX_OTA_FROM_MESH_FIRMWARE = "fromMeshFirmware";
    public static final String LIFX_OTA_FROM_MESH_VENDOR_ID = "fromMeshVendorId";
    public static final String LIFX_OTA_FROM_MESH_PRODUCT_ID = "fromMeshProductId";
    public static final String LIFX_OTA_FROM_MESH_BASE_ADDR = "fromMeshBaseAddr";
    public static final String LIFX_OTA_FROM_MESH_CRC32 = "fromMeshCRC32";
    public static final String LIFX_OTA_FROM_MESH_SIZE = "fromMeshSize";
    public static final String LIFX_OTA_FROM_WIFI_FIRMWARE = "fromWifiFirmware";
    public static final String LIFX_OTA_FROM_WIFI_VENDOR_ID = "fromWifiVendorId";
    public static final String LIFX_OTA_FROM_WIFI_PRODUCT_ID = "fromWifiProductId";
    public static final String LIFX_OTA_FROM_WIFI_BASE_ADDR = "fromWifiBaseAddr";
    public static final String LIFX_OTA_FROM_WIFI_CRC32 = "fromWifiCRC32";
    public static final String LIFX_OTA_FROM_WIFI_SIZE = "fromWifiSize";
    public static final String LIFX_OTA_DEVICE_ID = "deviceID";
    public static final String LIFX_OTA_SITE_ID = "siteID";
    public static final String LIFX_OTA_TO_MESH_FIRMWARE = "toMeshFirmware";
    public static final String LIFX_OTA_TO_MESH_VENDOR_ID = "toMeshVendorId";
    public static final String LIFX_OTA_TO_MESH_PRODUCT_ID = "toMeshProductId";
    public static final String LIFX_OTA_TO_MESH_BASE_ADDR = "toMeshBaseAddr";
    public static final String LIFX_OTA_TO_MESH_CRC32 = "toMeshCRC32";
    public static final String LIFX_OTA_TO_MESH_SIZE = "toMeshSize";
    public static final String LIFX_OTA_TO_WIFI_FIRMWARE = "toWifiFirmware";
    public static final String LIFX_OTA_TO_WIFI_VENDOR_ID = "toWifiVendorId";
    public static final String LIFX_OTA_TO_WIFI_PRODUCT_ID = "toWifiProductId";
    public static final String LIFX_OTA_TO_WIFI_BASE_ADDR = "toWifiBaseAddr";
    public static final String LIFX_OTA_TO_WIFI_CRC32 = "toWifiCRC32";
    public static final String LIFX_OTA_TO_WIFI_SIZE = "toWifiSize";
    public static final String LIFX_OTA_DURATION = "duration";

    /**
     * getUpdater returns null unless the service is both bound and started. It can still return
     * null while started, because the worker creates _updater only after the client arrives, so
     * callers must check for null.
     */
    public static class LifxAndroidOTAServiceBinder extends Binder {
        final LifxAndroidOTAService service;

        public LifxAndroidOTAServiceBinder(final LifxAndroidOTAService service) {
            this.service = service;
        }

        public LifxAndroidOTAUpdater getUpdater() {
            return service._bound && service._started ? service._updater : null;
        }
    }

    /**
     * Null when onCreate could not load a creator class; then neither startForeground nor notify
     * is called.
     */
    private NotificationManager _notificationManager;
    LifxAndroidOTANotificationCreator _notificationCreator;
    /**
     * Written by the worker thread and read on the main thread. Once created it is kept and reused
     * by later start commands.
     */
    volatile LifxAndroidOTAUpdater _updater;
    volatile Client _client;
    /**
     * Set by waitForClientThenStart and cleared by onDestroy or by an interrupted worker; the
     * worker's wait loop and its final stop check both depend on it.
     */
    volatile boolean _started;
    /**
     * Set only in the bind callbacks; it gates the binder's getUpdater.
     */
    boolean _bound;

    private ServiceConnection _lifxServiceConnection;
    /**
     * Last whole percent pushed out. -1 forces the next progress update through, and it is reset
     * on every stage change so the first progress report of a new stage is always sent.
     */
    private int lastUpdatedProgress = -1;

    /**
     * Loads the class named in the service's manifest meta-data and creates it through its public
     * no-argument constructor. A missing meta-data bundle or key ends in a NullPointerException,
     * and that is caught along with the reflection errors. Any of these failures only logs a
     * warning; the service still runs, just without notifications.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        _started = false;
        _notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        try {
            ComponentName serviceComponentName = new ComponentName(this,
                    LifxAndroidOTAService.class);
            Bundle serviceMeta = getPackageManager().getServiceInfo(
                    serviceComponentName, PackageManager.GET_META_DATA).metaData;
            Class<?> notificationCreatorClass = Class.forName(serviceMeta
                    .getString(LIFX_OTA_NOTIFICATION_CREATOR));
            Constructor<?> constructor = notificationCreatorClass.getConstructor();
            _notificationCreator = (LifxAndroidOTANotificationCreator) constructor
                    .newInstance();
        } catch (NullPointerException | PackageManager.NameNotFoundException
                | InvocationTargetException | NoSuchMethodException
                | ClassNotFoundException | InstantiationException
                | IllegalAccessException | ClassCastException e) {

            Timber.w("Please add <meta-data android:name=\"%s\" "
                            +
                            "android:value=\"com.package.notificationclass\" /> to your AndroidManifest.xml "
                            + "for this service to allow notifications to run in the background",
                    LIFX_OTA_NOTIFICATION_CREATOR);
        }

        // Bind to the LifxService to obtain its client.
        _lifxServiceConnection = LifxService.bind(this, this);
    }

    /**
     * A null intent, as delivered on a sticky restart, keeps the defaults: UPLOAD_ONLY, V2 and
     * null targets. The cancel action only calls stopSelf; halting the update is left to
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (action != null && action.equals(LIFX_OTA_CANCEL_ACTION)) {
            stopSelf();
            return START_NOT_STICKY;
        } else {
            UpdateMode updateMode = UpdateMode.UPLOAD_ONLY;
            OTAUpdater updaterVersion = OTAUpdater.V2;

            ArrayList<String> targets = null;

            if (intent != null) {
                UpdateMode intentUpdateMode = (UpdateMode) intent
                        .getSerializableExtra(LIFX_OTA_UPDATE_MODE);

                if (intentUpdateMode != null) {
                    updateMode = intentUpdateMode;
                }

                OTAUpdater intentUpdaterVersion = (OTAUpdater) intent
                        .getSerializableExtra(LIFX_OTA_UPDATER);

                if (intentUpdaterVersion != null) {
                    updaterVersion = intentUpdaterVersion;
                }

                targets = intent.getStringArrayListExtra(LIFX_OTA_TARGETS);
            }

            waitForClientThenStart(updateMode, updaterVersion, targets);
            // Sticky so that the system recreates the service after it is killed; the restart then
            // arrives with a null intent and the defaults above.
            return START_STICKY;
        }
    }

    /**
     * _started is cleared first so a worker still polling for the client exits, and a worker that
     * has just started an update stops it again.
     */
    @Override
    public void onDestroy() {
        _started = false;

        if (_updater != null) {
            // Read before stopUpdate, which may change the status, so the final status broadcast
            // goes out only when an update was actually interrupted.
            boolean updateActive = _updater.getStatus().isActive();

            _updater.stopUpdate();
            if (updateActive) {
                updateBroadcast(_updater.getStatus());
            }
            _updater.removeListener(this);
        }

        // Releases the LifxService connection made in onCreate.
        this.unbindService(_lifxServiceConnection);

        stopForeground(true);
        _notificationManager.cancel(LIFX_OTA_SERVICE_ID);

        _notificationManager = null;
        _notificationCreator = null;
        super.onDestroy();
    }

    /**
     * Called by the updater through the listener registered in the worker. For example, a
     * REBOOTING status sends one LIGHT_UPGRADE per device, then refreshes the notification and the
     * local broadcast, and stops the service only if that status is inactive.
     */
    @Override
    public void onStageChanged(final LifxAndroidOTAUpdater$Status status) {
        lastUpdatedProgress = -1;

        if (status.getStage() == LifxAndroidOTAUpdater$Status$Stage.COMPLETE ||
                status.getStage() == LifxAndroidOTAUpdater$Status$Stage.UPDATED ||
                status.getStage() == LifxAndroidOTAUpdater$Status$Stage.ERROR) {
            broadcastOTAFinish();
        } else if (status.getStage() == LifxAndroidOTAUpdater$Status$Stage.REBOOTING) {
            broadcastOTAFinalised(status);
        }

        updateNotification(status);
        updateBroadcast(status);

        if (!status.isActive())
            stopSelf();
    }

    @Override
    public void onProgressUpdate(final LifxAndroidOTAUpdater$Status status) {
        // The float-to-int cast truncates. For example, 0.427 and 0.429 both give 42, so only the
        // first one sends an update; 0.43 gives 43 and sends again.
        int progress = (int) (status.getProgress() * 100.0f);
        if (progress != lastUpdatedProgress) {
            updateNotification(status);
            updateBroadcast(status);
            lastUpdatedProgress = progress;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public LifxAndroidOTAServiceBinder onBind(final Intent intent) {
        // Each bind gets a new binder around this service; only the flag is shared state.
        _bound = true;
        return new LifxAndroidOTAServiceBinder(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        _bound = false;
        // Returning true makes the system call onRebind on the next bind, which sets _bound again.
        return true;
    }

    @Override
    public void onRebind(final Intent intent) {
        _bound = true;
        super.onRebind(intent);
    }

    @Override
    public void onServiceBound(final LifxService service) {
        // The worker thread polls _client, so the update starts only after this callback has run.
        _client = service.client;
    }

    @Override
    public void onServiceUnbound() {
        _client = null;
    }

    /**
     * The local broadcast stays inside the app process and carries the full status as its
     * Parcelable extra.
     */
    private void updateBroadcast(final LifxAndroidOTAUpdater$Status status) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(LIFX_OTA_BROADCAST_STATUS_UPDATE).putExtra(
                        LIFX_OTA_PARCELABLE_STATUS, status));
    }

    /**
     * A global broadcast with no extras; the worker calls it when targets were given, even when
     * none of them resolved to a light.
     */
    final void broadcastOTAStart() {
        Intent i = new Intent();

        i.setAction(LIFX_OTA_START);

        sendBroadcast(i);
    }

    private void broadcastOTAFinish() {
        Intent i = new Intent();

        i.setAction(LIFX_OTA_FINISH);

        sendBroadcast(i);
    }

    /**
     * Sends one broadcast per device and sends nothing when the status has no device array. Each
     * firmware version is formatted as ID dot revision, so ID 2 with revision 77 becomes "2.77".
     */
    private void broadcastOTAFinalised(final LifxAndroidOTAUpdater$Status status) {
        int lightIndex;
        LifxAndroidOTADeviceStatus[] deviceStatus = status.getDeviceStatus();

        if (deviceStatus != null) {
            for (lightIndex = 0; lightIndex < deviceStatus.length; lightIndex++) {
                LifxAndroidOTADeviceStatus device = deviceStatus[lightIndex];

                Intent intent = new Intent();

                intent.setAction(LIFX_OTA_LIGHT_UPGRADE);

                String fromMeshFirmware = String.format("%d.%d",
                        device.getCurrentMeshFirmwareID(),
                        device.getCurrentMeshFirmwareRevision());
                String fromWifiFirmware = String.format("%d.%d",
                        device.getCurrentWifiFirmwareID(),
                        device.getCurrentWifiFirmwareRevision());

                String toMeshFirmware = String.format("%d.%d",
                        device.getUpdateMeshFirmwareID(),
                        device.getUpdateMeshFirmwareRevision());
                String toWifiFirmware = String.format("%d.%d",
                        device.getUpdateWifiFirmwareID(),
                        device.getUpdateWifiFirmwareRevision());

                intent.putExtra(LIFX_OTA_FROM_MESH_FIRMWARE, fromMeshFirmware);
                intent.putExtra(LIFX_OTA_FROM_MESH_VENDOR_ID,
                        Integer.toString(device.getCurrentMeshVendorID()));
                intent.putExtra(LIFX_OTA_FROM_MESH_PRODUCT_ID,
                        Integer.toString(device.getCurrentMeshProductID()));
                intent.putExtra(LIFX_OTA_FROM_MESH_BASE_ADDR,
                        Long.toString(device.getCurrentMeshBaseAddr()));
                intent.putExtra(LIFX_OTA_FROM_MESH_CRC32,
                        Long.toString(device.getCurrentMeshCRC32()));
                intent.putExtra(LIFX_OTA_FROM_MESH_SIZE,
                        Long.toString(device.getCurrentMeshSize()));

                intent.putExtra(LIFX_OTA_TO_MESH_FIRMWARE, toMeshFirmware);
                intent.putExtra(LIFX_OTA_TO_MESH_VENDOR_ID,
                        Integer.toString(device.getUpdateMeshVendorID()));
                intent.putExtra(LIFX_OTA_TO_MESH_PRODUCT_ID,
                        Integer.toString(device.getUpdateMeshProductID()));
                intent.putExtra(LIFX_OTA_TO_MESH_BASE_ADDR,
                        Long.toString(device.getUpdateMeshBaseAddr()));
                intent.putExtra(LIFX_OTA_TO_MESH_CRC32,
                        Long.toString(device.getUpdateMeshCRC32()));
                intent.putExtra(LIFX_OTA_TO_MESH_SIZE,
                        Long.toString(device.getUpdateMeshSize()));

                intent.putExtra(LIFX_OTA_FROM_WIFI_FIRMWARE, fromWifiFirmware);
                intent.putExtra(LIFX_OTA_FROM_WIFI_VENDOR_ID,
                        Integer.toString(device.getCurrentWifiVendorID()));
                intent.putExtra(LIFX_OTA_FROM_WIFI_PRODUCT_ID,
                        Integer.toString(device.getCurrentWifiProductID()));
                intent.putExtra(LIFX_OTA_FROM_WIFI_BASE_ADDR,
                        Long.toString(device.getCurrentWifiBaseAddr()));
                intent.putExtra(LIFX_OTA_FROM_WIFI_CRC32,
                        Long.toString(device.getCurrentWifiCRC32()));
                intent.putExtra(LIFX_OTA_FROM_WIFI_SIZE,
                        Long.toString(device.getCurrentWifiSize()));

                intent.putExtra(LIFX_OTA_TO_WIFI_FIRMWARE, toWifiFirmware);
                intent.putExtra(LIFX_OTA_TO_WIFI_VENDOR_ID,
                        Integer.toString(device.getUpdateWifiVendorID()));
                intent.putExtra(LIFX_OTA_TO_WIFI_PRODUCT_ID,
                        Integer.toString(device.getUpdateWifiProductID()));
                intent.putExtra(LIFX_OTA_TO_WIFI_BASE_ADDR,
                        Long.toString(device.getUpdateWifiBaseAddr()));
                intent.putExtra(LIFX_OTA_TO_WIFI_CRC32,
                        Long.toString(device.getUpdateWifiCRC32()));
                intent.putExtra(LIFX_OTA_TO_WIFI_SIZE,
                        Long.toString(device.getUpdateWifiSize()));

                sendBroadcast(intent);
            }
        }
    }

    /**
     * Also called by both stage and progress callbacks; the creator builds a fresh notification
     * from each status.
     */
    private void updateNotification(final LifxAndroidOTAUpdater$Status status) {
        // Uses the same id as startForeground, so this replaces the foreground notification
        // instead of adding a second one. Without a notification creator there is none.
        if (_notificationCreator != null) _notificationManager.notify(LIFX_OTA_SERVICE_ID,
                _notificationCreator.createNotification(this, status));
    }

    /**
     * A worker starts only on the first start command, or when the existing updater is no longer
     * active. A start command that arrives while an update is running, or while a worker is still
     * waiting for the client, is ignored.
     */
    private void waitForClientThenStart(
            final UpdateMode updateMode, final OTAUpdater updaterVersion,
            final ArrayList<String> targets) {
        if (!_started
                || (_updater != null && !_updater.getStatus().isActive())) {
            _started = true;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Polls every 100 ms with no timeout and leaves only when the client arrives
                    // or _started is cleared. An interrupt clears _started and restores the
                    // thread's interrupt flag so the code below is skipped.
                    while (_started && _client == null)
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            _started = false;
                            Thread.currentThread().interrupt();
                        }

                    if (_started && _client != null) {
                        // The version choice only matters the first time; after that the existing
                        // updater is reused whatever version the intent asks for.
                        if (_updater == null) {
                            if (updaterVersion == OTAUpdater.V1) {
                                _updater = new LifxAndroidOTAv1(getAssets(),
                                        _client);
                            } else {
                                _updater = new LifxAndroidOTAv2(getAssets(),
                                        _client);
                            }
                            _updater.addListener(LifxAndroidOTAService.this);
                        }

                        // Enters the foreground with a notification built from the updater's
                        // current status, before the update begins.
                        if (_notificationCreator != null) startForeground(
                                LIFX_OTA_SERVICE_ID,
                                _notificationCreator.createNotification(
                                        LifxAndroidOTAService.this,
                                        _updater.getStatus()
                                )
                        );

                        ArrayList<Light> lights = null;

                        // Device IDs the client does not know are dropped, so targets "a" and "b"
                        // with only "a" known give a list of one light. With no targets, null is
                        // passed to the updater.
                        if (targets != null) {
                            lights = new ArrayList<Light>();

                            for (String deviceID : targets) {
                                Light light = _client.getLight(deviceID);

                                if (light != null) {
                                    lights.add(light);
                                }
                            }
                        }

                        if (lights != null) {
                            broadcastOTAStart();
                        }

                        switch (updateMode) {
                            case FINALIZE:
                                _updater.finalizeUpdate(lights);
                                break;
                            case UPLOAD_ONLY:
                                _updater.startUpdate(lights);
                                break;
                            default:
                                break;
                        }
                        // onDestroy may have run while this thread set up or started the update.
                        if (!_started) {
                            _updater.stopUpdate();
                            stopForeground(true);
                        }
                    }
                }
            }).start();
        }
    }
}
