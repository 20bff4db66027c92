package com.zentaria.ipdoor.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {
	/** A server whose clock is one hour ahead: the client takes its time. */
	@Test
	public void takesTheServersTime() throws Exception {
		final long ahead = 3600_000L;
		final DatagramSocket server = new DatagramSocket(123, InetAddress.getLoopbackAddress());
		Thread t = new Thread() {
			public void run() {
				try {
					byte[] b = new byte[48];
					DatagramPacket p = new DatagramPacket(b, b.length);
					server.receive(p);
					byte[] answer = new byte[48];
					answer[0] = 0x1c; // server, version 3
					System.arraycopy(b, 40, answer, 24, 8); // originate = the client's transmit time
					long now = System.currentTimeMillis() + ahead;
					SntpClient.writeTimeStamp(answer, 32, now);
					SntpClient.writeTimeStamp(answer, 40, now);
					server.send(new DatagramPacket(answer, 48, p.getSocketAddress()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		SntpClient client = new SntpClient();
		assertTrue(client.requestTime("127.0.0.1", 2000));
		server.close();
		long time = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
		long expected = System.currentTimeMillis() + ahead;
		assertTrue("off by " + (time - expected), Math.abs(time - expected) < 1000);
		assertFalse("no server", new SntpClient().requestTime("127.0.0.1", 300));
	}
}
