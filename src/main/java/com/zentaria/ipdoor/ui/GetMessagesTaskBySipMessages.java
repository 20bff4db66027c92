/*
 * Fetches a user's full message list through a SIP message client instead of a socket and hands it
 * to the monitor screen. A client created with the current time is asked through getMessages and
 * then disposed. onPostExecute updates the screen only when a list came back, and warns only if
 * status is 1.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;

import com.zentaria.ipdoor.R;

public class GetMessagesTaskBySipMessages extends DialogAsyncTask {
	IpdoorMessages messages;
	String address;
	String userName;
	int tableId = 0;
	IpdoorDevice device;
	SipMessageHandler sipMessageListener;

	GetMessagesTaskBySipMessages(String title, String message, IpdoorDevice device, Activity monitorActivity, String userName,
			SipMessageHandler sipMessageListener) {
		activity = monitorActivity;
		init(title, message, 500);
		this.device = device;
		this.address = device.getAddress();
		this.userName = userName;
		this.sipMessageListener = sipMessageListener;
	}

	IpdoorMessages getMessages() {
		return messages;
	}

	@Override
	protected Void doInBackground(Void... params) {
		SipMessageHandler.SipMessageClient client = sipMessageListener.createClient(System.currentTimeMillis());
		// Unlike GetMessagesInfoTaskBySipMessages, no preference or TLS check is made here before
		// the request is sent.
		messages = client.getMessages(userName);
		sipMessageListener.disposeClient(client);
		return null;
	}

	@Override
	protected void onPostExecute(Void agg) {
		terminate();
		// Nothing in this class sets status, so a missing reply shows up only as a null list,
		// which the branch below skips.
		if (status == 1) {
			doWarning(errorString + " " + activity.getString(R.string.dont_answer));
		} else {
			if (messages != null) {
				((MonitorActivity) activity).updateMessages(messages);
			}
		}
	}
}
