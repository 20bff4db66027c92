package com.zentaria.ipdoor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A SIP device for a test, speaking the engine stand-in's text protocol on 127.0.0.1:port. */
public class SipPeer {
	private final DatagramSocket socket;
	public final List<String> received = new CopyOnWriteArrayList<>();
	private volatile SocketAddress peer;
	private volatile String callId;

	public SipPeer(int port) throws Exception {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(() -> {
			byte[] b = new byte[65535];
			while (!socket.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(b, b.length);
					socket.receive(p);
					String m = new String(p.getData(), 0, p.getLength(), "UTF-8");
					received.add(m);
					peer = p.getSocketAddress();
					String[] w = m.split(" ");
					if (w[0].equals("INVITE")) {
						callId = w[1];
						send("RINGING " + callId);
					}
				} catch (Exception e) {
					// closed
				}
			}
		}, "test sip peer");
		t.setDaemon(true);
		t.start();
	}

	public boolean invited() {
		return callId != null;
	}

	/** Answers, declines or hangs up the call it was offered; or sends DTMF. */
	public void send(String verbAndArgs) throws Exception {
		byte[] b = verbAndArgs.getBytes("UTF-8");
		socket.send(new DatagramPacket(b, b.length, peer));
	}

	public void answer() throws Exception {
		send("ACCEPT " + callId);
	}

	public void decline() throws Exception {
		send("DECLINE " + callId);
	}

	/** Calls the device whose engine listens on 127.0.0.1:port, repeating the INVITE until it answers, as SIP over UDP does. */
	public void call(int port, String from) throws Exception {
		peer = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		String id = callId = "c" + System.nanoTime();
		Thread t = new Thread(() -> {
			try {
				for (long wait = 500; wait < 8000 && received.stream().noneMatch(m -> m.contains(id)); wait *= 2) {
					send("INVITE " + id + " " + from);
					Thread.sleep(wait);
				}
			} catch (Exception e) {
				// closed
			}
		}, "test sip retransmission");
		t.setDaemon(true);
		t.start();
	}

	public void hangUp() throws Exception {
		send("BYE " + callId);
	}

	public void dtmf(char c) throws Exception {
		send("DTMF " + callId + " " + c);
	}

	public void close() {
		socket.close();
	}
}
