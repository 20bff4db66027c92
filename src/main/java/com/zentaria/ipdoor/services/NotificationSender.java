/*
 * Sends a one-way text notification to a host as a single UDP datagram on port 8002. Each send
 * call starts a fresh thread, so the caller never blocks on name lookup or the network.
 */
package com.zentaria.ipdoor.services;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NotificationSender {

	String message;
	InetAddress inetAddress;
	String address;
	public NotificationSender(String address, String message)
	{
		this.address = address;
		this.message = message;
	}
	
	public void send()
	{
		Thread thread = new NotificationSenderThread();
        thread.start();
	}
	
	class NotificationSenderThread extends Thread
	{
		@Override
        public void run()
        {			
            try 
            {
                // The name is resolved on the worker thread. An unknown host is reported on
                // standard output and nothing is sent.
                inetAddress = InetAddress.getByName(address);
                DatagramSocket clientSocket = new DatagramSocket();
                try
                {
                // The message is terminated with CRLF and encoded in the platform default charset,
                // and no reply is awaited.
                String cmd = message + "\r\n";
                byte[] sendData = cmd.getBytes();                    
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, inetAddress, 8002);
                clientSocket.send(sendPacket);
                }
                finally
                {
                clientSocket.close();
                }
            } catch (SocketException e) {
                System.out.println("SocketException: " + e.getMessage());
            } catch (UnknownHostException e) {
                System.out.println("Unknown host: " + e.getMessage());
            } catch (IOException e) {
                System.out.println("I/O exception: " + e.getMessage());
            }
        }
	}
	
	
}
