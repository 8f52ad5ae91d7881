package com.obdera.encode;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * Stand-in for the maker's local decrypting stream proxy (com.obdera.encode, native, not served by
 * any registry). Like the real one it serves http://127.0.0.1:11211/ssec/... from the origin's
 * /sec/... (a Range asked for is passed on); as its Encode knows no cipher, it relays the stream as
 * it comes. One proxy per process, on its fixed port.
 */
public class EncodeProxy {
	private static final int PORT = 11211;
	private static ServerSocket server;
	private static volatile String host;
	private boolean proxyMode;

	public EncodeProxy(Context context) {
	}

	public void setProxyMode(boolean proxyMode) {
		this.proxyMode = proxyMode;
	}

	public void setHost(String host) {
		EncodeProxy.host = host;
	}

	public void start() {
		synchronized (EncodeProxy.class) {
			if (server != null) {
				return;
			}
			try {
				server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				return;
			}
			final ServerSocket listening = server;
			Thread accept = new Thread("EncodeProxy") {
				@Override
				public void run() {
					while (true) {
						final Socket client;
						try {
							client = listening.accept();
						} catch (IOException e) {
							return;// stop()
						}
						Thread relay = new Thread("EncodeProxy-relay") {
							@Override
							public void run() {
								relay(client);
							}
						};
						relay.setDaemon(true);
						relay.start();
					}
				}
			};
			accept.setDaemon(true);
			accept.start();
		}
	}

	public void stop() {
		synchronized (EncodeProxy.class) {
			if (server != null) {
				try {
					server.close();
				} catch (IOException ignored) {
				}
				server = null;
			}
		}
	}

	/** One request "GET /ssec/x": the answer of http://host/sec/x, its status, body headers and body. */
	private static void relay(Socket client) {
		try {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0;) {
				head.append((char) c);
			}
			String[] lines = head.toString().split("\r\n");
			String[] request = lines[0].split(" ");
			HttpURLConnection origin = (HttpURLConnection) new URL("http://" + host
					+ request[1].replaceFirst("^/ssec/", "/sec/")).openConnection();
			origin.setRequestMethod(request[0]);
			for (String line : lines) {
				if (line.regionMatches(true, 0, "Range:", 0, 6)) {
					origin.setRequestProperty("Range", line.substring(6).trim());
				}
			}
			int status = origin.getResponseCode();
			StringBuilder answer = new StringBuilder("HTTP/1.1 " + status + " " + origin.getResponseMessage() + "\r\n");
			for (String name : new String[] { "Content-Type", "Content-Length", "Content-Range", "Accept-Ranges" }) {
				if (origin.getHeaderField(name) != null) {
					answer.append(name).append(": ").append(origin.getHeaderField(name)).append("\r\n");
				}
			}
			OutputStream out = client.getOutputStream();
			out.write(answer.append("Connection: close\r\n\r\n").toString().getBytes("ISO-8859-1"));
			InputStream body = status < 400 ? origin.getInputStream() : origin.getErrorStream();
			byte[] buf = new byte[8192];
			for (int n; body != null && (n = body.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.flush();
		} catch (IOException | RuntimeException e) {
			// the player sees the connection close
		} finally {
			try {
				client.close();
			} catch (IOException ignored) {
			}
		}
	}
}
