package com.zentaria.ipdoor.services;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple SNTP client (RFC 4330): one request, the server's time corrected by half the round
 * trip.
 */
public class SntpClient {
	private static final String TAG = "SntpClient";
	private static final int NTP_PORT = 123;
	private static final int PACKET_SIZE = 48;
	private static final int ORIGINATE_OFFSET = 24;
	private static final int RECEIVE_OFFSET = 32;
	private static final int TRANSMIT_OFFSET = 40;
	private static final int MODE_CLIENT = 3;
	private static final int VERSION = 3;
	/** seconds from 1900 to 1970 */
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long ntpTime;
	private long ntpTimeReference;

	/** Asks host for the time; true when it answered within timeout ms. */
	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[PACKET_SIZE];
			buffer[0] = MODE_CLIENT | (VERSION << 3);
			long requestTime = System.currentTimeMillis();
			long requestTicks = SystemClock.elapsedRealtime();
			writeTimeStamp(buffer, TRANSMIT_OFFSET, requestTime);
			socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			long responseTime = requestTime + (responseTicks - requestTicks);

			long originateTime = readTimeStamp(buffer, ORIGINATE_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_OFFSET);
			// the clock offset of RFC 4330
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
			ntpTime = responseTime + clockOffset;
			ntpTimeReference = responseTicks;
		} catch (Exception e) {
			Log.w(TAG, "request to " + host + " failed: " + e);
			return false;
		} finally {
			if (socket != null)
				socket.close();
		}
		return true;
	}

	/** The time the server gave, in ms since 1970, at getNtpTimeReference(). */
	public long getNtpTime() {
		return ntpTime;
	}

	/** SystemClock.elapsedRealtime() when the answer came. */
	public long getNtpTimeReference() {
		return ntpTimeReference;
	}

	private static long read32(byte[] buffer, int offset) {
		return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
				| ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
	}

	static long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >> 32);
	}

	static void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L;
		long milliseconds = time - seconds * 1000L;
		seconds += OFFSET_1900_TO_1970;
		long fraction = milliseconds * 0x100000000L / 1000L;
		for (int i = 0; i < 4; i++)
			buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
		for (int i = 0; i < 4; i++)
			buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
	}
}
