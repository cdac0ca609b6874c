// Stands in for the Wi-Fi colour bulbs on the LAN: one UDP socket on 127.0.0.1 that answers as
// one or more bulbs would, with acknowledgements; a fresh bulb there answers as on its set-up
// network, whose gateway it is.
package com.qualeno.standin;

import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.structle.Structle;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Bulbs behind one socket bound to 127.0.0.1. A request whose target is all zero is answered by
 * every bulb, one addressed to a bulb's MAC by that bulb. Each reply carries the bulb's MAC as
 * target, the request's site, source and sequence, and goes back to the request's address and
 * port only. Packets go in and out through the project's core.structle classes. A fresh bulb
 * ({@link Bulb#startFresh}) takes only the set-up messages, as the gateway of its set-up network
 * would, until it has joined a network it sees.
 */
public final class BulbStandIn implements AutoCloseable {

    public static final int DEFAULT_PORT = 56700;

    private final DatagramSocket socket;
    private final List<Bulb> bulbs = new ArrayList<>();
    private final Thread receiver;

    /** port 0 picks a free port; see {@link #getPort()}. */
    public BulbStandIn(int port, String... labels) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        for (int i = 0; i < labels.length; i++) {
            // Locally administered MACs: 02, the bulb's number, 0, 0, then the port.
            int p = socket.getLocalPort();
            bulbs.add(new Bulb(new byte[]{2, (byte) (i + 1), 0, 0, (byte) (p >> 8), (byte) p}, labels[i]));
        }
        receiver = new Thread(this::receive, "bulb-stand-in:" + socket.getLocalPort());
        receiver.setDaemon(true);
    }

    /** Starts bulbs with these labels on 127.0.0.1:port and answers until {@link #close()}. */
    public static BulbStandIn start(int port, String... labels) throws IOException {
        BulbStandIn standIn = new BulbStandIn(port, labels);
        standIn.receiver.start();
        return standIn;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public List<Bulb> getBulbs() {
        return Collections.unmodifiableList(bulbs);
    }

    /** The bulb whose label is now this one, or null. */
    public Bulb getBulb(String label) {
        for (Bulb bulb : bulbs) {
            if (bulb.getLabel().equals(label)) {
                return bulb;
            }
        }
        return null;
    }

    /**
     * Returns once the port is free: a socket closed while its receiver is blocked on it is let go
     * only when that thread has left the receive.
     */
    @Override
    public void close() {
        socket.close();
        try {
            receiver.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void receive() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                handle(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getSocketAddress());
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("bulb stand-in: " + e);
                }
            } catch (RuntimeException e) {
                // A short or malformed packet: a bulb drops it.
                System.err.println("bulb stand-in: dropped packet: " + e);
            }
        }
    }

    private void handle(byte[] data, SocketAddress from) throws IOException {
        Message request = Message.createMessage(data, null);
        if (request == null) {
            return;
        }
        Protocol.Header header = request.getHeader();
        byte[] target = Arrays.copyOf(header.getTarget(), 6);
        boolean toAll = Arrays.equals(target, new byte[6]);
        for (Bulb bulb : bulbs) {
            if (!bulb.isAnswering() || !(toAll || Arrays.equals(target, bulb.getMac())) || !bulb.hears(request)) {
                continue;
            }
            // Bulbs behind one address are reached through the first, as through a mesh's
            // gateway: only it offers the service, so the app opens one transport for them all.
            if (request.getType() == Protocol.MessageType.DEVICE_GET_SERVICE && bulb != bulbs.get(0)) {
                continue;
            }
            // The request is applied before it is acknowledged, so an acknowledged change holds.
            List<Message> replies = bulb.answers(request, getPort());
            if (header.getAcknowledgementRequired()) {
                send(bulb, header, new Device.AcknowledgementMessage(new Device.Acknowledgement()), from);
            }
            for (Message reply : replies) {
                send(bulb, header, reply, from);
            }
        }
    }

    private void send(Bulb bulb, Protocol.Header request, Message reply, SocketAddress to) throws IOException {
        byte[] packet = frame(bulb, request, reply);
        socket.send(new DatagramPacket(packet, packet.length, to));
    }

    /**
     * The reply's bytes, header and payload as Message.put writes them, with the bulb's MAC as
     * target. Message.setHeader would give its own source and sequence, but a reply must carry the
     * request's (and its site).
     */
    static byte[] frame(Bulb bulb, Protocol.Header request, Message reply) {
        Structle payload = reply.getPayload();
        Protocol.Header header = new Protocol.Header(payload.getSize(), Protocol.VERSION_1, true, false, (byte) 0,
                request.getSource(), bulb.getTarget(), request.getSite().clone(), false, false,
                request.getSequence(), 0L, reply.getType().toInteger());
        ByteBuffer buffer = ByteBuffer.allocate(header.getSize() + payload.getSize()).order(ByteOrder.LITTLE_ENDIAN);
        header.put(buffer);
        payload.put(buffer);
        return buffer.array();
    }

    /**
     * Usage: BulbStandIn [--port N] [label ...]. Starts one bulb per label ("Bulb" if none) and
     * runs until killed.
     */
    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        List<String> labels = new ArrayList<>(Arrays.asList(args));
        if (labels.size() >= 2 && labels.get(0).equals("--port")) {
            port = Integer.parseInt(labels.get(1));
            labels = labels.subList(2, labels.size());
        }
        if (labels.isEmpty()) {
            labels = Collections.singletonList("Bulb");
        }
        BulbStandIn standIn = start(port, labels.toArray(new String[0]));
        System.out.println("Bulb stand-in listening on UDP 127.0.0.1:" + standIn.getPort());
        for (Bulb bulb : standIn.getBulbs()) {
            System.out.println("  " + bulb.getSerial() + "  " + bulb.getLabel());
        }
        standIn.receiver.join();
    }
}
