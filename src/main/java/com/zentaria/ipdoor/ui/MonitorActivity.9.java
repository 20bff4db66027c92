package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceLocator;
import com.zentaria.ipdoor.services.IpdoorServer;
import com.zenlador.streamingserver.StreamingService;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.Log;

public class MonitorActivity extends Activity
implements LinphoneSimpleListener.LinphoneOnIpdoorListener, GestureOverlayView.OnGesturePerformedListener, LinphoneSimpleListener.LinphoneOnCallStateChangedListener {

	Activity my;

	Button terminateBtn;
	ImageButton terminateImageBtn;
	Button answerBtn;
	Button rejectBtn;
	ImageButton rejectImageBtn;
	ScrollView monitorRight;
	ImageButton answerImageBtn;
	Button levelBtn;
	Button targaBtn;
	ImageButton messagesGlobalBtn;
	Button callingBtn;
	ImageButton messagesGlobalBtn2;
	SurfaceView videoView;
	FrameLayout screenSaver;
	private MonitorSurfaceCover monitorSurfaceCover;
	FrameLayout monitorDisplay;
	RelativeLayout callButtons;
	LinearLayout container;
	FrameLayout previewLayout;

	private String previewUri;

	private SurfaceView mVideoViewReady = null;

	IpdoorDevice selectedTarga = null;
	IpdoorCalls myCall = null;
	IpdoorAlarms alarms = null;
	IpdoorDevices devices;

	int theme;
	Timer autoAnswerTimer = null;	

	Handler handler;
	GestureHandler gestureHandler;
	MessageBooking messageBooking;

	private class IncomingCallTask extends AsyncTask<Void, Void, Void> {
		IpdoorDevice device;
		String userName;
		String displayName;
		LinphoneCall call;

		IncomingCallTask(LinphoneCall call) {
			this.call = call;
		}

		@Override
		protected void onPreExecute() {
			// Ring volume is set from a percentage preference, except on the mobile monitor.
			if (!Static.isIpdoorMobileMonitor()) {
				// setting ring volume
				AudioManager am = IpdoorApplication.getInstance().getAM();
				int initialRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);
				int preferenceRingVolumePerc = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_SOUND, "ringer_volume");
				IpdoorVolume.setVolumePerc(AudioManager.STREAM_RING, preferenceRingVolumePerc);
				int currentRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);
				Log.i("Setting ring volume to " + currentRingVolume + ", was: " + initialRingVolume);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			userName = call.getRemoteAddress().getUserName();
			displayName = call.getRemoteAddress().getDisplayName();

			// Lookup by SIP user name first, then by display name.
			device = devices.getByUserName(userName);

			if (device == null) device = devices.getByDisplayName(displayName);

			if (device != null) {
				DeviceLocator locator = new DeviceLocator(device);
				myCall.setLocalDevice(device, locator.isLocalDevice());
				// The camera preview URL is used only for a device on the local network.
				previewUri = locator.isLocalDevice() ? device.camUrl : null;
			}

			// With unknown calls disallowed, a caller matching no device is hung up here.
			// onPostExecute then finds no call in progress and shows nothing.
			if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, "allow_unknow_calls") == 0) {
				if (device == null) {
					LinphoneCore lc = LinphoneManager.getLc();
					lc.terminateCall(call);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// Re-checked on the UI thread because the call may have been terminated above or ended
			// while the lookup ran.
			if (myCall.isInCall()) {

				// calls from a targa use the fake video
				if (call != null && device != null && device.isTarga()) call.setVideoFake(true);

				messageBooking = null;

				monitorDisplay.setVisibility(View.VISIBLE);
				StreamingService mss = IpdoorApplication.getInstance().getStreamingService();
				if (mss != null && mss.getVideoPlayerSurface() != null) {
					screenSaver.removeView(IpdoorApplication.getInstance().getStreamingService().getVideoPlayerSurface());
				}

				// Without a preview URI the call video surface is shown. Otherwise the MJPEG
				// surface is forced above it by z-order, so the two surfaces do not hide each
				// other.
				if (previewUri == null || previewUri.equals("")) {
					videoView.setVisibility(View.VISIBLE);
					monitorSurfaceCover.setVisibility(View.VISIBLE);
				} else {
					monitorSurfaceCover.setMjpegViewUri(previewUri);
					monitorSurfaceCover.setVisibility(View.VISIBLE);
					videoView.setZOrderOnTop(false);
					monitorSurfaceCover.getSurfaceView().setZOrderOnTop(true);
					monitorSurfaceCover.getSurfaceView().setZOrderMediaOverlay(true);
				}

				// Only themes 1-5 change the background; other values keep the current one.
				switch (theme) {
				case 1:
					monitorRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.ipdoor_background_blue));
					break;
				case 2:
					monitorRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.ipdoor_background_red));
					break;
				case 3:
					monitorRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.ipdoor_background_green));
					break;
				case 4:
					monitorRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.ipdoor_background_yellow));
					break;
				case 5:
					monitorRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.ipdoor_background_mobile));
					break;

				}

				callButtons.setVisibility(View.VISIBLE);
				previewLayout.setVisibility(View.VISIBLE);

				resetCallBtnsBar();

				if (getResources().getBoolean(R.bool.isMdpi)) {
					answerImageBtn.setVisibility(View.VISIBLE);
				} else {
					answerBtn.setVisibility(View.VISIBLE);
				}

				gestureHandler.runnable = new Runnable() {
					public void run() {
						doAnswerAction();
					}
				};

				// Name priority: remote display name, then the device's display name, then the SIP
				// user name, and finally "Sconosciuto" when all are null.
				String name = userName;
				int id = R.drawable.external_phone;
				if (device == null && call != null && call.getRemoteAddress() != null)
					name = call.getRemoteAddress().getDisplayName();
				if (device != null) {
					if (call != null && call.getRemoteAddress() != null && call.getRemoteAddress().getDisplayName() != null) {
						name = call.getRemoteAddress().getDisplayName();
					} else {
						name = device.displayName;
					}

					// Type 1 is a doorbell; type 2 is a monitor for subtype 1 and a SIP phone
					// otherwise. Any other type keeps the external phone icon.
					if (device.type == 1) id = R.drawable.doorbell;
					if (device.type == 2) {
						if (device.subtype == 1)
							id = R.drawable.monitor;
						else
							id = R.drawable.sipphone;
					}
				}
				callingBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(id), null, getResources().getDrawable(R.drawable.call_green), null);

				if (name == null) name = "Sconosciuto";
				if (getResources().getBoolean(R.bool.isMdpi)) {
					callingBtn.setText(name);
				} else {
					callingBtn.setText("Chiamata da " + name);
				}
				callingBtn.setVisibility(View.VISIBLE);

				if (getResources().getBoolean(R.bool.isMdpi)) {
					rejectImageBtn.setVisibility(View.VISIBLE);
				} else {
					rejectBtn.setVisibility(View.VISIBLE);
				}

				terminateBtn.setVisibility(View.GONE);
				terminateImageBtn.setVisibility(View.GONE);
				levelBtn.setVisibility(View.GONE);
				targaBtn.setVisibility(View.GONE);
				messagesGlobalBtn.setVisibility(View.GONE);
				messagesGlobalBtn2.setVisibility(View.GONE);

				// Cancel a pending timer so only one auto-answer or auto-reject is ever scheduled.
				if (autoAnswerTimer != null) {
					autoAnswerTimer.cancel();
					autoAnswerTimer = null;
				}

				// Unknown callers are never auto-answered. The delay is in seconds, e.g. a ring
				// timeout of 30 fires after 30000 ms.
				if (device == null || !IpdoorMonitorConfig.isAutoAnswerEnabledFor(device.id)) {
					// schedule automatic reject after the ring timeout
					autoAnswerTimer = new Timer();
					autoAnswerTimer.schedule(
							new TimerTask() {
								public void run() {
									// TimerTask runs on the timer's own thread, so the action is
									// posted to the handler's thread.
									handler.post(new Runnable() {									
										public void run() {
											try {
												doRejectAction();
											}
											catch (RuntimeException e) {
												Log.w("Automatic doRejectAction tryed to reject a call that doesn't exist");
											}
										}
									});
								}
							}
							, IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_RING_TIMEOUT) * 1000
							);
				} else {
					// schedule auto answer
					autoAnswerTimer = new Timer();
					autoAnswerTimer.schedule(
							new TimerTask() {
								public void run() {
									handler.post(new Runnable() {									
										public void run() {
											doAnswerAction();
										}
									});
								}
							}
							, IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_AUTO_ANSWER_DELAY) * 1000
							);
				}
			}
		}

	}

	private class InstallAutoLauncher extends DialogAsyncTask {
		public InstallAutoLauncher(Activity my) {
			this.activity = my;
			init(getString(R.string.wait), getString(R.string.system_not_configured), 0);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// wait for the video view
			while (mVideoViewReady == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			terminate();

			Class<?> launcherClass = null;
			// Portrait orientation launches the targa menu; any other value launches the monitor
			// menu.
			if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION) == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT) {
				launcherClass = MenuActivityTarga.class;
			} else {
				launcherClass = MenuActivityMonitor.class;
			}

			Intent i = new Intent(my, launcherClass);
			startActivity(i);

		}		    		
	}

	class LocateAndForward extends AsyncTask<Void, Void, Integer> {
		IpdoorDevice device;
		LinphoneCall call;
		DeviceLocator locator;

		LocateAndForward(IpdoorDevice device, LinphoneCall call) {
			this.device = device;
			this.call = call;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			locator = new DeviceLocator(device);
			return null;
		}

		@Override
		protected void onPostExecute(Integer p) {
			// Transfer happens only if the locator resolved a SIP URL; otherwise the call is left
			// as it is.
			if (locator.sipUrl != null) {
				LinphoneManager.getLc().transferCall(call, locator.sipUrl);
				LinphoneManager.getLc().terminateCall(call);
			}
		}
	};

	private class IpdoorScreenSaverTask extends Thread {
		long lastTimeShown = 0;
		boolean shown = false;
		int tick = 0;
		int tickInterval = 30; // ticks between temperature refreshes
		String temperature = "";
		boolean go = true;
		int numInterval = -1;

		public IpdoorScreenSaverTask() {
			super("IpdoorScreenSaverTask");
		}

		void terminate() {
			go = false;
		}

		void hide() {
			if (shown) {
				lastTimeShown = System.currentTimeMillis();
				shown = false;
				setScreenSaverVisibility(false);
				numInterval = -1;
			}
		}

		void reset() {
			lastTimeShown = System.currentTimeMillis();
			shown = false;
			setScreenSaverVisibility(false);
			numInterval = -1;
		}

		@Override
		public void run() {
			// The video file is checked only once, when the thread starts.
			File ssFile = new File(Environment.getExternalStorageDirectory(),"screen_saver_video.mp4");
			if(ssFile.exists()) {
				Static.useVideoAsScreenSaver = true;
			} else {
				Static.useVideoAsScreenSaver = false;
			}

			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			DateFormat df = DateFormat.getDateInstance();

			while (go && !isInterrupted()) {
				try {
					sleep(1000);
				} catch (InterruptedException exc) {
					// Re-setting the interrupt flag lets the isInterrupted() check end the loop.
					interrupt();
				}

				if (IpdoorConfig.getInstance().factoryReset) continue;

				// An active call hides the screen saver and restarts the timeout on every pass.
				if (myCall != null && myCall.isInCall()) {
					reset();
					continue;
				}

				// With a video screen saver this branch is taken even while shown, so the clock
				// text, temperature and dimming below never run in that mode.
				if (!shown || Static.useVideoAsScreenSaver) {
					// Pending alarms keep the screen saver from appearing.
					if (alarms != null && alarms.count() != 0) continue;

					// The preference is in seconds; 0 or less disables the screen saver. For
					// example, 60 gives 60000 ms.
					long timeout = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_SCREEN_SAVER_TIMEOUT) * 1000;
					if (timeout > 0) {
						if (System.currentTimeMillis() - lastTimeShown > timeout) {
							shown = true;
							setScreenSaverVisibility(true);
						}
					}

					continue;
				}

				if (tick == 0) {
					int showTemperature = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_SHOW_TEMPERATURE);
					if (showTemperature != 0 && selectedTarga != null) {

						try {
							Socket s = IpdoorServer.buildSocket(selectedTarga.getAddress());
							if (s != null) {

								PrintWriter os = new PrintWriter(new BufferedWriter(new OutputStreamWriter(s.getOutputStream())), true);
								os.println(IpdoorServer.secure("GE\r"));

								ObjectInputStream ois = new ObjectInputStream(s.getInputStream()) {
									@Override
									protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
										// Only a serialized java.lang.String is accepted from the
										// reply. Any other class or a proxy raises
										// InvalidClassException, which the IOException handler
										// catches, so the previous temperature text is kept.
										if (!String.class.getName().equals(desc.getName())) {
											throw new InvalidClassException(desc.getName(), "Unexpected class in temperature reply");
										}
										return super.resolveClass(desc);
									}

									@Override
									protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
										throw new InvalidClassException("Unexpected proxy class in temperature reply");
									}
								};

								temperature = (String) ois.readObject();

								ois.close();
								os.close();
								s.close();
							}
						}
						catch (IOException exc) {
							exc.printStackTrace();
						}
						catch (ClassNotFoundException exc) {
							exc.printStackTrace();
						}
					}
				}

				if (tick == 0) {

					// dim the screen step by step while the screen saver stays shown
					numInterval++;
					switch (numInterval) {
					case 6:
						// Cases fall through on purpose: if 80 is not strictly between display_min
						// and display_max, step 6 tries 50, and if that also fails it drops
						// straight to display_min. numInterval advances once per 30-tick cycle, so
						// steps 6, 12 and 24 land roughly 3, 6 and 12 minutes after the screen
						// saver appears.
						if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "display_min")<80 && IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "display_max")>80) {
							setScreenBrightness(80);
							break;
						}
					case 12:
						if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "display_min")<50 && IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "display_max")>50) {
							setScreenBrightness(50);
							break;
						}
					case 24:
						setScreenBrightness(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "display_min"));
					}
				}				

				// tick cycles through 0..29. With the one-second sleep, the temperature query and
				// the dimming step run once every 30 passes.
				tick++; tick %= tickInterval;

				// This is refreshed every second while the screen saver is shown. After hide(),
				// the timeout therefore counts from the moment it was hidden.
				lastTimeShown = System.currentTimeMillis();
				Date dt = new Date(lastTimeShown);
				String time = sdf.format(dt);
				String date = df.format(dt);
				setScreenSaverText(time, date, temperature);
			}
		}
	}

	public class MessageAdapter extends BaseAdapter {
		IpdoorMessages messages = null;
		int nRead = 0;
		int nUnread = 0;
		int nTot = 0;

		MessageAdapter() {
		}

		IpdoorMessages getMessages() {
			return messages;
		}

		void setMessages(IpdoorMessages messages) {
			this.messages = messages;
			messages.sortUnread();
			messages.sortRead();
			recalculate();
		}

		/**
		 * getCount returns the cached total, so this must run after the message lists change.
		 */
		void recalculate() {
			if (messages == null) {
				nRead = 0;
				nUnread = 0;
				nTot = 0;
			} else {
				nRead = messages.getReadNumber();
				nUnread = messages.getUnreadNumber();
				nTot = nRead + nUnread;
			}
		}

		void resetMessages() {
			messages = new IpdoorMessages();
		}

		/**
		 * Requires messages to be non-null, so call setMessages or resetMessages first.
		 */
		void addMessages(IpdoorMessages in_messages) {
			for (IpdoorMessages.IpdoorMessage msg : in_messages.unread) {
				messages.unread.add(msg);
			}
			for (IpdoorMessages.IpdoorMessage msg : in_messages.read) {
				messages.read.add(msg);
			}
			messages.sortUnread();
			messages.sortRead();
			nRead = messages.getReadNumber();
			nUnread = messages.getUnreadNumber();
			nTot = nRead + nUnread;
		}

		@Override
		public int getCount() {
			return nTot;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");

			// unread messages come first, then the read ones
			IpdoorMessages.IpdoorMessage message;
			boolean read;
			// Positions 0..nUnread-1 map to unread messages; later positions are offset into the
			// read list.
			if (position < nUnread) {
				message = messages.unread.get(position);
				read = false;
			} else {
				message = messages.read.get(position - nUnread);
				read = true;
			}

			LinearLayout container;
			// Reuse the recycled row when the list supplies one.
			if (convertView == null) {
				container = (LinearLayout) inflater.inflate(R.layout.message_list_row, null);
			} else {
				container = (LinearLayout) convertView;
			}

			TextView date = (TextView) container.findViewById(R.id.message_date);
			TextView time = (TextView) container.findViewById(R.id.message_time);
			ImageView icon = (ImageView) container.findViewById(R.id.message_icon);

			// message time is in seconds
			Calendar c = new GregorianCalendar();
			// The long multiplier keeps seconds-to-milliseconds in long arithmetic, e.g. 90 s
			// becomes 90000 ms.
			c.setTimeInMillis(message.time * 1000L);
			// Calendar.MONTH is zero-based, hence the +1.
			date.setText(String.valueOf(c.get(Calendar.YEAR)) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH));
			time.setText(String.valueOf(c.get(Calendar.HOUR_OF_DAY)) + ":" + c.get(Calendar.MINUTE));

			if (message.thumbnail != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(message.thumbnail, 0, message.thumbnail.length);
				icon.setImageBitmap(bitmap);
				if (read) {
					// -1 is opaque white (0xFFFFFFFF) in ARGB.
					icon.setBackgroundColor(-1); // white
				} else {
					// -65536 is opaque red (0xFFFF0000) in ARGB.
					icon.setBackgroundColor(-65536); // red
				}
			} else if (read) {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.msg));
			} else {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.msg_unread));
			}

			// Applies the read/unread background to every row, including rows without a thumbnail.
			if (read) {
				icon.setBackgroundColor(-1); // white
			} else {
				icon.setBackgroundColor(-65536); // red
			}

			return container;
		}
	}

}
