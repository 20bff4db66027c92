package com.zenlador.network.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MjpegHttpServerTest {
	/** A JPEG frame that reaches the UDP port is served to an HTTP client as a multipart part. */
	@Test
	public void servesTheFramesItReceives() throws Exception {
		MjpegHttpServer server = new MjpegHttpServer(18080, "door.mjpg");
		server.start();
		try {
			Socket client = new Socket("127.0.0.1", 18080);
			client.setSoTimeout(5000);
			OutputStream out = client.getOutputStream();
			out.write("GET /cam/door.mjpg HTTP/1.0\r\n\r\n".getBytes());
			out.flush();
			Thread.sleep(300);
			byte[] jpeg = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };
			DatagramSocket udp = new DatagramSocket();
			udp.send(new DatagramPacket(jpeg, jpeg.length, InetAddress.getLoopbackAddress(), 10042));
			udp.close();
			DataInputStream in = new DataInputStream(client.getInputStream());
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("Content-Length: 7\r\n\r\n"))
				head.append((char) in.readByte());
			assertTrue(head.toString(), head.toString().startsWith("HTTP/1.0 200 OK"));
			assertTrue(head.toString().contains("multipart/x-mixed-replace; boundary=--BoundaryString"));
			byte[] part = new byte[7];
			in.readFully(part);
			assertArrayEquals(jpeg, part);
			client.close();

			Socket index = new Socket("127.0.0.1", 18080);
			index.getOutputStream().write("GET /other HTTP/1.0\r\n\r\n".getBytes());
			String page = new String(index.getInputStream().readAllBytes());
			assertTrue(page, page.contains("<img src=\"door.mjpg\""));
			index.close();
		} finally {
			server.stop();
		}
	}
}
