package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.services.IpdoorServer;
import com.zentaria.ipdoor.utils.IpdoorLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.Log;

public class MonitorActivity extends Activity implements LinphoneSimpleListener.LinphoneOnIpdoorListener,
		GestureOverlayView.OnGesturePerformedListener, LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
	IpdoorDevice selectedTarga = null;
	IpdoorDevices myTarga;
	IpdoorCalls myCall = null;
	IpdoorProxies.IpdoorProxy defaultProxy = null;
	LinearLayout container;
	RelativeLayout leftLayout, callButtons;
	Button dimensionCheckerFakeButton;
	ScrollView monitorRight;
	FrameLayout monitorDisplay, previewLayout;
	ImageButton expandBtn, configBtn, handsfreeBtn;
	private Handler mHandler;
	Sizer sizer;

	/** Sends the user name of the default proxy to the given address when the alarm input fires. */
	private class NotifyInputAlarmTask extends AsyncTask<Void, Void, Void> {

		String address;
		boolean status;
		int port;

		NotifyInputAlarmTask(String address, int port) {
            Log.i("NotifyInputAlarmTask address: " + address);

			this.address = address;
			// A port of 0 is replaced by 1234.
			this.port = port == 0 ? 1234 : port;
			this.status = false;
		}

		protected Void doInBackground(Void... params) {
            boolean callEventsLoggingEnabled = IpdoorPreferences.Pref.getBoolean(
                    IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY, "call_events_log_enabled");
			try {
                if(callEventsLoggingEnabled) {
                    IpdoorLog.getInstance().addCallEvent("NotifyInputAlarmTask sending to: " + address + ":" + port);
                }

                this.send(address, port);

                if(callEventsLoggingEnabled) {
                    IpdoorLog.getInstance().addCallEvent("NotifyInputAlarmTask successfully sent");
                }
			} catch (Exception e) {
				e.printStackTrace();
                if(callEventsLoggingEnabled) {
                    IpdoorLog.getInstance().addCallEvent("NotifyInputAlarmTask failed sending");
                }
			}

			return null;
		}

		protected void onPostExecute(Void v) {
            Log.i("NotifyInputAlarmTask status: " + status);
		}

		public void send(String address, int port) throws IOException {

            Socket socket = new Socket(InetAddress.getByName(address), port);

			BufferedReader in = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);

            // With no default proxy the literal text "null" is sent.
            String s = defaultProxy == null ? "null" : defaultProxy.userName;
            Log.i("NotifyInputAlarmTask sending: " + s );
            // println appends the line separator after the explicit "\r".
            out.println(s + "\r");

			// Blocks until the peer sends one line or closes; the reply itself is ignored.
			in.readLine();

			in.close();
			out.close();
			socket.close();

			// status becomes true only when every step above completed without throwing.
			this.status = true;
		}
	}

	private class MessageBooking {
		IpdoorDevice targa;
		int command;
		int index;

		MessageBooking(IpdoorDevice targa, int command, int index) {
			this.targa = targa;
			this.command = command;
			this.index = index;
		}
	}

	private class MonitorHardwareEventListener extends HardwareManager.HardwareEventListener {

		@Override
		public void onInputActivated(final int inputIndex, final boolean val) {
			// The work is posted to mHandler, so the handlers run on its looper thread, not on the
			// thread delivering the hardware event.
			mHandler.post(new Runnable() {
				public void run() {
					try {
						// Only input 1 (out-door ring button) and input 2 (alarm) are handled;
						// other indexes are ignored.
						if (inputIndex == 1) {
							handleInputOutDoorRingButton(getMonitorInputStatus(
									val, inputIndex));
						} else if (inputIndex == 2) {
							handleInputAlarm(getMonitorInputStatus(val,
									inputIndex));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		// An input counts as active when its level matches the configured condition.
		private boolean getMonitorInputStatus(boolean val, int input) {
			boolean res = false;
			int intValue;
			if (input == 1) {
				intValue = IpdoorPreferences.Pref.getInteger(
						IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER,
						"input_out_door_button_condition");
			} else {
				intValue = IpdoorPreferences.Pref.getInteger(
						IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER,
						"input_alarm_condition");
			}

            // A condition of 1 means active when the level is true; any other value means active
            // when false, so condition 0 with val false gives true.
            boolean conditionBool = intValue == 1;
			res = (val == conditionBool);

			return res;
		}
	}

	class SetKeyTask extends DialogAsyncTask {
		int key, status = 0;

		SetKeyTask(Activity activity, int key) {
			this.activity = activity;
			this.key = key;
			init("attendere", "invio comando", 500);
		}

		protected Void doInBackground(Void... params) {
			IpdoorDevice callingTarga = null;
			// When the primary call is with a known device, the key goes as DTMF over the call and
			// no socket is opened; any failure here falls through to the socket path.
			if ((myCall != null) && (myCall.isInCall())) {
				try {
					String un = myCall.getPrimaryCall().getRemoteAddress()
							.getUserName();
					if ((un != null) && (myTarga.getByUserName(un) != null)) {
						sendDtmfCommand(key, 42);
						return null;
					}
				} catch (Exception ex) {
				}
				// A device on the waiting call takes precedence over selectedTarga as the target
				// address.
				try {
					String un = myCall.getWaitingCall().getRemoteAddress()
							.getUserName();
					if (un != null)
						callingTarga = myTarga.getByUserName(un);
				} catch (Exception ex) {
				}
			}
			BufferedReader in;
			Socket socket = null;
			PrintWriter out;
			try {
				String address = callingTarga != null ? callingTarga
						.getAddress() : selectedTarga.getAddress();
				// Only a null address sets status 1 and shows the warning; an IOException below
				// leaves status 0.
				if (address == null) {
					status = 1;
					return null;
				}
				socket = IpdoorServer.buildSocket(address);
				in = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));
				out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(socket.getOutputStream())), true);

				out.println(IpdoorServer.secure("SU?" + key + ",2" + '\r'));

				in.readLine();

				in.close();
				out.close();
			} catch (IOException e) {
			} finally {
				// The finally block closes the socket whether or not the exchange failed.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		protected void onPostExecute(Void v) {
			terminate();
			if (status == 1) {
				doWarning(errorString + " " + MonitorActivity.this.getString(R.string.dont_answer));
			}
		}
	}

	class SetPreferencesTask extends DialogAsyncTask {
		IpdoorPreferences preferences;
		IpdoorDevice device;
		String address;
		int status = 0;

		SetPreferencesTask(Activity activity, IpdoorDevice device,
				IpdoorPreferences preferences) {
			this.activity = activity;
			this.device = device;
			// The address is read once here, on the calling thread, before the background work
			// starts.
			address = device.getAddress();
			this.preferences = preferences;
			init(MonitorActivity.this.getString(R.string.wait),
					MonitorActivity.this.getString(R.string.sending_parameters), 500);
		}

		protected Void doInBackground(Void... params) {
			try {
				preferences.send(address);
			} catch (IOException ex) {
				status = 1;
			}
			return null;
		}

		protected void onPostExecute(Void v) {
			terminate();
			if (status == 1) {
				doWarning(errorString + " " + MonitorActivity.this.getString(R.string.dont_answer));
			}
		}
	}

	class Sizer {
		boolean expanded = false;
		int buttonH, wH, wW, hm, vm;
		Context context;

		Sizer(Context context) {
			this.context = context;
			// hm is the horizontal margin and vm the vertical margin used between call buttons.
			hm = Static.dp2px(10, context);
			vm = Static.dp2px(5, context);
		}

		void fitSize() {
			// This listener removes itself after its first pass, so buttonH, wH and wW are taken
			// once; fitCallButtons, expand and shrink read them and give wrong sizes before this
			// pass has run.
			configBtn.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						public void onGlobalLayout() {
							int orientation = getResources()
									.getConfiguration().orientation;

							buttonH = dimensionCheckerFakeButton.getHeight();

							wH = container.getHeight();
							wW = container.getWidth();
							int fW, fH;

							if (orientation == Configuration.ORIENTATION_PORTRAIT) {
								// Portrait gives the video the full width at 4:3; width 720 gives
								// height 540, and the left layout also holds the button row
								// beneath it.
								fW = wW;
								fH = fW * 3 / 4;

								resize_port(fH, fH + buttonH);
							} else {

								// Landscape keeps a row of buttonH under the video at 4:3; with wH
								// 600 and buttonH 120 the video is 480 high and 640 wide.
								fH = wH - buttonH;

								fW = fH * 4 / 3;

								resize_shinked(fH, fW);
							}

							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) handsfreeBtn
									.getLayoutParams();
							params.height = buttonH;
							handsfreeBtn.setLayoutParams(params);

							params = (RelativeLayout.LayoutParams) expandBtn.getLayoutParams();
							params.height = buttonH;
							expandBtn.setLayoutParams(params);

							params = (RelativeLayout.LayoutParams) previewLayout
									.getLayoutParams();
							params.height = buttonH;
							// The preview is 4:3 at button height, so buttonH 120 gives 160 wide;
							// shrink uses the same size for the last child.
							params.width = params.height * 4 / 3;
							previewLayout.setLayoutParams(params);

							configBtn.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});

			fitCallButtons();
		}

		void fitCallButtons() {
			// Unlike fitSize, this listener stays registered and reruns on every layout pass until
			// it is removed elsewhere.
			callButtons.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						public void onGlobalLayout() {
							int orientation = getResources()
									.getConfiguration().orientation;

							// While expanded the buttons are stacked vertically, so the row widths
							// must not be applied.
							if (expanded)
								return;

							int n = callButtons.getChildCount(), nNV = 0;

							// count the visible buttons, the last child (preview) excluded
							for (int i = 0; i < n - 1; i++) {
								if (callButtons.getChildAt(i).getVisibility() == View.VISIBLE) {
									nNV++;
								}
							}
							int fW, fH, bw;
							if (orientation == Configuration.ORIENTATION_PORTRAIT) {
								fW = wW;
							} else {
								fH = wH - buttonH;
								fW = fH * 4 / 3;
							}
							bw = fW;
							// Width per visible button is the frame width minus hm margins around
							// and between them and the preview width, shared equally; with fW 640,
							// hm 20, three visible buttons and buttonH 120 that is (640 - 80 -
							// 160) / 3 = 133.
							int[] fs = new int[] { 0, hm * (nNV + 1), buttonH * 4 / 3 };
							for (int fp : fs) {
								bw -= fp;
							}
							if (nNV != 0) {
								bw /= nNV;
								for (int i = 0; i < n - 1; i++) {
									if (callButtons.getChildAt(i)
											.getVisibility() == View.VISIBLE) {
										View view = callButtons.getChildAt(i);
										RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
												.getLayoutParams();
										// setLayoutParams requests another layout, which fires
										// this listener again, so the width is written only when
										// it differs; otherwise every pass would trigger a new
										// one.
										if (params.width != bw) {
											params.width = bw;
											view.setLayoutParams(params);
										}
									}
								}
							}
						}
					});
		}
		
		void resize_port(int hVideo, int hLayout) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
			params.width = LinearLayout.LayoutParams.FILL_PARENT;
			params.height = hLayout;
			leftLayout.setLayoutParams(params);

			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) monitorDisplay
					.getLayoutParams();
			params2.width = RelativeLayout.LayoutParams.FILL_PARENT;
			params2.height = hVideo;
			monitorDisplay.setLayoutParams(params2);

		}

		void resize_shinked(int h, int w) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
			params.width = w;
			leftLayout.setLayoutParams(params);

			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) monitorDisplay
					.getLayoutParams();
			params2.height = h;
			params2.width = RelativeLayout.LayoutParams.FILL_PARENT;
			monitorDisplay.setLayoutParams(params2);
		}

		void resize_expanded(int h, int w) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
			params.width = LinearLayout.LayoutParams.FILL_PARENT;
			leftLayout.setLayoutParams(params);

			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) monitorDisplay
					.getLayoutParams();
			params2.height = h;
			params2.width = w;
			monitorDisplay.setLayoutParams(params2);
		}

		void toggle() {
			if (expanded)
				shrink();
			else
				expand();
		}

		void expand() {
			if (expanded) {
				return;
			}
			int i, n;
			expandBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.shrink));
			// callButtons is moved beside the video, so it has to be detached from leftLayout
			// before being added with new rules.
			leftLayout.removeView(callButtons);
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			relativeParams.addRule(RelativeLayout.RIGHT_OF,
					R.id.monitor_display);
			leftLayout.addView(callButtons, relativeParams);

			n = callButtons.getChildCount();

			View view;
			int fH, fW, pred = -1;
			fH = wH;

			fW = fH * 4 / 3;
			// stack the buttons vertically beside the video, the last one at the bottom
			for (i = 0; i < n; i++) {
				view = callButtons.getChildAt(i);
				if (i != 0 && i != n - 1) {
					relativeParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					// BELOW and RIGHT_OF refer to the previous child by id, so every child needs
					// its own id; the first child keeps its own params, so pred -1 is never used.
					relativeParams.addRule(RelativeLayout.BELOW, pred);
					relativeParams.setMargins(hm, vm, hm, vm);
					// Removing and re-adding at the same index keeps the child order the loop and
					// the id chain depend on.
					callButtons.removeView(view);
					callButtons.addView(view, i, relativeParams);
				}
				if (i == n - 1) {
					relativeParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT, (wW - fW) * 3 / 4);
					relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					callButtons.removeView(view);
					callButtons.addView(view, i, relativeParams);
				}
				pred = view.getId();
			}
			monitorRight.setVisibility(View.GONE);
			// In expanded mode the video uses the full container height at 4:3.
			resize_expanded(fH, fW);
			expanded = true;
		}

		void shrink() {
			if (!expanded) {
				return;
			}
			expandBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.expand));
			leftLayout.removeView(callButtons);
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			relativeParams.addRule(RelativeLayout.BELOW, R.id.monitor_display);
			leftLayout.addView(callButtons, relativeParams);

			int pred, i, n, fH, fW, bw;

			n = callButtons.getChildCount();

			pred = -1;
			fH = wH - buttonH;

			fW = fH * 4 / 3;
			bw = fW;
			int[] fs = new int[] { 0, hm * (n + 1) };
			for (int fp : fs) {
				bw -= fp;
			}
			bw /= n - 1;
			// lay the buttons out in a row under the video, the last one at the right
			for (i = 0; i < n; i++) {
				View view = callButtons.getChildAt(i);
				if (i != 0 && i != n - 1) {
					relativeParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					relativeParams.addRule(RelativeLayout.RIGHT_OF, pred);
					relativeParams.setMargins(hm, 0, 0, 0);
					callButtons.removeView(view);
					callButtons.addView(view, i, relativeParams);
				}
				if (i == n - 1) {
					relativeParams = new RelativeLayout.LayoutParams(
							buttonH * 4 / 3, buttonH);
					relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					callButtons.removeView(view);
					callButtons.addView(view, i, relativeParams);
				}
				pred = view.getId();
			}

			resize_shinked(fH, fW);

			monitorRight.setVisibility(View.VISIBLE);
			expanded = false;
		}

		void goFullScreen() {
			leftLayout.removeView(callButtons);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			leftLayout.setLayoutParams(params);

			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) monitorDisplay
					.getLayoutParams();
			params2.height = container.getHeight();
			params2.width = container.getWidth();
			monitorDisplay.setLayoutParams(params2);
			// Setting expanded makes the call-button listener skip resizing, and a later toggle
			// runs shrink, which puts callButtons back under the video.
			sizer.expanded = true;
		}
	}

}
