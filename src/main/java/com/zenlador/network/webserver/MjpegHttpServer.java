/*
 * Serves MJPEG over HTTP using JPEG frames that arrive as UDP datagrams. Each VideoStream thread
 * reads datagrams on its port and puts every frame into the queue of each registered consumer.
 * serve maps the last path segment of a request to a feed. A known feed gets a new queue and a
 * VideoWebClient thread, which writes the HTTP header once and then sends each frame as a
 * multipart part. An unknown feed gets an HTML page with one image per feed. stop terminates all
 * client threads before the feed threads.
 */
package com.zenlador.network.webserver;

import android.util.Log;

import com.zenlador.network.AndroidNetworkFactory;
import com.zenlador.network.DatagramConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MjpegHttpServer extends NanoHTTPD {

	public static final String TAG = "MjpegHttpServer";
	private static final String DEFAULT_FEED_NAME = "ipdoor.mjpg";

	/**
	 * Keyed by feed name, which is the last path segment a client requests.
	 */
	public HashMap<String, VideoStream> videoFeeds = new HashMap<String, VideoStream>();
	public HashMap<String, VideoWebClient> clients = new HashMap<String, VideoWebClient>();

	public MjpegHttpServer(int port) {
		super(port);
		try {
			Log.i(TAG, "Starting video streamer");
			// The UDP port is fixed, and the port argument only goes to NanoHTTPD. If the bind
			// fails, the error is logged and videoFeeds stays empty, so serve answers with the
			// no-feed page.
			VideoStream stream = new VideoStream(10042);
			stream.start();
			videoFeeds.put(DEFAULT_FEED_NAME, stream);
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}
	}

	public MjpegHttpServer(int port, String feedName) {
		super(port);
		try {
			Log.i(TAG, "Starting video streamer feed:" + feedName);
			VideoStream stream = new VideoStream(10042);
			stream.start();
			videoFeeds.put(feedName, stream);
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}
	}

	@Override
	public Response serve(String uri, String method, Properties header,
			Properties parms, Socket socket) {
		Log.i(TAG, method + " '" + uri + "' ");

		String value;
		Enumeration<?> e = header.propertyNames();
		while (e.hasMoreElements()) {
			value = (String) e.nextElement();
			Log.i(TAG, "  HDR: '" + value + "' = '" + header.getProperty(value)
					+ "'");
		}
		e = parms.propertyNames();
		while (e.hasMoreElements()) {
			value = (String) e.nextElement();
			Log.i(TAG, "  PRM: '" + value + "' = '" + parms.getProperty(value)
					+ "'");
		}

		String feed = null;
		// The feed name is the text after the last slash: '/cam/ipdoor.mjpg' gives 'ipdoor.mjpg',
		// '/' gives an empty name, and a URI without a slash leaves feed null. Any name not in
		// videoFeeds, null included, leads to the index page.
		int pos0 = uri.lastIndexOf("/");
		if (pos0 != -1) {
			feed = uri.substring(pos0 + 1);
		}

		Log.i(TAG, "asking feed:" + feed);
		if (!videoFeeds.containsKey(feed)) {
			StringBuffer response = new StringBuffer(
					String.format("<html><body align=center><br/>"));

			// Each feed is listed as an img whose relative src is its name, so the browser
			// requests the feed back through serve.
			for (Map.Entry<String, VideoStream> o : videoFeeds.entrySet()) {
				response.append(String.format("<img src=\"%s\" /><br/>",
						(String) o.getKey()));
				Log.i(TAG, (String) o.getKey());
			}

			if (videoFeeds.size() == 0) {
				response.append("no video feed exist - try attaching a VideoSource to the VideoStreamer");
			}
			response.append("</body></html>");
			return new Response("200 OK", "text/html", response.toString());
		}

		try {
			// A fresh unbounded queue per request means each client receives every frame produced
			// after it connects.
			BlockingQueue<SerializableImage> queue = new LinkedBlockingQueue<SerializableImage>();
			VideoStream stream = videoFeeds.get(feed);
			stream.addConsumer(queue);
			VideoWebClient client = new VideoWebClient(queue, feed, socket);
			client.start();
			// Keyed by feed name and thread id, so each client of the same feed has its own entry.
			clients.put(feed + "#" + client.getId(), client);
		} catch (IOException e1) {
			Log.e(TAG, "", e1);
		}

		// The client thread now owns the socket and writes the whole response itself, so no
		// Response object is built here.
		return null;
	}

	@Override
	public void stop() {
		Log.i(TAG, "stopping clients & feeds threads...");
		Iterator<Map.Entry<String, VideoWebClient>> it = this.clients.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, VideoWebClient> pair = (Map.Entry<String, VideoWebClient>) it
					.next();
			// terminate interrupts and joins each client, so this blocks until every client thread
			// has exited.
			pair.getValue().terminate();
		}
		Iterator<Map.Entry<String, VideoStream>> it1 = this.videoFeeds.entrySet()
				.iterator();
		while (it1.hasNext()) {
			Map.Entry<String, VideoStream> pair = (Map.Entry<String, VideoStream>) it1
					.next();
			// Closing each feed's socket unblocks its pending receive before the join.
			pair.getValue().terminate();
		}
		Log.i(TAG, "clients & feeds threads stopped!");
		super.stop();
	}

	//
	// VideoStream feed
	//
	public class VideoStream extends Thread {
		/**
		 * These are the consumer queues, not the outer map of the same name, and they are guarded
		 * by this thread object's lock.
		 */
		ArrayList<BlockingQueue<SerializableImage>> videoFeeds;

		int port;
		int frameIndex = 0;
		DatagramConnection datagramConnection = null;
		private boolean running = true;
		/**
		 * Datagram buffer size; larger datagrams are cut to this size.
		 */
		private int bufferSize = 64000;

		VideoStream(int port) throws IOException {
			this.port = port;
			videoFeeds = new ArrayList<BlockingQueue<SerializableImage>>();

			AndroidNetworkFactory af = new AndroidNetworkFactory();

			datagramConnection = af.createDatagramConnection();
			datagramConnection.open(this.port);
			Log.i(TAG, "UDP stream receiver created on port " + port);
		}

		public synchronized void addConsumer(
				BlockingQueue<SerializableImage> queue) {
			videoFeeds.add(queue);
		}

		public synchronized void delConsumer(
				BlockingQueue<SerializableImage> queue) {
			videoFeeds.remove(queue);
		}

		/**
		 * Closing the socket makes a blocked receive throw, so run sees running false and exits,
		 * letting join return. join waits on this thread, which releases the lock taken here. Any
		 * exception is swallowed.
		 */
		public synchronized void terminate() {
			running = false;
			try {
				if (this.datagramConnection != null)
					this.datagramConnection.close();
				this.join();
			} catch (Exception e) {

			}

		}

		@Override
		public void run() {
			SerializableImage frame;
			byte data[];
			while (running) {
				try {
					data = this.datagramConnection.receive(this.bufferSize);

					// Each datagram is taken as one whole frame, numbered by a counter that only
					// this thread increments.
					frame = new SerializableImage(data, TAG, frameIndex++);
					// Locked so that consumers cannot be added or removed during the iteration.
					synchronized (this) {
						for (Iterator<BlockingQueue<SerializableImage>> qit = videoFeeds.iterator(); qit.hasNext();) {
							BlockingQueue<SerializableImage> videoFeed = qit.next();
							try {
								// The queues are unbounded, so put does not block. An interrupt
								// drops only that consumer instead of stopping the feed.
								videoFeed.put(frame);
							} catch (InterruptedException ie) {
								qit.remove();
								Log.e(TAG, "remove queue", ie);
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "", e);
					Log.e(TAG, "closing all http/mjpg connections...");
					for (BlockingQueue<SerializableImage> videoFeed : videoFeeds) {
						while (!videoFeed.isEmpty()) {
							videoFeed.remove();
						}
					}
				}

			}
			Log.i(TAG, "UDP streamer thread terminate");
		}
	}

	public class Connection {
		Socket socket;
		OutputStream os;
		/**
		 * Set once the HTTP response header has been written to this socket.
		 */
		boolean initialized = false;

		public Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.os = socket.getOutputStream();
		}

		public void close() {
			try {
				this.socket.close();
				this.socket = null;
			} catch (IOException e) {
			}
		}
	}

	//
	// Mjpeg feed - Http web client
	//
	public class VideoWebClient extends Thread {
		/**
		 * Only the constructor adds to this list, so it holds a single connection.
		 */
		ArrayList<Connection> connections;
		BlockingQueue<SerializableImage> videoFeed;
		String feed;
		private boolean running = true;

		VideoWebClient(BlockingQueue<SerializableImage> videoFeed, String feed,
				Socket socket) throws IOException {
			super(String.format("stream_%s", feed));
			this.connections = new ArrayList<Connection>();
			this.videoFeed = videoFeed;
			this.feed = feed;
			this.connections.add(new Connection(socket));
		}

		public void terminate() {
			running = false;
			// The interrupt wakes a thread blocked in take. The resulting InterruptedException
			// ends the loop through the outer catch.
			this.interrupt();
			try {
				this.join();
			} catch (InterruptedException e) {

			}
		}

		@Override
		public void run() {

			SerializableImage frame;
			byte data[];
			try {
				while (running) {
					frame = videoFeed.take();
					for (Iterator<Connection> iterator = this.connections
							.iterator(); iterator.hasNext();) {
						Connection c = iterator.next();
						try {
							// The header is written lazily with the first frame, so a client
							// receives nothing until a frame arrives.
							if (!c.initialized) {
								c.os.write(("HTTP/1.0 200 OK\r\n"
										+ "Server: Zentaria\r\n"
										+ "Connection: close\r\n"
										+ "Max-Age: 0\r\n"
										+ "Expires: Thu, 01 Dec 1994 16:00:00 GMT\r\n"
										+ "Cache-Control: no-cache\r\n"
										+ "Pragma: no-cache\r\n"
										+ "Content-Type: multipart/x-mixed-replace; boundary=--BoundaryString\r\n\r\n")
										.getBytes());
								c.initialized = true;
							}
							data = frame.getBytes();
							// Each frame becomes one multipart part carrying its exact byte
							// length, followed by a blank line.
							c.os
									.write(("--BoundaryString\r\n"
											+ "Content-type: image/jpg\r\n"
											+ "Content-Length: " + data.length + "\r\n\r\n")
											.getBytes());
							c.os.write(data);
							c.os.write("\r\n\r\n".getBytes());
							c.os.flush();
						} catch (Exception e) {
							Log.e(TAG, "", e);
							Log.i(TAG, "removing socket");
							iterator.remove();
							c.close();
							// Rethrowing ends the whole thread on the first failed write.
							throw e;
						}
					}
				}
			} catch (Exception e) {
				// videoFeeds here is the outer map of feeds. Unregistering stops the producer from
				// filling a queue that no thread reads any more.
				VideoStream stream = videoFeeds.get(feed);
				if (stream != null) {
					stream.delConsumer(videoFeed);
					Log.i(TAG, "remove myself from producer");
				}
			}
		}
	}

	/**
	 * Starts a server on HTTP port 9090 with the default feed.
	 */
	public static void main(String[] args) {
		try {
			MjpegHttpServer server = new MjpegHttpServer(9090);
			server.start();
			Log.i(TAG, "here");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

}
