/*
 * Tracks the LAN, cloud and custom transports and decides which one each device's messages go out
 * on. The two discovery managers report descriptors through onDiscovered, which creates a
 * LANTransport or CloudTransport, registers it and connects it. State and device events then
 * return through the TransportListener callbacks. A connected transport is asked to discover
 * devices, each added device updates the best-transport map and its reachability, and a disconnect
 * removes the transport and rebuilds the map. sendMessageTransaction only reads that map, so all
 * routing depends on it. The lists and the map are shared state, guarded by transportLock.
 */
package com.qualeno.core.transport;

import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.cloud.CloudDeviceService;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.PendingLight;
import com.qualeno.core.entity.PendingLightManager.PendingLightCreationListener;
import com.qualeno.core.entity.Reachability;
import com.qualeno.core.structle.Message;
import com.qualeno.core.transport.discovery.CloudDiscoveryManager;
import com.qualeno.core.transport.discovery.DiscoveryListener;
import com.qualeno.core.transport.discovery.LANDiscoveryManager;
import com.qualeno.core.transport.discovery.TransportDescriptor;
import com.qualeno.core.transport.discovery.TransportDescriptor.TransportType;
import com.qualeno.core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens both to every transport it creates or adopts and to both discovery managers, so
 * connection, device and message events all arrive back at this one object.
 */
public class TransportManager implements Transport.TransportListener, DiscoveryListener {

    /**
     * Client ID
     */
    public static LUID CLIENT_ID = LUID.createUniqueLUID();

    /**
     * LAN Discovery Manager
     */
    private final LANDiscoveryManager mLanDiscoveryManager = new LANDiscoveryManager(this);

    /**
     * Transport Lock Object
     */
    private final Object transportLock = new Object();

    /**
     * Map of Best Transport for each device
     */
    private Map<LUID, Transport> mBestTransportForDevice = new HashMap<>();

    /**
     * Collection of Active LAN Transports
     */
    private ArrayList<LANTransport> mLanTransports = new ArrayList<>();

    /**
     * Collection of Active Cloud Transports
     */
    private ArrayList<CloudTransport> mCloudTransports = new ArrayList<>();

    /**
     * Holds the CustomTransport wrappers; the map and the reachability checks use the Transport
     * each one returns from getTransport(), and a disconnect is traced back through
     * TransportProxy.getCustomTransport().
     */
    private ArrayList<CustomTransport> mCustomTransports = new ArrayList<>();

    /**
     * Whether the TransportManager is enabled or not
     */
    public boolean mEnabled = true;

    /**
     * Message Listener
     */
    private final MessageListener mMessageListener;

    /**
     * Reachability Listener
     */
    private final ReachabilityListener mReachabilityListener;

    /**
     * Pending Light Creation Listener
     */
    private final PendingLightCreationListener mPendingLightCreationListener;

    /**
     * Manager responsible for Starting and Stopping Cloud Discovery
     */
    private CloudDiscoveryManager mCloudDiscoveryManager;

    /**
     * Cloud Configuration Store
     */
    private CloudConfigurationStore mConfigurationStore;

    /**
     * Construct TransportManager instance
     *
     * @param messageListener The MessageListener to notify when messages are received
     * @param reachabilityListener The ReachabilityListener to notify on reachability change
     * @param cloudConfigurationStore local cloud configuration
     * @param pendingLightCreationListener PendingLightCreationListener to notify when pending lights are discovered
     * @param client cloud device service used for cloud discovery
     */
    public TransportManager(MessageListener messageListener, ReachabilityListener reachabilityListener, CloudConfigurationStore cloudConfigurationStore, PendingLightCreationListener pendingLightCreationListener, CloudDeviceService client) {

        mMessageListener = messageListener;
        mReachabilityListener = reachabilityListener;
        mPendingLightCreationListener = pendingLightCreationListener;
        // The cloud discovery manager gets this as its listener, and the same store is kept so
        // that each CloudTransport created later receives it.
        mCloudDiscoveryManager = new CloudDiscoveryManager(this, cloudConfigurationStore, client);
        mConfigurationStore = cloudConfigurationStore;
    }

