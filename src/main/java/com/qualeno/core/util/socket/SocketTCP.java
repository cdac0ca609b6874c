/*
 * Client TCP connection that connects and reads on one background thread and writes each message
 * on its own new thread. connect starts TCPReceiveTask, which opens the socket through the
 * overridable createSocket, stores the socket and its streams in the package fields, then reads
 * length-prefixed frames and posts each one to the handler from getHandler(). disconnect closes
 * the streams at once and closes the socket and interrupts the reader on another thread. The
 * socket, in and out fields are shared by the reader, the send threads and whichever thread
 * disconnects.
 */
package com.qualeno.core.util.socket;

import com.qualeno.core.util.Log;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Handler.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import javax.net.ssl.SSLException;

public class SocketTCP extends SocketGeneric {
	Socket socket;

	InputStream in;
	OutputStream out;
	/**
	 * Connect timeout in milliseconds for Socket.connect; 0 waits without limit.
	 */
	protected final int timeout;
	/**
	 * Current receive thread; connect checks it so that only one is started.
	 */
	Thread asyncSocket;

	public static class OpenSocketException extends Exception {
		private static final long serialVersionUID = 1L;

		public OpenSocketException(Throwable t) {
			super(t);
		}
	}

	public SocketTCP(String ipAddress, int port) {
		this(ipAddress, port, 0);
	}

	public SocketTCP(String ipAddress, int port, int timeout) {
		super(ipAddress, port);
		this.timeout = timeout;
	}

	@Override
	public final ConnectionType getConnectionType() {
		return ConnectionType.TCP;
	}

	protected Socket createSocket(InetAddress inetAddress, int port) throws OpenSocketException {
		try {
			Socket socket = new Socket();
			// Set before connect so it applies to the local bind.
			socket.setReuseAddress(true);
			socket.connect(new InetSocketAddress(inetAddress, port), timeout);
			return socket;
		} catch (IOException e) {
			throw new OpenSocketException(e);
		}
	}

	@Override
	public final void connect() {
		// Ignored while the state is CONNECTING or an earlier receive thread is still alive, so
		// repeated calls start at most one reader.
		if (mConnectionState != SocketState.CONNECTING && (asyncSocket == null || !asyncSocket.isAlive())) {
			mConnectionState = SocketState.CONNECTING;
			asyncSocket = new Thread(new TCPReceiveTask(this));
			asyncSocket.start();
		}
	}

	@Override
	public void disconnect() {
		super.disconnect();

		Log.d("TCPSocket Disconnecting!");

		closeInputStream();
		closeOutputStream();

		// Socket close and reader interrupt run on a separate thread, so they may finish after
		// disconnect returns and after the handler message below is sent.
		new Thread(new Runnable() {

			@Override
			public void run() {
				closeSocket();

				if (asyncSocket != null && asyncSocket.isAlive())
					asyncSocket.interrupt();
			}
		}).start();

		getHandler().sendEmptyMessage(7);
	}

	final void closeSocket() {
		if (socket != null && !socket.isClosed())
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		// Cleared even when close threw, so a later connect starts from no socket.
		socket = null;
	}

	private void closeInputStream() {
		if (in != null) {

			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			in = null;
		}
	}

	private void closeOutputStream() {
		if (out != null) {

			try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			out = null;
		}
	}

	static class SendMessageTask implements Runnable {

		private final byte[] mMessage;
		final SocketTCP tcp;

		SendMessageTask(SocketTCP tcp, byte[] message) {
			this.tcp = tcp;
			mMessage = message;
		}

		@Override
		public void run() {
			try {
				// A missing stream, as after disconnect, or an empty message makes the send a
				// silent no-op.
				if (tcp.out != null && mMessage.length > 0) {
					DataOutputStream dout = new DataOutputStream(tcp.out);
					dout.write(mMessage);
					dout.flush();
				}
			} catch (NullPointerException | IOException e) {
				// Any write failure tears down the whole connection, not just this message.
				tcp.disconnect();
			}
		}

	}

	@Override
	public final void sendData(byte[] data) {
		// Each send gets its own thread, so two sends made back to back have no guaranteed order
		// on the wire.
		Thread t = new Thread(new SendMessageTask(this, data));
		t.start();

	}

