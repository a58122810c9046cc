package org.bradelor.utils.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketProxyTest {

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private static Socket connect(int port) throws Exception {
		// the proxy binds in its own thread: retry until it listens
		for (int i = 0; ; i++) {
			try {
				Socket s = new Socket();
				// a small window: a client that reads slowly soon fills it
				s.setReceiveBufferSize(4096);
				s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
				return s;
			} catch (java.net.ConnectException e) {
				if (i > 50) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	@Test
	public void forwardsBothWays() throws Exception {
		// the destination answers each line it reads in upper case
		final ServerSocket dest = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread echo = new Thread() {
			public void run() {
				try (Socket s = dest.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					int c;
					while ((c = in.read()) != -1) {
						out.write(Character.toUpperCase((char) c));
						if (c == '\n') {
							out.flush();
						}
					}
				} catch (Exception e) {
					// the test fails on the client side
				}
			}
		};
		echo.setDaemon(true);
		echo.start();

		int port = freePort();
		new SocketProxy(port, "127.0.0.1", dest.getLocalPort());

		try (Socket client = connect(port)) {
			client.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();

			out.write("hello gateway\n".getBytes("US-ASCII"));
			out.flush();
			byte[] got = new byte[14];
			in.readFully(got);
			assertEquals("HELLO GATEWAY\n", new String(got, "US-ASCII"));

			out.write("again\n".getBytes("US-ASCII"));
			out.flush();
			got = new byte[6];
			in.readFully(got);
			assertEquals("AGAIN\n", new String(got, "US-ASCII"));
		}
		dest.close();
	}

	@Test
	public void longReplyArrivesWholeThenTheEndOfStream() throws Exception {
		// the destination sends 4 MB while the client waits, then closes
		final byte[] reply = new byte[4 * 1024 * 1024];
		for (int i = 0; i < reply.length; i++) {
			reply[i] = (byte) (i % 251);
		}
		final ServerSocket dest = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread sender = new Thread() {
			public void run() {
				try (Socket s = dest.accept()) {
					s.getInputStream().read();
					s.getOutputStream().write(reply);
				} catch (Exception e) {
					// the test fails on the client side
				}
			}
		};
		sender.setDaemon(true);
		sender.start();

		int port = freePort();
		new SocketProxy(port, "127.0.0.1", dest.getLocalPort());

		try (Socket client = connect(port)) {
			client.setSoTimeout(5000);
			// the proxy connects to the destination on the client's first data
			client.getOutputStream().write('\n');
			Thread.sleep(500);
			DataInputStream in = new DataInputStream(client.getInputStream());
			byte[] got = new byte[reply.length];
			in.readFully(got);
			assertArrayEquals(reply, got);
			assertEquals(-1, in.read());
		}
		dest.close();
	}
}