    //-------------------------------------------------------------------------------------------------
    // Public methods
    //-------------------------------------------------------------------------------------------------

    /**
     * Send Message Transaction via best available transport
     * @param messageTransaction MessageTransaction to send
     */
    public void sendMessageTransaction(MessageTransaction messageTransaction) {

        // Determine which Transport the Message Should be sent out on
        Message message = messageTransaction.getMessage();
        LUID destination = message.getDestination();
        // Read under transportLock; a destination with no entry fails at once instead of
        // queueing.
        Transport bestTransport;
        synchronized (transportLock) {
            bestTransport = mBestTransportForDevice.get(destination);
        }

        if (bestTransport != null) {
            // Called outside transportLock, so the lock is not held while the transport sends.
            bestTransport.sendMessageTransaction(messageTransaction);
        } else {
            messageTransaction.acknowledge(MessageTransaction$AcknowledgementResult.FAILURE_NO_TRANSPORT_AVAILABLE);
        }
    }

    /**
     * Only LAN and cloud transports are asked to drop the ID; custom transports and the
     * best-transport map are left unchanged here.
     */
    public void removeDevice(LUID guid) {

        synchronized (transportLock) {
            for (LANTransport lanTransport : mLanTransports) {
                lanTransport.removeDeviceID(guid);
            }

            for (CloudTransport cloudTransport : mCloudTransports) {
                cloudTransport.removeDeviceID(guid);
            }
        }
    }

    /**
     * Turning LAN off stops discovery and disconnects each LAN transport; turning it on only
     * re-enables discovery, subject to mEnabled, so transports return as gateways are found again.
     */
    public void setLANEnabled(boolean enabled) {

        if (enabled) {
            enableLANDiscovery();
        } else {
            disableLANDiscovery();
            clearLANTransports();
        }
    }

    /**
     * Mirrors setLANEnabled for cloud: off stops discovery and disconnects cloud transports, on
     * restarts discovery if mEnabled allows.
     */
    public void setCloudEnabled(boolean enabled) {

        if (enabled) {
            enableCloudDiscovery();
        } else {
            disableCloudDiscovery();
            clearCloudTransports();
        }
    }

    /**
     * Enable or disable the TransportManager
     * @param enabled TransportManager Enabled/Disabled
     */
    public void setNetworkEnabled(boolean enabled) {

        // Assigned before the enable helpers run, because they check mEnabled; otherwise
        // re-enabling would only log.
        mEnabled = enabled;

        if (enabled) {
            enableLANDiscovery();
            enableCloudDiscovery();
        } else {
            disableLANDiscovery();
            disableCloudDiscovery();
            clearLANTransports();
            clearCloudTransports();
        }
    }

    /**
     * Disconnects the cloud transports first, then restarts discovery with true, without
     * consulting mEnabled.
     */
    public void resetCloud() {
        clearCloudTransports();
        mCloudDiscoveryManager.restart(true);
    }

    /**
     * Unlike setNetworkEnabled(true), this calls the discovery managers directly, so it runs even
     * while mEnabled is false.
     */
    public void reconnect() {
        mLanDiscoveryManager.enable();
        mCloudDiscoveryManager.restart(true);
    }

