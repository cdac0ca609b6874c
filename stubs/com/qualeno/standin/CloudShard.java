// Stands in for the cloud's shard host: the TLS end of the app's cloud transport, which reaches a
// user's bulbs when the app is away from them.
package com.qualeno.standin;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.structle.Wan;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A TLS listener whose certificate is the one the app ships as its "/cert" resource. Each
 * connection carries LAN protocol packets, each led by its own 2-byte little-endian size. Wan
 * packets with an empty target are answered here: SetAuthKey with StateAuthKey (the key echoed
 * when it is an account's token), Get with State (CONNECTED once signed in) followed by
 * SetKeepAlive, and StateKeepAlive taken in silence. Once signed in, every
 * other packet goes over UDP to the bulbs, as a LAN client would send it, if it is addressed to all
 * or to one of the account's devices; the replies of the account's devices come back the same way.
 */
final class CloudShard implements AutoCloseable {

    private static final String KEY_STORE = "cloud-stand-in.p12";
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();
    private static final int KEEP_ALIVE_SECONDS = 30;

    private final CloudStandIn cloud;
    private final InetSocketAddress bulbAddress;
    private final ServerSocket server;
    private final Set<Socket> links = Collections.synchronizedSet(new HashSet<>());

    CloudShard(CloudStandIn cloud, InetSocketAddress address, InetSocketAddress bulbAddress)
            throws IOException, GeneralSecurityException {
        this.cloud = cloud;
        this.bulbAddress = bulbAddress;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = CloudShard.class.getResourceAsStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = context.getServerSocketFactory().createServerSocket(address.getPort(), 50, address.getAddress());
        Thread acceptor = new Thread(this::accept, "cloud-shard:" + address.getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public void close() {
        try {
            server.close();
            synchronized (links) {
                for (Socket link : links) {
                    link.close();
                }
            }
        } catch (IOException e) {
            System.err.println("cloud shard: " + e);
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket link = server.accept();
                links.add(link);
                Thread relay = new Thread(() -> relay(link), "cloud-shard-link:" + link.getPort());
                relay.setDaemon(true);
                relay.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("cloud shard: " + e);
                }
            }
        }
    }

    private void relay(Socket link) {
        AtomicReference<CloudStandIn.Account> account = new AtomicReference<>();
        try (Socket closing = link;
             DatagramSocket bulbs = new DatagramSocket(new InetSocketAddress(bulbAddress.getAddress(), 0))) {
            OutputStream out = link.getOutputStream();
            Thread replies = new Thread(() -> relayReplies(bulbs, out, account), "cloud-shard-bulbs:" + link.getPort());
            replies.setDaemon(true);
            replies.start();
            DataInputStream in = new DataInputStream(link.getInputStream());
            int low;
            while ((low = in.read()) >= 0) {
                int size = low | in.readUnsignedByte() << 8;
                byte[] frame = new byte[size];
                frame[0] = (byte) low;
                frame[1] = (byte) (size >> 8);
                in.readFully(frame, 2, size - 2);
                byte[] target = target(frame);
                Message message = Message.createMessage(frame, null);
                boolean toShard = Arrays.equals(target, new byte[6]);
                if (toShard && message != null && answerWan(message, out, account)) {
                    continue;
                }
                if (account.get() != null && (toShard || cloud.owns(account.get(), LUID.bytesToHex(target)))) {
                    bulbs.send(new DatagramPacket(frame, frame.length, bulbAddress));
                }
            }
        } catch (IOException | RuntimeException e) {
            // The app went away, or sent what is no frame: the link ends.
        } finally {
            links.remove(link);
        }
    }

    /** Answers a packet of the Wan exchange meant for the shard; false for any other packet. */
    private boolean answerWan(Message message, OutputStream out, AtomicReference<CloudStandIn.Account> account)
            throws IOException {
        switch (message.getType()) {
            case WAN_SET_AUTH_KEY: {
                byte[] key = ((Wan.SetAuthKey) message.getPayload()).getKey();
                account.set(cloud.accountForKey(LUID.bytesToHex(key)));
                send(out, new Wan.StateAuthKeyMessage(
                        new Wan.StateAuthKey(account.get() != null ? key.clone() : new byte[32])));
                return true;
            }
            case WAN_GET:
                send(out, new Wan.StateMessage(new Wan.State(
                        account.get() != null ? Wan.Status.CONNECTED : Wan.Status.ERROR_UNAUTHORIZED)));
                if (account.get() != null) {
                    send(out, new Wan.SetKeepAliveMessage(new Wan.SetKeepAlive(KEEP_ALIVE_SECONDS)));
                }
                return true;
            case WAN_STATE_KEEP_ALIVE:
                return true;
            default:
                return false;
        }
    }

    private static void send(OutputStream out, Message message) throws IOException {
        message.setHeader(new byte[8], new byte[6], false, 0, false);
        write(out, message.toData());
    }

    private static void write(OutputStream out, byte[] frame) throws IOException {
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    /** The frame's target: the 6 bytes of a MAC, all zero for all devices. */
    private static byte[] target(byte[] frame) {
        Protocol.Header header = new Protocol.Header();
        header.get(ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN));
        return Arrays.copyOf(header.getTarget(), 6);
    }

    private void relayReplies(DatagramSocket bulbs, OutputStream out, AtomicReference<CloudStandIn.Account> account) {
        byte[] buffer = new byte[1024];
        while (!bulbs.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                bulbs.receive(packet);
                byte[] frame = Arrays.copyOf(packet.getData(), packet.getLength());
                if (cloud.owns(account.get(), LUID.bytesToHex(target(frame)))) {
                    write(out, frame);
                }
            } catch (IOException | RuntimeException e) {
                return;
            }
        }
    }
}
