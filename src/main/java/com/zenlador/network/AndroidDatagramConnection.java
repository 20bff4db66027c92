/*
 * Implements DatagramConnection over a single DatagramSocket held in a field: open binds it,
 * receive and send use it, and close releases it. Apart from a send with null data, using the
 * socket before open, or after close, throws IOException.
 */
package com.zenlador.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class AndroidDatagramConnection implements DatagramConnection {
	private DatagramSocket connection = null;

	public AndroidDatagramConnection() {

	}

	@Override
	public void open() throws IOException {
		// Binds to a port chosen by the system.
		connection = new DatagramSocket();
	}

	@Override
	public void open(int port) throws IOException {
		connection = new DatagramSocket(port);
	}

	@Override
	public void close() throws IOException {
		// Repeated calls do nothing once the socket has been cleared.
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	@Override
	public byte[] receive(int bufferSize) throws IOException {
		byte[] data = null;
		if (connection == null) {
			throw new IOException("Connection not openned");
		}
		byte[] buf = new byte[bufferSize];

		// A datagram longer than bufferSize is truncated to fit, because DatagramSocket discards
		// the excess bytes.
		DatagramPacket packet = new DatagramPacket(buf, bufferSize);

		connection.receive(packet);

		int packetLength = packet.getLength();
		byte[] bytes = packet.getData();
		// Copies only the received length, so a 1200-byte datagram read into a 64000-byte buffer
		// yields a 1200-byte array.
		data = new byte[packetLength];
		System.arraycopy(bytes, 0, data, 0, packetLength);
		return data;
	}

	@Override
	public byte[] receive() throws IOException {
		return this.receive(DEFAULT_DATAGRAM_SIZE);
	}

	@Override
	public void send(String remoteAddr, int remotePort, byte[] data)
			throws IOException {
		// Null data returns without sending, before the open check is reached.
		if (data != null) {
			if (connection == null) {
				throw new IOException("Connection not openned");
			}
			// The host name is resolved again on every call.
			InetAddress address = InetAddress.getByName(remoteAddr);

			DatagramPacket packet = new DatagramPacket(data, data.length,
					address, remotePort);

			connection.send(packet);
		}
	}

	@Override
	public String getLocalAddress() throws IOException {
		if (connection == null || connection.getLocalAddress() == null) {
			throw new IOException("Connection not openned");
		}
		return connection.getLocalAddress().getHostAddress();
	}

	@Override
	public int getLocalPort() throws IOException {
		if (connection == null) {
			throw new IOException("Connection not openned");
		}
		return connection.getLocalPort();
	}

}