    /**
     * Discovery is stopped first so that no new transports are created while the existing ones are
     * torn down.
     */
    public void disconnect() {

        // Disable Discovery
        disableCloudDiscovery();
        mLanDiscoveryManager.disable();

        // A copy is iterated so that the loop stays valid if disconnect() leads back into
        // onTransportDidDisconnect, which removes the transport from mLanTransports.
        ArrayList<LANTransport> lanTransports = new ArrayList<LANTransport>(mLanTransports);
        for (LANTransport lanTransport : lanTransports) {
            lanTransport.disconnect();
        }

        ArrayList<CloudTransport> cloudTransports = new ArrayList<CloudTransport>(mCloudTransports);
        for (CloudTransport cloudTransport : cloudTransports) {
            cloudTransport.disconnect();
        }

        ArrayList<CustomTransport> customTransports = new ArrayList<>(mCustomTransports);
        for (CustomTransport customTransport : customTransports) {
            customTransport.disconnect();
        }

        // Cleared last, so any send after disconnect() fails with no transport available.
        synchronized (transportLock) {
            mBestTransportForDevice.clear();
        }
    }

    //-------------------------------------------------------------------------------------------------
    // DiscoveryListener
    //-------------------------------------------------------------------------------------------------

    @Override
    public void onDiscovered(TransportDescriptor transportDescriptor) {

        // Only LAN_UDP and CLOUD_TCP descriptors lead to a new transport; any other type is just
        // logged, since custom transports come in through addCustomTransport.
        switch (transportDescriptor.getTransportType()) {
            case LAN_UDP:
                handleLANTransportDescriptor(transportDescriptor);
                break;
            case CLOUD_TCP:
                handleCloudTransportDescriptor(transportDescriptor);
                break;
            default:
                Log.w("Saw Unknown TransportDescriptor Type: %s", transportDescriptor.getTransportType());
                break;
        }
    }

    @Override
    public void onDiscovered(PendingLight pendingLight) {
        // Pending lights are handed to the creation listener unchanged; no transport is made for
        // them.
        mPendingLightCreationListener.onExternalPendingLightWasCreated(pendingLight);
    }

    /**
     * Cloud transports are deduplicated by host alone, so a later descriptor for the same host
     * with a different port or token is dropped.
     */
    private void handleCloudTransportDescriptor(TransportDescriptor transportDescriptor) {

        String token = transportDescriptor.getAuthenticationKey();
        String host = transportDescriptor.getHost();
        int port = transportDescriptor.getPort();

        if (cloudTransportExistsForHost(host) == false) {

            // Added to the list before connect(), so that when CONNECTED arrives,
            // updateCloudTransports finds it already listed and does not add it a second time.
            CloudTransport cloudTransport = new CloudTransport(this, token, host, port, mConfigurationStore);
            synchronized (transportLock) {
                mCloudTransports.add(cloudTransport);
            }

            cloudTransport.connect();
        } else {
            Log.d("Ignoring as Cloud Transport already exists for %s.", host);
        }
    }

    /**
     * Check to see if a LANTransport exists for a given gateway, host and port
     * @param transportDescriptor Bulb Information
     */
    private boolean lanTransportExistsForDescriptor(TransportDescriptor transportDescriptor) {

        // Examine first device guid for now
        LUID deviceGUID = transportDescriptor.getDeviceIDs().get(0);

        // Only the first device ID of the descriptor is compared, so the descriptor must carry at
        // least one.
        String host = transportDescriptor.getHost();
        int port = transportDescriptor.getPort();

        for (LANTransport lanTransport : mLanTransports) {
            LUID gatewayGUID = lanTransport.getGatewayID();
            String hostname = lanTransport.getHost();
            int hostPort = lanTransport.getPort();

            // All three must match: gateway by equalBinaryPaths, host string and port. For
            // example, the same gateway at a new port counts as absent.
            if (gatewayGUID.equalBinaryPaths(deviceGUID) && hostname.equals(host) && hostPort == port) {
                return true;
            }
        }

        return false;
    }

    /**
     * If several LAN transports serve the device, the loop keeps the last match, so at most one is
     * removed per call; the map is rebuilt even when nothing was removed.
     */
    private void removeStaleLANTransportForDeviceID(LUID deviceID) {

        LANTransport lanTransport = null;
        for (LANTransport transport : mLanTransports) {
            if (transport.isTransportForDevice(deviceID)) {
                lanTransport = transport;
            }
        }

        if (lanTransport != null) {
            lanTransport.disconnect();
            synchronized (transportLock) {
                mLanTransports.remove(lanTransport);
            }
        }

        updateBestTransports();
    }

