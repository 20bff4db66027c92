/*
 * Listens for UDP notifications on port 8002 in a background thread and turns each datagram's
 * two-letter prefix into an event code passed to LinphoneManager.ipdoorEvent. A single static
 * instance is kept: getInstance(Context) stops any previous listener and creates a new, unstarted
 * one, and start must be called to bind the port. terminate closes the socket to unblock the
 * waiting receive and then joins the thread. The run flag is volatile, and the socket is created
 * and closed under the instance lock so that a stop racing with thread start-up cannot leave the
 * port bound.
 */
package com.zentaria.ipdoor.services;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.linphone.LinphoneManager;

public class IpdoorClient {
	/**
	 * UDP port the client listens on.
	 */
	public static final int IPDOOR_CLIENT_PORT = 8002;
	
	/**
	 * A new message has been received.
	 */
	public static final String NOTIFY_NEW_MESSAGE = "NN";
	
	/**
	 * An existing message has to be deleted.
	 */
	public static final String NOTIFY_DELETE_MESSAGE = "ND";
	
	/**
	 * A message status has to be changed.
	 */
	public static final String NOTIFY_CHANGE_STATUS_MESSAGE = "NC";
	
	/**
	 * An alarm status event occurred.
	 */
	public static final String NOTIFY_ALARM = "NA";
	
	/**
	 * Event codes, one per notification prefix, passed to ipdoorEvent.
	 */
	public static final int IPDOOR_EVENT_NEW_MESSAGE = 0;
	
	public static final int IPDOOR_EVENT_DELETE_MESSAGE = 1;
	
	public static final int IPDOOR_EVENT_CHANGE_STATUS_MESSAGE = 2;

	public static final int IPDOOR_EVENT_ALARM = 3;
	
	private static IpdoorClient instance;
	
	/**
	 * Stops the previous instance's listener before replacing it so its port is released; the new
	 * instance is not started.
	 */
	public static IpdoorClient getInstance(Context c)
	{
		if (instance != null)
			instance.terminate();
		
		instance = new IpdoorClient();
		return instance;
	}
	
	public static IpdoorClient getInstance()
	{
		return instance;
	}
	
	/**
	 * Clears the static reference only; the listener keeps running unless terminate is called.
	 */
	public void destroy()
	{
		instance = null;
	}
	
	private Thread clientThread;
	private DatagramSocket clientSocket;
    private volatile boolean run;
	
	/**
	 * Does nothing until the listener thread has been started. Closing the socket makes the
	 * blocked receive throw, which ends the thread so join can return.
	 */
	public void terminate()
	{
		if (clientThread == null)
			return;

    	try
    	{
    		synchronized (this)
    		{
    			run = false;
    			if (clientSocket != null)
    				clientSocket.close();
    			clientSocket = null;
    		}
    		if (clientThread == null)
    			return;
    		// Waits for the listener to exit, which happens once the closed socket makes receive
    		// throw.
    		clientThread.join();
    		clientThread = null;
    	}
    	catch (InterruptedException e)
    	{
    		e.printStackTrace();
		}
    	finally
    	{
    		clientSocket = null;
    		clientThread = null;
    	}
	}
	
	public void start()
	{
		// A second start while the thread exists does nothing, so the port is never bound twice.
		if (clientThread == null)
		{
			run = true;
			clientThread = new Thread(new ClientThread());
			clientThread.start();
		}
	}
	
	public void restart()
	{
		terminate();
		start();
	}
	
	private class ClientThread implements Runnable
	{
	    public void run()
	    {
	    	try
	        {
	            DatagramSocket socket;
	            synchronized (IpdoorClient.this)
	            {
	            	// If terminate ran before this thread took the lock, it exits without binding
	            	// the port.
	            	if (!run)
	            		return;
	            	socket = new DatagramSocket(IPDOOR_CLIENT_PORT);
	            	clientSocket = socket;
	            }
	            // The buffer is reused for every packet, and datagrams longer than 1024 bytes are
	            // truncated.
	            byte[] receiveData = new byte[1024];

	            while(run)
	            {
	            	DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
	            	socket.receive(receivePacket);
	            	// The whole buffer is decoded, not just the received length, so only the
	            	// leading characters are relied on.
	            	String sentence = new String( receivePacket.getData());
	            	clientCmd(sentence);
	            }
	        }
	    	catch (SocketException e)
	    	{
	            System.out.println("client socket " + e.getMessage());
	        }
	        catch (IOException ex)
	        {
	            System.out.println("client socket : " + ex.getMessage());
	        }
		}
	}
	
	/**
	 * Tests the four prefixes independently; since they differ, at most one matches. For example
	 * "NA1" raises IPDOOR_EVENT_ALARM, while unknown prefixes are ignored.
	 */
	private void clientCmd(String cmd)
	{
        if (cmd.regionMatches(0, NOTIFY_NEW_MESSAGE, 0, NOTIFY_NEW_MESSAGE.length()) == true)
        {
        	LinphoneManager.getInstance().ipdoorEvent(IPDOOR_EVENT_NEW_MESSAGE);
        }
		
        if (cmd.regionMatches(0, NOTIFY_DELETE_MESSAGE, 0, NOTIFY_DELETE_MESSAGE.length()) == true)
        {
        	LinphoneManager.getInstance().ipdoorEvent(IPDOOR_EVENT_DELETE_MESSAGE);
        }
        
        if (cmd.regionMatches(0, NOTIFY_CHANGE_STATUS_MESSAGE, 0, NOTIFY_CHANGE_STATUS_MESSAGE.length()) == true)
        {
        	LinphoneManager.getInstance().ipdoorEvent(IPDOOR_EVENT_CHANGE_STATUS_MESSAGE);
        }
        
        if (cmd.regionMatches(0, NOTIFY_ALARM, 0, NOTIFY_ALARM.length()) == true)
        {
        	LinphoneManager.getInstance().ipdoorEvent(IPDOOR_EVENT_ALARM);
        }
	}
}
