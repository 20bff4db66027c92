/*
 * Asks for a user's message summary over SIP messages instead of a socket and shows it if one
 * arrives. The request is made only when the SIP-messages preference is nonzero and no TLS port is
 * configured. In that case a client created with the current time is asked through getMessagesInfo
 * and then disposed. When either condition fails, messages stays null and onPostExecute only ends
 * the dialog, leaving the display unchanged.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;

import org.linphone.LinphoneManager;

public class GetMessagesInfoTaskBySipMessages extends DialogAsyncTask {
	IpdoorMessagesInfo messages;
	String address;
	String userName;
	SipMessageHandler sipMessageListener;

	GetMessagesInfoTaskBySipMessages(String title, String message, IpdoorDevice device, Activity monitorActivity, String userName,
			SipMessageHandler sipMessageListener) {
		activity = monitorActivity;
		init(title, message, 500);
		address = device.getAddress();
		this.userName = userName;
		this.sipMessageListener = sipMessageListener;
		// Reset here so that onPostExecute can tell from null that no summary was fetched.
		messages = null;
	}

	IpdoorMessagesInfo getMessages() {
		return messages;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// A value of 0 disables SIP messages; any other value enables them.
		int useSipMessages = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK,
				IpdoorPreferences.PREFERENCE_USE_SIP_MESSAGES);
		if (useSipMessages != 0) {
			// SIP messages are only used when no TLS transport is configured
			if (LinphoneManager.getLc().getSignalingTransportPorts().tls == 0) {
				SipMessageHandler.SipMessageClient client = sipMessageListener.createClient(System.currentTimeMillis());
				messages = client.getMessagesInfo(userName);
				sipMessageListener.disposeClient(client);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void agg) {
		terminate();
		// A null result, whether skipped or empty, keeps the earlier summary on screen instead of
		// clearing it.
		if (messages != null) {
			((MonitorActivity) activity).updateMessagesInfoDisplay(messages);
		}
	}
}
