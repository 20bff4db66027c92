/*
 * Collects the message lists of every locally reachable device for the current user and hands them
 * to the monitor screen. The background step first clears the screen's messages. For each device
 * it then opens a socket, sends a GM? request carrying the user name, reads back one
 * IpdoorMessages object and appends it through addMessages. Names of devices that fail or cannot
 * be reached are gathered in errorString. Afterwards the dialog is ended, one warning lists those
 * names, and messagesUpdated is called whether or not any device failed.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceLocator;
import com.zentaria.ipdoor.services.IpdoorServer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class GetAllMessagesTask extends DialogAsyncTask {
	/**
	 * Holds only the list read from the most recent device; the accumulated set is kept by
	 * MonitorActivity through addMessages.
	 */
	IpdoorMessages messages;
	String userName;
	int tableId = 0;
	IpdoorDevices devices;
	
	GetAllMessagesTask(String title, String message, Activity monitorActivity, IpdoorDevice device, IpdoorDevices devices) {
		activity = monitorActivity;
		init(title, message, 500);
		// The user name comes from the device passed in, not from a separate argument as in the
		// single-device tasks.
		userName = device.userName;
		this.devices = devices;
	}
	IpdoorMessages getMessages() {
		return messages;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		((MonitorActivity)activity).resetMessages();
		for (IpdoorDevice dev : devices.devices) {
			Socket socket = null;
			DeviceLocator devLocator = new DeviceLocator(dev);
			if (devLocator.isLocalDevice()) {
				try {
					String address = dev.getAddress();
					if (address == null) {
						continue;
					}
					socket = IpdoorServer.buildSocket(address);
					PrintWriter outNet = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
					outNet.println(IpdoorServer.secure("GM?" + userName + "\r"));
					ObjectInputStream in = IpdoorServer.openObjectInput(socket.getInputStream());
					messages = (IpdoorMessages) in.readObject();
					((MonitorActivity)activity).addMessages(messages);
					in.close();
					outNet.close();
					socket.close();
				} catch (IOException e) {
					// A failed device is recorded by name and the loop moves on, so two failures
					// named A and B leave "A B " in errorString.
					errorString += dev.displayName + " ";
					status = 1;
				} catch (ClassNotFoundException e) {
					errorString += dev.displayName + " ";
					status = 1;
				} finally {
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				// Devices that are neither local nor foreign count as failures; foreign ones are
				// skipped without any error.
				if (!dev.isForeignIpdoorDevice()) {
					status = 1;
					errorString += dev.displayName + " ";
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void agg) {
		terminate();
		// The warning text is the collected names, a separator space and the R.string.dont_answer
		// text.
		if (status == 1) {
			doWarning(errorString + " " + activity.getString(R.string.dont_answer));
		}
		((MonitorActivity)activity).messagesUpdated();
	}
}
