package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zentaria.ipdoor.R;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.Log;

public class MonitorActivity extends Activity
		implements GestureOverlayView.OnGesturePerformedListener,
		LinphoneSimpleListener.LinphoneOnCallStateChangedListener, LinphoneSimpleListener.LinphoneOnIpdoorListener {

	Activity my;
	IpdoorDevice mySelf = null;
	IpdoorCalls myCall = null;
	Timer autoAnswerTimer = null;
	Handler handler;
	SipMessageHandler sipMessageListener;

	int theme;
	Sizer sizer;
	IpdoorDevices devices;
	IpdoorDevices myIntercom;
	IpdoorDevices myHTTPServers;
	IpdoorDevices myCams;
	IpdoorDevices myTarga;
	IpdoorKeys myKeys;
	IpdoorRingsConfig myRings;

	Button targaBtn;
	Button intercom1Btn;
	Button intercom2Btn;
	Button intercom3Btn;
	Button httpServer1Btn;
	Button httpServer2Btn;
	Button httpServer3Btn;
	Button cam1Btn;
	Button cam2Btn;
	Button cam3Btn;
	Button key1Btn;
	Button key2Btn;
	Button key3Btn;
	Button key4Btn;
	private String previewUri;
	ImageButton doNotDisturbBtn;

	IpdoorDevices targaDevices;

	int selectedTargaId = -1;
	IpdoorDevice selectedTarga = null;
	Button messagesClose1Btn;
	Button messagesCloseBtn;
	Button messagesLiveBtn;
	ImageButton expandBtn;
	MessageAdapter messageAdapter;
	LinearLayout messagesLayout;
	LinearLayout buttonsLayout;
	boolean messagesInCall;

	// Maps a display rotation constant (0..3) to degrees
	static int rotationToAngle(int r) {
		int angle = 0;
		switch (r) {
		case 1: angle = 90; break;
		case 2: angle = 180; break;
		case 3: angle = 270; break;
		default: break;
		}
		return angle;
	}

	void doAnswerAction() {
		// Nothing happens unless a call is waiting. The auto-answer timer is cancelled first so it
		// cannot answer the same call a second time.
		if (myCall.countWaitingCalls() != 0) {
			if (autoAnswerTimer != null) {
				autoAnswerTimer.cancel();
				autoAnswerTimer = null;
			}
			// The answer runs on the thread pool, off the calling thread.
			CallAnswererTask answerer = new CallAnswererTask(my, myCall.getWaitingCall(), devices);
			answerer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	void doTerminateAction() {
		// The auto-answer timer is cancelled even when no call is up, so a pending auto-answer
		// never fires after a hang-up.
		if (autoAnswerTimer != null) {
			autoAnswerTimer.cancel();
			autoAnswerTimer = null;
		}
		if (myCall.isInCall()) {
			sizer.shrink();
			LinphoneManager.getLc().terminateAllCalls();
		}
	}
	
	void doRejectAction() {
		if (autoAnswerTimer != null) {
			autoAnswerTimer.cancel();
			autoAnswerTimer = null;
		}
		// A waiting call takes precedence over the active one, and only one call is ended per
		// invocation.
		if (myCall.countWaitingCalls() != 0)
			LinphoneManager.getLc().terminateCall(myCall.getWaitingCall());
		else if (myCall.getActiveCall() != null)
			LinphoneManager.getLc().terminateCall(myCall.getActiveCall());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	void saveSelectedTargaToDB(int id) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("contact_selected_targa", id);
		// Writes into the contact row whose _id is mySelf.id, so mySelf must be set.
		Static.dataBase.update("contact", contentValues, "_id = " + mySelf.id, null);
	}

	public void refreshAfterReconfig() {
		// The refresh is posted through handler so the views are touched on that handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Targa runs before keys because refreshKeys reads selectedTarga.
				refreshTarga();
				refreshIntercom();
				refreshHTTPServer();
				refreshCams();
				refreshKeys(selectedTarga);
				refreshRings();
				// Call UI is restored in this order of precedence: the connected primary call,
				// then a waiting call, then an outgoing call still being set up.
				if (myCall.isInCall()) {
					LinphoneCall call = myCall.getPrimaryCall();
					if (call != null)
						connectedCall(call, false);
					else {
						call = myCall.getWaitingCall();
						if (call != null)
							incomingCall(call);
						else
							if (myCall.getOutgoingInitiatedCall() != null)
								outgoingInitCall();
					}
				}
			}

		});
	}

	// Copies the ring configured for ringback (-2) over ringback.wav in the files dir
	void copyRingbackFile() {
		// The ring assigned to device id -2 is the ringback ring.
		int ringId = myRings.getRingIdForDevice(-2);
		IpdoorRings all = new IpdoorRings();
		all.readFromDB(null);
		IpdoorRings.IpdoorRing ring = all.getById(ringId);

		File sourceFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/rings/" + ring.file);
		// If the ring file is absent, any existing ringback.wav is left as it is.
		if (!sourceFile.exists())
			return;

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(sourceFile);

			File destFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/ringback.wav");
			if (destFile.exists()) destFile.delete();

			out = new FileOutputStream(destFile);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1 at end of file.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
		catch (FileNotFoundException err) {
			err.printStackTrace();
		}
		catch (IOException err) {
			err.printStackTrace();
		}
		finally {
			try {
				in.close();
				out.close();
			} catch (IOException err) {
				err.printStackTrace();
			}
		}
	}

	public void refreshRings() {
		myRings = new IpdoorRingsConfig();
		// The config is reloaded first because copyRingbackFile reads myRings.
		myRings.readFromDB();

		copyRingbackFile();
	}

	void refreshTarga() {
		// Does nothing until mySelf is known.
		if (mySelf != null) {
			myTarga = new IpdoorDevices();
			myTarga.getFromDBTargaByMonitor(mySelf.id);
	
			if (myTarga.devices.size() > 0) {
				// With no saved choice, or a saved id no longer among this monitor's devices, the
				// first device is selected and stored.
				if (selectedTargaId == -1 || myTarga.getById(selectedTargaId) == null) {
					selectedTarga = myTarga.devices.get(0);
					selectedTargaId = selectedTarga.id;
					saveSelectedTargaToDB(selectedTargaId);
				}
				else
					selectedTarga = myTarga.getById(selectedTargaId);
			}
			else {
				// No devices clears the selection to -1 and hides the button.
				selectedTarga = null;
				selectedTargaId = -1;
			}
	
			if (selectedTarga != null) {
				targaBtn.setText(selectedTarga.displayName);
				targaBtn.setVisibility(View.VISIBLE);
			}
			else
				targaBtn.setVisibility(View.GONE);
		}
	}

	void refreshIntercom() {
		myIntercom = new IpdoorDevices();
		myIntercom.getFromDBMonitorByMonitor();
		Button[] intercomButtons = new Button[] { intercom1Btn, intercom2Btn, intercom3Btn };
		for (int j=0; j<3; j++) {
			// Button index j shows the device in slot j+1, so slots run from 1 to 3. Empty slots
			// are hidden.
			IpdoorDevice m = myIntercom.getIntercomByBtn(j+1);
			if (m != null) {
				intercomButtons[j].setVisibility(View.VISIBLE);
				intercomButtons[j].setText(m.displayName);
				// A customized icon takes precedence over the built-in one for that subtype.
				Drawable drawable = getCustomizedDrawableForDevice(m.subtype);
				if (drawable != null)
					intercomButtons[j].setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				else {
					int resId = getDrawableForDevice(m.subtype);
					intercomButtons[j].setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(resId), null, null, null);
				}
			}
			else
				intercomButtons[j].setVisibility(View.GONE);
		}
	}

	void refreshHTTPServer() {
		myHTTPServers = new IpdoorDevices();
		myHTTPServers.getFromDBHTTPServerByMonitor();
		Button[] httpServerButtons = new Button[] { httpServer1Btn, httpServer2Btn, httpServer3Btn };
		for (int j=0; j<3; j++) {
			IpdoorDevice m = myHTTPServers.getHTTPServerByBtn(j+1);
			if (m != null) {
				httpServerButtons[j].setVisibility(View.VISIBLE);
				httpServerButtons[j].setText(m.displayName);
				Drawable drawable = getCustomizedDrawableForDevice(m.subtype);
				if (drawable != null)
					httpServerButtons[j].setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				else {
					int resId = getDrawableForDevice(m.subtype);
					httpServerButtons[j].setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(resId), null, null, null);
				}
			}
			else
				httpServerButtons[j].setVisibility(View.GONE);
		}
	}

	void refreshCams() {
		myCams = new IpdoorDevices();
		myCams.getFromDBCamByMonitor();
		Button[] camButtons = new Button[] { cam1Btn, cam2Btn, cam3Btn };
		for (int j=0; j<3; j++) {
			IpdoorDevice m = myCams.getCamByBtn(j+1);
			if (m != null) {
				camButtons[j].setVisibility(View.VISIBLE);
				camButtons[j].setText(m.displayName);
				Drawable drawable = getCustomizedDrawableForDevice(m.subtype);
				if (drawable != null)
					camButtons[j].setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				else {
					int resId = getDrawableForDevice(m.subtype);
					camButtons[j].setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(resId), null, null, null);
				}
			}
			else
				camButtons[j].setVisibility(View.GONE);
		}
	}

	public void rfreshKeysOnUiTrhead() {
		// This is a no-op while handler is still null.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					refreshKeys(selectedTarga);
				}
			});
		}
	}

	void refreshKeys(IpdoorDevice device) {
		if (device == null)
			device = selectedTarga;
		Button[] keyButtons = new Button[] { key1Btn, key2Btn, key3Btn, key4Btn };
		// All four keys are hidden first so none from a previously shown device remain.
		for (int j=0; j<4; j++)
			keyButtons[j].setVisibility(View.GONE);
		if (selectedTarga != null) {
			// Keys appear only for a local device or while a call is up.
			if (device.isLocal ||
					myCall.isInCall()) {
				myKeys = new IpdoorKeys(device);
				int j = 0;
				// At most four keys are shown. Disabled keys stay hidden but still get their
				// label.
				while (j < myKeys.size() && j < 4) {
					IpdoorKeys.IpdoorKey k = myKeys.get(j);
					if (k.enabled)	keyButtons[j].setVisibility(View.VISIBLE);
					else			keyButtons[j].setVisibility(View.GONE);
					keyButtons[j].setText(k.name);
					j++;
				}
			}
		}
	}

	private void refreshDoNotDisturbButton() {
		boolean doNotDisturb = IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "do_not_disturb");
		int pL, pT, pR, pB;
		// setBackgroundResource replaces the padding with the new drawable's own, so the current
		// padding is saved and put back afterwards.
		pL = doNotDisturbBtn.getPaddingLeft();
		pT = doNotDisturbBtn.getPaddingTop();
		pR = doNotDisturbBtn.getPaddingRight();
		pB = doNotDisturbBtn.getPaddingBottom();
		if (doNotDisturb) {
			doNotDisturbBtn.setImageResource(R.drawable.do_not_disturb_on);
			doNotDisturbBtn.setBackgroundResource(R.drawable.monitor_alarm_btn);
		}
		else {
			doNotDisturbBtn.setImageResource(R.drawable.do_not_disturb_off);
			doNotDisturbBtn.setBackgroundResource(getThemeFor("buttonbackground"));
		}
		doNotDisturbBtn.setPadding(pL, pT, pR, pB);
	}

	void intercomBtnSetCallLed() {
		Button[] intercomButtons = new Button[] { intercom1Btn, intercom2Btn, intercom3Btn };
		for (int j=0; j<3; j++) {
			// Stops when intercoms were never loaded. Unlike refreshIntercom, empty slots are not
			// hidden here.
			if (myIntercom == null)
				break;
			IpdoorDevice m = myIntercom.getIntercomByBtn(j+1);
			if (m != null) {
				intercomButtons[j].setVisibility(View.VISIBLE);
				intercomButtons[j].setText(m.displayName);
				Drawable drawable = getCustomizedDrawableForDevice(m.subtype);
				// The orange LED goes on the right side of the button whose userName matches the
				// remote party of the current call.
				if (drawable != null)
					intercomButtons[j].setCompoundDrawablesWithIntrinsicBounds(drawable, null,
							myCall.getRemoteDevice() != null && m.userName.equals(myCall.getRemoteDevice().userName) ?
							getResources().getDrawable(R.drawable.ledorange) : null, null);
				else {
					int resId = getDrawableForDevice(m.subtype);
					intercomButtons[j].setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(resId), null,
							myCall.getRemoteDevice() != null && m.userName.equals(myCall.getRemoteDevice().userName) ?
							getResources().getDrawable(R.drawable.ledorange) : null, null);
				}
			}
		}
	}

	void doOutgoingCall() {
		doOutgoingCall(selectedTarga);
	}

	void doOutgoingCall(IpdoorDevice device) {
		DeviceCallerTask caller = new DeviceCallerTask(this, device);
		caller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The preview uses the called device's camera URL.
		previewUri = device.camUrl;
		checkIfVideoWindowSet();

		if (Static.isIpdoorMonitor() && !Static.isIpdoorMobileMonitor()) {
			String address = IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "supervisor_ip");
			if (address != null && !address.equals("0.0.0.0")) {
				// An address that is not a dotted quad only logs a warning; the notify is still
				// sent to it.
				if (address.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") == false) {
					Log.w("address isn't a valid ip" + address);
				}
				int port = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "supervisor_port");
				try {
					NotifyInputAlarmTask notifyInputAlarm = new NotifyInputAlarmTask(address, port);
					notifyInputAlarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		}
	}

	void doOutGoingCallByAddress(String address) {
		AddressText textAddress = new AddressText(my, null);
		textAddress.setContactAddress(address, "");
		LinphoneManager.getInstance().newOutgoingCall(textAddress, false);
	}

	void getDevicesMessagesInfo() {
		GetDevicesMessagesInfoTask readDeviceListTask = 
				new GetDevicesMessagesInfoTask(
						getString(R.string.reading_in_progress),
						getString(R.string.wait),
						myTarga, mySelf, my);
		readDeviceListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	void refreshMessages() {
		IpdoorDevice device = null;
		// During a call the selected targa is used. Otherwise the device is matched by the primary
		// call's remote address.
		if (myCall.isInCall())
			device = selectedTarga;
		else
			device = targaDevices.getByCallAsRemoteAddress(myCall.getPrimaryCall());
		if (device != null) {
			// A local call reads messages directly; any other call reads them through SIP
			// messages.
			if (myCall == null || myCall.isLocalCall()) {
				GetMessagesTask readDeviceListTask = new GetMessagesTask(getString(R.string.reading_in_progress),
						getString(R.string.wait), device, my, mySelf.userName);
				readDeviceListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				GetMessagesTaskBySipMessages readDeviceListTask = new GetMessagesTaskBySipMessages(getString(R.string.reading_in_progress),
						getString(R.string.wait), device, my, mySelf.userName, sipMessageListener);
				readDeviceListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	void sendAndPlayDtmf(int cmd) {
		LinphoneCore lc = LinphoneManager.getLc();
		lc.sendDtmf((char) cmd);
		try {
			// Each tone is followed by a 200 ms pause on the calling thread, which blocks that
			// thread.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	void sendDtmfCommand(int index, int cmd) {
		// The index is sent as decimal digits followed by the command. Index 12 with '#' sends
		// '1', '2', '#', and sleeps 600 ms in total.
		String s = "" + index;
		for (int j=0; j<s.length(); j++)
			sendAndPlayDtmf(s.charAt(j));
		sendAndPlayDtmf((char) cmd);
	}

	void sendDtmfCommand(int cmd) {
		sendAndPlayDtmf((char) cmd);
	}

	MessageBooking messageBooking;

	void playByMessageBooking() {
		if (messageBooking != null) {
			// The stored index is zero-based but sent one-based, so 0 is sent as '1'. The booking
			// is cleared and played only once.
			sendDtmfCommand(messageBooking.index+1, messageBooking.command);
			messageBooking = null;
		}
	}

	private int getThemeFor(String uiElement) {
		// Theme 1 and unknown themes fall back to blue. Any element other than "dialog" or
		// "buttonbackground" throws.
		int res = R.style.MonitorDialogBluTheme;
		if (uiElement.equals("dialog")) {
			switch(theme) {
			case 2: res = R.style.MonitorDialogRedTheme; break; 
			case 3: res = R.style.MonitorDialogGreenTheme; break;
			case 4: res = R.style.MonitorDialogYellowTheme; break;
			case 5: res = R.style.MonitorDialogMobileTheme; break;
			default:break;
			}
		} else if (uiElement.equals("buttonbackground")) {
			switch(theme) {
			case 1: res = R.drawable.monitor_blu_btn; break;
			case 2: res = R.drawable.monitor_red_btn; break;
			case 3: res = R.drawable.monitor_green_btn; break;
			case 4: res = R.drawable.monitor_yellow_btn; break;
			case 5: res = R.drawable.monitor_mobile_btn; break;
			default:res = R.drawable.monitor_blu_btn; break;
			}
		} else
			throw new IllegalArgumentException("Unknown ui element");

		return res;
	}

	void updateMessages(IpdoorMessages msgs) {
		messageAdapter.setMessages(msgs);
		messageAdapter.notifyDataSetChanged();
		// The key buttons are swapped for the message panel, and the flag records that the panel
		// is open.
		buttonsLayout.setVisibility(View.GONE);
		messagesLayout.setVisibility(View.VISIBLE);
		expandBtn.setVisibility(View.GONE);
		messagesClose1Btn.setVisibility(View.GONE);
		messagesCloseBtn.setVisibility(View.VISIBLE);
		messagesLiveBtn.setVisibility(View.VISIBLE);
		messagesInCall = true;
	}

	void resetMessages() {
		messageAdapter.resetMessages();
	}

	void addMessages(IpdoorMessages msgs) {
		messageAdapter.addMessages(msgs);
	}
}