    private void handleLANTransportDescriptor(TransportDescriptor transportDescriptor) {

        // Example: gateway G known at host H port 5 is rediscovered at port 6. Nothing matches,
        // the old G transport is disconnected and dropped, and a new one at port 6 is created and
        // connected.
        if (lanTransportExistsForDescriptor(transportDescriptor) == false) {
            // Remove Stale LANTransports
            LUID deviceID = transportDescriptor.getDeviceIDs().get(0);
            removeStaleLANTransportForDeviceID(deviceID);

            // The first device ID becomes the gateway ID that lanTransportExistsForDescriptor
            // later matches; the transport is listed before connect() for the same reason as in
            // the cloud case.
            LANTransport lanTransport = new LANTransport(this, transportDescriptor.getDeviceIDs().get(0), transportDescriptor.getHost(), transportDescriptor.getPort());
            synchronized (transportLock) {
                mLanTransports.add(lanTransport);
            }
            lanTransport.connect();
        }
    }

    /**
     * It is registered and linked to this manager under the lock. A non-DISCONNECTED state is then
     * replayed through onTransportStateChanged, so an already CONNECTED transport is handled at
     * once. The map is rebuilt last so its devices become routable.
     */
    public void addCustomTransport(CustomTransport transport) {

        synchronized (transportLock) {
            mCustomTransports.add(transport);
            transport.setTransportManager(this);
        }

        if (transport.getConnectionState() != TransportState.DISCONNECTED) {
            onTransportStateChanged(transport.getConnectionState(), transport.getTransport());
        }

        updateBestTransports();
    }

    /**
     * isAssignableFrom also admits subclasses of transportClass, which is what lets the cast to T
     * hold. Matches are gathered first and disconnected afterwards, so changes to
     * mCustomTransports during disconnect do not disturb the scan. An empty list means nothing
     * matched.
     */
    public <T extends CustomTransport> List<T> disconnectCustomTransports(Class<T> transportClass) {

        List<T> customTransports = new ArrayList<T>();

        for (CustomTransport customTransport : mCustomTransports) {
            if (transportClass.isAssignableFrom(customTransport.getClass())) {
                customTransports.add((T) customTransport);
            }
        }

        for (CustomTransport customTransport : customTransports) {
            customTransport.disconnect();
        }

        return customTransports;
    }

    private void enableLANDiscovery() {

        if (mEnabled) {
            mLanDiscoveryManager.enable();
        } else  {
            Log.d("Cannot enable LAN discovery until Discovery is re-enabled.");
        }
    }

    private void disableLANDiscovery() {

        mLanDiscoveryManager.disable();
    }

    private void enableCloudDiscovery() {

        if (mEnabled) {
            // Cloud discovery is restarted with true here, whereas onTransportDidDisconnect passes
            // false when the last cloud transport drops.
            mCloudDiscoveryManager.restart(true);
        } else {
            Log.d("Cannot enable Cloud discovery until Discovery is re-enabled.");
        }
    }

    private void disableCloudDiscovery() {

        mCloudDiscoveryManager.disable();
    }

    /**
     * Only disconnects; removing entries from mLanTransports is left to onTransportDidDisconnect.
     * The copy keeps iteration valid if that runs re-entrantly on this thread.
     */
    public void clearLANTransports() {

        synchronized (transportLock) {

            ArrayList<LANTransport> lanTransports = new ArrayList<LANTransport>(mLanTransports);
            for (LANTransport lanTransport : lanTransports) {
                lanTransport.disconnect();
            }
        }
    }

    /**
     * Same as clearLANTransports for cloud transports: disconnect each one, and leave list removal
     * to the disconnect callback.
     */
    private void clearCloudTransports() {

        synchronized (transportLock) {

            ArrayList<CloudTransport> cloudTransports = new ArrayList<CloudTransport>(mCloudTransports);
            for (CloudTransport cloudTransport : cloudTransports) {
                cloudTransport.disconnect();
            }
        }
    }

