/*
 * Polls local devices for message summaries and alarm state, then refreshes the menu display, keys
 * and call-log button of the monitor screen. It walks every device, or with onlySelectedTarga only
 * those whose id matches device.id. Each one is marked local or not, and local ones are sent a GI?
 * request with userName and answer with an IpdoorTargaInfo. The selected device's summary is kept
 * apart, every summary is merged into all_devices_messages, and one alarm entry is added per
 * answering device. onPostExecute passes these three results to MonitorActivity and logs the names
 * of devices that failed.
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

public class GetInfoFromAllTargaTask extends DialogAsyncTask {
	/**
	 * Summary from the latest device that answered; the screen receives single_device_messages and
	 * all_devices_messages instead.
	 */
	IpdoorMessagesInfo messages;
	/**
	 * Stays null when the selected device is not local, has no address or fails, and that null is
	 * then passed to updateMessagesInfoDisplay.
	 */
	IpdoorMessagesInfo single_device_messages;
	IpdoorMessagesInfo all_devices_messages;
	IpdoorAlarms alarms;
	/**
	 * Address of the selected device, read once here; the loop contacts each device at its own
	 * address instead.
	 */
	String address;
	String userName;
	IpdoorDevice device;
	IpdoorDevices devices;
	boolean onlySelectedTarga;

	/**
	 * Same as the other constructor with onlySelectedTarga false, so every device in devices is
	 * visited.
	 */
	GetInfoFromAllTargaTask(String title, String message, IpdoorDevices devices, IpdoorDevice device, Activity activity,
			String userName) {
		this.activity = activity;
		init(title, message, 2000);
		address = device.getAddress();
		this.userName = userName;
		this.device = device; //Targa for update Messages
		this.devices = devices;
		onlySelectedTarga = false;
	}

	GetInfoFromAllTargaTask(String title, String message, IpdoorDevices devices, IpdoorDevice device, Activity activity,
			String userName, boolean onlySelectedTarga) {
		this.activity = activity;
		init(title, message, 2000);
		address = device.getAddress();
		this.userName = userName;
		this.device = device; //Targa for update Messages
		this.devices = devices;
		this.onlySelectedTarga = onlySelectedTarga;
	}	
	
	IpdoorMessagesInfo getMessages() {
		return messages;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Socket socket = null;
		// Created before the network check, so onPostExecute receives empty aggregates rather than
		// null when the task returns early.
		all_devices_messages = new IpdoorMessagesInfo();
		alarms = new IpdoorAlarms();
		if (Static.isIpdoorMobileMonitor() && !NetworkManager.isLocalNetConnected(activity)) {
			return null;
		}
		for (IpdoorDevice dev : devices.devices) {
			if (onlySelectedTarga) {
				// With onlySelectedTarga set, only devices whose id equals the selected device's
				// id are contacted.
				if (dev.id != this.device.id) { //skip the other targas
					continue;
				}
			}
			DeviceLocator devLocator = new DeviceLocator(dev);
			if (devLocator.isLocalDevice()) {
				// isLocal is set before the address check, so a local device without an address is
				// still marked local but adds no summary or alarm.
				dev.isLocal = true;
				try {
					String address = dev.getAddress();
					if (address == null) {
						continue;
					}
					socket = IpdoorServer.buildSocket(address);
					PrintWriter outNet = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
					outNet.println(IpdoorServer.secure("GI?" + userName + "\r"));
					ObjectInputStream in = IpdoorServer.openObjectInput(socket.getInputStream());
					IpdoorTargaInfo targaInfo = (IpdoorTargaInfo) in.readObject();
					messages = targaInfo.messages;
					if (dev.id == device.id) { //IpdoorMessagesInfo for the selected Targa!
						single_device_messages = messages;
					}
					all_devices_messages.add(messages);
					// The alarm is tied to its device through the inner IpdoorAlarm class, created
					// on the alarms instance.
					alarms.add(alarms.new IpdoorAlarm(dev, targaInfo.alarm));

					in.close();
					outNet.close();
					socket.close();
				} catch (IOException e) {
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
				dev.isLocal = false;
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
			// No separator is added because each collected name already ends with a space.
			Log.w(errorString + activity.getString(R.string.dont_answer));
		}
		((MonitorActivity) activity).updateMessagesInfoDisplay(single_device_messages);//update IpdoorMessagesInfo in IpdoorMenu
		((MonitorActivity) activity).updateMessagesInfoGlobalDisplay(all_devices_messages);//update global IpdoorMessagesInfo in IpdoorMenu
		((MonitorActivity) activity).updateAlarmInfo(alarms);
		((MonitorActivity) activity).refreshKeys(null);
		((MonitorActivity) activity).refreshCallLogBtn(null);
	}
}
