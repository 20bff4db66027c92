package com.zentaria.ipdoor.ui;

import com.zentaria.ipdoor.services.IpdoorServer;
import de.timroes.base64.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;

/*
 * SipMessageHandler is used for communication between clients and Targa (server).
 *
 * It is using Linphone SIP message support, serialized objects are sent as Base64.
 *
 * Request (client --> Targa), Content-Type: text/plain
 *
 * <unique>,GM?<username>
 *
 * ... cause Targa to respond with serialized IpdoorMessages (GI? asks for IpdoorMessagesInfo)
 *
 * Answer (Targa --> client), Content-Type: application/x-java-serialized-object
 *
 * <unique>,[..base64..]
 *
 * The server ignores a request that repeats the last unique.
 */
public class SipMessageHandler  implements LinphoneSimpleListener.LinphoneOnSipMessageReceivedListener {

    static SipMessageHandler instance = null;

    ArrayList<SipMessageClient> clients = new ArrayList<SipMessageClient>();
    SipMessageServer server = null;
    
    SipMessageHandler()
    {
    	addListener();
    }
    
	/*
	 * MessageHandler is a singleton class, can be used from a Client, or as a Server
	 */
	 static SipMessageHandler getInstance() {
	    if (instance == null) {
	        instance = new SipMessageHandler();
	    }
	    return instance;
	 }
	
	 void destroy()
	 {
		 
		 LinphoneManager.removeListener(this); 
		 
		 server = null;  // this instance!
		 instance = null;
	 }
	
	void addListener()
	{
		 LinphoneManager.addListener(this); 
	}
	
	public void onSipMessageReceived()
	{
		String data = LinphoneManager.getLc().getSipMessage();
		String[] tokens;
		long unique;
		
		tokens = data.split(",");
		if (tokens.length < 2) return;
		try {
			unique = Long.parseLong(tokens[0]);
		} catch (NumberFormatException e) {
			return;
		}
		
		if (server != null)
		{
			server.request(unique, data.substring(tokens[0].length() + 1));
		}
		else
		{
			SipMessageClient c = getClient(unique);
			if (c != null)
				c.response(data.substring(tokens[0].length() + 1));
		}
		
	}
	
	
	/*
	 * Returns a Client, given his unique key
	 */
	SipMessageClient getClient(long unique)
	{
		for (SipMessageClient c : clients)
			if (c.unique == unique) return c;
		return null;
	}
	/*
	 * Creates a new Client with the given unique key
	 */
	SipMessageClient createClient(long unique)
	{
		SipMessageClient c = new SipMessageClient(unique);
		clients.add(c);
		
		return c;
	}
	
	/*
	 * Destroy the provided client instance
	 */
	void disposeClient(SipMessageClient cl)
	{
		for (int i=0; i<clients.size(); i++)
		{
			if (clients.get(i) == cl)
			{
				clients.remove(i);
				break;
			}
		}
	}
	
	
	/*
	 * Creates the Server instance, later all data will be served back to peer
	 */
	SipMessageServer createServer(IpdoorDevice mySelf)
	{
		server = new SipMessageServer(mySelf);
		return server;
	}
	

	public class SipMessageServer
	{
	    long unique = -1;
	    IpdoorDevice mySelf;
	    
	    Timer timer;
	    MyTask task;
	    
	    SipMessageServer(IpdoorDevice mySelf)
	    {
	        this.mySelf = mySelf;
	    }
	        
	    /*
	     * Sends the message after a short delay.
	     */
	    void sendDelayed(String message)
	    {
	        timer = new Timer();
	        task = new MyTask();
	        task.setCommand(message);
	        task.timer = timer;
	        timer.schedule(task, 100);
	    }
	    
	    private class MyTask extends TimerTask
	    {
	        String command;
	        Timer timer;
	         
	        public void run() {
	            LinphoneManager.getLc().dataSipSend(command, "application/x-java-serialized-object");
	            timer.cancel();
	            timer.purge();
	            timer = null;
	        }
	        
