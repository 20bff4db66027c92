/*
 * Fetches the message summary of one device for a user and shows it in the monitor menu. The
 * background step returns without contacting the device when a mobile monitor has no local network
 * or the device is foreign. Otherwise it sends a GI? request with userName and keeps the messages
 * part of the returned IpdoorTargaInfo. onPostExecute ends the dialog, warns when status is 1, and
 * passes messages on in every case, so the display receives null on each path that read no answer.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;

import com.zentaria.ipdoor.services.IpdoorServer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.linphone.NetworkManager;

public class GetMessagesInfoTask extends DialogAsyncTask {
	IpdoorMessagesInfo messages;
	String address;
	String userName;
	IpdoorDevice device;
	
	GetMessagesInfoTask(String title, String message, IpdoorDevice device, Activity monitorActivity, String userName) {
		activity = monitorActivity;
		init(title, message, 500);
		// Read once at construction; the task contacts this address even if the device's address
		// changes before it runs.
		address = device.getAddress();
		this.userName = userName;
		this.device = device;
	}
	IpdoorMessagesInfo getMessages() {
		return messages;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		Socket socket = null;
		try {
			if (Static.isIpdoorMobileMonitor() && !NetworkManager.isLocalNetConnected(activity)) {
				return null;
			}
			if (device.isForeignIpdoorDevice()) {
				return null;
			}
			if (address == null) {
				// A missing address appends the device name, whereas the exception handlers below
				// replace errorString with the exception text.
				errorString += device.displayName + " ";
				status = 1;
				return null;
			}
			socket = IpdoorServer.buildSocket(address);
			PrintWriter outNet = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
			outNet.println(IpdoorServer.secure("GI?" + userName + "\r"));
			ObjectInputStream in = IpdoorServer.openObjectInput(socket.getInputStream());
			IpdoorTargaInfo targaInfo = (IpdoorTargaInfo) in.readObject();
			messages = targaInfo.messages;
			in.close();
			outNet.close();
			socket.close();
			return null;
		} catch (IOException e) {
			errorString = e.getMessage();
			status = 1;
			return null;
		} catch (ClassNotFoundException e) {
			errorString = e.getMessage();
			status = 1;
			return null;
		} finally {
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
			// Called without arguments, unlike the sibling tasks that build a message from
			// errorString.
			doWarning();
		}
		((MonitorActivity) activity).updateMessagesInfoDisplay(messages);					
	}
}
