/*
 * Sends a message id to a device over a socket in the background, waits for a single reply line,
 * then closes the dialog on the UI thread. On failure it shows a warning; otherwise it refreshes
 * the MonitorActivity message list and idle info.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;

import com.zentaria.ipdoor.services.IpdoorServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class DeleteMessageTask extends DialogAsyncTask  {
	String address;
	int msgId = 0;
	DeleteMessageTask(String upperText, String text, int _msgId, Activity activity, String _address) {
		this.activity = activity;
		init(upperText, text, 0);
		msgId = _msgId;
		address = _address;
	}
	@Override
	protected Void doInBackground(Void... arg0) {
			// A null address fails at once, without a connection.
			if(address == null)
				status = 1;
			else {
				Socket socket = null;
				try {
					socket = IpdoorServer.buildSocket(address);
					PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// E.g. msgId 7 builds "DM?7\r", which is wrapped by IpdoorServer.secure.
					String cmd = "DM?"+msgId+"\r";
					out.println(IpdoorServer.secure(cmd));
					// The reply text is discarded; the read only waits for the device to answer.
					in.readLine();
					in.close();
					out.close();
					socket.close();
				} catch (IOException e) {
					status = 1;
				}
				finally {
					try {
						if(socket != null)
							socket.close();
					}
					catch(IOException e) {
						
					}
					
				}
			}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		terminate();
		if(status == 1) {
			doWarning();
		}
		else {
			((MonitorActivity)activity).updateMessageList(msgId);			
			((MonitorActivity)activity).updateTargaInfoIdle();
		}
	}
	
}