	        void setCommand(String command)
	        {
	            this.command = command;
	        }
	    }

	   
	    /*
	     *  Handles a GM (messages) or GI (messages info) command and sends the serialized answer.
	     */
	    void processCommand(String cmd )
	    {
	        // ask for IpdoorMessages of username
	        if (cmd.regionMatches(0, "GM", 0, 2)) {
	            String userName = cmd.substring(3);
	            
	            // create IpdoorMessages filled with username messages
	            IpdoorMessages messages = new  IpdoorMessages();
	            messages.setUsername(userName);
	            messages.setMySelf(mySelf.id);
	            messages.disableThumb();
	            messages.getFromDB();
	
	            ByteArrayOutputStream   bos = new ByteArrayOutputStream();
	            
	            try {
	                ObjectOutput out = new ObjectOutputStream(bos);
	                out.writeObject(messages);
	                String dataAsString = android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.DEFAULT);
	                sendDelayed(unique + "," + dataAsString);
	              } catch (IOException e) {
	                e.printStackTrace();
	              }
	        }        
	        else // ask for IpdoorMessagesInfo of username
	        if (cmd.regionMatches(0, "GI", 0, 2)) {
	            String userName = cmd.substring(3);
	            
	            // prepare IpdoorMessages filled with username messages
	            IpdoorMessages messages = new IpdoorMessages();
	            messages.setUsername(userName);
	            messages.setMySelf(mySelf.id);
	            messages.disableThumb();
	            messages.getFromDB();
	
	            // get IpdoorMessagesInfo from IpdoorMessages
	            IpdoorMessagesInfo info = messages.getInfo();
	            
	            ByteArrayOutputStream   bos = new ByteArrayOutputStream();
	            
	            try {
	                ObjectOutput out = new ObjectOutputStream(bos);
	                out.writeObject(info);
	                String dataAsString = android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.DEFAULT);
	                sendDelayed(unique + "," + dataAsString);
	              } catch (IOException e) {
	                e.printStackTrace();
	              }
	        }
	    }


	    /*
	     * Server function called from the listener
	     */
	    void request(long unique, String command)
	    {
	        // a command with the same unique as the last one is not processed again
	        if (this.unique != unique)
	        {
	            this.unique = unique;
	            
	            processCommand( command );
	        }
	    }
	    
	}
	
	
	    
	/**
	 * SipMessageClient is used by clients to communicate with the server (Targa).
	 */
	public class SipMessageClient {

	    int n;
	    long unique;  // identification key, used to redirect answers to the correct client
	    byte[] byteAnswer = null;  // it is used to pass information from thread 
	    int nAttempts = 1;  // number of attempts
	    int attemptsDelay = 300; // delay in milliseconds between request attempts
	    
	    SipMessageClient(long unique)
	    {
	        this.unique = unique;
	    }
	    
	    /*
	     * Blocks until a response is received (using unique as identification key) or 15 seconds elapse
	     */
	    void execute(String command)
	    {
	        synchronized (this) {
	            LinphoneManager.getLc().dataSipSend(command, "text/plain");
	            try {
	                this.wait(15000);  // will be released by response()
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	        }    
	    }
	    

	    
	    /*
	     * Called from the listener by SipMessageClient instance, when Targa is responding.
	     */
	    void response(String response)
	    {
	        synchronized (this) {
	            byteAnswer = Base64.decode(response);
	            notify();  // this awakes current waiting thread
	        }
	    }

	    /*
	     * Returns the IpdoorsMessage object that has been sent back by remote device
	     */
	    IpdoorMessages getMessages(String username)
	    {
	        IpdoorMessages messages = null;

	        execute(unique + ",GM?" + username ); // <unique>,GM?<username>
	        
	        if (byteAnswer == null) return null;
	        
	        ByteArrayInputStream bis = new ByteArrayInputStream(byteAnswer);
	        byteAnswer = null;
	        
	        ObjectInput in;
	        try {
	            in = IpdoorServer.openObjectInput(bis);
	            
	            try {
	                messages = (IpdoorMessages)in.readObject();
	            } catch (ClassNotFoundException e) {
	                e.printStackTrace();
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        
	        return messages;
	    }

	    /*
	     * Returns the IpdoorMessagesInfo object that has been sent back by remote device (info object has no messages)
	     */
	    IpdoorMessagesInfo getMessagesInfo(String username)
	    {
	    	IpdoorMessagesInfo info = null;

	        execute(unique + ",GI?" + username ); // <unique>,GI?<username>
	        if (byteAnswer == null) return null;
	        
	        ByteArrayInputStream bis = new ByteArrayInputStream(byteAnswer);
	        byteAnswer = null;
	        
	        ObjectInput in;
	        try {
	            in = IpdoorServer.openObjectInput(bis);
	            
	            try {
	            	info = (IpdoorMessagesInfo)in.readObject();
	            } catch (ClassNotFoundException e) {
	                e.printStackTrace();
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        
	        return info;
	    }
	    
	}    
	
	
}
