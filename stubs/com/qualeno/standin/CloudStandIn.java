// Stands in for the cloud: the HTTP service (JSON) behind the app's account, device and schedule
// requests, and the shard host (TLS) that reaches a user's bulbs when the app is away from them.
package com.qualeno.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.Device$GetVersion;
import com.qualeno.core.structle.Device$GetVersionMessage;
import com.qualeno.core.structle.Device$GetWifiFirmware;
import com.qualeno.core.structle.Device$GetWifiFirmwareMessage;
import com.qualeno.core.structle.Device$StateGroup;
import com.qualeno.core.structle.Device$StateHostFirmware;
import com.qualeno.core.structle.Device$StateLocation;
import com.qualeno.core.structle.Device$StateOwner;
import com.qualeno.core.structle.Device$StateVersion;
import com.qualeno.core.structle.Device$StateWifiFirmware;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.structle.Structle;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The cloud on 127.0.0.1: an HTTP server for the paths the app's CloudRequestManager sends (below
 * its endpoint), and a {@link CloudShard} on TLS port {@link #SHARD_PORT}. It keeps what it is
 * sent: accounts, forgotten-password requests, device tokens and registrations, each account's
 * schedules. It learns a registered device's state by asking the bulb over UDP, as a LAN client
 * would, whenever the device list is asked for.
 * <ul>
 * <li>POST id/v1/sign_up {email}, POST id/v1/sign_in {email,password}: credentials;
 * POST id/v1/forgot_password {email}: records a reset; POST id/v1/reset_password {token,password}:
 * what the reset link leads to.</li>
 * <li>POST devices/v2 [{serial_number}]: device tokens; PUT devices/v2/register {serial_numbers};
 * GET devices/v2: the account's devices; DELETE devices/v2 {serial_numbers}.</li>
 * <li>GET and POST schedules/v1; PATCH and DELETE schedules/v1/&lt;uuid&gt;.</li>
 * </ul>
 * Requests other than sign-up, sign-in and the password ones need "Authorization: Bearer
 * &lt;token&gt;". A PATCH may come as a POST with "X-HTTP-Method-Override: PATCH". Errors are
 * {"code":…,"message":…}.
 */
public final class CloudStandIn implements AutoCloseable {

    public static final int DEFAULT_PORT = 8080;
    /** CloudDiscoveryManager gives every cloud transport this port. */
    public static final int SHARD_PORT = 56700;
    /** Handed out in device tokens and the device list; Wan.SetHost keeps at most 32 characters. */
    public static final String SHARD_HOST = "127.0.0.1";

    static final int ACCOUNT_EXISTS = 1003;
    static final int WRONG_PASSWORD = 1002;
    static final int NO_ACCOUNT = 1004;
    static final int UNKNOWN_RESET = 1005;
    static final int NO_DEVICE_TOKEN = 1006;

    /** How long a bulb has to answer the cloud's questions. */
    private static final int BULB_TIMEOUT_MILLISECONDS = 300;

    /** The key TokenCredentials reads the access token from. */
    private static final String TOKEN_KEY = tokenKey();

    private final HttpServer server;
    private final CloudShard shard;
    private final InetSocketAddress bulbAddress;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final Map<String, CloudDevice> devices = new HashMap<>();
    private final Map<String, String> passwordResets = new LinkedHashMap<>();
    private boolean printResets;

    static final class Account {
        final String uuid = UUID.randomUUID().toString();
        final String email;
        final String token;
        final long createdAt = System.currentTimeMillis();
        long updatedAt = createdAt;
        byte[] passwordHash;
        final Map<String, JsonObject> schedules = new LinkedHashMap<>();

        Account(String email, String token) {
            this.email = email;
            this.token = token;
        }
    }

    /** A device a token was issued for; it is the owner's from registration until deletion. */
    static final class CloudDevice {
        final String serial;
        String token;
        Account claimant;
        long createdAt;
        Account owner;
        Long registeredAt;
        JsonObject state;

        CloudDevice(String serial) {
            this.serial = serial;
        }
    }

    /** An error reply. */
    static final class Failure extends Exception {
        final int status;
        final int code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * port 0 picks a free HTTP port; see {@link #getPort()}. The shard listens on TCP
     * {@link #SHARD_PORT}; both relay and device list reach the bulbs at 127.0.0.1:bulbPort.
     */
    public static CloudStandIn start(int port, int bulbPort) throws IOException, GeneralSecurityException {
        return new CloudStandIn(port, bulbPort);
    }

    private CloudStandIn(int port, int bulbPort) throws IOException, GeneralSecurityException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        bulbAddress = new InetSocketAddress(loopback, bulbPort);
        shard = new CloudShard(this, new InetSocketAddress(loopback, SHARD_PORT), bulbAddress);
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The token the reset link for this email carries, or null if no reset is waiting. */
    public synchronized String getPasswordResetToken(String email) {
        String found = null;
        for (Map.Entry<String, String> reset : passwordResets.entrySet()) {
            if (reset.getValue().equals(email)) {
                found = reset.getKey();
            }
        }
        return found;
    }

    /**
     * What following the reset link does: the account's password becomes this one. False for a
     * token that is unknown or used.
     */
    public synchronized boolean resetPassword(String token, String password) {
        String email = passwordResets.remove(token);
        if (email == null) {
            return false;
        }
        Account account = accountsByEmail.get(email);
        account.passwordHash = hash(account, password);
        account.updatedAt = System.currentTimeMillis();
        return true;
    }

    @Override
    public void close() {
        server.stop(0);
        shard.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement reply;
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override.toUpperCase(Locale.US);
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring("Bearer ".length()).trim() : null;
            reply = answer(method, exchange.getRequestURI().getPath(),
                    body.isBlank() ? null : JsonParser.parseString(body), token);
        } catch (Failure f) {
            status = f.status;
            reply = error(f.code, f.getMessage());
        } catch (RuntimeException e) {
            // A body that is no JSON, or lacks what the request needs.
            status = 400;
            reply = error(400, "unreadable request: " + e);
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    private JsonElement answer(String method, String path, JsonElement body, String token) throws Failure {
        switch (method + " " + path) {
            case "POST /id/v1/sign_up":
                return signUp(text(body, "email"));
            case "POST /id/v1/sign_in":
                return signIn(text(body, "email"), text(body, "password"));
            case "POST /id/v1/forgot_password":
                return forgotPassword(text(body, "email"));
            case "POST /id/v1/reset_password":
                if (!resetPassword(text(body, "token"), text(body, "password"))) {
                    throw new Failure(404, UNKNOWN_RESET, "unknown or used reset token");
                }
                return new JsonObject();
            case "GET /devices/v2":
                return deviceList(account(token));
            case "POST /devices/v2":
                return deviceTokens(account(token), body.getAsJsonArray());
            case "PUT /devices/v2/register":
                return register(account(token), serials(body));
            case "DELETE /devices/v2":
                return deleteDevices(account(token), serials(body));
            case "GET /schedules/v1":
                return schedules(account(token));
            case "POST /schedules/v1":
                return createSchedule(account(token), body.getAsJsonObject());
            default:
                break;
        }
        String prefix = "/schedules/v1/";
        if (path.startsWith(prefix) && (method.equals("PATCH") || method.equals("DELETE"))) {
            return changeSchedule(account(token), path.substring(prefix.length()),
                    method.equals("PATCH") ? body.getAsJsonObject() : null);
        }
        throw new Failure(404, 404, "no such request: " + method + " " + path);
    }

    private static String text(JsonElement body, String key) throws Failure {
        JsonElement value = body == null ? null : body.getAsJsonObject().get(key);
        if (value == null || value.isJsonNull() || value.getAsString().isEmpty()) {
            throw new Failure(400, 400, key + " is needed");
        }
        return value.getAsString();
    }

    private static List<String> serials(JsonElement body) {
        List<String> serials = new ArrayList<>();
        if (body != null && body.getAsJsonObject().has("serial_numbers")) {
            for (JsonElement serial : body.getAsJsonObject().getAsJsonArray("serial_numbers")) {
                serials.add(serial.getAsString().toLowerCase(Locale.US));
            }
        }
        return serials;
    }

    private synchronized Account account(String token) throws Failure {
        Account account = token == null ? null : accountsByToken.get(token);
        if (account == null) {
            throw new Failure(401, 401, "sign in first");
        }
        return account;
    }

    /** The account whose token is this hex, as a cloud transport's SetAuthKey carries it; or null. */
    synchronized Account accountForKey(String hexKey) {
        return accountsByToken.get(hexKey);
    }

    /** Whether the device with this serial is registered to the account. */
    synchronized boolean owns(Account account, String serial) {
        CloudDevice device = devices.get(serial);
        return account != null && device != null && device.owner == account;
    }

    // -- Accounts -- //

    private synchronized JsonElement signUp(String email) throws Failure {
        if (accountsByEmail.containsKey(email)) {
            throw new Failure(409, ACCOUNT_EXISTS, "an account with this email exists");
        }
        // The access token is hex: a cloud transport hands it to the shard as a 32-byte key.
        Account account = new Account(email, newHex(32));
        accountsByEmail.put(email, account);
        accountsByToken.put(account.token, account);
        return credentials(account);
    }

    private synchronized JsonElement signIn(String email, String password) throws Failure {
        Account account = accountsByEmail.get(email);
        if (account == null || account.passwordHash == null
                || !MessageDigest.isEqual(account.passwordHash, hash(account, password))) {
            throw new Failure(401, WRONG_PASSWORD, "incorrect email or password");
        }
        return credentials(account);
    }

    private synchronized JsonElement forgotPassword(String email) throws Failure {
        if (!accountsByEmail.containsKey(email)) {
            throw new Failure(404, NO_ACCOUNT, "no account with this email");
        }
        String token = newHex(16);
        passwordResets.put(token, email);
        if (printResets) {
            System.out.println("Password reset for " + email + ": POST id/v1/reset_password {\"token\":\""
                    + token + "\",\"password\":…}");
        }
        return new JsonObject();
    }

    private static JsonObject credentials(Account account) {
        JsonObject credentials = new JsonObject();
        credentials.addProperty("uuid", account.uuid);
        credentials.addProperty("email", account.email);
        credentials.addProperty(TOKEN_KEY, account.token);
        credentials.addProperty("created_at", account.createdAt);
        credentials.addProperty("updated_at", account.updatedAt);
        return credentials;
    }

    private static byte[] hash(Account account, String password) {
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest((account.uuid + password).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return LUID.bytesToHex(value);
    }

    private static String tokenKey() {
        try {
            return TokenCredentials.class.getDeclaredField("mToken").getAnnotation(SerializedName.class).value();
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    // -- Devices -- //

    /**
     * A fresh token for each serial the account may claim; a device registered to another account
     * is left out.
     */
    private synchronized JsonElement deviceTokens(Account account, JsonArray request) {
        JsonArray reply = new JsonArray();
        for (JsonElement entry : request) {
            String serial = entry.getAsJsonObject().get("serial_number").getAsString().toLowerCase(Locale.US);
            CloudDevice device = devices.computeIfAbsent(serial, CloudDevice::new);
            if (device.owner != null && device.owner != account) {
                continue;
            }
            device.token = newHex(32);
            device.claimant = account;
            device.createdAt = System.currentTimeMillis();
            JsonObject details = new JsonObject();
            details.addProperty("serial_number", serial);
            details.addProperty("token", device.token);
            details.addProperty("shard_host", SHARD_HOST);
            details.addProperty("created_at", device.createdAt);
            reply.add(details);
        }
        return reply;
    }

    private synchronized JsonElement register(Account account, List<String> serials) throws Failure {
        for (String serial : serials) {
            CloudDevice device = devices.get(serial);
            if (device == null || device.claimant != account) {
                throw new Failure(404, NO_DEVICE_TOKEN, "no device token was issued to this account for " + serial);
            }
        }
        for (String serial : serials) {
            CloudDevice device = devices.get(serial);
            device.owner = account;
            device.registeredAt = System.currentTimeMillis();
        }
        return new JsonObject();
    }

    /** The cloud forgets the account's devices among these; others are left alone. */
    private synchronized JsonElement deleteDevices(Account account, List<String> serials) {
        for (String serial : serials) {
            if (owns(account, serial)) {
                devices.remove(serial);
            }
        }
        return new JsonObject();
    }

    /** The account's devices, each with the state its bulb gives now, or the last it gave. */
    private JsonElement deviceList(Account account) {
        List<CloudDevice> mine = new ArrayList<>();
        synchronized (this) {
            for (CloudDevice device : devices.values()) {
                if (device.owner == account) {
                    mine.add(device);
                }
            }
        }
        Map<CloudDevice, JsonObject> states = new HashMap<>();
        for (CloudDevice device : mine) {
            states.put(device, askState(device.serial));
        }
        JsonArray reply = new JsonArray();
        synchronized (this) {
            for (CloudDevice device : mine) {
                if (states.get(device) != null) {
                    device.state = states.get(device);
                }
                JsonObject info = new JsonObject();
                info.addProperty("serial_number", device.serial);
                info.addProperty("shard_host", SHARD_HOST);
                info.addProperty("registered_at", device.registeredAt);
                if (device.state != null) {
                    info.add("state", device.state);
                }
                reply.add(info);
            }
        }
        return reply;
    }

    /** Asks the bulb for its light state, group, location, owner, product and firmware; null if it keeps silent. */
    private JsonObject askState(String serial) {
        Message[] requests = {
                new LightDevice.GetMessage(new LightDevice.Get()),
                new Device.GetGroupMessage(new Device.GetGroup()),
                new Device.GetLocationMessage(new Device.GetLocation()),
                new Device.GetOwnerMessage(new Device.GetOwner()),
                new Device$GetVersionMessage(new Device$GetVersion()),
                new Device.GetHostFirmwareMessage(new Device.GetHostFirmware()),
                new Device$GetWifiFirmwareMessage(new Device$GetWifiFirmware())};
        Map<Protocol.MessageType, Structle> replies = new EnumMap<>(Protocol.MessageType.class);
        LUID id = LUID.createDeviceLUIDWithDefaultSiteID(serial);
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(bulbAddress.getAddress(), 0))) {
            socket.setSoTimeout(BULB_TIMEOUT_MILLISECONDS);
            for (Message request : requests) {
                byte[] data = request.setHeader(id).toData();
                socket.send(new DatagramPacket(data, data.length, bulbAddress));
            }
            byte[] buffer = new byte[1024];
            while (replies.size() < requests.length) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                Message reply = Message.createMessage(Arrays.copyOf(packet.getData(), packet.getLength()), null);
                if (reply != null && new LUID(reply.getTarget(), reply.getSite()).equals(id)) {
                    replies.put(reply.getType(), reply.getPayload());
                }
            }
        } catch (SocketTimeoutException e) {
            return null;
        } catch (IOException e) {
            System.err.println("cloud stand-in: asking " + serial + ": " + e);
            return null;
        }
        LightDevice.State light = (LightDevice.State) replies.get(Protocol.MessageType.LIGHT_STATE);
        Device$StateGroup group = (Device$StateGroup) replies.get(Protocol.MessageType.DEVICE_STATE_GROUP);
        Device$StateLocation location = (Device$StateLocation) replies.get(Protocol.MessageType.DEVICE_STATE_LOCATION);
        Device$StateOwner owner = (Device$StateOwner) replies.get(Protocol.MessageType.DEVICE_STATE_OWNER);
        Device$StateVersion version = (Device$StateVersion) replies.get(Protocol.MessageType.DEVICE_STATE_VERSION);

        JsonObject state = new JsonObject();
        state.addProperty("label", light.getLabel());
        state.addProperty("power", light.getPower() > 0 ? "on" : "off");
        state.addProperty("brightness", light.getColor().getScaledBrightness());
        JsonObject color = new JsonObject();
        color.addProperty("hue", light.getColor().getScaledHue() * 360);
        color.addProperty("saturation", light.getColor().getScaledSaturation());
        color.addProperty("kelvin", light.getColor().getKelvin());
        state.add("color", color);
        state.add("group", collection(group.getGroup(), group.getLabel(), group.getUpdatedAt()));
        state.add("location", collection(location.getLocation(), location.getLabel(), location.getUpdatedAt()));
        state.add("owner", collection(owner.getOwner(), owner.getLabel(), owner.getUpdatedAt()));
        JsonObject firmware = new JsonObject();
        firmware.add("host", version(((Device$StateHostFirmware)
                replies.get(Protocol.MessageType.DEVICE_STATE_HOST_FIRMWARE)).getVersionString()));
        firmware.add("wifi", version(((Device$StateWifiFirmware)
                replies.get(Protocol.MessageType.DEVICE_STATE_WIFI_FIRMWARE)).getVersionString()));
        state.add("firmware", firmware);
        JsonObject product = new JsonObject();
        product.addProperty("vendor_id", version.getVendor());
        product.addProperty("product_id", version.getProduct());
        state.add("product", product);
        return state;
    }

    private static JsonObject collection(byte[] id, String name, long updatedAt) {
        JsonObject collection = new JsonObject();
        collection.addProperty("luid", LUID.bytesToHex(id));
        collection.addProperty("name", name);
        collection.addProperty("updated_at", updatedAt);
        return collection;
    }

    private static JsonObject version(String version) {
        JsonObject firmware = new JsonObject();
        firmware.addProperty("version", version);
        return firmware;
    }

    // -- Schedules -- //

    private synchronized JsonElement schedules(Account account) {
        JsonArray reply = new JsonArray();
        for (JsonObject schedule : account.schedules.values()) {
            reply.add(schedule.deepCopy());
        }
        return reply;
    }

    /** The schedule as sent, with its new uuid and times. */
    private synchronized JsonElement createSchedule(Account account, JsonObject schedule) {
        JsonObject kept = schedule.deepCopy();
        long now = System.currentTimeMillis();
        kept.addProperty("uuid", UUID.randomUUID().toString());
        kept.addProperty("created_at", now);
        kept.addProperty("updated_at", now);
        account.schedules.put(kept.get("uuid").getAsString(), kept);
        return kept.deepCopy();
    }

    /**
     * PATCH (changes non-null): the fields sent replace the kept ones; DELETE (changes null): the
     * schedule goes. Either way the reply is an array of the schedule as it now is or was.
     */
    private synchronized JsonElement changeSchedule(Account account, String uuid, JsonObject changes) throws Failure {
        JsonObject kept = changes == null ? account.schedules.remove(uuid) : account.schedules.get(uuid);
        if (kept == null) {
            throw new Failure(404, 404, "no schedule " + uuid);
        }
        if (changes != null) {
            for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
                if (!change.getKey().equals("uuid") && !change.getKey().equals("created_at")) {
                    kept.add(change.getKey(), change.getValue().deepCopy());
                }
            }
            kept.addProperty("updated_at", System.currentTimeMillis());
        }
        JsonArray reply = new JsonArray();
        reply.add(kept.deepCopy());
        return reply;
    }

    /**
     * Usage: CloudStandIn [httpPort [bulbPort]]. Serves the cloud on 127.0.0.1:httpPort (8080 by
     * default) and its shard on TLS 127.0.0.1:56700, reaching bulbs at 127.0.0.1:bulbPort (56700).
     * It runs until killed and prints each password reset, as the email with the link would.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int bulbPort = args.length > 1 ? Integer.parseInt(args[1]) : BulbStandIn.DEFAULT_PORT;
        CloudStandIn cloud = start(port, bulbPort);
        synchronized (cloud) {
            cloud.printResets = true;
        }
        System.out.println("Cloud stand-in: endpoint http://127.0.0.1:" + cloud.getPort() + ", shard "
                + SHARD_HOST + ":" + SHARD_PORT + " (TLS), bulbs at UDP 127.0.0.1:" + bulbPort);
        Thread.currentThread().join();
    }
}
