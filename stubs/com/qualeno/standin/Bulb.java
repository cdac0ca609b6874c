// Stands in for one Wi-Fi colour bulb on the LAN: the state it keeps and the answers it gives;
// a fresh bulb, not yet set up, offers its set-up network and joins the network it is given.
package com.qualeno.standin;

import com.qualeno.core.structle.Device$Service;
import com.qualeno.core.structle.Device$SetGroup;
import com.qualeno.core.structle.Device$SetLabel;
import com.qualeno.core.structle.Device$SetLocation;
import com.qualeno.core.structle.Device$SetOwner;
import com.qualeno.core.structle.Device$SetPower;
import com.qualeno.core.structle.Device$StateGroup;
import com.qualeno.core.structle.Device$StateGroupMessage;
import com.qualeno.core.structle.Device$StateHostFirmware;
import com.qualeno.core.structle.Device$StateHostFirmwareMessage;
import com.qualeno.core.structle.Device$StateLabel;
import com.qualeno.core.structle.Device$StateLabelMessage;
import com.qualeno.core.structle.Device$StateLocation;
import com.qualeno.core.structle.Device$StateLocationMessage;
import com.qualeno.core.structle.Device$StateOwner;
import com.qualeno.core.structle.Device$StateOwnerMessage;
import com.qualeno.core.structle.Device$StatePower;
import com.qualeno.core.structle.Device$StatePowerMessage;
import com.qualeno.core.structle.Device$StateService;
import com.qualeno.core.structle.Device$StateServiceMessage;
import com.qualeno.core.structle.Device$StateVersion;
import com.qualeno.core.structle.Device$StateVersionMessage;
import com.qualeno.core.structle.Device$StateWifiFirmware;
import com.qualeno.core.structle.Device$StateWifiFirmwareMessage;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.structle.Wan;
import com.qualeno.core.structle.Wifi;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One bulb: its MAC, identity, light state, group/location/owner and cloud (Wan) settings.
 * {@link #answer} applies a request to the state and returns the reply it calls for, or null.
 * Getters are for tests; all methods are synchronized, as the stand-in's receive thread changes
 * the state.
 */
public final class Bulb {

    /** Vendor 1, product 7: the software light in ProductRegistry; acks need no firmware check. */
    static final long VENDOR = 1;
    static final long PRODUCT = 7;
    /** Firmware 2.0 (major << 16 | minor): at or above 1.9, the lowest any caps table asks for acks. */
    static final long FIRMWARE_VERSION = 2 << 16;
    /** Build time in ns, later than every build LatestFirmwareBuild lists, so no update is offered. */
    static final long FIRMWARE_BUILD = 1430000000000000000L;
    /** What a fresh bulb reports of every access point it sees: a good signal on channel 6. */
    static final short SIGNAL_STRENGTH = -50;
    static final int CHANNEL = 6;

    private final byte[] mac;
    private boolean answering = true;
    private long product = PRODUCT;
    private long firmwareVersion = FIRMWARE_VERSION;
    private long firmwareBuild = FIRMWARE_BUILD;

    private int power = 65535;
    private LightDevice.Hsbk color = new LightDevice.Hsbk(0f, 0f, 1f, 3500);
    private String label;
    private byte[] groupId = new byte[16];
    private String groupLabel = "";
    private long groupUpdatedAt;
    private byte[] locationId = new byte[16];
    private String locationLabel = "";
    private long locationUpdatedAt;
    private byte[] ownerId = new byte[16];
    private String ownerLabel = "";
    private long ownerUpdatedAt;
    private byte[] wanKey;
    private String wanHost = "";
    private boolean wanInsecureSkipVerify;
    private boolean wanActive;
    /** The waveform the bulb is running, until a colour is set. */
    private LightDevice.Waveform waveform;
    /**
     * Scheduled events (SetSimpleEvent) by index, kept until their time (ns since the epoch; 0 is
     * now) has come: then the bulb takes the event's power and the colour of its waveform. With no
     * clock of its own, the bulb runs an event when it is set or when it next handles a request.
     */
    private final Map<Short, LightDevice.SetSimpleEvent> events = new TreeMap<>();

    /** While the bulb is fresh, the set-up network it offers; null once it is on a network. */
    private String setupNetwork;
    /** The network the bulb was set up on; null for a bulb started on the LAN. */
    private String network;
    /** The access points the bulb sees, in the order it lists them, and their passwords. */
    private final Map<String, Wifi.Security> accessPoints = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();

    /** mac: 6 bytes. */
    public Bulb(byte[] mac, String label) {
        this.mac = Arrays.copyOf(mac, 6);
        this.label = label;
    }

    /**
     * The reply to request (which is addressed to this bulb), after applying it; null if it
     * calls for none. A Set is answered with its State only when the request asks for a response.
     * port is the UDP port the bulb answers on, for StateService.
     */
    synchronized Message answer(Message request, int port) {
        boolean wantsState = request.getHeader().getResponseRequired();
        if (request.getType() == Protocol.MessageType.LIGHT_SET_SIMPLE_EVENT) {
            LightDevice.SetSimpleEvent event = (LightDevice.SetSimpleEvent) request.getPayload();
            events.put(event.getIndex(), event);
        }
        runDueEvents();
        switch (request.getType()) {
            case DEVICE_GET_SERVICE:
                return new Device$StateServiceMessage(new Device$StateService(Device$Service.UDP, port));
            case DEVICE_GET_VERSION:
                return new Device$StateVersionMessage(new Device$StateVersion(VENDOR, product, 0));
            case DEVICE_GET_HOST_FIRMWARE:
                return new Device$StateHostFirmwareMessage(
                        new Device$StateHostFirmware(firmwareBuild, firmwareBuild, firmwareVersion));
            case DEVICE_GET_WIFI_FIRMWARE:
                return new Device$StateWifiFirmwareMessage(
                        new Device$StateWifiFirmware(firmwareBuild, firmwareBuild, firmwareVersion));

            case LIGHT_GET:
                return lightState();
            case LIGHT_SET_COLOR:
                color = ((LightDevice.SetColor) request.getPayload()).getColor();
                waveform = null;
                return wantsState ? lightState() : null;
            case LIGHT_SET_WAVEFORM: {
                // A transient waveform ends where it began; any other ends on its colour.
                LightDevice.SetWaveform p = (LightDevice.SetWaveform) request.getPayload();
                waveform = p.getWaveform();
                if (!p.getTransient()) {
                    color = p.getColor();
                }
                return wantsState ? lightState() : null;
            }
            case LIGHT_SET_WAVEFORM_OPTIONAL: {
                LightDevice.SetWaveformOptional p = (LightDevice.SetWaveformOptional) request.getPayload();
                if (!p.getTransient()) {
                    LightDevice.Hsbk c = p.getColor();
                    color = new LightDevice.Hsbk(
                            (p.getSetHue() ? c : color).getScaledHue(),
                            (p.getSetSaturation() ? c : color).getScaledSaturation(),
                            (p.getSetBrightness() ? c : color).getScaledBrightness(),
                            (p.getSetKelvin() ? c : color).getKelvin());
                }
                return wantsState ? lightState() : null;
            }

            case DEVICE_GET_POWER:
                return new Device$StatePowerMessage(new Device$StatePower(power));
            case DEVICE_SET_POWER:
                power = ((Device$SetPower) request.getPayload()).getLevel();
                return wantsState ? new Device$StatePowerMessage(new Device$StatePower(power)) : null;
            case LIGHT_GET_POWER:
                return new LightDevice.StatePowerMessage(new LightDevice.StatePower(power));
            case LIGHT_SET_POWER:
                power = ((LightDevice.SetPower) request.getPayload()).getLevel();
                return wantsState ? new LightDevice.StatePowerMessage(new LightDevice.StatePower(power)) : null;

            case DEVICE_GET_LABEL:
                return new Device$StateLabelMessage(new Device$StateLabel(label));
            case DEVICE_SET_LABEL:
                label = ((Device$SetLabel) request.getPayload()).getLabel();
                return wantsState ? new Device$StateLabelMessage(new Device$StateLabel(label)) : null;

            case DEVICE_GET_GROUP:
                return groupState();
            case DEVICE_SET_GROUP: {
                Device$SetGroup p = (Device$SetGroup) request.getPayload();
                groupId = p.getGroup().clone();
                groupLabel = p.getLabel();
                groupUpdatedAt = p.getUpdatedAt();
                return wantsState ? groupState() : null;
            }
            case DEVICE_GET_LOCATION:
                return locationState();
            case DEVICE_SET_LOCATION: {
                Device$SetLocation p = (Device$SetLocation) request.getPayload();
                locationId = p.getLocation().clone();
                locationLabel = p.getLabel();
                locationUpdatedAt = p.getUpdatedAt();
                return wantsState ? locationState() : null;
            }
            case DEVICE_GET_OWNER:
                return ownerState();
            case DEVICE_SET_OWNER: {
                Device$SetOwner p = (Device$SetOwner) request.getPayload();
                ownerId = p.getOwner().clone();
                ownerLabel = p.getLabel();
                ownerUpdatedAt = p.getUpdatedAt();
                return wantsState ? ownerState() : null;
            }

            case WAN_GET:
                return wanState();
            case WAN_SET:
                wanActive = ((Wan.Set) request.getPayload()).getActive();
                return wantsState ? wanState() : null;
            case WAN_GET_AUTH_KEY:
                return authKeyState();
            case WAN_SET_AUTH_KEY:
                wanKey = ((Wan.SetAuthKey) request.getPayload()).getKey().clone();
                return wantsState ? authKeyState() : null;
            case WAN_GET_HOST:
                return hostState();
            case WAN_SET_HOST: {
                Wan.SetHost p = (Wan.SetHost) request.getPayload();
                wanHost = p.getHost();
                wanInsecureSkipVerify = p.getInsecureSkipVerify();
                return wantsState ? hostState() : null;
            }
            case LIGHT_SET_SIMPLE_EVENT:
                return wantsState ? simpleEventState(((LightDevice.SetSimpleEvent) request.getPayload()).getIndex()) : null;
            case LIGHT_GET_SIMPLE_EVENT:
                return simpleEventState(((LightDevice.GetSimpleEvent) request.getPayload()).getIndex());
            default:
                return null;
        }
    }

    private void runDueEvents() {
        long now = System.currentTimeMillis() * 1000000L;
        for (Iterator<LightDevice.SetSimpleEvent> it = events.values().iterator(); it.hasNext(); ) {
            LightDevice.SetSimpleEvent event = it.next();
            if (event.getTime() <= now) {
                power = event.getPower();
                color = event.getWaveform().getColor();
                waveform = null;
                it.remove();
            }
        }
    }

    /** An index with no event waiting is answered with an empty event. */
    private Message simpleEventState(short index) {
        LightDevice.SetSimpleEvent e = events.get(index);
        return new LightDevice.StateSimpleEventMessage(e == null
                ? new LightDevice.StateSimpleEvent(index, 0, 0, 0, null)
                : new LightDevice.StateSimpleEvent(index, e.getTime(), e.getPower(), e.getDuration(), e.getWaveform()));
    }

    /**
     * Whether the bulb takes this request: a fresh bulb takes only the set-up messages.
     */
    synchronized boolean hears(Message request) {
        return setupNetwork == null || request.getType() == Protocol.MessageType.WIFI_GET_ACCESS_POINTS
                || request.getType() == Protocol.MessageType.WIFI_SET_ACCESS_POINT;
    }

    /**
     * The replies to request: while fresh, one StateAccessPoints per access point the bulb sees,
     * or, for SetAccessPoint, a StateAccessPoint; the bulb then joins that network if it sees it
     * and the password is its password (an open one needs none), and is a bulb on the LAN from
     * then on. Once on a network, the reply {@link #answer} gives, if any.
     */
    synchronized List<Message> answers(Message request, int port) {
        List<Message> replies = new ArrayList<>();
        if (setupNetwork == null) {
            Message reply = answer(request, port);
            if (reply != null) {
                replies.add(reply);
            }
        } else if (request.getType() == Protocol.MessageType.WIFI_GET_ACCESS_POINTS) {
            for (Map.Entry<String, Wifi.Security> accessPoint : accessPoints.entrySet()) {
                replies.add(new Wifi.StateAccessPointsMessage(new Wifi.StateAccessPoints(Wifi.Interface.STATION,
                        accessPoint.getKey(), accessPoint.getValue(), SIGNAL_STRENGTH, CHANNEL)));
            }
        } else if (request.getType() == Protocol.MessageType.WIFI_SET_ACCESS_POINT) {
            Wifi.SetAccessPoint p = (Wifi.SetAccessPoint) request.getPayload();
            Wifi.Security security = accessPoints.get(p.getSsid());
            if (security == Wifi.Security.OPEN || (security != null && passwords.get(p.getSsid()).equals(p.getPass()))) {
                network = p.getSsid();
                setupNetwork = null;
            }
            replies.add(new Wifi.StateAccessPointMessage(
                    new Wifi.StateAccessPoint(p.getInterface(), p.getSsid(), "", p.getSecurity())));
        }
        return replies;
    }

    synchronized Message lightState() {
        return new LightDevice.StateMessage(new LightDevice.State(color, (short) 0, power, label, 0));
    }

    private Message groupState() {
        return new Device$StateGroupMessage(new Device$StateGroup(groupId.clone(), groupLabel, groupUpdatedAt));
    }

    private Message locationState() {
        return new Device$StateLocationMessage(
                new Device$StateLocation(locationId.clone(), locationLabel, locationUpdatedAt));
    }

    private Message ownerState() {
        return new Device$StateOwnerMessage(new Device$StateOwner(ownerId.clone(), ownerLabel, ownerUpdatedAt));
    }

    /** Off while inactive; connecting until both a host and a key are set; then connected. */
    private Message wanState() {
        Wan.Status status = !wanActive ? Wan.Status.OFF
                : (wanKey == null || wanHost.isEmpty()) ? Wan.Status.CONNECTING : Wan.Status.CONNECTED;
        return new Wan.StateMessage(new Wan.State(status));
    }

    /** A bulb reports the SHA-256 of the key it holds (all zero while it holds none). */
    private Message authKeyState() {
        byte[] reported = new byte[32];
        if (wanKey != null) {
            try {
                reported = MessageDigest.getInstance("SHA-256").digest(wanKey);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return new Wan.StateAuthKeyMessage(new Wan.StateAuthKey(reported));
    }

    private Message hostState() {
        return new Wan.StateHostMessage(new Wan.StateHost(wanHost, wanInsecureSkipVerify));
    }

    /** The 8-byte frame target of this bulb: its MAC and two zero bytes. */
    byte[] getTarget() {
        return Arrays.copyOf(mac, 8);
    }

    public byte[] getMac() {
        return mac.clone();
    }

    /** The MAC as 12 lower-case hex digits, as the app shows a serial number. */
    public String getSerial() {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The bulb is fresh from now on: it offers the set-up network setupNetwork and takes only the
     * set-up messages until it joins a network it sees.
     */
    public synchronized void startFresh(String setupNetwork) {
        this.setupNetwork = setupNetwork;
        network = null;
    }

    /** An access point the bulb sees; password null for an open one. */
    public synchronized void sees(String ssid, Wifi.Security security, String password) {
        accessPoints.put(ssid, security);
        passwords.put(ssid, password);
    }

    /** Fresh: the set-up network it offers; otherwise null. */
    public synchronized String getSetupNetwork() {
        return setupNetwork;
    }

    /** The network the bulb was set up on, or null. */
    public synchronized String getNetwork() {
        return network;
    }

    /** A bulb that stops answering ignores every request: no reply, no ack, no change. */
    public synchronized void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /**
     * Makes this a bulb of another product of vendor 1 (e.g. 1, the first colour bulb, which the
     * v1 firmware updater serves). Set it before the app discovers the bulb.
     */
    public synchronized void setProduct(long product) {
        this.product = product;
    }

    /**
     * The host and Wi-Fi firmware this bulb reports: version major.minor, built at build (ns).
     * An older build than LatestFirmwareBuild's latest makes the app offer an update. Set it
     * before the app discovers the bulb.
     */
    public synchronized void setFirmware(int major, int minor, long build) {
        firmwareVersion = ((long) major << 16) | minor;
        firmwareBuild = build;
    }

    public synchronized boolean isAnswering() {
        return answering;
    }

    /** 0 is off, 65535 fully on. */
    public synchronized int getPowerLevel() {
        return power;
    }

    /** The event waiting at this index, or null. */
    public synchronized LightDevice.SetSimpleEvent getScheduledEvent(int index) {
        return events.get((short) index);
    }

    public synchronized LightDevice.Waveform getWaveform() {
        return waveform;
    }

    public synchronized LightDevice.Hsbk getColor() {
        return color;
    }

    public synchronized String getLabel() {
        return label;
    }

    public synchronized byte[] getGroupId() {
        return groupId.clone();
    }

    public synchronized String getGroupLabel() {
        return groupLabel;
    }

    public synchronized long getGroupUpdatedAt() {
        return groupUpdatedAt;
    }

    public synchronized byte[] getLocationId() {
        return locationId.clone();
    }

    public synchronized String getLocationLabel() {
        return locationLabel;
    }

    public synchronized long getLocationUpdatedAt() {
        return locationUpdatedAt;
    }

    public synchronized byte[] getOwnerId() {
        return ownerId.clone();
    }

    public synchronized String getOwnerLabel() {
        return ownerLabel;
    }

    public synchronized long getOwnerUpdatedAt() {
        return ownerUpdatedAt;
    }

    /** The cloud key last set (32 bytes), or null. */
    public synchronized byte[] getWanKey() {
        return wanKey == null ? null : wanKey.clone();
    }

    public synchronized String getWanHost() {
        return wanHost;
    }

    public synchronized boolean isWanActive() {
        return wanActive;
    }

    @Override
    public synchronized String toString() {
        return String.format("%s %s power=%d color=%s", getSerial(), label, power, color);
    }
}
