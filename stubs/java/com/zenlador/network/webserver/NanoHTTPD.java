/*
 * Stand-in for the small embedded HTTP server that the streaming library was built on (an old
 * NanoHTTPD-style API that no served release has). Written here from its one caller,
 * MjpegHttpServer: it parses a request, hands it to serve(), writes the Response it returns, and
 * leaves the socket open to the caller when serve() returns null.
 */
package com.zenlador.network.webserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class NanoHTTPD {
	private final int port;
	private ServerSocket serverSocket;
	private Thread thread;

	public NanoHTTPD(int port) {
		this.port = port;
	}

	public abstract Response serve(String uri, String method, Properties header, Properties parms, Socket socket);

	public void start() throws IOException {
		serverSocket = new ServerSocket(port);
		thread = new Thread("NanoHTTPD:" + port) {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket s = serverSocket.accept();
						new Thread("NanoHTTPD session") {
							public void run() {
								session(s);
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		try {
			if (serverSocket != null)
				serverSocket.close();
			if (thread != null)
				thread.join();
		} catch (Exception e) {
			// stopping anyway
		}
	}

	private void session(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String line = in.readLine();
			if (line == null) {
				socket.close();
				return;
			}
			StringTokenizer st = new StringTokenizer(line);
			String method = st.nextToken();
			String uri = st.hasMoreTokens() ? st.nextToken() : "/";
			Properties parms = new Properties();
			int q = uri.indexOf('?');
			if (q >= 0) {
				for (String kv : uri.substring(q + 1).split("&")) {
					int e = kv.indexOf('=');
					if (e > 0)
						parms.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
				}
				uri = uri.substring(0, q);
			}
			uri = URLDecoder.decode(uri, "UTF-8");
			Properties header = new Properties();
			while ((line = in.readLine()) != null && line.length() > 0) {
				int c = line.indexOf(':');
				if (c > 0)
					header.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
			}
			Response r = serve(uri, method, header, parms, socket);
			if (r != null) {
				OutputStream out = socket.getOutputStream();
				byte[] body = r.text.getBytes("UTF-8");
				out.write(("HTTP/1.0 " + r.status + "\r\nContent-Type: " + r.mimeType + "\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(body);
				out.flush();
				socket.close();
			}
		} catch (Exception e) {
			try {
				socket.close();
			} catch (IOException e2) {
				// already gone
			}
		}
	}

	public class Response {
		public String status;
		public String mimeType;
		public String text;

		public Response(String status, String mimeType, String text) {
			this.status = status;
			this.mimeType = mimeType;
			this.text = text;
		}
	}
}
