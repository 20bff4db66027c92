/*
 * Stand-in for the SIP/media engine (liblinphone), which is native code that can't be had here.
 * It keeps calls, proxy configs and credentials in memory and signals between instances with a
 * plain text protocol of its own, one datagram a message, over UDP on the SIP port the app
 * configures:
 *
 *   INVITE <call-id> <from-uri> [<to-uri> [<display name, URL-encoded>]]
 *   RINGING|ACCEPT|DECLINE|BYE|PAUSE|RESUME <call-id>
 *   DTMF <call-id> <digit>
 *   REFER <call-id> <refer-to-uri>
 *   MESSAGE <call-id> <content-type>, a newline, then the body
 *
 * so a door station and a monitor call each other, and a person can offer an incoming call with
 * one datagram (e.g. "INVITE c1 sip:visitor@127.0.0.1"). Every state change reaches the listener,
 * in order, on the core's own event thread, as the engine's would. Media (audio, video, early
 * video, recording and playback) is not rebuilt: a file played into a call completes after its
 * length. There is no SIP server here: registration is tried and reported as failed.
 */
package org.linphone.core;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class SimpleCore implements LinphoneCore {
	private static final String TAG = "SimpleCore";
	/** an invite nobody answers fails after this long */
	private static final int INVITE_TIMEOUT_MS = 5000;

	private final LinphoneCoreListener listener;
	private final ExecutorService events = Executors.newSingleThreadExecutor();
	private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
	private final List<Call> calls = new CopyOnWriteArrayList<Call>();
	private final List<ProxyConfig> proxies = new CopyOnWriteArrayList<ProxyConfig>();
	private final Map<String, String> config = new HashMap<String, String>();
	private final Transports transports = new Transports();
	private DatagramSocket socket;
	private String contact = "";
	private boolean micMuted;
	private boolean useFiles;
	private Object videoWindow;
	private String playFile;
	private ScheduledFuture<?> playTimer;
	private String earlyVideoAddress;
	private int earlyVideoPort;
	private volatile String sipMessage;
	private volatile boolean destroyed;

	SimpleCore(LinphoneCoreListener listener) {
		this.listener = listener;
		transports.udp = 5060;
		bind();
	}

	// ---- the wire

	private synchronized int bind() {
		if (socket != null)
			socket.close();
		socket = null;
		int port = transports.udp != 0 ? transports.udp : transports.tcp != 0 ? transports.tcp : transports.tls;
		try {
			final DatagramSocket s = new DatagramSocket(port);
			socket = s;
			Thread t = new Thread("SimpleCore:" + port) {
				public void run() {
					receive(s);
				}
			};
			t.setDaemon(true);
			t.start();
			return 0;
		} catch (Exception e) {
			Log.e(TAG, "SIP port " + port + ": " + e);
			return -1;
		}
	}

	private void receive(DatagramSocket s) {
		byte[] buf = new byte[65535];
		while (!s.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				s.receive(p);
				handle(new String(p.getData(), 0, p.getLength(), "UTF-8"), (InetSocketAddress) p.getSocketAddress());
			} catch (Exception e) {
				if (!s.isClosed())
					Log.w(TAG, "bad datagram: " + e);
			}
		}
	}

	private void send(InetSocketAddress to, String message) {
		DatagramSocket s = socket;
		if (s == null || to == null)
			return;
		try {
			byte[] b = message.getBytes("UTF-8");
			s.send(new DatagramPacket(b, b.length, to));
		} catch (Exception e) {
			Log.w(TAG, "sending to " + to + ": " + e);
		}
	}

	/** A message, in turn with the calls this side starts (an answer never comes before its invite). */
	private synchronized void handle(String message, InetSocketAddress from) throws Exception {
		String body = null;
		int nl = message.indexOf('\n');
		if (nl >= 0) {
			body = message.substring(nl + 1);
			message = message.substring(0, nl);
		}
		String[] w = message.trim().split(" ");
		if (w.length < 2)
			return;
		String verb = w[0];
		Call call = find(w[1]);
		if (verb.equals("INVITE") && w.length >= 3) {
			if (call != null)
				return; // a repeat
			Address remote = new Address(w[2]);
			if (w.length >= 5)
				remote.display = URLDecoder.decode(w[4], "UTF-8");
			call = new Call(w[1], CallDirection.Incoming, remote, from);
			calls.add(call);
			send(from, "RINGING " + call.id);
			state(call, LinphoneCall.State.IncomingReceived, "Incoming call");
			return;
		}
		if (call == null)
			return;
		call.peer = from;
		if (verb.equals("RINGING")) {
			if (call.state == LinphoneCall.State.OutgoingProgress)
				state(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
		} else if (verb.equals("ACCEPT")) {
			state(call, LinphoneCall.State.Connected, "Connected");
			state(call, LinphoneCall.State.StreamsRunning, "Streams running");
		} else if (verb.equals("DECLINE")) {
			end(call, LinphoneCall.State.Error, "Call declined");
		} else if (verb.equals("BYE")) {
			end(call, LinphoneCall.State.CallEnd, "Call terminated");
		} else if (verb.equals("PAUSE")) {
			state(call, LinphoneCall.State.PausedByRemote, "Call paused by remote");
		} else if (verb.equals("RESUME")) {
			state(call, LinphoneCall.State.StreamsRunning, "Streams running");
		} else if (verb.equals("DTMF") && w.length >= 3) {
			final Call c = call;
			final int digit = w[2].charAt(0);
			events.execute(new Runnable() {
				public void run() {
					listener.dtmfReceived(SimpleCore.this, c, digit);
				}
			});
		} else if (verb.equals("MESSAGE")) {
			sipMessage = body;
			events.execute(new Runnable() {
				public void run() {
					listener.sipMessageReceived(SimpleCore.this);
				}
			});
		} else if (verb.equals("REFER") && w.length >= 3) {
			state(call, LinphoneCall.State.Refered, "Refered to " + w[2]);
			end(call, LinphoneCall.State.CallEnd, "Call transferred");
			invite(new Address(w[2]));
		}
	}

	private Call find(String id) {
		for (Call c : calls)
			if (c.id.equals(id))
				return c;
		return null;
	}

	/** Sets the state now and tells the listener on the event thread. */
	private void state(final Call call, final LinphoneCall.State state, final String message) {
		call.state = state;
		events.execute(new Runnable() {
			public void run() {
				listener.callState(SimpleCore.this, call, state, message);
			}
		});
	}

	/** The call leaves the list before its end is told, then it is released. */
	private void end(Call call, LinphoneCall.State state, String message) {
		if (!calls.remove(call))
			return;
		if (call.timeout != null)
			call.timeout.cancel(false);
		state(call, state, message);
		state(call, LinphoneCall.State.CallReleased, "Call released");
	}

	private String myUri() {
		Address me = new Address(contact);
		if (me.user == null) {
			me.user = "ipdoor";
			me.host = localAddress();
		}
		return "sip:" + me.user + "@" + me.host;
	}

	private static String localAddress() {
		try {
			for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress a : Collections.list(i.getInetAddresses()))
					if (!a.isLoopbackAddress() && a.getAddress().length == 4)
						return a.getHostAddress();
		} catch (Exception e) {
			Log.w(TAG, "no address: " + e);
		}
		return "127.0.0.1";
	}

	private synchronized Call invite(Address to) {
		final Call call = new Call(UUID.randomUUID().toString(), CallDirection.Outgoing, to,
				new InetSocketAddress(to.host, to.port > 0 ? to.port : 5060));
		calls.add(call);
		state(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
		state(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
		String display = new Address(contact).display;
		try {
			send(call.peer, "INVITE " + call.id + " " + myUri() + " " + to.uri()
					+ (display == null ? "" : " " + URLEncoder.encode(display, "UTF-8")));
		} catch (Exception e) {
			Log.w(TAG, "invite: " + e);
		}
		call.timeout = timers.schedule(new Runnable() {
			public void run() {
				synchronized (SimpleCore.this) {
					if (call.state == LinphoneCall.State.OutgoingProgress)
						end(call, LinphoneCall.State.Error, "Not reachable");
				}
			}
		}, INVITE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		return call;
	}

	// ---- calls

	public LinphoneCallParams createDefaultCallParameters() {
		return new LinphoneCallParams() {
			public void setVideoEnabled(boolean enabled) {
			}

			public void setAudioBandwidth(int kbps) {
			}
		};
	}

	public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
		Address a = new Address(url);
		if (a.user == null || a.host == null)
			throw new LinphoneCoreException("not a SIP address: " + url);
		return a;
	}

	public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
		if (destroyed)
			throw new LinphoneCoreException("core destroyed");
		return invite((Address) to);
	}

	public void acceptCallWithParams(LinphoneCall lcall, LinphoneCallParams params) throws LinphoneCoreException {
		Call call = (Call) lcall;
		if (!calls.contains(call) || call.state != LinphoneCall.State.IncomingReceived)
			throw new LinphoneCoreException("no incoming call to accept");
		send(call.peer, "ACCEPT " + call.id);
		state(call, LinphoneCall.State.Connected, "Connected");
		state(call, LinphoneCall.State.StreamsRunning, "Streams running");
	}

	public int getCallsNb() {
		return calls.size();
	}

	public LinphoneCall getCurrentCall() {
		for (Call c : calls)
			if (c.state == LinphoneCall.State.StreamsRunning || c.state == LinphoneCall.State.Connected)
				return c;
		// A lone call that is still ringing is the current one too (the monitor forwards it).
		if (calls.size() == 1 && calls.get(0).state != LinphoneCall.State.Paused)
			return calls.get(0);
		return null;
	}

	public List<LinphoneCall> getCalls() {
		return new ArrayList<LinphoneCall>(calls);
	}

	public boolean isIncall() {
		return !calls.isEmpty();
	}

	public void terminateCall(LinphoneCall lcall) {
		Call call = (Call) lcall;
		if (call == null || !calls.contains(call))
			return;
		boolean refuse = call.direction == CallDirection.Incoming && call.state == LinphoneCall.State.IncomingReceived;
		send(call.peer, (refuse ? "DECLINE " : "BYE ") + call.id);
		end(call, LinphoneCall.State.CallEnd, "Call terminated");
	}

	public void terminateAllCalls() {
		for (Call c : calls)
			terminateCall(c);
	}

	public void pauseCall(LinphoneCall lcall) {
		Call call = (Call) lcall;
		if (!calls.contains(call))
			return;
		send(call.peer, "PAUSE " + call.id);
		state(call, LinphoneCall.State.Pausing, "Pausing call");
		state(call, LinphoneCall.State.Paused, "Call paused");
	}

	public void resumeCall(LinphoneCall lcall) {
		Call call = (Call) lcall;
		if (!calls.contains(call))
			return;
		for (Call other : calls) // one call is active: the one in progress is held
			if (other != call && (other.state == LinphoneCall.State.StreamsRunning || other.state == LinphoneCall.State.Connected))
				pauseCall(other);
		send(call.peer, "RESUME " + call.id);
		state(call, LinphoneCall.State.Resuming, "Resuming call");
		state(call, LinphoneCall.State.StreamsRunning, "Streams running");
	}

	public void transferCall(LinphoneCall lcall, String referTo) {
		Call call = (Call) lcall;
		if (!calls.contains(call))
			return;
		send(call.peer, "REFER " + call.id + " " + new Address(referTo).uri());
		end(call, LinphoneCall.State.CallEnd, "Call transferred");
	}

	public void transferCallToAnother(LinphoneCall lcall, LinphoneCall dest) {
		transferCall(lcall, ((Call) dest).remote.uri());
		terminateCall(dest);
	}

	public void updateCall(LinphoneCall call, LinphoneCallParams params) {
	}

	public void sendDtmf(char number) {
		Call call = (Call) getCurrentCall();
		if (call != null)
			send(call.peer, "DTMF " + call.id + " " + number);
	}

	public synchronized void muteMic(boolean muted) {
		micMuted = muted;
	}

	public synchronized boolean isMicMuted() {
		return micMuted;
	}

	// ---- media

	public synchronized void setVideoWindow(Object window) {
		videoWindow = window;
	}

	public void setPreviewWindow(Object window) {
	}

	public synchronized boolean isVideoWindowSet() {
		return videoWindow != null;
	}

	public void setDeviceRotation(int rotation) {
	}

	public void setVideoDevice(int id) {
	}

	public synchronized void useFiles(boolean use) {
		useFiles = use;
	}

	public synchronized void setPlayFile(String path) {
		playFile = path;
		if (path == null)
			stopPlaying();
	}

	public synchronized void restartStreams(LinphoneCall call) {
		if (useFiles && playFile != null)
			play(call, playFile, 0);
	}

	public synchronized void playback(LinphoneCall call, String path) {
		if (path == null)
			stopPlaying();
		else
			play(call, path, 1);
	}

	/** The file is not played: it completes after its length. */
	private void play(final LinphoneCall call, String path, final int type) {
		stopPlaying();
		playTimer = timers.schedule(new Runnable() {
			public void run() {
				listener.playCompleted(SimpleCore.this, call, type);
			}
		}, lengthMs(path), TimeUnit.MILLISECONDS);
	}

	private void stopPlaying() {
		if (playTimer != null)
			playTimer.cancel(false);
		playTimer = null;
	}

	/** A WAV file's length from its header; 3 s for anything else. */
	static long lengthMs(String path) {
		try {
			RandomAccessFile f = new RandomAccessFile(new File(path), "r");
			byte[] h = new byte[44];
			f.readFully(h);
			f.close();
			if (new String(h, 0, 4, "US-ASCII").equals("RIFF")) {
				long byteRate = (h[28] & 0xff) | (h[29] & 0xff) << 8 | (h[30] & 0xff) << 16 | (h[31] & 0xffL) << 24;
				long dataLength = (h[40] & 0xff) | (h[41] & 0xff) << 8 | (h[42] & 0xff) << 16 | (h[43] & 0xffL) << 24;
				if (byteRate > 0)
					return dataLength * 1000 / byteRate;
			}
		} catch (Exception e) {
			Log.w(TAG, "length of " + path + ": " + e);
		}
		return 3000;
	}

	public void soundConfigRefresh() {
	}

	public void setUploadBandwidth(int kbps) {
	}

	public void setDownloadBandwidth(int kbps) {
	}

	// ---- door intercom extensions

	public void setApplType(int type, int subType) {
	}

	public synchronized void setEarlyVideoAddress(String address) {
		earlyVideoAddress = address;
	}

	public synchronized void setEarlyVideoPort(int port) {
		earlyVideoPort = port;
	}

	/** The session description of the early video stream, once its address and port are set. */
	public synchronized String getEarlyVideoSDP() {
		if (earlyVideoAddress == null || earlyVideoPort <= 0)
			return null;
		return "v=0\r\no=- 0 0 IN IP4 " + earlyVideoAddress + "\r\ns=early video\r\nc=IN IP4 " + earlyVideoAddress
				+ "\r\nt=0 0\r\nm=video " + earlyVideoPort + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=recvonly\r\n";
	}

	public void restartEarlyVideoStream(LinphoneCall call) {
	}

	/** Sends a SIP message to the peer of the current call. */
	public void dataSipSend(String body, String contentType) {
		Call call = (Call) getCurrentCall();
		if (call != null)
			send(call.peer, "MESSAGE " + call.id + " " + contentType + "\n" + body);
	}

	public String getSipMessage() {
		return sipMessage;
	}

	public void enableDoubleReg(boolean enable) {
	}

	/** -2 no server given, -1 error, -3 no answer, 0 a STUN server answered (cone). */
	public int detectNatType(String stunServer) {
		if (stunServer == null || stunServer.trim().equals(""))
			return -2;
		DatagramSocket s = null;
		try {
			String host = stunServer.trim();
			int port = 3478;
			int colon = host.lastIndexOf(':');
			if (colon > 0) {
				port = Integer.parseInt(host.substring(colon + 1));
				host = host.substring(0, colon);
			}
			InetAddress address = InetAddress.getByName(host);
			byte[] request = new byte[20];
			request[1] = 1;                           // Binding Request
			request[4] = 0x21; request[5] = 0x12; request[6] = (byte) 0xa4; request[7] = 0x42;
			byte[] tx = new byte[12];
			new Random().nextBytes(tx);
			System.arraycopy(tx, 0, request, 8, 12);
			s = new DatagramSocket();
			s.setSoTimeout(2000);
			s.send(new DatagramPacket(request, request.length, address, port));
			byte[] answer = new byte[512];
			s.receive(new DatagramPacket(answer, answer.length));
			return answer[0] == 1 && answer[1] == 1 ? 0 : -1;
		} catch (java.net.SocketTimeoutException e) {
			return -3;
		} catch (Exception e) {
			return -1;
		} finally {
			if (s != null)
				s.close();
		}
	}

	public synchronized void configSetString(String section, String key, String value) {
		config.put(section + "/" + key, value);
	}

	public synchronized void configSetInt(String section, String key, int value) {
		config.put(section + "/" + key, String.valueOf(value));
	}

	public synchronized void configSetFloat(String section, String key, float value) {
		config.put(section + "/" + key, String.valueOf(value));
	}

	// ---- accounts and network

	public void clearProxyConfigs() {
		proxies.clear();
	}

	/** There is no SIP server here: a registration is tried, and reported failed when none answers. */
	public void addProxyConfig(LinphoneProxyConfig lcfg) throws LinphoneCoreException {
		final ProxyConfig cfg = (ProxyConfig) lcfg;
		proxies.add(cfg);
		if (!cfg.register)
			return;
		events.execute(new Runnable() {
			public void run() {
				listener.registrationState(SimpleCore.this, cfg, RegistrationState.RegistrationProgress, "Registration in progress");
			}
		});
		timers.schedule(new Runnable() {
			public void run() {
				String why;
				try {
					InetAddress.getByName(new Address(cfg.proxy).host);
					why = "No response from the SIP server";
				} catch (Exception e) {
					why = "SIP server not found";
				}
				listener.registrationState(SimpleCore.this, cfg, RegistrationState.RegistrationFailed, why);
			}
		}, 3, TimeUnit.SECONDS);
	}

	public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
	}

	public LinphoneProxyConfig[] getProxyConfigList() {
		return proxies.toArray(new LinphoneProxyConfig[0]);
	}

	public void addAuthInfo(LinphoneAuthInfo info) {
	}

	public void setStunServer(String server) {
	}

	public void setFirewallPolicy(FirewallPolicy policy) {
	}

	public synchronized void setPrimaryContact(String contact) {
		this.contact = contact == null ? "" : contact;
	}

	public void setNetworkReachable(boolean reachable) {
	}

	public synchronized Transports getSignalingTransportPorts() {
		return new Transports(transports);
	}

	public synchronized int setSignalingTransportPorts(Transports t) {
		transports.udp = t.udp;
		transports.tcp = t.tcp;
		transports.tls = t.tls;
		return bind();
	}

	public void destroy() {
		destroyed = true;
		terminateAllCalls();
		synchronized (this) {
			if (socket != null)
				socket.close();
			socket = null;
		}
		events.shutdown();
		timers.shutdownNow();
	}

	// ---- values

	/** A SIP address: [display name] <sip:user@host[:port]> */
	static class Address implements LinphoneAddress {
		String display;
		String user;
		String host;
		int port;
		private final String text;

		Address(String text) {
			this.text = text;
			String uri = text.trim();
			int lt = uri.indexOf('<');
			if (lt >= 0) {
				String d = uri.substring(0, lt).trim().replace("\"", "");
				display = d.length() > 0 ? d : null;
				uri = uri.substring(lt + 1, uri.indexOf('>') > lt ? uri.indexOf('>') : uri.length());
			}
			if (uri.startsWith("sips:"))
				uri = uri.substring(5);
			else if (uri.startsWith("sip:"))
				uri = uri.substring(4);
			int semi = uri.indexOf(';');
			if (semi >= 0)
				uri = uri.substring(0, semi);
			int at = uri.indexOf('@');
			if (at < 0)
				return;
			user = uri.substring(0, at);
			host = uri.substring(at + 1);
			int colon = host.indexOf(':');
			if (colon >= 0) {
				try {
					port = Integer.parseInt(host.substring(colon + 1));
				} catch (NumberFormatException e) {
					port = 0;
				}
				host = host.substring(0, colon);
			}
		}

		String uri() {
			return "sip:" + user + "@" + host + (port > 0 ? ":" + port : "");
		}

		public String getUserName() {
			return user;
		}

		public String getDisplayName() {
			return display;
		}

		public void setDisplayName(String name) {
			display = name;
		}

		public String asString() {
			return "sip:" + user + "@" + host;
		}

		public String asStringUriOnly() {
			return uri();
		}

		public String toString() {
			return display == null ? uri() : "\"" + display + "\" <" + uri() + ">";
		}
	}

	static class Call implements LinphoneCall {
		final String id;
		final CallDirection direction;
		final Address remote;
		volatile InetSocketAddress peer;
		volatile LinphoneCall.State state = LinphoneCall.State.Idle;
		ScheduledFuture<?> timeout;

		Call(String id, CallDirection direction, Address remote, InetSocketAddress peer) {
			this.id = id;
			this.direction = direction;
			this.remote = remote;
			this.peer = peer;
		}

		public LinphoneCall.State getState() {
			return state;
		}

		public LinphoneAddress getRemoteAddress() {
			return remote;
		}

		public CallDirection getDirection() {
			return direction;
		}

		/** no media, so no measurement */
		public float getCurrentQuality() {
			return -1;
		}

		public void processSDP() {
		}

		public void setVideoSendOnly(boolean sendOnly) {
		}

		public void setVideoFake(boolean fake) {
		}

		public String[] getConnectionData() {
			InetSocketAddress p = peer;
			return new String[] { p == null || p.getAddress() == null ? "" : p.getAddress().getHostAddress(), "", "" };
		}

		public void restartEarlyVideoStream() {
		}
	}

	static class ProxyConfig implements LinphoneProxyConfig {
		private String identity;
		final String proxy;
		final boolean register;

		ProxyConfig(String identity, String proxy, String route, boolean register) {
			this.identity = identity;
			this.proxy = proxy;
			this.register = register;
		}

		public void setIdentity(String identity) throws LinphoneCoreException {
			this.identity = identity;
		}

		public String getIdentity() {
			return identity;
		}

		public void setRoute(String route) {
		}

		public void setExpires(int seconds) {
		}

		public void setContactUriParameters(String params) {
		}
	}
}