	static class TCPReceiveTask implements Runnable {
		private final Handler handler;
		final SocketTCP tcp;

		TCPReceiveTask(SocketTCP tcp) {
			this.tcp = tcp;
			// The handler is read once here, so it is fixed for the life of this reader.
			handler = tcp.getHandler();
		}

		public void publishMessage(byte[] message, String ip, int port) {
			Message msg = Handler.obtainMessage();

			msg.what = 4;
			msg.obj = message;
			msg.extra0 = ip;
			msg.extra1 = port;
			handler.sendMessage(msg);
		}

		public void publishConnected() {
			handler.sendEmptyMessage(6);
		}

		public void publishConnecting() {
			handler.sendEmptyMessage(5);
		}

		/**
		 * Loops until len bytes arrive or the stream ends; returns -1 only when the stream ends
		 * before any byte, otherwise the count read, e.g. len 5 with 3 bytes then end of stream
		 * gives 3.
		 */
		private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
			int total = 0;
			while (total < len) {
				int n = in.read(b, off + total, len - total);
				if (n < 0)
					return total == 0 ? -1 : total;
				total += n;
			}
			return total;
		}

		@Override
		public void run() {
			// Clears any socket left from an earlier run before connecting.
			tcp.socket = null;
			try {

				boolean connected = false;
				InetAddress add = InetAddress.getByName(tcp.getIpAddress());
				int port = tcp.getPort();

				publishConnecting();

				try {
					tcp.socket = tcp.createSocket(add, port);

					tcp.out = tcp.socket.getOutputStream();
					tcp.in = tcp.socket.getInputStream();
					if (tcp.out != null && tcp.in != null) {
						connected = true;
					} else {
						tcp.socket.close();
					}

				} catch (Exception e) {
					Log.w(e, "TCP Connection Failed.");
				}

				// On failure the monitor flag is cleared, so the read loop is skipped and the task
				// falls through to disconnect.
				if (connected) {
					tcp.setSocketMonitorRunning(true);
					publishConnected();
				}
				else
					tcp.setSocketMonitorRunning(false);

				// Starts at 300 bytes and, once grown for a larger frame, keeps that size for
				// later frames.
				byte[] buffer = new byte[300];
				String ip = add.getHostAddress();
				int retries = 1;
				while (tcp.isSocketMonitorRunning()) {
					try {
						int readCount = readFully(tcp.in, buffer, 0, 2);
						if (readCount == 2) {
							// Little-endian length prefix covering the whole message
							int length = ((buffer[1] & 0xFF) << 8) | (buffer[0] & 0xFF);
							// A length under 2 cannot cover its own prefix, so only those 2 bytes
							// are consumed and reading resumes at the next pair.
							if (length < 2) {
								retries = 1;
								continue;
							}
							// Example: prefix bytes 0x2D 0x01 give 0x012D = 301, which exceeds 300
							// and grows the buffer to 301.
							if (length > buffer.length)
								buffer = Arrays.copyOf(buffer, length);
							int readLength = readFully(tcp.in, buffer, 2, (length - 2));
							// A frame cut short by end of stream is dropped; the next prefix read
							// then returns -1 and disconnects.
							if (readLength == length - 2) {
								// The published message keeps its 2-byte prefix at offsets 0 and
								// 1.
								byte[] msg = Arrays.copyOfRange(buffer, 0, length);
								publishMessage(msg, ip, port);
							}
							retries = 1;
						} else if (readCount < 0) {
							Log.d("TCP Socket has been closed.");
							tcp.disconnect();
							return;
						}
					} catch (SSLException e) {
						// retries is reset to 1 after each frame, so one SSLException in a row is
						// tolerated and a second is rethrown to the outer catch.
						if (retries == 0) {
							throw e;
						}
						retries--;
					}
				}

			} catch (Exception e) {
				Object l[] = { tcp.getIpAddress(), tcp.getPort(), e.getMessage() };
				Log.d("TCP Socket has been closed, Host: %s, Port: %d, Exception: %s", l);
			}
			// Reached both after an exception and when the monitor flag stops the loop.
			tcp.disconnect();
		}

	}

}
