package com.qualeno.core.transport;

import com.qualeno.core.entity.DeviceCapabilities;
import com.qualeno.core.entity.FirmwareVersion;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.Device$GetVersion;
import com.qualeno.core.structle.Device$GetVersionMessage;
import com.qualeno.core.structle.Device$GetWifiFirmware;
import com.qualeno.core.structle.Device$GetWifiFirmwareMessage;
import com.qualeno.core.structle.Device$StateHostFirmware;
import com.qualeno.core.structle.Device$StateHostFirmwareMessage;
import com.qualeno.core.structle.Device$StateVersion;
import com.qualeno.core.structle.Device$StateVersionMessage;
import com.qualeno.core.structle.Device$StateWifiFirmware;
import com.qualeno.core.structle.Device$StateWifiFirmwareMessage;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Message$SourceType;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.transport.discovery.TransportDescriptor;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.socket.SocketGeneric;
import com.qualeno.core.util.socket.SocketUDP;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Looper;

import java.util.HashMap;

/**
 * Implements a {@link Transport} based on {@link SocketUDP}
 * <p>
 * Specifies a transport able to interface the LAN and therefore communicate
 * with devices on a LAN
 * </p>
 *
 */
public class LANTransport extends Transport implements MessageTransactionRateLimitedQueue$MessageTransactionHandler,
        ReliabilityManager.TransactionResendListener, SocketGeneric.SocketDataReceivedListener,
        SocketGeneric.SocketStateListener {

    /**
     * The broadcast target - all zero bytes
     */
    private static final byte[] BROADCAST_TARGET = new byte[8];

    /**
     * Handler message code for a disconnect. TransportHandler matches the literal 23456, as it
     * does 1 and 0 for the two heartbeat codes, so these values must change together.
     */
    private static final int DISCONNECT_TRANSPORT = 23456;

    /**
     * Heartbeat interval for the LAN under test - 5 seconds
     */
    private static final long LAN_HEARTBEAT_INTERVAL = 5000L; // 5 seconds.

    /**
     * Threshold for the LAN to be tested - 7 seconds
     */
    private static final long LAN_IDLE_TEST = 7000L; // 7 Seconds

    /**
     * Timeout for the LAN - 12 seconds
     */
    private static final long LAN_IDLE_TIMEOUT = 12000L;

    /**
     * Heartbeat interval for the Device under test - 2 seconds
     */
    private static final long DEVICE_HEARTBEAT_INTERVAL = 2000L; // 2 seconds.

    /**
     * Threshold for the Device to be tested - 7 seconds
     */
    private static final long DEVICE_IDLE_TEST = 7000L; // 7 Seconds

    /**
     * Timeout for the Device - 9 seconds
     */
    private static final long DEVICE_IDLE_TIMEOUT = 9000L;

    /**
     * The LAN Globally shared heartbeat
     */
    static LANTransport$HeartBeatTask mHeartBeat = null;

    /**
     * Task ID of the LAN heartbeat. Each tick posts it as msg.what to every listener's handler.
     */
    private static final int HEARTBEAT_TIMER_FIRED = 1;


    /**
     * The LAN globally shared device heartbeat
     */
    static LANTransport$HeartBeatTask mDeviceHeartbeat = null;

    private static final int DEVICE_HEARTBEAT_TIMER_FIRED = 0;

    /**
     * The message rate for devices supporting message acknowledgements.
     */
    private static final int NORMAL_MESSAGE_RATE = 25;

    /**
     * The message rate for messages sent to legacy firmware.
     */
    private static final int LEGACY_MESSAGE_RATE = 5;

    /**
     * The reliability handler - handles resending of messages requiring a reply
     */
    private final ReliabilityManager mReliabilityHandler;

    /**
     * The Gateway ID
     */
    private final LUID mGatewayID;

    /**
     * The UDP port of this transport
     */
    private final int mPort;

    /**
     * The host name - IP Address as a string.
     */
    private final String mHost;

    // Legacy identification
    /**
     * The host firmware version - extracted from the response packet.
     */
    private FirmwareVersion mHostFirmware;

    /**
     * The wifi firmware version - extracted from the response packet.
     */
    private FirmwareVersion mWifiFirmware;

    /**
     * The vendor ID of a specific device
     */
    private Long mVid;

    /**
     * The Product ID of a specific device
     */
    private Long mPid;

    /**
     * The local copy of the last seen timestamp for the devices
     */
    private final HashMap<LUID, Long> mLastSeenTimeStamp = new HashMap<>();

    /**
     * The local copy of the last network activity timestamp for the LAN
     */
    private long mLastTrafficTimeStamp = 0;

    /**
     * The handler for the transport instance
     */
    Handler mHandler = new LANTransport$TransportHandler(this, Looper.getMainLooper());

    /**
     * Whether the transport operates in legacy mode: true until the devices are known to support message
     * acknowledgements.
     */
    private boolean mIsLegacyTransport = true;

    /**
     * Constructor for the Transport. An IP address and port are specified as arguments in order to provide a
     * {@link SocketUDP} instance
     *
     * @param gatewayID {@link LUID} the Gateway identifier for this transport to be instanciated
     * @param host      {@link String} string containing the IP address of the device
     * @param port      UDP port
     */
    public LANTransport(final Transport.TransportListener listener, final LUID gatewayID, final String host, final int port) {
        // The queue starts at the legacy rate of 5. checkIfLegacyModeRequired raises it to 25 once
        // acknowledgement support is detected.
        this(listener, gatewayID, host, port, new SocketUDP(host, port), null, new MessageTransactionRateLimitedQueue(
                LEGACY_MESSAGE_RATE, false));
    }

    private LANTransport(final Transport.TransportListener listener, final LUID gatewayID, final String host, final int port,
                         SocketGeneric socket, ReliabilityManager reliabilityHandler, MessageTransactionRateLimitedQueue queue) {
        super(listener, socket);
        // The queue gets this transport as its handler before it starts, so every dequeued
        // transaction reaches handleMessageTransaction.
        mBuffer = queue;
        mBuffer.setMessageTransactionHandler(this);
        mBuffer.start();

        mReliabilityHandler = new ReliabilityManager(this);
        mSocket = socket;
        Log.d("Created transport for Device: %s, IP Address: %s, Port: %d", gatewayID, host, port);
        mGatewayID = gatewayID;
        mPort = port;
        mHost = host;

    }

    /**
     * Getter for the Gateway ID
     *
     * @return returns the gateway identifier of this transport
     */
    public LUID getGatewayID() {
        return mGatewayID;
    }

    @Override
    public TransportDescriptor.TransportType getType() {
        return TransportDescriptor.TransportType.LAN_UDP;
    }

    @Override
    public void sendMessageTransaction(MessageTransaction messageTransaction) {
        // Listeners are told the message was sent when it is queued, not when the rate-limited
        // queue writes it to the socket.
        mBuffer.sendMessage(messageTransaction);
        onMessageSent(messageTransaction.getMessage());
    }

    /**
     * Getter for the host IP string of this transport
     *
     * @return returns the IP address as a string
     */
    String getHost() {
        return mHost;
    }

    /**
     * Getter for the host Port number of this transport
     *
     * @return returns the port number as an integer
     */
    int getPort() {
        return mPort;
    }

    @Override
    public void connect() {
        // Both heartbeats are static and shared by every LAN transport. The first connect creates
        // them, and adding a listener starts their timers. They are cleared again only when their
        // last listener is removed.
        synchronized (LANTransport.class) {
            if (mHeartBeat == null) {
                mHeartBeat = new LANTransport$HeartBeatTask(HEARTBEAT_TIMER_FIRED, LAN_HEARTBEAT_INTERVAL);
            }

            if (mDeviceHeartbeat == null) {
                mDeviceHeartbeat = new LANTransport$HeartBeatTask(DEVICE_HEARTBEAT_TIMER_FIRED, DEVICE_HEARTBEAT_INTERVAL);
            }
            mHeartBeat.addListener(this);
            mDeviceHeartbeat.addListener(this);
        }

        mSocket.addConnectionStateListener(this);
        mSocket.addMessageListener(this);
        mSocket.connect();
    }

    @Override
    public void disconnect() {
        // Listener removal is posted to the main-looper handler, so it is ordered with the
        // heartbeat messages handled there.
        mHandler.sendEmptyMessage(DISCONNECT_TRANSPORT);
        mSocket.disconnect();
        mBuffer.stop();
        mReliabilityHandler.stop();
    }

    @Override
    public boolean isTransportForDevice(final LUID device) {
        return getDeviceIDs().contains(device);
    }

    @Override
    public void handleMessageTransaction(final MessageTransaction messageTransaction) {
        // A cancelled transaction is dropped here without being sent or completed.
        if (!messageTransaction.isCancelled()) {
            final Message message = messageTransaction.getMessage();

            mSocket.sendData(message.toData());

            // Without acknowledgement support nothing confirms delivery, so the transaction is
            // completed right after the send. Otherwise the reliability manager tracks it and
            // resends through resendMessageTransaction.
            if (!mIsLegacyTransport) {
                mReliabilityHandler.handleSentMessage(messageTransaction);
            } else {
                messageTransaction.forceReturn();
            }

        }
    }

    /**
     * Sets the flag indicating whether the device is Legacy. Legacy operation keeps the low message rate.
     * Each firmware or version message processed by the transport is used to check whether the device
     * supports message acknowledgements. If it does, the transaction rate is raised to the normal rate and
     * the retry of messages requiring replies is turned on.
     * The variable containing the flag is mIsLegacyTransport.
     *
     * @param message {@link Message}
     */
    private void checkIfLegacyModeRequired(Message message) {
        // Firmware and version fields build up across separate replies. Until all have arrived,
        // some may still be null when hasSupport is asked.
        if (message.getType() == Protocol.MessageType.DEVICE_STATE_HOST_FIRMWARE) {
            Device$StateHostFirmware resp = ((Device$StateHostFirmwareMessage) message).getPayload();
            mHostFirmware = new FirmwareVersion(resp.getMajorVersion(), resp.getMinorVersion(), resp.getBuild());
        } else if (message.getType() == Protocol.MessageType.DEVICE_STATE_WIFI_FIRMWARE) {
            Device$StateWifiFirmware resp = ((Device$StateWifiFirmwareMessage) message).getPayload();
            mWifiFirmware = new FirmwareVersion(resp.getMajorVersion(), resp.getMinorVersion(), resp.getBuild());
        } else if (message.getType() == Protocol.MessageType.DEVICE_STATE_VERSION) {
            Device$StateVersion version = ((Device$StateVersionMessage) message).getPayload();
            mVid = version.getVendor();
            mPid = version.getProduct();
        }

        boolean isNormalModeAvailable = DeviceCapabilities.hasSupport(mVid, mPid, mHostFirmware,
                mWifiFirmware, "message_v1_acks");
        // The rate is only ever raised here. If a later reply makes the check fail, the flag goes
        // back to legacy but the queue keeps the normal rate.
        if (isNormalModeAvailable) {
            mBuffer.setMessageTransactionRate(NORMAL_MESSAGE_RATE);
        }

        mIsLegacyTransport = !isNormalModeAvailable;
    }

    @Override
    public void onDataReceived(final SocketGeneric socket, final byte[] data, final String host,
                               final int port) {
        // Null for data that does not parse. Such packets refresh no timestamps.
        final Message message = Message.createMessage(data, host, Message$SourceType.LAN);

        if (message != null) {

            // Check for legacy device information
            if (message.getType() == Protocol.MessageType.DEVICE_STATE_WIFI_FIRMWARE
                    || message.getType() == Protocol.MessageType.DEVICE_STATE_HOST_FIRMWARE
                    || message.getType() == Protocol.MessageType.DEVICE_STATE_VERSION) {
                checkIfLegacyModeRequired(message);
            }
            // Any parsed message, including service replies, counts as traffic for both the LAN
            // idle check and the sender's idle check, and makes the sender a known device.
            mLastTrafficTimeStamp = System.currentTimeMillis();
            addDeviceID(message.getSource());
            mLastSeenTimeStamp.put(message.getSource(), mLastTrafficTimeStamp);
            // Ignore the Pong message
            if (message.getType() != Protocol.MessageType.DEVICE_STATE_SERVICE) {
                onMessageRecieved(message);
            }

            // Acknowledgements have already gone to listeners above. The reliability manager sees
            // them only outside legacy mode.
            if (message.getType() == Protocol.MessageType.DEVICE_ACKNOWLEDGEMENT) {
                if (!mIsLegacyTransport) {
                    mReliabilityHandler.handleReceivedMessage(message);
                }

            }
        }
    }

    @Override
    public ReliabilityManager.ResendResult resendMessageTransaction(final MessageTransaction messageTransaction) {
        // Resends go back through the rate-limited queue and, unlike sendMessageTransaction, do
        // not call onMessageSent. INSERTED and REPLACED count as success; REJECTED and anything
        // else count as failure.
        final MessageTransactionRateLimitedQueue$InsertionResult result = mBuffer.sendMessage(messageTransaction);

        ReliabilityManager.ResendResult ret = ReliabilityManager.ResendResult.FAILURE;
        switch (result) {
            case INSERTED:

                ret = ReliabilityManager.ResendResult.SUCCESS;
                break;

            case REJECTED:

                ret = ReliabilityManager.ResendResult.FAILURE;
                break;

            case REPLACED:

                ret = ReliabilityManager.ResendResult.SUCCESS;
                break;

            default:

                ret = ReliabilityManager.ResendResult.FAILURE;
                break;
        }

        return ret;
    }

    @Override
    public void onSocketStateChanged(SocketGeneric socket, SocketGeneric.SocketState state) {
        switch (state) {
            case CONNECTED:
                mLastTrafficTimeStamp = System.currentTimeMillis();
                onConnectionStateChanged(TransportState.CONNECTED);
                break;

            case CONNECTING:
                onConnectionStateChanged(TransportState.CONNECTING);
                break;

            case DISCONNECTED:
                onConnectionStateChanged(TransportState.DISCONNECTED);
                // Known devices are cleared on disconnect, so each must reply again after
                // reconnecting to be tracked.
                removeAllDevices();
                break;

            default:
                break;
        }
    }

    @Override
    void sendDeviceDiscoveryMessage() {
        // The all-zero target broadcasts to every device on the site. The version and both
        // firmware replies feed checkIfLegacyModeRequired.
        LightDevice.GetMessage getMessage = new LightDevice.GetMessage(new LightDevice.Get());
        getMessage.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0L, false);
        sendMessageTransaction(MessageTransaction.obtain(getMessage));

        Device$GetVersionMessage msg = new Device$GetVersionMessage(new Device$GetVersion());
        msg.setHeader(BROADCAST_TARGET, this.mGatewayID.getSite(), true, 0L, false);
        sendMessageTransaction(MessageTransaction.obtain(msg));

        Device.GetHostFirmwareMessage hostFirmWare = new Device.GetHostFirmwareMessage(new Device.GetHostFirmware());
        hostFirmWare.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0L, false);
        sendMessageTransaction(MessageTransaction.obtain(hostFirmWare));

        Device$GetWifiFirmwareMessage wifiFirmWare = new Device$GetWifiFirmwareMessage(new Device$GetWifiFirmware());
        wifiFirmWare.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0L, false);
        sendMessageTransaction(MessageTransaction.obtain(wifiFirmWare));
    }

    /**
     * Runs every 5 s on the main looper while connected, and acts on the time since any LAN
     * traffic. Above 7 s and below 12 s, a GetService broadcast probes the LAN; above 12 s the
     * transport disconnects. With last traffic at 0 and ticks at 3, 8 and 13 s, the ticks give
     * nothing, then a probe, then a disconnect. A delta of exactly 7000 or 12000 ms does neither.
     */
    final void onHeartbeatTimerDidFire() {
        if (getConnectionState() == TransportState.CONNECTED) {
            LightDevice.GetMessage getMessage = new LightDevice.GetMessage(new LightDevice.Get());
            getMessage.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0L, false);
            sendMessageTransaction(MessageTransaction.obtain(getMessage));

            // The identification queries repeat each tick until acknowledgement support is
            // detected.
            if (mIsLegacyTransport) {
                Device$GetVersionMessage version = new Device$GetVersionMessage(new Device$GetVersion());
                version.setHeader(BROADCAST_TARGET, this.mGatewayID.getSite(), true, 0L, false);
                this.sendMessageTransaction(MessageTransaction.obtain(version));
                Device.GetHostFirmwareMessage hostFirmWare = new Device.GetHostFirmwareMessage(new Device.GetHostFirmware());
                hostFirmWare.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0L, false);
                sendMessageTransaction(MessageTransaction.obtain(hostFirmWare));
                Device$GetWifiFirmwareMessage wifiFirmWare = new Device$GetWifiFirmwareMessage(new Device$GetWifiFirmware());
                wifiFirmWare.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0L, false);
                sendMessageTransaction(MessageTransaction.obtain(wifiFirmWare));
            }

            // mLastTrafficTimeStamp is set when the socket connects and on each received message, so a
            // tick before any reply measures the delta from the connection.
            long delta = System.currentTimeMillis() - mLastTrafficTimeStamp;

            if ((delta > LAN_IDLE_TEST) && (delta < LAN_IDLE_TIMEOUT)) {
                Device.GetServiceMessage service = new Device.GetServiceMessage(new Device.GetService());
                service.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0L, false);
                sendMessageTransaction(MessageTransaction.obtain(service));

            } else if (delta > LAN_IDLE_TIMEOUT) {
                disconnect();
            }
        }
    }

    /**
     * Runs every 2 s while connected. For each device, a last-seen age above 7 s and below 9 s
     * sends a unicast Get; above 9 s the device is removed. The 2 s window holds one tick: last
     * seen at 0 with ticks at 7.5 and 9.5 s gives a probe, then removal. Devices without a
     * timestamp are skipped.
     */
    final void onDeviceHeartbeatTimerDidFire() {
        if (getConnectionState() == TransportState.CONNECTED) {
            for (final LUID device : getDeviceIDs()) {
                Long timestamp = mLastSeenTimeStamp.get(device);
                if (timestamp != null) {
                    long delta = System.currentTimeMillis() - timestamp;
                    if ((delta > DEVICE_IDLE_TEST) && (delta < DEVICE_IDLE_TIMEOUT)) {
                        LightDevice.GetMessage getMessage = new LightDevice.GetMessage(new LightDevice.Get());
                        getMessage.setHeader(device);
                        sendMessageTransaction(MessageTransaction.obtain(getMessage));
                        continue;
                    }

                    if (delta > DEVICE_IDLE_TIMEOUT) {
                        removeDeviceID(device);
                    }
                }
            }
        }
    }
}
