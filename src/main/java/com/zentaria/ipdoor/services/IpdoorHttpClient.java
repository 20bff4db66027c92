/*
 * Runs a device's newline-separated command script on a background thread, sending each line as an
 * HTTP GET, a raw TCP message or a pause. The constructor copies the address, port, credentials
 * and script from the device. execute starts an HTTPClientTask on the thread pool, and the task
 * walks the lines in order, handing each to makeHttpRequest or makeTcpRequest, which share the
 * copied connection fields. An exception from any request stops the remaining lines.
 */
package com.zentaria.ipdoor.services;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.zentaria.ipdoor.ui.IpdoorDevice;
import com.zentaria.ipdoor.utils.NetworkUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;

public class IpdoorHttpClient {
	private static final String TAG = IpdoorHttpClient.class.getName();
	private String server;
	/**
	 * Zero means no port was configured: HTTP requests then use the scheme's default port, while
	 * TCP requests pass zero to the socket address as it is.
	 */
	private int port = 0;
	private String user;
	private String password;
	private String cmds;

	public IpdoorHttpClient(IpdoorDevice d) {
		server = d.getAddress();
		port = d.port;
		user = d.serverUserName;
		password = d.password;
		cmds = d.httpCmds;
	}

	public void execute()
	{
		// A null script starts no task. An empty string still runs one pass, because splitting it
		// yields a single empty line, which is sent as an HTTP request.
		if(cmds == null)
		{
			Log.w(TAG, "Commands string is null, nothing to execute");
			return;
		}
		
		HTTPClientTask task = new HTTPClientTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private class HTTPClientTask extends AsyncTask<Void, Void, Integer> {
		String[] lines;
		
		public HTTPClientTask()
		{
			// The script is split on the caller's thread when the task is created, before it is
			// queued.
			lines = cmds.split("\n");		
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				for(String s : lines)
				{
					// A line such as "w 500" pauses 500 ms before the next line. A number too
					// large for an int throws NumberFormatException, which is swallowed, so the
					// wait is skipped.
					if(s.matches("w [0-9]+"))
					{
						String[] s1 = s.split(" ");
						try{
							if(s1.length == 2)
								Thread.sleep(Integer.parseInt(s1[1]));
						}catch (NumberFormatException e){}
					}
					else if(s.contains("tcp") || s.contains("TCP") || s.contains("Tcp"))
					{
						// The keyword match is a substring test, so "tcp" anywhere in a line
						// routes it here. All spaces are then removed, so "tcp hex 0A 0B" becomes
						// "hex0A0B" and "TCP open door" is sent as "opendoor".
						String sPar = s.replace("tcp", "").replace("TCP", "").replace("Tcp", "").replace(" ", ""); 	
						makeTcpRequest(sPar);
					}
					else
						makeHttpRequest(s);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Integer v){}
	}
	
	private void makeHttpRequest(String url) throws Exception {
		Log.d(TAG, "makeRequest start: " + url);
		
		// The authenticator is installed process-wide, so it answers challenges for every
		// HttpURLConnection in the app and stays set after this request.
		if(user != null && user.length() > 0 && password != null && password.length() > 0)
		Authenticator.setDefault(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password.toCharArray());
			}
		});
		
		// A port of -1 tells URL to use the HTTP default port, and the script line becomes the
		// path and query.
		URL uri = new URL("http", server, ((port == 0) ? -1 : port), url);
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) uri.openConnection();
			urlConnection.setConnectTimeout(5000);
							
			// Reading the response message is what sends the request and waits for the reply.
			Log.d(TAG, "Response: " + urlConnection.getResponseMessage());
			// On a 401 the request is repeated with the credentials sent up front as a Basic
			// header, instead of waiting for a challenge.
			if(urlConnection.getResponseCode() == 401)	//HttpURLConnection.HTTP_UNAUTHORIZED
			{
				Log.w(TAG, "Received HTTP_UNAUTHORIZED, retrying with basic authentication");
				HttpURLConnection retryConnection = null;
				try
				{
					retryConnection = (HttpURLConnection) uri.openConnection();
					// NO_WRAP keeps the Base64 text on one line, as a header value requires. For
					// example, user "a" and password "b" yield "Basic YTpi".
					String basicAuth = "Basic " + new String(Base64.encode((user + ":" + password).getBytes(), Base64.NO_WRAP));
					retryConnection.setRequestProperty ("Authorization", basicAuth);
					retryConnection.setConnectTimeout(5000);
					{
						Log.d(TAG, "Response after retrying: " + retryConnection.getResponseMessage());
					}
				}finally{retryConnection.disconnect();}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}finally{urlConnection.disconnect();}
	}
	
	private void makeTcpRequest(String cmds) throws IOException {
		Log.d(TAG, "makeTcpRequest start: " + cmds);
		
		// Connect and read each give up after 5 s. A timeout throws out of this method and ends
		// the script.
		InetSocketAddress sa = new InetSocketAddress(server, port);
	    Socket socket = new Socket();
	    PrintWriter out = null;
	    BufferedOutputStream outBinary = null;
	    BufferedReader in = null;
	    try {
	        socket.connect(sa, 5000); 
	        socket.setSoTimeout(5000);
	        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	        // The "hex" prefix is matched case-insensitively with Locale.US, so locale-specific
	        // lowercasing cannot change the test. The rest of the string is converted to raw
	        // bytes.
	        if(cmds.toLowerCase(Locale.US).startsWith("hex"))		//se inizia con "hex" vuol dire che dopo e' stato specificato il comando esadecimale 
	        {
	        	String substr = cmds.substring(3);
	        	outBinary = new BufferedOutputStream(socket.getOutputStream());
	        	outBinary.write(NetworkUtils.hexToBytes(substr));
	        }
	        else
	        {	        
		        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
		        // The writer auto-flushes on println, so the text goes out at once, ending with a
		        // carriage return followed by the platform line separator.
		        out.println(cmds + "\r");
	        }
	        // Blocks until the peer sends one reply line, which is discarded, or until the read
	        // timeout expires.
	        in.readLine(); // reads first line
	    } finally {
	    	
	        if(out != null)
	        	out.close();
	        if(outBinary != null)
	        	outBinary.close();
	        if(in != null)
	        	in.close();
	        socket.close();
	    }
	}

}
