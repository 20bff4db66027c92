package com.zentaria.ipdoor.ui;

import android.app.Activity;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.IpdoorServer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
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
		this.address = device.getAddress();
		this.userName = userName;
	}

	IpdoorMessages getMessages() {
		return messages;
	}

	private static boolean isAllowedClass(String name) {
		String n = name;
		boolean array = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if (array && n.length() == 1) {
			return true;
		}
		if (array && n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("com.zentaria.ipdoor.") || n.startsWith("java.lang.") || n.startsWith("java.util.");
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
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isAllowedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "unexpected class");
					}
					return super.resolveClass(desc);
				}
			};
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
			doWarning(errorString + " " + activity.getString(R.string.dont_answer));
		}
		else {
			((MonitorActivity)activity).updateMessages(messages);			
		}
	}
}
