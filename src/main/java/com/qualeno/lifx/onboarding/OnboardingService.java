/*
 * Runs a fresh light through onboarding as an Android service. It joins the phone to the device's
 * own Wi-Fi and collects the access points the device can see. It then sends the chosen network
 * and password to the device, rejoins the phone to that network, and waits for the light to appear
 * through LifxService. Requests arrive as intents, progress leaves as local broadcasts, and
 * callbacks from WifiConnection, sockets, AccessPointScanner and Client are routed by the current
 * OnboardingState, with delayed steps queued on one Handler. On destroy, queued messages are
 * dropped, light discovery is switched back on, and the original Wi-Fi is restored unless
 * onboarding completed.
 */
package com.qualeno.lifx.onboarding;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Entity;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Wifi;
import com.qualeno.core.util.socket.SocketGeneric;
import com.qualeno.lifx.service.LifxService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import timber.log.Timber;

/**
 * One instance plays every listener role, so each callback can read and change the shared state
 * field and the fields grouped below.
 */
public class OnboardingService extends Service implements Handler.Callback
        , Client.OnEntityUpdatedListener
        , SocketGeneric.SocketDataReceivedListener
        , SocketGeneric.SocketStateListener
        , AccessPointScanner.OnAccessPointReceivedListener
        , WifiConnection.OnWifiConnectedListener
        , LifxService.OnBindListener {

    /**
     * Every action, extra and broadcast name is this prefix plus a suffix, so EXTRA_STATE equals
     * BROADCAST_STATE_CHANGED, EXTRA_ERROR equals BROADCAST_ERROR, and EXTRA_ACCESS_POINTS equals
     * ACTION_INQUIRE_ACCESS_POINTS as strings.
     */
    private static final String ACTION = "com.qualeno.lifx.onboarding.OnboardingService";

    /**
     * Intent actions dispatched in onStartCommand; any other action is ignored.
     */
    private static final String ACTION_ONBOARD = ACTION + ".onboard";
    private static final String ACTION_CONNECT_DEVICE = ACTION + ".connect";
    private static final String ACTION_RESTORE_WIFI = ACTION + ".restore";
    private static final String ACTION_INQUIRE_ACCESS_POINTS = ACTION + ".access_points";

    /**
     * EXTRA_DEVICE, EXTRA_ACCESS_POINT and EXTRA_PASSWORD are read from incoming intents; the
     * device and access point keys are also reused on outgoing broadcasts.
     */
    private static final String EXTRA_DEVICE = ACTION + ".device";
    private static final String EXTRA_ACCESS_POINT = ACTION + ".access_point";
    private static final String EXTRA_ACCESS_POINTS = ACTION + ".access_points";
    private static final String EXTRA_PASSWORD = ACTION + ".password";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get them.
     */
    private static final String BROADCAST_ACCESS_POINT_ADDED = ACTION + ".wifi_added";
    private static final String BROADCAST_ACCESS_POINTS_COMPLETE = ACTION + ".wifi_complete";
    private static final String BROADCAST_STATE_CHANGED = ACTION + ".state";
    private static final String BROADCAST_ERROR = ACTION + ".error";
    private static final String BROADCAST_ONBOARD_COMPLETE = ACTION + ".onboard_complete";

    private static final String EXTRA_STATE = ACTION + ".state";
    private static final String EXTRA_ERROR = ACTION + ".error";


    /**
     * Codes for msg.what, handled in handleMessage.
     */
    private static final int MESSAGE_ACCESS_POINT_LIST_COMPLETE = 1;
    private static final int MESSAGE_ONBOARD_TIMEOUT = 2;
    private static final int MESSAGE_FAKE_INCORRECT_PASSWORD = 3;
    private static final int MESSAGE_SCAN_AFTER_CONNECT = 4;
    /**
     * 30000 ms, so the light has 30 seconds to be validated after the phone rejoins the network
     * before an incorrect password is reported.
     */
    private static final int FAKE_INCORRECT_PASSWORD_DELAY_MS = 30000;
    /**
     * Each received access point restarts this 2000 ms timer, so the list counts as complete only
     * after 2 seconds with no new entry.
     */
    private static final int LIST_COMPLETE_DELAY_MS = 2000;
    /**
     * Reuses the same 2000 ms as the pause between joining the device network and starting the
     * scan.
     */
    private static final int CONNECT_TO_SCAN_DELAY_MS = LIST_COMPLETE_DELAY_MS;

    /**
     * Built with this service as callback, so handleMessage runs on the looper of the thread that
     * constructs the service.
     */
    private final Handler handler = new Handler(this);

    /**
     * Null means no scan is being tracked; a TreeSet keeps entries in AccessPoint order and drops
     * ones that compare equal.
     */
    private SortedSet<AccessPoint> accessPoints = null;

    //scanning state
    private SocketGeneric socket;
    /**
     * Belongs to one device; every path that sees a different device resets it and creates or
     * waits for a new one.
     */
    private AccessPointScanner scanner;

    //wifi connection state
    private WifiManager wifiManager;
    /**
     * Network the phone was on before joining the device; -1 means none saved, and restoreWifi
     * sets it back to -1 after using it.
     */
    private int savedNetworkId = -1;
    /**
     * True if mobile data was on when this service turned it off; later calls are OR-ed in, so a
     * false result never clears an earlier true.
     */
    private boolean wifiWasEnabled;

    //onboarding state
    private OnboardingState state = OnboardingState.Unstarted;
    /**
     * Target network and password, stored by onboardDevice and read again when reconnecting and
     * when the phone rejoins that network.
     */
    private FreshDevice device;
    private AccessPoint accessPoint;
    private String password;

    //device connection state
    private LUID lightId;
    /**
     * Source id of the light taken from the scanner; set to null once the light is validated,
     * which stops further entity checks.
     */
    private ServiceConnection serviceConnection;
    private Client client;

    /**
     * Lets a bound component reach this service instance directly through the package-visible
     * field.
     */
    public static class OnboardBinder extends Binder {
        final OnboardingService service;
        public OnboardBinder(OnboardingService service) {
            this.service = service;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, each pointing at this same service.
        return new OnboardBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        // Mobile data is turned off as soon as the service exists, so the phone keeps using Wi-Fi
        // while on the device network.
        wifiWasEnabled = WifiConnection.setMobileDataEnabled(this, false);
    }

    @Override
    public void onDestroy() {
        Timber.d("DESTROYING");

        // Drops every pending message, so no delayed scan, reconnect or password timeout runs
        // after destruction.
        handler.removeCallbacksAndMessages(null);
        if (client != null) {
            client.removeEntityUpdatedListener(this);
        }

        // Turns light discovery back on; the connect and onboard paths switched it off.
        startService(new Intent(this, LifxService.class)
                .putExtra("com.qualeno.lifx.service.LifxService.discovery", true));

        if (scanner != null) {
            scanner.reset();
        }
        if (socket != null) {
            socket.disconnect();
        }
        // After completion the phone stays on the network it joined in ReconnectingWifi; any other
        // outcome rejoins the saved network.
        if (state != OnboardingState.Completed) {
            restoreWifi();
        }
        if (wifiWasEnabled) {
            WifiConnection.setMobileDataEnabled(this, true);
        }
        // Cleared after unbinding so the connection is released only once.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service; then nothing is done.
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            try {
                switch (action) {
                    case ACTION_ONBOARD:
                        onboardDevice(
                            (FreshDevice)intent.getParcelableExtra(EXTRA_DEVICE),
                            (AccessPoint)intent.getParcelableExtra(EXTRA_ACCESS_POINT),
                            intent.getStringExtra(EXTRA_PASSWORD));
                        break;
                    case ACTION_CONNECT_DEVICE:
                        connectDevice((FreshDevice)intent.getParcelableExtra(EXTRA_DEVICE));
                        break;
                    case ACTION_RESTORE_WIFI:
                        restoreWifi();
                        break;
                    case ACTION_INQUIRE_ACCESS_POINTS:
                        // Replies only when a non-empty list exists; otherwise the caller must
                        // wait for the scan broadcasts.
                        if (accessPoints != null && accessPoints.size() > 0) {
                            LocalBroadcastManager.getInstance(this)
                               .sendBroadcast(new Intent(BROADCAST_ACCESS_POINTS_COMPLETE)
                               .putParcelableArrayListExtra(EXTRA_ACCESS_POINTS, new ArrayList<>(accessPoints)));
                        }
                        break;
                }
            }
            catch(OnboardingException e) {
                // Checked onboarding failures become an error broadcast; unchecked exceptions such
                // as IllegalStateException pass through.
                showError(e);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts the exception itself as the error extra, so receivers get its type.
     */
    private void showError(OnboardingException e) {
        progressListener.get();

        LocalBroadcastManager.getInstance(this)
           .sendBroadcast(new Intent(BROADCAST_ERROR)
           .putExtra(EXTRA_ERROR, e));
    }

    public interface OnboardProgressListener {
    }

    private WeakReference<OnboardProgressListener> progressListener = new WeakReference<>(null);

    /**
     * Synchronized with the access point and restore methods; receivers get the state's name, and
     * Completed also asks the service to stop.
     */
    private synchronized void setState(OnboardingState newState) {
        Timber.d("STATE: %s", newState);

        state = newState;

        progressListener.get();

        LocalBroadcastManager.getInstance(this)
           .sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
           .putExtra(EXTRA_STATE, newState.name()));

        if (state == OnboardingState.Completed) {
            stopSelf();
        }
    }

    /**
     * Used for the first connection and to return to the device network after a failed reconnect
     * or password timeout.
     */
    private void connectDevice(FreshDevice newDevice) throws OnboardingException.DeviceConnectionException {
        startDeviceConnection(OnboardingState.ConnectingToDevice, newDevice);
    }

    /**
     * Switches discovery off, records the device, broadcasts the new state, saves the current
     * network, then asks WifiConnection to join the device network; onWifiConnected continues once
     * it joins.
     */
    private void startDeviceConnection(OnboardingState state, FreshDevice newDevice) throws OnboardingException.DeviceConnectionException {
        //stop discovering lights
        startService(new Intent(this, LifxService.class)
               .putExtra("com.qualeno.lifx.service.LifxService.discovery", false));

        //store the device, drop a scanner that belongs to another device
        device = newDevice;
        // A scanner for the same device is kept, so its socket and access points survive a
        // reconnect.
        if (scanner != null && !device.equals(scanner.device)) {
            scanner.reset();
            scanner = null;
        }

        //move to new state
        setState(state);

        //make note of original network id
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            savedNetworkId = info.getNetworkId();
        }

        //disable data
        wifiWasEnabled |= WifiConnection.setMobileDataEnabled(this, false);

        //connect to new device
        String password = "LIFX Bulb".equals(device.ssid) ? "lifx1234" : null;
        // If the join can't start, state is reset to Unstarted without a broadcast, the scanner
        // and list are dropped, and the thrown exception reaches onStartCommand or the caller.
        if (!WifiConnection.connectToNetwork(this, device.ssid, password, 1, this)) {
            this.state = OnboardingState.Unstarted;
            if (scanner != null) {
                scanner.reset();
                scanner = null;
            }
            synchronized(this) {
                accessPoints = null;
            }
            throw new OnboardingException.DeviceConnectionException();
        }
    }

    /**
     * Runs after the post-connect delay and when the phone has rejoined the device network;
     * results arrive through onAccessPointReceived or onScanFailed.
     */
    private void startScanning() {
        //move to receiving networks state
        setState(OnboardingState.ReceivingNetworks);

        //connect and request networks
        if (scanner != null && !device.equals(scanner.device)) {
            scanner.reset();
            scanner = null;
        }
        if (scanner == null) {
            scanner = new AccessPointScanner(this, device, this);
        }

        // Passes this.socket, which is null unless an earlier connectSocket adopted one.
        scanner.scanDevice(socket);
    }

    @Override
    public final void onAccessPointReceived(AccessPoint accessPoint) {
        synchronized (this) {
            if (this.accessPoints == null) {
                this.accessPoints = new TreeSet<>();
            }
            // Only new entries are broadcast, each with a copied snapshot of the whole sorted
            // list.
            if (accessPoints.add(accessPoint)) {
                LocalBroadcastManager.getInstance(this)
                   .sendBroadcast(new Intent(BROADCAST_ACCESS_POINT_ADDED)
                   .putExtra(EXTRA_ACCESS_POINT, accessPoint)
                   .putExtra(EXTRA_ACCESS_POINTS, new ArrayList<>(accessPoints)));
                progressListener.get();
            }
            //cancel the queued completion and queue a new one to finish
            handler.removeMessages(MESSAGE_ACCESS_POINT_LIST_COMPLETE);
            handler.sendEmptyMessageDelayed(MESSAGE_ACCESS_POINT_LIST_COMPLETE, LIST_COMPLETE_DELAY_MS);
        }
    }

    @Override
    public final void onScanFailed() {
        showError(new OnboardingException.WifiListingFailedException());
    }

    private void onboardDevice(FreshDevice device, AccessPoint accessPoint, String password) throws OnboardingException.DeviceConnectionException {
        // No device, or the device already in use, reuses the scanner's socket; another device
        // goes through a new Wi-Fi connection, and onWifiConnected re-enters here with that
        // device.
        if (device == null || device.equals(this.device)) {
            if (scanner == null) {
                // This branch depends on a scanner from an earlier scan for its socket and source
                // id.
                throw new IllegalStateException("Onboarding must only be started after access point scanning is complete");
            }
            //stop discovering lights
            startService(new Intent(this, LifxService.class)
                    .putExtra("com.qualeno.lifx.service.LifxService.discovery", false));

            this.accessPoint = accessPoint;
            this.password = password;

            //move to reconnect state, but don't clear access points
            setState(OnboardingState.ReconnectingToDevice);

            // The scanner hands over its socket, and connectSocket either sends the access point
            // at once or connects and waits.
            connectSocket(scanner.detachSocket());
        }
        else {
            this.accessPoint = accessPoint;
            this.password = password;

            // The target network is stored first so the ReconnectingToDevice path can call
            // onboardDevice again with it.
            startDeviceConnection(OnboardingState.ReconnectingToDevice, device);
        }
    }

    /**
     * If the socket is connected it becomes the owned socket and the access point message is sent;
     * otherwise connect is requested and onSocketStateChanged calls back here when the state
     * changes.
     */
    private void connectSocket(SocketGeneric socket) {
        if (scanner == null) {
            throw new IllegalStateException("Onboarding must only be started after access point scanning is complete");
        }

        socket.addConnectionStateListener(this);
        if (socket.getSocketState() == SocketGeneric.SocketState.CONNECTED) {
            // Only one socket is kept; a different previously owned socket is disconnected.
            if (this.socket != null && this.socket != socket) {
                this.socket.disconnect();
            }
            this.socket = socket;
            socket.addMessageListener(this);

            //generate and send wifi message
            setState(OnboardingState.AccessPointMessageSent);

            // The scanner's source id is the message header and later the id used to find the
            // light on the network.
            lightId = scanner.sourceLuid;

            AccessPoint newAccessPoint = this.accessPoint;
            String newPassword = this.password;

            // An access point without an interface defaults to the station interface.
            Wifi.Interface interfaceType = (newAccessPoint.wifiInterface == null) ? Wifi.Interface.STATION : newAccessPoint.wifiInterface;

            byte[] data = new Wifi.SetAccessPointMessage(
                    new Wifi.SetAccessPoint(
                            interfaceType,
                            newAccessPoint.ssid,
                            newPassword,
                            newAccessPoint.security))
                    .setHeader(lightId)
                    .toData();
            // The device's reply is awaited in onDataReceived as a StateAccessPointMessage.
            socket.sendData(data);
        }
        else {
            //connect to device
            socket.connect();
        }
    }

    @Override
    public void onDataReceived(SocketGeneric socket, byte[] data, String host, int port) {
        Message message = Message.createMessage(data, host);
        if (message != null) {
            Timber.d("Received message '%s' with payload: %s", message.getClass().getSimpleName(), message.getPayload());

            if (message instanceof Wifi.StateAccessPointMessage) {
                setState(OnboardingState.AccessPointMessageAcknowledged);

                if (this.socket != null) {
                    this.socket.disconnect();
                }
            }
        }
    }

    /**
     * Rejoins the saved network at most once per saved id, then asks the device object to forget
     * its network.
     */
    private synchronized void restoreWifi() {
        //restore original connection
        if (savedNetworkId != -1) {
            wifiManager.disconnect();
            wifiManager.enableNetwork(savedNetworkId, true /* attempt to connect */);
            wifiManager.reconnect();
            savedNetworkId = -1;
        }

        if (device != null) {
            device.forget(this); //unset connected network
        }
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case MESSAGE_SCAN_AFTER_CONNECT: {
                startScanning();
                return true;
            }
            // Fires when the light wasn't validated within 30 seconds: the error is broadcast,
            // then the phone returns to the device network, which leads to a fresh scan.
            case MESSAGE_FAKE_INCORRECT_PASSWORD: {
                showError(new OnboardingException.IncorrectPasswordException());
                try {
                    //attempt to reconnect, leaving us in the error state
                    connectDevice(device);
                }
                catch(OnboardingException ignored) {
                    //if this fails, we've already errored
                }
                return true;
            }
            // With no list tracked, the break leaves the switch and handleMessage returns false.
            case MESSAGE_ACCESS_POINT_LIST_COMPLETE: {
                synchronized(this) {
                    if (accessPoints == null) {
                        //not tracking scan
                        break;
                    }

                    LocalBroadcastManager.getInstance(this)
                       .sendBroadcast(new Intent(BROADCAST_ACCESS_POINTS_COMPLETE)
                       .putParcelableArrayListExtra(EXTRA_ACCESS_POINTS, new ArrayList<>(accessPoints)));

                    OnboardProgressListener listener = progressListener.get();
                    if (listener != null) {
                        Set<AccessPoint> immutableAccessPoints = (accessPoints == null) ? Collections.<AccessPoint>emptySet() : Collections.unmodifiableSet(accessPoints);
                    }
                    return true;
                }
            }
            // Joins the phone to the chosen network; nothing happens if no access point was
            // chosen.
            case MESSAGE_ONBOARD_TIMEOUT: {
                if (accessPoint != null) {
                    setState(OnboardingState.ReconnectingWifi);
                    Timber.d("Connecting phone to %s", accessPoint);

                    //disable data
                    wifiWasEnabled |= WifiConnection.setMobileDataEnabled(this, false);

                    // An empty password counts as none: "" becomes null, which is accepted only
                    // for an open network, otherwise an IllegalArgumentException is thrown.
                    String newPassword = (password != null && password.length() == 0) ? null : password;
                    if (newPassword == null && accessPoint.security != Wifi.Security.OPEN) {
                        throw new IllegalArgumentException("Password must be supplied for networks that aren't open");
                    }
                    int securityType;
                    // OPEN maps to 0 and every other security value maps to 1.
                    switch (accessPoint.security) {
                        case OPEN:
                            securityType = 0;
                            break;
                        default:
                            securityType = 1;
                            break;
                    }

                    //connect to wifi
                    WifiConnection.connectToNetwork(
                            this
                            , accessPoint.ssid
                            , newPassword
                            , securityType
                            , this);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSocketStateChanged(SocketGeneric socket, SocketGeneric.SocketState socketState) {
        switch (state) {
            case AccessPointMessageAcknowledged: {
                // Only the owned socket's disconnect counts; the socket is released and the move
                // to the target network is queued.
                if (socketState == SocketGeneric.SocketState.DISCONNECTED && this.socket == socket) {
                    //begin trying to connect
                    this.socket = null;
                    handler.sendEmptyMessage(MESSAGE_ONBOARD_TIMEOUT);
                    break;
                }
                return;
            }
            case AccessPointMessageSent: {
                switch (socketState) {
                    // If the owned socket dropped, the move to the target network is queued;
                    // either way connectSocket gets the dropped socket and, as it isn't connected,
                    // asks it to connect again.
                    case DISCONNECTED: {
                        if (this.socket == socket) {
                            //begin trying to connect
                            this.socket = null;
                            handler.sendEmptyMessage(MESSAGE_ONBOARD_TIMEOUT);
                        }
                        connectSocket(socket);
                        return;
                    }
                    // A socket that just connected sends the queued access point message through
                    // connectSocket.
                    case CONNECTED: {
                        connectSocket(socket);
                        return;
                    }
                }
                return;
            }
            // While reconnecting, a dropped owned socket is replaced by a new scanner socket that
            // starts connecting, and the dropped one is also passed to connectSocket.
            case ReconnectingToDevice: {
                switch (socketState) {
                    case DISCONNECTED: {
                        if (this.socket == socket) {
                            this.socket = scanner.createSocket();
                            this.socket.addConnectionStateListener(this);
                            this.socket.connect();
                        }
                        connectSocket(socket);
                        break;
                    }
                    case CONNECTED: {
                        connectSocket(socket);
                        break;
                    }
                }
                return;
            }
        }
    }

    @Override
    public final boolean onWifiConnected(WifiInfo wifiInfo) {
        Timber.d("WifiConnection to %s during %s", wifiInfo.getSSID(), state);

        switch (state) {
            case ConnectingToDevice: {
                // Only a join to this device's network starts the delayed scan.
                if (device != null && device.isConnectedTo(wifiInfo)) {
                    //wait briefly before scanning
                    handler.sendEmptyMessageDelayed(MESSAGE_SCAN_AFTER_CONNECT, CONNECT_TO_SCAN_DELAY_MS);
                    return true;
                }
                return false;
            }
            // Rescans, which creates a scanner if needed, then onboardDevice takes its same-device
            // branch and reuses that scanner's socket.
            case ReconnectingToDevice: {
                try {
                    //restart connection
                    startScanning();
                    onboardDevice(device, accessPoint, password);
                    return true;
                }
                catch (OnboardingException e) {
                    showError(e);
                    return true;
                }
            }
            case ReconnectingWifi: {
                // Uses contains because WifiInfo reports the SSID in quotes, so "\"Home\"" still
                // matches an access point named Home.
                if (accessPoint != null && wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getSSID().contains(accessPoint.ssid)) {
                    setState(OnboardingState.Validating);
                    // Clears the light from LifxService by its id and restarts discovery, then
                    // binds; onServiceBound continues the validation.
                    startService(new Intent(this, LifxService.class)
                            .putExtra("com.qualeno.lifx.service.LifxService.clear_device", lightId.toString())
                            .putExtra("com.qualeno.lifx.service.LifxService.discovery", true));
                    serviceConnection = LifxService.bind(this, this);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public final void onConnectionFailed() {
        Timber.d("WifiConnection failed during %s", state);
        switch (state) {
            // After the error broadcast the phone goes back to the device network; a failure there
            // is broadcast as a second error.
            case ReconnectingWifi: {
                showError(new OnboardingException.ReconnectFailedException());
                try {
                    //revert to last device, leaving us in the error state
                    connectDevice(this.device);
                }
                catch (OnboardingException e) {
                    showError(e);
                }
                break;
            }
            case ReconnectingToDevice: {
                showError(new OnboardingException.ReconnectFailedException());
                break;
            }
            // The state is moved to ReceivingNetworks without a broadcast before the listing
            // failure is reported.
            case ConnectingToDevice: {
                state = OnboardingState.ReceivingNetworks;
                showError(new OnboardingException.WifiListingFailedException());
                break;
            }
            default: {
                showError(new OnboardingException.ReconnectFailedException());
                break;
            }
        }
    }

    //LifxService discovery flow
    @Override
    public synchronized void onServiceBound(LifxService service) {
        // Cloud is disabled, so only the local network can report the light during validation.
        this.client = service.client;
        this.client.addEntityUpdatedListener(this);
        this.client.setCloudEnabled(false);

        // Looks the light up by id first, then falls back to comparing targets over all known
        // lights.
        Light light = client.getLight(lightId);
        if (light != null) {
            checkLightReachable(light);
        }
        else {
            for (Light l : client.getAllLights()) {
                if (lightId.equalTargets(l.getID())) {
                    // lightId is kept, so later entity updates can still validate the light.
                    checkLightReachable(l);
                    break;
                }
            }

            // If the loop validated the light, lightId is now null and no timer is armed;
            // otherwise the 30 second password timeout starts.
            if (lightId != null) {
                handler.removeMessages(MESSAGE_FAKE_INCORRECT_PASSWORD);
                handler.sendEmptyMessageDelayed(MESSAGE_FAKE_INCORRECT_PASSWORD, FAKE_INCORRECT_PASSWORD_DELAY_MS);
            }
        }
    }

    /**
     * Stops entity updates from reaching this service once LifxService is unbound.
     */
    @Override public void onServiceUnbound() {
        if (client != null) {
            client.removeEntityUpdatedListener(this);
            client = null;
        }
    }

    @Override
    public synchronized void onEntityUpdated(Entity entity) {
        if (lightId == null) {
            client.removeEntityUpdatedListener(this);
        }
        else if (entity instanceof Light && lightId.equalTargets(entity.getID())) {
            checkLightReachable((Light) entity);
        }
        else if (entity instanceof LightEntity) {
            LightTarget lightTarget = ((LightEntity)entity).getLightTarget();
            if (lightTarget instanceof LightCollection) {
                Iterator<Light> iterator = ((LightCollection)lightTarget).iterator();
                while (iterator.hasNext()) {
                    Light light = iterator.next();
                    if (lightId.equalTargets(light.getID())) {
                        checkLightReachable(light);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Validated means reachable and not owned by the user; a reachable but owned light restarts
     * the 30 second timeout, and an unreachable one leaves any running timeout alone.
     */
    private void checkLightReachable(Light light) {
        boolean reachable = light.getReachability().isReachable();
        boolean validated = reachable && !light.isOwnedByUser();
        if (validated) {
            //mark as onboarded
            if (device != null) {
                device.forget(this); // "disconnect" from device
            }
            // Null here makes onEntityUpdated remove this listener on its next call.
            lightId = null;

            //remove backup timeout callback
            handler.removeMessages(MESSAGE_FAKE_INCORRECT_PASSWORD);

            // Calling stopSelf from setState doesn't end this method, so the completion broadcast
            // below is still sent.
            setState(OnboardingState.Completed);

            LocalBroadcastManager.getInstance(this)
               .sendBroadcast(new Intent(BROADCAST_ONBOARD_COMPLETE)
               .putExtra(EXTRA_DEVICE, light.getID().toString()));

            progressListener.get();
        }
        else if (reachable) {
            //restart the backup timeout
            handler.removeMessages(MESSAGE_FAKE_INCORRECT_PASSWORD);
            handler.sendEmptyMessageDelayed(MESSAGE_FAKE_INCORRECT_PASSWORD, FAKE_INCORRECT_PASSWORD_DELAY_MS);
        }
    }
}
