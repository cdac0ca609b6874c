/*
 * Opens a TLS client connection by making a plain TCP connect with the inherited timeout, wrapping
 * that socket in an SSLSocket and completing the handshake before returning it. Only createSocket
 * is overridden, so SocketTCP's receive thread calls it and keeps its own framing, send and
 * disconnect logic. A null trust manager array leaves SSLContext with its default trust managers.
 */
package com.qualeno.core.util.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SocketSecureTCP extends SocketTCP {

    /**
     * Static, so one SecureRandom seeds the SSLContext of every instance.
     */
    private static final SecureRandom mSecureRandom = new SecureRandom();
    private final TrustManager[] mTrustManagers;

    public SocketSecureTCP(String ipAddress, int port) {
        this(ipAddress, port, null, 0);
    }

    public SocketSecureTCP(String ipAddress, int port, int timeoutMillis) {
        this(ipAddress, port, null, timeoutMillis);
    }

    public SocketSecureTCP(String ipAddress, int port, TrustManager[] trustManagers) {
        this(ipAddress, port, trustManagers, 0);
    }

    /**
     * timeoutMillis becomes the inherited connect timeout; 0 lets Socket.connect wait without
     * limit.
     */
    public SocketSecureTCP(String ipAddress, int port, TrustManager[] trustManagers, int timeoutMillis) {
        super(ipAddress, port, timeoutMillis);
        mTrustManagers = trustManagers;
    }

    @Override
    protected Socket createSocket(InetAddress inetAddress, int port) throws OpenSocketException {

        try {
            // A new SSLContext is built on every connect, so the trust managers in use are always
            // this instance's.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, mTrustManagers, mSecureRandom);

            SSLSocketFactory sslFactory = context.getSocketFactory();

            final Socket sock = new Socket();
            // The TCP connect is done by hand so the timeout applies, since the factory's layering
            // createSocket takes an already connected socket.
            sock.connect(new InetSocketAddress(inetAddress, port), timeout);

            // autoClose is true, so closing the SSL socket also closes the underlying plain
            // socket.
            final SSLSocket socket = (SSLSocket) sslFactory.createSocket(sock, inetAddress.getHostAddress(), port, true);
            socket.setUseClientMode(true);

            // Forces the TLS handshake before the socket is handed out
            socket.startHandshake();
            return socket;
        } catch (NoSuchAlgorithmException | KeyManagementException | IOException e) {
            // Wrapping every failure in OpenSocketException lets the receive task treat a TLS
            // failure like a plain connect failure.
            throw new OpenSocketException(e);
        }
    }

    // Accepts any certificate chain
    @SuppressWarnings("EmptyMethod")
    static class SimpleTrustManager implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
