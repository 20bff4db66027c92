package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceLocator;
import com.zenlador.streamingserver.StreamingService;
import java.text.DecimalFormat;

import org.linphone.BandwidthManager;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.Log;

/**
 * Monitor screen that switches between idle, outgoing and connected layouts, and reacts to
 * door-unit messages, alarms and call state.
 */
public class MonitorActivity extends Activity implements LinphoneSimpleListener.LinphoneOnIpdoorListener,
		GestureOverlayView.OnGesturePerformedListener, LinphoneSimpleListener.LinphoneOnCallStateChangedListener {


	FrameLayout previewLayout;

	IpdoorMessagesInfo messagesInfo;
	Button levelBtn;
	Button messagesBtn;
	Button targaBtn;
	Button terminateBtn;
	ImageButton terminateImageBtn;
	ImageButton handsfreeBtn;
	ImageButton micBtn;

	RelativeLayout callButtons;

	GestureHandler gestureHandler;	

	private String previewUri;
	IpdoorDevices devices;
	IpdoorDevices targaDevices;
	IpdoorDevices myTarga ;
	IpdoorDevice selectedTarga = null;
	IpdoorDevice mySelf = null;
	IpdoorCalls myCall = null;
	SipMessageHandler sipMessageListener;

	LinearLayout buttonsLayout;
	LinearLayout messagesLayout;
	boolean messagesInCall;
	MessageAdapter messageAdapter;
	CallHeldAdapter callHeldAdapter = null;
	ImageButton messagesGlobalBtn;
	ImageButton messagesGlobalBtn2;
	ImageButton expandBtn;
	ImageButton alarmsGlobalBtn;
	IpdoorAlarms alarms = null;

	MessageBooking messageBooking;

	Activity my;
	FrameLayout screenSaver;
	int theme;
	IpdoorScreenSaverTask screenSaverTask;

	FrameLayout monitorDisplay;

	private MonitorSurfaceCover monitorSurfaceCover;
	
	SurfaceView videoView;

	ScrollView monitorRight;


	/**
	 * Returns the screen to its idle layout. On a mobile monitor only the video view is hidden,
	 * not the whole display frame.
	 */
	void setIdleDisplay(){

		Log.d("oneCallLess setIdleDisplay");

		monitorRight.setBackgroundDrawable(null);

		if (!Static.isIpdoorMobileMonitor()) 
			monitorDisplay.setVisibility(View.INVISIBLE);
		else
			videoView.setVisibility(View.INVISIBLE);
			
		callButtons.setVisibility(View.GONE);
		previewLayout.setVisibility(View.GONE);

		resetCallBtnsBar();

		if (selectedTarga != null )
			targaBtn.setVisibility(View.VISIBLE);


		messagesBtn.setVisibility(View.GONE); 

		// Restores the normal button bar if the messages panel was left open during the call.
		if (messagesInCall) {
			buttonsLayout.setVisibility(View.VISIBLE);
			messagesLayout.setVisibility(View.GONE);
		}

		intercomBtnSetCallLed();
		refreshKeys(selectedTarga);


	}

	/**
	 * Requires myCall to be set. Sets messagesInCall so that setIdleDisplay later restores the
	 * button bar.
	 */
	void hideMessagesLayout() {
		buttonsLayout.setVisibility(View.VISIBLE);
		messagesLayout.setVisibility(View.GONE);

		// The expand button is offered only during a call in landscape.
		if ( myCall.isInCall() && 
				this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
			expandBtn.setVisibility(View.VISIBLE);

		// At most one global messages button is shown: the first for unread messages, the second
		// when every message is read.
		if (messageAdapter.nTot > 0) {
			if (messageAdapter.nUnread > 0) {
				messagesGlobalBtn.setVisibility(View.VISIBLE);
			} else {
				messagesGlobalBtn2.setVisibility(View.VISIBLE);
			}
		}
		messagesInCall = true;
	}


	void incomingCall(LinphoneCall call) {

		IncomingCallTask task = new IncomingCallTask(call);
		// Uses the thread pool so this task does not queue behind other AsyncTasks on the default
		// serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}


	/**
	 * Switches to the connected-call layout. Message info is refreshed only when updateMessageInfo
	 * is true and the remote device has type 1.
	 */
	void connectedCall(LinphoneCall call,boolean updateMessageInfo) {	

		messagesGlobalBtn.setVisibility(View.GONE);
		messagesGlobalBtn2.setVisibility(View.GONE);
		
		monitorDisplay.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.VISIBLE);
		
		// Theme values other than 1 to 5 leave the background unchanged.
		switch (theme) {
		case 1:
			monitorRight.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.ipdoor_background_blue));
			break;
		case 2:
			monitorRight.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.ipdoor_background_red));
			break;
		case 3:
			monitorRight.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.ipdoor_background_green));
			break;	
		case 4:
			monitorRight.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.ipdoor_background_yellow));
			break;	
		case 5:
			monitorRight.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.ipdoor_background_mobile));
			break;						
		}
		previewLayout.setVisibility(View.VISIBLE);

		resetCallBtnsBar();

		if (!getResources().getBoolean(R.bool.isMdpi))
			terminateBtn.setVisibility(View.VISIBLE);
		else 
			terminateImageBtn.setVisibility(View.VISIBLE);

		// From here on, the gesture handler ends the call.
		gestureHandler.runnable = new Runnable() {
			@Override
			public void run() {
				doTerminateAction();
			}
		};

		if (!getResources().getBoolean(R.bool.isMdpi))
			levelBtn.setVisibility(View.VISIBLE);

		intercomBtnSetCallLed();

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& !getResources().getBoolean(R.bool.isMdpi))
			expandBtn.setVisibility(View.VISIBLE);

		if (updateMessageInfo) {
			IpdoorDevice device = devices.getByCallAsRemoteAddress(call);
			if (device != null && device.type == 1) 
				updateMessagesInfoInCall();
		}

		if (messageBooking != null)
			playByMessageBooking();
		
		// On application subtype 2, the speakerphone starts according to the preference, where 1
		// means on.
		if (Static.applSubType == 2) {
			handsfreeBtn.setVisibility(View.VISIBLE);
			boolean val = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,"mobile_answer_on_speakerphone") == 1 ? true : false;			
			setHandsFree(val);
		}
		if (!getResources().getBoolean(R.bool.isMdpi)) {
			micBtn.setVisibility(View.VISIBLE);
		}
		
		// The mic icon tracks the mute state even when micBtn is hidden on mdpi screens.
		if (! LinphoneManager.getLc().isMicMuted()) {
			micBtn.setImageResource(R.drawable.ic_mic_black_24dp);
		}
		else
			micBtn.setImageResource(R.drawable.ic_mic_off_black_24dp);		
		
		// show the keys of the door unit that is in the call
		if ( call.getRemoteAddress() != null && call.getRemoteAddress().getUserName() != null) {
			String userName = call.getRemoteAddress().getUserName();
			if (myTarga != null) {
				IpdoorDevice targa = myTarga.getByUserName(userName);
				if (targa != null) {
					refreshKeys(targa);
				}
			}
		}	
		
		
	}

	

	/**
	 * Layout while an outgoing call is being set up. A non-empty previewUri is shown through the
	 * cover view instead of the SIP video view.
	 */
	void outgoingInitCall() {

		messagesGlobalBtn.setVisibility(View.GONE);
		messagesGlobalBtn2.setVisibility(View.GONE);

		monitorDisplay.setVisibility(View.VISIBLE);
		if (previewUri != null && !previewUri.equals("")) {
			videoView.setVisibility(View.GONE);
			monitorSurfaceCover.setMjpegViewUri(previewUri);
		}
		else
			videoView.setVisibility(View.VISIBLE);

		
		StreamingService mss = IpdoorApplication.getInstance().getStreamingService();


		// Detaches the streaming service's player surface from the screen saver frame so it no
		// longer shows there during the call.
		if (mss != null && mss.getVideoPlayerSurface() != null) {
			screenSaver.removeView(IpdoorApplication.getInstance().getStreamingService().getVideoPlayerSurface());
		}
		monitorSurfaceCover.setVisibility(View.VISIBLE);

		monitorRight.setBackgroundDrawable(null);
		callButtons.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE, so the preview keeps its space in the layout.
		previewLayout.setVisibility(View.INVISIBLE);

		resetCallBtnsBar();

		if (!getResources().getBoolean(R.bool.isMdpi))
			terminateBtn.setVisibility(View.VISIBLE);
		else 
			terminateImageBtn.setVisibility(View.VISIBLE);

		gestureHandler.runnable = new Runnable() {
			@Override
			public void run() {
				doTerminateAction();
			}
		};

		// Shown on every screen size here, unlike in connectedCall, which skips mdpi.
		levelBtn.setVisibility(View.VISIBLE);

	}

	void updateMessagesInfoGlobalDisplay(IpdoorMessagesInfo msgInfo) {

		if (msgInfo.nTot == 0)	{
			messagesGlobalBtn.setVisibility(View.GONE);
			messagesGlobalBtn2.setVisibility(View.GONE);
		}
		else {
			if (msgInfo.nUnread != 0) {
				messagesGlobalBtn.setVisibility(View.VISIBLE);
				messagesGlobalBtn2.setVisibility(View.GONE);
			}
			else {
				messagesGlobalBtn.setVisibility(View.GONE);
				messagesGlobalBtn2.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Stores the alarms. Any alarm closes the screen saver so the alarm button can be seen.
	 */
	void updateAlarmInfo(IpdoorAlarms alarms) {

		this.alarms =   alarms;

		if (alarms.count() > 0) {
			if (screenSaverTask != null)
				screenSaverTask.hide();
			alarmsGlobalBtn.setVisibility(View.VISIBLE);
		}
		else {
			alarmsGlobalBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores msgInfo and redraws the door-unit button. A null msgInfo resets the button to its
	 * default image. With no selected door unit, the info is stored and nothing is redrawn.
	 */
	void updateMessagesInfoDisplay(IpdoorMessagesInfo msgInfo) {

		messagesInfo = msgInfo;

		if (messagesInfo == null) {
			customizeUI("ipdoor/targabtn.png", targaBtn, R.drawable.doorbell);
			return;
		}

		if (selectedTarga == null)
			return;

		// The customized drawable takes priority. The resource id is the fallback for the left
		// icon.
		Drawable drawable = getCustomizedDrawableForDevice(selectedTarga.subtype);
		int resId = getDrawableForDevice(selectedTarga.subtype);
		IpdoorDevice remoteDevice = myCall.getRemoteDevice();

		// Right-hand icon rule: during a call, the orange LED marks the selected unit when it is
		// the remote party, and no icon is shown otherwise. When idle, the icon shows unread,
		// read, or no messages.
		if (messagesInfo.nTot > 0) {
			if (myCall.isInCall()) {
				messagesBtn.setVisibility(View.VISIBLE);
			}
			else 
				messagesBtn.setVisibility(View.GONE);

			if (messagesInfo.nUnread > 0) {
				if (myCall.isInCall()) {
					messagesBtn.setCompoundDrawablesWithIntrinsicBounds(null , null, 
							getResources().getDrawable(R.drawable.msg_unread) , null );	
					if (remoteDevice != null && remoteDevice.userName.equals(selectedTarga.userName)) {

						if (drawable != null) {
							targaBtn.setCompoundDrawablesWithIntrinsicBounds(drawable , null, 
									getResources().getDrawable(R.drawable.ledorange) , null );
						}
						else
							targaBtn.setCompoundDrawablesWithIntrinsicBounds(
									getResources().getDrawable(resId) , null, 
									getResources().getDrawable(R.drawable.ledorange) , null );	
					}
					else {
						if (drawable != null) {
							targaBtn.setCompoundDrawablesWithIntrinsicBounds(drawable , null, 
									null , null );
						}
						else
							targaBtn.setCompoundDrawablesWithIntrinsicBounds(
									getResources().getDrawable(resId) , null, 
									null , null );
					}
				}
				else {
					if (drawable != null) {
						targaBtn.setCompoundDrawablesWithIntrinsicBounds(drawable, null, 
								getResources().getDrawable(R.drawable.msg_unread), null );					
					}
					else
						targaBtn.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getDrawable(resId), null, 
								getResources().getDrawable(R.drawable.msg_unread), null );
				}

			} else {
				if (myCall.isInCall()) {
					messagesBtn.setCompoundDrawablesWithIntrinsicBounds(null , null, 
							getResources().getDrawable(R.drawable.msg) , null );	

					if (remoteDevice != null && remoteDevice.userName.equals(selectedTarga.userName)) {

						if (drawable != null) {
							targaBtn.setCompoundDrawablesWithIntrinsicBounds(drawable , null, 
									getResources().getDrawable(R.drawable.ledorange) , null );
						}
						else
							targaBtn.setCompoundDrawablesWithIntrinsicBounds(
									getResources().getDrawable(resId) , null, 
									getResources().getDrawable(R.drawable.ledorange) , null );	
					}
					else {
						if (drawable != null) {
							targaBtn.setCompoundDrawablesWithIntrinsicBounds(drawable , null, 
									null , null );
						}
						else
							targaBtn.setCompoundDrawablesWithIntrinsicBounds(
									getResources().getDrawable(resId) , null, 
									null , null );
					}
				} else {
					if (drawable != null) {
						targaBtn.setCompoundDrawablesWithIntrinsicBounds(drawable, null, 
								getResources().getDrawable(R.drawable.msg), null );					
					}
					else
						targaBtn.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getDrawable(resId), null, 
								getResources().getDrawable(R.drawable.msg), null );
				}
			}

		}
		else {
			// With no messages, messagesBtn keeps its current visibility. Only its icon is
			// cleared.
			if (myCall.isInCall()) {
				messagesBtn.setCompoundDrawablesWithIntrinsicBounds(null , null, null , null );	

				if (remoteDevice != null && remoteDevice.userName.equals(selectedTarga.userName)) {

					if (drawable != null) {
						targaBtn.setCompoundDrawablesWithIntrinsicBounds(drawable , null, 
								getResources().getDrawable(R.drawable.ledorange) , null );
					}
					else
						targaBtn.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getDrawable(resId) , null, 
								getResources().getDrawable(R.drawable.ledorange) , null );	
				}
				else {
					if (drawable != null) {
						targaBtn.setCompoundDrawablesWithIntrinsicBounds(drawable , null, 
								null , null );
					}
					else
						targaBtn.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getDrawable(resId) , null, 
								null , null );
				}
			} else {
				if (drawable != null) {
					targaBtn.setCompoundDrawablesWithIntrinsicBounds(drawable , null, null , null );					
				}
				else
					targaBtn.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(resId) , null, null , null );
			}
		}

	}




	/**
	 * Same as updateTargaInfoIdle but passes true as the last task argument. Both do nothing
	 * without door units and require mySelf.
	 */
	void updateSelectedTargaInfoIdle() {

		if (myTarga == null || myTarga.devices.size() == 0)
			return;

		GetInfoFromAllTargaTask msgTask = new GetInfoFromAllTargaTask(
				getString(R.string.reading_in_progress),
				getString(R.string.wait),myTarga,selectedTarga,my,mySelf.userName,true);		
		msgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	void updateTargaInfoIdle() {

		if (myTarga == null || myTarga.devices.size() == 0)
			return;
		
		GetInfoFromAllTargaTask msgTask = new GetInfoFromAllTargaTask(
				getString(R.string.reading_in_progress),
				getString(R.string.wait),myTarga,selectedTarga,my,mySelf.userName);		
		msgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * In a call that is not local, the info is requested over SIP messages through
	 * sipMessageListener. Otherwise GetMessagesInfoTask is used.
	 */
	void updateMessagesInfo(IpdoorDevice selectedTarga) {

		if (myCall.isInCall()	&& !myCall.isLocalCall()) {

			GetMessagesInfoTaskBySipMessages msgTask = new GetMessagesInfoTaskBySipMessages(
					getString(R.string.reading_messages),
					getString(R.string.wait),selectedTarga,my,mySelf.userName, sipMessageListener);		
			msgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} else {
			GetMessagesInfoTask msgTask = new GetMessagesInfoTask(
					getString(R.string.reading_messages),
					getString(R.string.wait),selectedTarga,my,mySelf.userName);		
			msgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

	}


	void updateMessagesInfoInCall() {

		if (myCall.isInCall()) {
			IpdoorDevice dev;
			// With direction 0 the selected unit is used. Otherwise the unit is found from the
			// primary call's remote address, and nothing happens if it is not among targaDevices.
			if (myCall.direction == 0)
				dev = selectedTarga;
			else
				dev = targaDevices.getByCallAsRemoteAddress(myCall.getPrimaryCall());
			if (dev != null)
				updateMessagesInfo(dev);
		}
	}




	/**
	 * callHeldAdapter is non-null only while this dialog is open. The dismiss listener clears it,
	 * and cancel also goes through dismiss.
	 */
	void CallHeldDialog() {

		final Dialog dialog = new Dialog(this,  getThemeFor("dialog"));
		dialog.setContentView(R.layout.call_held_dialog);
		dialog.setCancelable(true);

		ListView lv = (ListView) dialog.findViewById(R.id.call_held_dialog_list);
		callHeldAdapter = new CallHeldAdapter(dialog);
		lv.setAdapter(callHeldAdapter);

		View close = dialog.findViewById(R.id.call_held_dialog_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});


		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				callHeldAdapter = null;
			}
		});
		dialog.show();

	}


	/**
	 * The dialog is not cancelable, so it closes only through its three buttons.
	 */
	void callForwardDialog(final IpdoorDevice device, final IpdoorDevice callingDevice) {


		final Dialog dialog = new Dialog(this,  getThemeFor("dialog"));
		dialog.setContentView(R.layout.call_forward_dialog);
		dialog.setCancelable(false);

		TextView header = (TextView) dialog.findViewById(R.id.forward_dialog_header);
		header.setText("Chiamata da: " + callingDevice.displayName + "\n" +
				"Inoltro a: " + device.displayName);

		View close = dialog.findViewById(R.id.call_forward_dialog_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});


		View pauseAndCall = dialog.findViewById(R.id.pause_and_call_button);
		pauseAndCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				doOutgoingCall(device);
				dialog.cancel();
			}
		});

		View forward = dialog.findViewById(R.id.forward_button);
		forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
				// The transfer happens only if the current call is the waiting call. The dialog
				// closes either way.
				if (myCall.isWaitingCall(call)) {
					LocateAndForward forwarderTask = new LocateAndForward(device,LinphoneManager.getLc().getCurrentCall());
					forwarderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				dialog.cancel();
			}
		});

		dialog.show();



	}

	// Looks up the device's SIP address in the background, then transfers the call to it.
	class LocateAndForward extends AsyncTask<Void, Void, Integer> {

		LinphoneCall call;
		DeviceLocator locator;
		IpdoorDevice device;

		LocateAndForward(IpdoorDevice device,LinphoneCall call) {
			this.device = device;
			this.call = call;
		}


		/**
		 * DeviceLocator is built off the UI thread. The result value is unused, and sipUrl is read
		 * in onPostExecute.
		 */
		@Override 
		protected Integer  doInBackground(Void...v) {

			locator = new DeviceLocator(device);

			return null;
		}

		@Override 
		protected void onPostExecute(Integer s) {

			// Without a SIP address nothing is done, and the call stays up.
			if (locator.sipUrl != null) {
				// The call is transferred first and then ended locally.
				LinphoneManager.getLc().transferCall(call,locator.sipUrl);
				LinphoneManager.getLc().terminateCall(call);
			}


		}

	}

	/**
	 * Builds the three-line bandwidth summary. Q has one decimal digit in the default locale, for
	 * example 3.46 becomes "3.5" (or "3,5" in an Italian locale).
	 */
	String makeHeader(BandwidthManager bm) {
		DecimalFormat myFormatter = new DecimalFormat();
		myFormatter.applyPattern("0.0");
		String qs =  myFormatter.format(bm.getQ());
		return "Up link " + bm.getUpLink() + " kbit/s\n" +
		"Down link " + bm.getDownLink() + " kbit/s\n" +
		"Qualit\u00e0 " + bm.getQAsString() + " (" + qs + ")";

	}

	/**
	 * The dialog is not cancelable. Every button that changes the profile also rewrites the header
	 * and the video button, since neither updates by itself.
	 */
	void bandwidthDialog() {

		final BandwidthManager bm = BandwidthManager.getInstance();

		final Dialog dialog = new Dialog(this,  getThemeFor("dialog"));
		dialog.setContentView(R.layout.bandwidth_dialog);
		dialog.setCancelable(false);

		final TextView header = (TextView) dialog.findViewById(R.id.bandwidth_dialog_header);
		header.setText(makeHeader(bm));

		final Button b = (Button) dialog.findViewById(R.id.video_button);

		View close = dialog.findViewById(R.id.bandwidth_dialog_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		View inc = dialog.findViewById(R.id.increment_button);
		inc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bm.increase();
				header.setText(makeHeader(bm));
				refreshVideoButton(b);

			}
		});

		View dec = dialog.findViewById(R.id.decrement_button);
		dec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bm.decrease();
				header.setText(makeHeader(bm));
				refreshVideoButton(b);
			}
		});

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When video is possible, profile 0 is set. Otherwise the profile steps up once.
				// The label is then recomputed from isVideoPossible.
				if (bm.isVideoPossible()) {
					bm.setProfile(0);
					header.setText(makeHeader(bm));
				} else {					
					bm.increase();
					header.setText(makeHeader(bm));
				}
				refreshVideoButton(b);
			}
		});

		refreshVideoButton(b);

		dialog.show();
	}

	/**
	 * The label offers the opposite of the current state: disable when video is possible, enable
	 * otherwise.
	 */
	void refreshVideoButton(Button b) {
		BandwidthManager bm = BandwidthManager.getInstance();
		if (bm.isVideoPossible()) {
			b.setText("Disabilita video");
			b.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.disable_video), null, null, null );	
		}
		else {
			b.setText("Abilita video");
			b.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.enable_video), null, null, null );	
		}

	}


}
