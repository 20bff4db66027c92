/*
 * Holds a registration state and message received from a remote ipdoor server, and offers a lazily
 * created shared instance. read opens a socket to the given address and sends the "GR" command. It
 * then deserializes one IpdoorRegistrationStatus from the reply through a stream that resolves
 * only this class and the registration state class.
 */
package com.zentaria.ipdoor.ui;

import com.zentaria.ipdoor.services.IpdoorServer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.net.UnknownHostException;

import org.linphone.core.LinphoneCore;

public class IpdoorRegistrationStatus implements Serializable {

	private static final long serialVersionUID = 4412600831849425018L;
	IpdoorRegistrationStatus ipdoorRegistrationStatus = null;
	public LinphoneCore.RegistrationState state;
	public String message;

	static IpdoorRegistrationStatus instance;
	/**
	 * Creates the shared instance on the first call, with both fields null. Later calls return
	 * that same object.
	 */
	public static IpdoorRegistrationStatus getInstance()
	{
		if (instance == null)
			instance = new IpdoorRegistrationStatus();
		return instance;
	}
    IpdoorRegistrationStatus()
    {
    }
	IpdoorRegistrationStatus(LinphoneCore.RegistrationState state_, String message_)
	{
		state = state_;
		message = message_;
	}
    /**
     * Returns null on any host, I/O or class-resolution failure, since each is caught and printed.
     * The socket is closed in finally whether or not the read succeeded.
     */
    public static IpdoorRegistrationStatus read(String address)
    {
    	IpdoorRegistrationStatus ipdoorRegistrationStatus = null;
    	Socket socket = null;
    	try 
    	{ 
    		socket = IpdoorServer.buildSocket(address); 
			// Auto-flush is on, so println sends the command at once, before the reply is awaited.
			PrintWriter out = new PrintWriter (new BufferedWriter (new OutputStreamWriter (socket.getOutputStream())),true);
			out.println(IpdoorServer.secure("GR\r")); // get registration status
    		ObjectInputStream in = openObjectInput( socket.getInputStream() );
    		ipdoorRegistrationStatus = (IpdoorRegistrationStatus) in.readObject();
    	} 
    	catch (UnknownHostException e) { e.printStackTrace(); }
		catch (IOException e) { e.printStackTrace(); }
		catch (ClassNotFoundException e) {e.printStackTrace(); }
		finally
		{
			if (socket != null)
				try { socket.close(); } catch (IOException e) { e.printStackTrace(); }
		}
    	
    	return ipdoorRegistrationStatus;
    }

    /**
     * Resolves only the two class names a status object can contain. Any other class ends the read
     * with InvalidClassException, which read catches as an IOException and turns into a null
     * result.
     */
    private static ObjectInputStream openObjectInput(InputStream stream) throws IOException
    {
    	return new ObjectInputStream(stream) {
    		@Override
    		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    		{
    			String name = desc.getName();
    			if (name.equals(IpdoorRegistrationStatus.class.getName())
    					|| name.equals(LinphoneCore.RegistrationState.class.getName()))
    				return super.resolveClass(desc);
    			throw new InvalidClassException(name, "unexpected class in stream");
    		}
    	};
    }
}