    /**
     * True if any LAN transport lists the device; it supplies the LAN flag of Reachability.
     */
    private boolean isLANTransportAvailable(LUID deviceID) {

        synchronized (transportLock) {

            for (LANTransport transport : mLanTransports) {
                if (transport.isTransportForDevice(deviceID)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * hostname must not be null, since equals is called on it rather than on the transport's host.
     */
    private boolean cloudTransportExistsForHost(String hostname) {

        synchronized (transportLock) {

            for (CloudTransport transport : mCloudTransports) {
                if (hostname.equals(transport.getHost())) {
                    return true;
                }
            }

            return false;
        }
    }

    private boolean isCloudTransportAvailable(LUID deviceID) {

        synchronized (transportLock) {

            for (CloudTransport transport : mCloudTransports) {
                if (transport.isTransportForDevice(deviceID)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Asks the wrapped Transport, not the CustomTransport wrapper, whether it serves the device.
     */
    private boolean isCustomTransportAvailable(LUID deviceID) {

        synchronized (transportLock) {

            for (CustomTransport transport : mCustomTransports) {
                if (transport.getTransport().isTransportForDevice(deviceID)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * First adopts the transport into its list if it is missing, then asks it to send a device
     * discovery message.
     */
    private void onTransportDidConnect(Transport transport) {
        updateLanTransports(transport);
        updateCloudTransports(transport);
        transport.sendDeviceDiscoveryMessage();
    }

    /**
     * All three flags are recomputed from the current lists each time, so the listener receives
     * the device's full reachability rather than a change.
     */
    private void updateReachability(LUID deviceID) {

        boolean lan = isLANTransportAvailable(deviceID);
        boolean cloud = isCloudTransportAvailable(deviceID);
        boolean custom = isCustomTransportAvailable(deviceID);

        Reachability reachability = new Reachability(lan, cloud, custom);
        mReachabilityListener.onReachabilityChanged(deviceID, reachability);
    }

    private void updateLanTransports(Transport transport) {

        // The type is checked before casting to LANTransport, and contains() stops the same
        // transport from being listed twice.
        if (transport.getType() == TransportType.LAN_UDP) {
            synchronized (transportLock) {
                if (mLanTransports.contains(transport) == false) {
                    mLanTransports.add((LANTransport) transport);
                }
            }
        }
    }

    private void updateCloudTransports(Transport transport) {

        // Same as updateLanTransports, for CLOUD_TCP transports and mCloudTransports.
        if (transport.getType() == TransportType.CLOUD_TCP) {
            synchronized (transportLock) {
                if (mCloudTransports.contains(transport) == false) {
                    mCloudTransports.add((CloudTransport) transport);
                }
            }
        }
    }

    /**
     * The first transport for a device wins outright; after that, chooseBestTransport keeps the
     * higher-preference one, and the incoming transport wins a tie.
     */
    private void updateBestTransportForDevice(LUID deviceID, Transport transport) {

        synchronized (transportLock) {

            Transport bestTransport = mBestTransportForDevice.get(deviceID);

            if (bestTransport == null) {
                mBestTransportForDevice.put(deviceID, transport);
            } else {
                bestTransport = chooseBestTransport(transport, bestTransport);
                mBestTransportForDevice.put(deviceID, bestTransport);
            }
        }
    }

    // Preference order: CUSTOM, then LAN_UDP, then CLOUD_TCP; aTransport wins ties
    private Transport chooseBestTransport(Transport aTransport, Transport bTransport) {

        // Trace: a CLOUD_TCP, b LAN_UDP takes the inner branch and returns b. a LAN_UDP, b
        // CLOUD_TCP skips it and returns a.
        Transport bestTransport = aTransport;

        if (aTransport.getType() != TransportType.CUSTOM) {
            if (bTransport.getType() == TransportType.CUSTOM) {
                bestTransport = bTransport;
            } else if (aTransport.getType() != TransportType.LAN_UDP) {
                if (bTransport.getType() == TransportType.LAN_UDP) {
                    bestTransport = bTransport;
                } else if (aTransport.getType() != TransportType.CLOUD_TCP && bTransport.getType() == TransportType.CLOUD_TCP) {
                    bestTransport = bTransport;
                }
            }
        }

        return bestTransport;
    }

    /**
     * Removal depends on the transport's class. If the cloud list becomes empty, cloud discovery
     * is restarted with false. A custom transport is found through its proxy.
     */
    private void onTransportDidDisconnect(Transport transport) {

        synchronized (transportLock) {

            if (transport instanceof LANTransport) {
                mLanTransports.remove(transport);
            } else if (transport instanceof CloudTransport) {
                mCloudTransports.remove(transport);

                if (mCloudTransports.isEmpty()) {
                    mCloudDiscoveryManager.restart(false);
                }
            } else if (transport instanceof CustomTransport.TransportProxy) {
                CustomTransport.TransportProxy proxy = (CustomTransport.TransportProxy)transport;
                mCustomTransports.remove(proxy.getCustomTransport());
            }
        }

        // The map is rebuilt first so the lost transport no longer routes, then reachability is
        // reported for every device that transport listed.
        updateBestTransports();

        for (LUID deviceID : transport.getDeviceIDs()) {
            updateReachability(deviceID);
        }
    }

    /**
     * Preference comes from the fill order: cloud first, then LAN overwrites, then custom. For
     * example, device D served by cloud C and LAN L ends up mapped to L.
     */
    private void updateBestTransports() {

        synchronized (transportLock) {

            mBestTransportForDevice.clear();

            for (CloudTransport transport : mCloudTransports) {
                for (LUID deviceID : transport.getDeviceIDs()) {
                    mBestTransportForDevice.put(deviceID, transport);
                }
            }

            for (LANTransport transport : mLanTransports) {
                for (LUID deviceID : transport.getDeviceIDs()) {
                    mBestTransportForDevice.put(deviceID, transport);
                }
            }

            for (CustomTransport transport : mCustomTransports) {
                for (LUID deviceID : transport.getDeviceIDs()) {
                    mBestTransportForDevice.put(deviceID, transport.getTransport());
                }
            }
        }
    }

    //-------------------------------------------------------------------------------------------------
    // TransportListener
    //-------------------------------------------------------------------------------------------------

    @Override
    public void onMessageSent(Message message, Transport transport) {
        // Sent messages go to the same handler as received ones, so this call does not tell the
        // two apart.
        mMessageListener.handleMessage(message);
    }

    @Override
    public void onMessageReceived(Message message, Transport transport) {
        mMessageListener.handleMessage(message);
    }

    @Override
    public void onTransportStateChanged(TransportState state, Transport transport) {
        // There is no default branch; CONNECTING causes no change.
        switch (state) {
            case CONNECTED:
                onTransportDidConnect(transport);
                break;
            case CONNECTING:
                // Ignored
                break;
            case DISCONNECTED:
                onTransportDidDisconnect(transport);
                break;
        }
    }

    @Override
    public void onDeviceAdded(LUID deviceID, Transport transport) {
        // Adding is incremental: only this device's entry is compared and updated before
        // reachability is reported.
        updateBestTransportForDevice(deviceID, transport);
        updateReachability(deviceID);
    }

    @Override
    public void onDeviceRemoved(LUID deviceID, Transport transport) {
        // Removal rebuilds the whole map, because the device's next-best transport has to be found
        // among all the lists.
        updateBestTransports();
        updateReachability(deviceID);
    }

    @Override
    public void onDiscovered(Message message) {

        // Messages from discovery go straight to the message listener, with no routing change.
        mMessageListener.handleMessage(message);
    }
}
