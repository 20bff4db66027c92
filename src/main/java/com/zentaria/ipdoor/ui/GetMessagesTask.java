/*
 * Fetches the full message list of one device for a user over a socket and passes it to the
 * monitor screen. It sends a GM? request with userName to the address captured at construction and
 * reads one IpdoorMessages object. A missing address, an I/O error or an unknown class in the
 * reply each set status to 1 with the device name in errorString. onPostExecute then shows a
 * warning instead of updating, so updateMessages only receives a list that was actually read.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.IpdoorServer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class GetMessagesTask extends DialogAsyncTask {
	IpdoorMessages messages;
	String address;
	String userName;
	int tableId = 0;
	IpdoorDevice device;
	
	GetMessagesTask(String title, String message, IpdoorDevice device, Activity monitorActivity, String userName) {
		activity = monitorActivity;
		init(title, message, 500);
		this.device = device;
		// Captured once here; a null address is accepted now and reported as a failure when the
		// task runs.
		this.address = device.getAddress();
		this.userName = userName;
	}

	IpdoorMessages getMessages() {
		return messages;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Socket socket = null;
		try {
			if (address == null) {
				errorString += device.displayName + " ";
				status = 1;
				return null;
			}
			socket = IpdoorServer.buildSocket(address);
			PrintWriter outNet = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
			outNet.println(IpdoorServer.secure("GM?" + userName + "\r"));
			ObjectInputStream in = IpdoorServer.openObjectInput(socket.getInputStream());
			this.messages = (IpdoorMessages) in.readObject();
			in.close();
			outNet.close();
			socket.close();
			return null;
		} catch (IOException e) {
			errorString += device.displayName + " ";
			status = 1;
			return null;
		} catch (ClassNotFoundException e) {
			errorString += device.displayName + " ";
			status = 1;
			return null;
		} finally {
			// Closes the socket on the error paths, where the explicit close above was skipped;
			// closing an already closed socket has no effect.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Void agg) {
		terminate();
		if (status == 1) {
			// For a device named A the warning reads "A", two spaces, then the
			// R.string.dont_answer text.
			doWarning(errorString + " " + activity.getString(R.string.dont_answer));
		}
		else {
			((MonitorActivity)activity).updateMessages(messages);			
		}
	}
}
