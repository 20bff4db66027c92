/*
 * Contract for a UDP endpoint: open binds it, receive returns the bytes of one datagram, and send
 * addresses a remote host by name and port.
 */
package com.zenlador.network;

import java.io.IOException;

public interface DatagramConnection {
	/**
	 * Buffer size used by the no-argument receive in AndroidDatagramConnection.
	 */
	public static final int DEFAULT_DATAGRAM_SIZE = 32768;

	public void open() throws IOException;
	public void open(int port) throws IOException;
	public void close() throws IOException;

	public byte[] receive(int bufferSize) throws IOException;
	public byte[] receive() throws IOException;

	public void send(String remoteAddr, int remotePort, byte[] data) throws IOException;
	
	public String getLocalAddress()  throws IOException;
	public int getLocalPort()  throws IOException;
	
}
