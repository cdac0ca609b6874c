// Stands in for the virtual-bulb relay: a TCP server on 127.0.0.1 behind which one virtual bulb
// answers, through the project's core.structle classes, as a bulb on the LAN would.
package com.qualeno.standin;

import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The relay's one virtual bulb, reached over TCP: each connection is told at once of the bulb (its
 * light state, sent from the bulb's MAC and the app's default site), then each request is
 * answered as BulbStandIn answers it (after applying it, with an acknowledgement if asked). The
 * messages are framed as on UDP; their first two bytes, the message size, delimit them.
 */
public final class RelayStandIn implements AutoCloseable {

    /** The port the app's VirtualBulbService connects to. */
    public static final int DEFAULT_PORT = 56750;

    /** The site of the LUIDs the app makes from a serial number (LUID.createDeviceLUIDWithDefaultSiteID). */
    static final byte[] DEFAULT_SITE = "LIFXV2".getBytes(StandardCharsets.US_ASCII);

    private final ServerSocket server;
    private final Bulb bulb;
    private final Thread acceptor;
    private final List<Socket> connections = new ArrayList<>();

    private RelayStandIn(int port, String label) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        // A locally administered MAC: 02, 'v', 0, 0, then the port.
        int p = server.getLocalPort();
        bulb = new Bulb(new byte[]{2, 'v', 0, 0, (byte) (p >> 8), (byte) p}, label);
        acceptor = new Thread(this::accept, "relay-stand-in:" + p);
        acceptor.setDaemon(true);
    }

    /** Starts the relay with a bulb of this label on 127.0.0.1:port (0 picks a free port). */
    public static RelayStandIn start(int port, String label) throws IOException {
        RelayStandIn relay = new RelayStandIn(port, label);
        relay.acceptor.start();
        return relay;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public Bulb getBulb() {
        return bulb;
    }

    /** How many phones are connected now. */
    public synchronized int getConnectionCount() {
        return connections.size();
    }

    /** Closes the connections and returns once the port is free. */
    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Socket socket : connections) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        try {
            acceptor.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (this) {
                    connections.add(socket);
                }
                Thread serving = new Thread(() -> serve(socket), "relay-stand-in-connection");
                serving.setDaemon(true);
                serving.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("relay stand-in: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Protocol.Header hello = new Protocol.Header(0, Protocol.VERSION_1, true, false, (byte) 0, 0L,
                    bulb.getTarget(), DEFAULT_SITE, false, false, (short) 0, 0L, 0);
            out.write(BulbStandIn.frame(bulb, hello, bulb.lightState()));
            out.flush();
            byte[] sizeBytes = new byte[2];
            while (true) {
                in.readFully(sizeBytes);
                int size = (sizeBytes[0] & 0xff) | (sizeBytes[1] & 0xff) << 8;
                byte[] data = Arrays.copyOf(sizeBytes, Math.max(size, 2));
                in.readFully(data, 2, data.length - 2);
                handle(data, out);
            }
        } catch (IOException e) {
            // The phone went away, or the relay closed.
        } finally {
            synchronized (this) {
                connections.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(byte[] data, OutputStream out) throws IOException {
        Message request;
        try {
            request = Message.createMessage(data, null);
        } catch (RuntimeException e) {
            // A short or malformed message: a bulb drops it.
            return;
        }
        if (request == null || !bulb.isAnswering()) {
            return;
        }
        Protocol.Header header = request.getHeader();
        byte[] target = Arrays.copyOf(header.getTarget(), 6);
        if (!Arrays.equals(target, new byte[6]) && !Arrays.equals(target, bulb.getMac())) {
            return;
        }
        List<Message> replies = bulb.answers(request, getPort());
        if (header.getAcknowledgementRequired()) {
            out.write(BulbStandIn.frame(bulb, header, new Device.AcknowledgementMessage(new Device.Acknowledgement())));
        }
        for (Message reply : replies) {
            out.write(BulbStandIn.frame(bulb, header, reply));
        }
        out.flush();
    }

    /** Usage: RelayStandIn [--port N] [label]. Runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        if (rest.size() >= 2 && rest.get(0).equals("--port")) {
            port = Integer.parseInt(rest.get(1));
            rest = rest.subList(2, rest.size());
        }
        RelayStandIn relay = start(port, rest.isEmpty() ? "Virtual LIFX Bulb" : rest.get(0));
        System.out.println("Relay stand-in listening on TCP 127.0.0.1:" + relay.getPort() + " with the bulb "
                + relay.getBulb().getSerial() + " " + relay.getBulb().getLabel());
        relay.acceptor.join();
    }
}
