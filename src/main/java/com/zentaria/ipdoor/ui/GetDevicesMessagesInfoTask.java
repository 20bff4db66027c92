/*
 * Refreshes the read and unread message counts stored on each device for one chosen user, then
 * reopens the device dialog with them. Unless the app runs as a mobile monitor with no local
 * network, every local device that has an address receives a GI? request naming deviceTo's user.
 * Each device answers with an IpdoorTargaInfo, and that answer's message summary is copied into
 * the device's nRead and nUnread. Failures are only logged by device name, and changeTargaDialog
 * runs in every case, so devices that did not answer keep their earlier counts.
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

import org.linphone.NetworkManager;
import org.linphone.core.Log;

public class GetDevicesMessagesInfoTask extends DialogAsyncTask {
	/**
	 * Overwritten for each device; after the loop it holds the summary of the last device that
	 * answered.
	 */
	IpdoorMessagesInfo messages;
	/**
	 * Only its userName is used, as the user whose counts are requested from every device.
	 */
	IpdoorDevice deviceTo;
	IpdoorDevices devices;

	GetDevicesMessagesInfoTask(String title, String message, IpdoorDevices devices, IpdoorDevice device, Activity monitorActivity) {
		deviceTo = device;
		activity = monitorActivity;
		init(title, message, 500);
		this.devices = devices;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Socket socket = null;
		// Returning here leaves every count unchanged and status at 0, so nothing is logged.
		if (Static.isIpdoorMobileMonitor() && !NetworkManager.isLocalNetConnected(activity)) {
			return null;
		}
		for (IpdoorDevice dev : devices.devices) {
			DeviceLocator devLocator = new DeviceLocator(dev);
			if (devLocator.isLocalDevice()) {
				try {
					String address = dev.getAddress();
					if (address == null) {
						continue;
					}
					socket = IpdoorServer.buildSocket(address);
					PrintWriter outNet = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
					outNet.println(IpdoorServer.secure("GI?" + deviceTo.userName + "\r"));
					ObjectInputStream in = IpdoorServer.openObjectInput(socket.getInputStream());
					IpdoorTargaInfo targaInfo = (IpdoorTargaInfo) in.readObject();
					messages = targaInfo.messages;
					// The counts are written onto the shared device objects, which is how
					// changeTargaDialog receives them through devices.
					dev.nRead = messages.nRead;
					dev.nUnread = messages.nUnread;
					in.close();
					outNet.close();
					socket.close();
				} catch (IOException e) {
					status = 1;
					errorString += dev.displayName + " ";
				} catch (ClassNotFoundException e) {
					status = 1;
					errorString += dev.displayName + " ";
				} finally {
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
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
		if (status == 1) {
			// Failures here go only to the log and are not shown to the user as a warning.
			Log.w(errorString + " " + activity.getString(R.string.dont_answer));
		}
		((MonitorActivity)activity).changeTargaDialog(devices);
	}
}
