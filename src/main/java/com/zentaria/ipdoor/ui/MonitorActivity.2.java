package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.widget.DrawerLayout;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.calllog.CallLogAdapter;
import com.zentaria.ipdoor.calllog.GetCallLogsTask;
import com.zentaria.ipdoor.calllog.IpdoorCallLog;
import com.zentaria.ipdoor.hardware.CameraHelper;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.services.AudioWatchdog;
import com.zentaria.ipdoor.services.ConnectivityChecker;
import com.zentaria.ipdoor.services.IpdoorHttpClient;
import com.zentaria.ipdoor.services.PeriodicRebooter;
import com.zentaria.ipdoor.services.RebootScheduler;
import com.zentaria.ipdoor.utils.UiUtils;
import com.zentaria.ipdoor.utils.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.linphone.BandwidthManager;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.Log;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

/**
 * This is the main monitor screen. It receives Linphone call-state and ipdoor events and performs
 * gestures over the whole layout.
 */
public class MonitorActivity extends Activity implements
		LinphoneSimpleListener.LinphoneOnIpdoorListener,
		GestureOverlayView.OnGesturePerformedListener,
		LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
	/**
	 * This is set to the newest instance in onCreate.
	 */
	static MonitorActivity instance = null;
	int theme;
	Handler handler;

	LinearLayout messagesLayout;
	ListView messageList;
	MessageBooking messageBooking;
	MessageAdapter messageAdapter;

	private GestureLibrary gestureLib;
	GestureHandler gestureHandler;
	
	SurfaceView videoView;
	SurfaceView preview;
	AndroidVideoWindowImpl androidVideoWindowImpl;
	FrameLayout previewLayout;
	FrameLayout screenSaver;
	LinearLayout screenSaverTextual;
	TextView screenSaverTime;
	TextView screenSaverDate;
	TextView screenSaverTemp;
	IpdoorScreenSaverTask screenSaverTask;

	private Handler mHandler;
	private SurfaceView mVideoViewReady = null;
	private SurfaceView mVideoCaptureViewReady;

	Activity my;
	Sizer sizer;
	IpdoorCalls myCall = null;
	IpdoorKeys myKeys;
	IpdoorDevices myTarga;
	IpdoorDevices myCams;
	IpdoorDevices myHTTPServers;
	IpdoorDevice selectedTarga = null;
	IpdoorDevices myIntercom;
	IpdoorDevices devices;
	String[] mobileMenu;
	int[] mobileMenuResId;
	DrawerLayout drawer;
	ListView navList;
	IpdoorDevice mySelf = null;
	CallTimer callTimer;
	SipMessageHandler sipMessageListener;
	private ConnectivityChecker connectivityChecker;
	ImageButton micBtn;
	ImageButton handsfreeBtn;
	ImageButton expandBtn;
	Button levelBtn;
	ListView callLogList;
	CallLogAdapter callLogAdapter;
	LinearLayout callLogLayout;
	Button callLogBtn;
	Button callLogExitBtn;
	List<IpdoorCallLog> callLogs;
	private PowerManager.WakeLock mWakeLock;
	private HardwareManager.HardwareEventListener hardwareEventListener;
	MediaPlayer mp;

	boolean handsfree;

	private HookReceiver hookReceiver;
	private IntentFilter hookFilter;

	Button intercom1Btn;
	Button intercom2Btn;
	Button intercom3Btn;
	boolean messagesInCall;
	Button cam1Btn;
	Button cam2Btn;
	Button cam3Btn;
	ImageButton configBtn;
	ImageButton doNotDisturbBtn;
	Button messagesBtn;
	Button messagesCloseBtn;
	Button messagesClose1Btn;
	Button messagesLiveBtn;
	ImageButton messagesGlobalBtn;
	ImageButton messagesGlobalBtn2;
	ImageButton alarmsGlobalBtn;
	Button httpServer1Btn;
	Button httpServer2Btn;
	Button httpServer3Btn;
	Button targaBtn;
	Button answerBtn;
	Button rejectBtn;
	Button terminateBtn;
	ImageButton answerImageBtn;
	ImageButton rejectImageBtn;
	ImageButton terminateImageBtn;
	Button externalCamsBtn;
	Button externalHomeAutomationBtn;
	Button lightBtn;
	Button callingBtn;
	Button heldBtn;
	Button mirrorBtn;
	Button disableVideoBtn;
	Button muteLocalBtn;
	Button muteRemoteBtn;

	Button key1Btn;
	Button key2Btn;
	Button key3Btn;
	Button key4Btn;
	LinearLayout buttonsLayout;
	FrameLayout monitorFrame;
	FrameLayout monitorDisplay;

	RelativeLayout leftLayout;
	RelativeLayout callButtons;
	ScrollView monitorRight;
	LinearLayout container;
	private MonitorSurfaceCover monitorSurfaceCover;

	boolean changeTheme = false;

	Button dimensionCheckerFakeButton;
	
 	LinphoneCall pendingIncomingCall = null;
	private boolean finishWhenCallEnd;
	private RebootScheduler rebootScheduler;
	private CallFailedCounter cfc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the view setup and the instance assignment run under the lock. The checker,
		// scheduler and receivers below are created after it is released.
		synchronized (this) {
			if(Static.isIpdoorMobileMonitor()){
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
		                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}	// Show over the lock screen
			instance = this;
			my = this;
			handler = new Handler();

			// ///////////////////////////////////////////////////
			// Initialize view layout and attach gesture listener
			// ///////////////////////////////////////////////////
			gestureHandler = new GestureHandler();
			// The gesture colours are transparent, so strokes drawn over the monitor are never
			// painted.
			GestureOverlayView gestureOverlayView = new GestureOverlayView(this);
			gestureOverlayView.setGestureColor(Color.TRANSPARENT);
			gestureOverlayView.setUncertainGestureColor(Color.TRANSPARENT);
			View inflate = getLayoutInflater()
					.inflate(R.layout.monitor, null);
			gestureOverlayView.addView(inflate);
			gestureOverlayView.addOnGesturePerformedListener(this);
			gestureLib = GestureLibraries.fromRawResource(this,R.raw.gestures);
			// finish() only schedules the close. The rest of onCreate still runs, so every view
			// and listener below is still set up.
			if (!gestureLib.load()) {
				finish();
			}
			setContentView(gestureOverlayView);

			container = (LinearLayout) findViewById(R.id.monitor_container);
			leftLayout = (RelativeLayout) findViewById(R.id.left_layout);
			callButtons = (RelativeLayout) findViewById(R.id.call_buttons);

			messageBooking = null;
			messagesInCall = true;
			monitorSurfaceCover = new MonitorSurfaceCover(
					(FrameLayout) findViewById(R.id.monitor_surface_cover));

			targaBtn = (Button) findViewById(R.id.targa_button);
			answerBtn = (Button) findViewById(R.id.monitor_answer);
			rejectBtn = (Button) findViewById(R.id.monitor_reject);
			terminateBtn = (Button) findViewById(R.id.monitor_terminate);

			heldBtn = (Button) findViewById(R.id.monitor_held);
			answerImageBtn = (ImageButton) findViewById(R.id.monitor_answer_img);
			rejectImageBtn = (ImageButton) findViewById(R.id.monitor_reject_img);
			terminateImageBtn = (ImageButton) findViewById(R.id.monitor_terminate_img);

			muteLocalBtn = (Button) findViewById(R.id.mute_local);
			muteRemoteBtn = (Button) findViewById(R.id.mute_remote);
			disableVideoBtn = (Button) findViewById(R.id.disable_video);

			monitorDisplay = (FrameLayout) findViewById(R.id.monitor_display);
			// The logo from external storage is used only if the file exists. Otherwise the
			// layout's background stays.
			if (Static.isIpdoorMobileMonitor()) {
				File externalRoot = Environment
						.getExternalStorageDirectory();
				File logo = new File(externalRoot, "ipdoor/logo3.png");
				if (logo.exists())
					monitorDisplay.setBackgroundDrawable(Drawable
							.createFromPath(logo.getAbsolutePath()));
				monitorDisplay.setVisibility(View.VISIBLE);
			} else
				monitorDisplay.setVisibility(View.INVISIBLE);

			monitorFrame = (FrameLayout) findViewById(R.id.monitor_frame);
			if (Static.isIpdoorMobileMonitor()) {
				monitorFrame.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.droid_bg));
			}

			dimensionCheckerFakeButton = (Button) findViewById(R.id.dimension_checker_fake_button);


			lightBtn = (Button) findViewById(R.id.light_button);
			lightBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.light), null, null, null);
			// The light button is shown only when the hardware manager exists and is initialized.
			if (HardwareManager.getInstance() != null && HardwareManager.getInstance().isInitialized()) {
				lightBtn.setVisibility(View.VISIBLE);
			} else {
				lightBtn.setVisibility(View.GONE);
			}

			externalCamsBtn = (Button) findViewById(R.id.external_cam_button);
			boolean onviferIsInstalled = Utils.isPackageInstalled(this, "net.biyee.onvifer");
			boolean ipdoorCamsIsInstalled = Utils.isPackageInstalled(this, "com.zentaria.cams");
			if (onviferIsInstalled || ipdoorCamsIsInstalled) {
				externalCamsBtn.setVisibility(View.VISIBLE);
				// The default camera app is chosen only while the preference is empty. Onvifer
				// wins when both apps are installed.
				if (IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "default_external_cam_app").isEmpty()) {
					IpdoorPreferences.Pref.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "default_external_cam_app", onviferIsInstalled ? "net.biyee.onvifer" : "com.zentaria.cams");
				}
				externalCamsBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent launchIntent;
						// Any stored value other than onvifer launches the cams MainActivity by
						// explicit component.
						if (IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "default_external_cam_app").equals("net.biyee.onvifer")) {
							launchIntent = getPackageManager().getLaunchIntentForPackage("net.biyee.onvifer");
						} else {
							ComponentName cn = new ComponentName("com.zentaria.cams",
									"com.zentaria.cams.MainActivity");
							launchIntent = new Intent();
							launchIntent.setComponent(cn);
						}
						// The external app is started in its own task.
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(launchIntent);
					}
				});
				// Long-press to choose the app is offered only when both camera apps are
				// installed.
				if (onviferIsInstalled && ipdoorCamsIsInstalled) {
					externalCamsBtn.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							externalCamAppDialog();
							return true;
						}
					});
				}
			} else {
				externalCamsBtn.setVisibility(View.GONE);
			}

			externalHomeAutomationBtn = (Button) findViewById(R.id.external_home_automation_button);
			if (Utils.isPackageInstalled(this, "bigadevs.smartdomo")) {
				externalHomeAutomationBtn.setVisibility(View.VISIBLE);
				externalHomeAutomationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent launchIntent = getPackageManager().getLaunchIntentForPackage("bigadevs.smartdomo");
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(launchIntent);
					}
				});
			} else {
				externalHomeAutomationBtn.setVisibility(View.GONE);
			}

			mirrorBtn = (Button) findViewById(R.id.mirror_button);
			////////////////////////////////////////////////
			// Call log
			////////////////////////////////////////////////
			callLogBtn = (Button) findViewById(R.id.logcall_button);
			callLogBtn.setVisibility(View.GONE);
			callLogLayout = (LinearLayout) findViewById(R.id.call_log_layout);
			callLogLayout.setVisibility(View.GONE);
			callLogList = (ListView) findViewById(R.id.call_log_list);
			callLogs = new ArrayList<IpdoorCallLog>();
			callLogAdapter = new CallLogAdapter(this, R.layout.call_log_list_row, callLogs);
			callLogList.setAdapter(callLogAdapter);
			callLogExitBtn = (Button) findViewById(R.id.call_log_exit);
			callLogExitBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					buttonsLayout.setVisibility(View.VISIBLE);
					callLogLayout.setVisibility(View.GONE);
				}
			});
			callLogList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {
							AlertDialog.Builder builder = new AlertDialog.Builder(my);
							ImageView image = new ImageView(view.getContext());
							Bitmap b = ((CallLogAdapter.ViewHolder) view.getTag()).getImage();
							// A row without an image opens no dialog. The image is shown at double
							// size, without filtering.
							if (b != null) {
								b = Bitmap.createScaledBitmap(b,
										b.getWidth() * 2, b.getHeight() * 2, false);
								image.setImageBitmap(b);
								builder.setView(image);
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						}
					});

			key1Btn = (Button) findViewById(R.id.key1_button);
			// All four keys share the same external image path and the door drawable. They start
			// hidden.
			customizeUI("ipdoor/key1btn.png", key1Btn, R.drawable.door);
			key1Btn.setVisibility(View.GONE);
			key2Btn = (Button) findViewById(R.id.key2_button);
			customizeUI("ipdoor/key1btn.png", key2Btn, R.drawable.door);
			key2Btn.setVisibility(View.GONE);
			key3Btn = (Button) findViewById(R.id.key3_button);
			customizeUI("ipdoor/key1btn.png", key3Btn, R.drawable.door);
			key3Btn.setVisibility(View.GONE);
			key4Btn = (Button) findViewById(R.id.key4_button);
			customizeUI("ipdoor/key1btn.png", key4Btn, R.drawable.door);
			key4Btn.setVisibility(View.GONE);
			customizeUI("ipdoor/targabtn.png", targaBtn, R.drawable.doorbell);
			targaBtn.setVisibility(View.GONE);
			messagesBtn = (Button) findViewById(R.id.messages_button);
			messagesBtn.setVisibility(View.GONE);

			messagesCloseBtn = (Button) findViewById(R.id.close_messages);
			messagesClose1Btn = (Button) findViewById(R.id.close1_messages);
			messagesLiveBtn = (Button) findViewById(R.id.back_to_live);
			messagesGlobalBtn = (ImageButton) findViewById(R.id.messages_global_button);
			messagesGlobalBtn2 = (ImageButton) findViewById(R.id.messages_global_button_2);
			alarmsGlobalBtn = (ImageButton) findViewById(R.id.alarms_global_button);

			intercom1Btn = (Button) findViewById(R.id.intercom1);
			intercom1Btn.setVisibility(View.GONE);
			intercom2Btn = (Button) findViewById(R.id.intercom2);
			intercom2Btn.setVisibility(View.GONE);
			intercom3Btn = (Button) findViewById(R.id.intercom3);
			intercom3Btn.setVisibility(View.GONE);
				
			cam1Btn = (Button) findViewById(R.id.cam1);
			cam1Btn.setVisibility(View.GONE);
			cam2Btn = (Button) findViewById(R.id.cam2);
			cam2Btn.setVisibility(View.GONE);
			cam3Btn = (Button) findViewById(R.id.cam3);
			cam3Btn.setVisibility(View.GONE);
				
			httpServer1Btn = (Button) findViewById(R.id.HTTPServer1);
			httpServer1Btn.setVisibility(View.GONE);
			httpServer2Btn = (Button) findViewById(R.id.HTTPServer2);
			httpServer2Btn.setVisibility(View.GONE);
			httpServer3Btn = (Button) findViewById(R.id.HTTPServer3);
			httpServer3Btn.setVisibility(View.GONE);				

			configBtn = (ImageButton) findViewById(R.id.config_button);
			doNotDisturbBtn = (ImageButton) findViewById(R.id.do_not_disturb_button);
			callingBtn = (Button) findViewById(R.id.calling_button);
			leftLayout.bringChildToFront(callingBtn);
			
			handsfreeBtn = (ImageButton) findViewById(R.id.handsfree_button);
			expandBtn = (ImageButton) findViewById(R.id.expand_button);
			expandBtn.setVisibility(View.GONE);
			levelBtn = (Button) findViewById(R.id.level_button);
			levelBtn.setVisibility(View.GONE);
			micBtn = (ImageButton) findViewById(R.id.mic_enable_button);

			buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);
			messagesLayout = (LinearLayout) findViewById(R.id.messages_layout);
			messagesLayout.setVisibility(View.GONE);
			messageList = (ListView) findViewById(R.id.message_list);
			messageList.setOnItemClickListener(messageListOnClick);
			messageList.setOnItemLongClickListener(messageListOnLongClick);
			messageAdapter = new MessageAdapter();
			messageList.setAdapter(messageAdapter);

			monitorRight = (ScrollView) findViewById(R.id.monitor_right);

			changeTheme = false;

			// // //////////////////////////////////////////////////////////////////////
			// CHANGE THEME
			// / //////////////////////////////////////////////////////////////////////
			if (Static.isIpdoorMobileMonitor()) {
				// The mobile monitor always uses theme 5, ignoring the stored theme preference.
				theme = 5;
				container.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.ipdoor_background_mobile));
				messagesLayout.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.ipdoor_background_mobile));
				callButtons.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.ipdoor_background_mobile));
			} else
				theme = IpdoorPreferences.Pref.getInteger(
						IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
						IpdoorPreferences.PREFERENCE_THEME);
			// Themes 1 to 5 are handled. Any other value sets no background, so the layout's own
			// backgrounds remain.
			switch (theme) {
				case 1:
					if (Static.isIpdoorMobileMonitor()) {
						container.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.ipdoor_background_blue));
					} else
						container.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.back_blue));
					messagesLayout.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.ipdoor_background_blue));
					callButtons.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.ipdoor_background_blue));
					break;
				case 2:
					if (Static.isIpdoorMobileMonitor()) {
						container.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.ipdoor_background_red));
					} else
						container.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.back_red));
					messagesLayout.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.ipdoor_background_red));
					callButtons.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.ipdoor_background_red));
					break;
				case 3:
					if (Static.isIpdoorMobileMonitor()) {
						container.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.ipdoor_background_green));
					} else
						container.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.back_green));
					messagesLayout.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.ipdoor_background_green));
					callButtons.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.ipdoor_background_green));
					break;
				case 4:
					if (Static.isIpdoorMobileMonitor()) {
						container.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.ipdoor_background_yellow));
					} else
						container.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.back_yellow));
					messagesLayout.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.ipdoor_background_yellow));
					callButtons.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.ipdoor_background_yellow));
					break;
				case 5:
					container.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.ipdoor_background_mobile));
					messagesLayout.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.ipdoor_background_mobile));
					callButtons.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.ipdoor_background_mobile));
					break;
			}
			preview = new SurfaceView(this);
			previewLayout = (FrameLayout) findViewById(R.id.monitor_preview);
			previewLayout.addView(preview);
			videoView = (SurfaceView) findViewById(R.id.monitor_surface);
			// A listener that does nothing still makes the surface clickable, so taps on the video
			// are consumed here.
			videoView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});
			if (Static.isIpdoorMobileMonitor()) {
				videoView.setVisibility(View.INVISIBLE);
			} else {
				videoView.setVisibility(View.VISIBLE);
			}
			androidVideoWindowImpl = new AndroidVideoWindowImpl(videoView,
					preview);
			androidVideoWindowImpl
					.setListener(new AndroidVideoWindowImpl.VideoWindowListener() {
						// Each surface is handed to the Linphone core when ready and taken back
						// when destroyed, so the core only renders into a live surface.
						public void onVideoRenderingSurfaceReady(
								AndroidVideoWindowImpl vw, SurfaceView surface) {
							LinphoneManager.getLc().setVideoWindow(vw);
							mVideoViewReady = surface;
						}

						public void onVideoRenderingSurfaceDestroyed(
								AndroidVideoWindowImpl vw) {
							Log.d("VIDEO WINDOW destroyed!\n");
							LinphoneManager.getLc().setVideoWindow(null);
						}

						public void onVideoPreviewSurfaceReady(
								AndroidVideoWindowImpl vw, SurfaceView surface) {
							mVideoCaptureViewReady = surface;
							LinphoneManager.getLc().setPreviewWindow(
									mVideoCaptureViewReady);
						}

						public void onVideoPreviewSurfaceDestroyed(
								AndroidVideoWindowImpl vw) {
							LinphoneManager.getLc().setPreviewWindow(null);
						}
					});
			androidVideoWindowImpl.init();

			LinearLayout floating_buttons = (LinearLayout) findViewById(R.id.floating_buttons);

			configBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// MenuActivityBlu is the fallback for any theme outside 1 to 5.
					Class c = MenuActivityBlu.class;
					switch (theme) {
						case 1:
							c = MenuActivityBlu.class;
							break;
						case 2:
							c = MenuActivityRed.class;
							break;
						case 3:
							c = MenuActivityGreen.class;
							break;
						case 4:
							c = MenuActivityYellow.class;
							break;
						case 5:
							c = MenuActivityMobile.class;
							break;
					}
					Intent prefsActivity = new Intent(my, c);
					prefsActivity.putExtra("name", "value");
					startActivity(prefsActivity);
				}
			});

			doNotDisturbBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The value is captured when tapped. Confirming writes its negation, even if
					// the preference changed while the dialog was open.
					final boolean doNotDisturb = IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "do_not_disturb");
					String msg;
					if (doNotDisturb) {
						msg = getString(R.string.warning_disable_do_not_disturb);
					} else {
						msg = getString(R.string.warning_enable_do_not_disturb);
					}
					UiUtils.showYesNoDialog(MonitorActivity.this, msg, new Runnable() {
						@Override
						public void run() {
							IpdoorPreferences.Pref.setBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "do_not_disturb", !doNotDisturb);
							refreshDoNotDisturbButton();
						}
					});
				}
			});

			refreshDoNotDisturbButton();

			View.OnClickListener answerOnClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					doAnswerAction();
				}
			};

			// Long-press on answer sets the mic mute state first and then answers, so the call
			// starts muted or unmuted as chosen.
			View.OnLongClickListener reAnswerOnLongClickListener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(my);
					builder.setMessage(R.string.choose_answer_mode);
					builder.setPositiveButton(R.string.answer_normal,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									LinphoneManager.getLc().muteMic(false);
									doAnswerAction();
								}
							});
					builder.setNegativeButton(R.string.answer_mute,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									LinphoneManager.getLc().muteMic(true);
									doAnswerAction();
								}

							});
					final AlertDialog dialog = builder.create();
					dialog.setCancelable(true);
					// The button icons are set in the show listener because AlertDialog creates
					// its buttons when shown. Before that, getButton returns null.
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {
							dialog.getButton(DialogInterface.BUTTON_POSITIVE)
									.setCompoundDrawablesWithIntrinsicBounds(
											my.getResources().getDrawable(R.drawable.ic_mic_black_24dp),
											null,
											null,
											null
									);
							dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
									.setCompoundDrawablesWithIntrinsicBounds(
											my.getResources().getDrawable(R.drawable.ic_mic_off_black_24dp),
											null,
											null,
											null
									);
						}
					});
					dialog.show();
					return true;
				}
			};

			answerBtn.setOnLongClickListener(reAnswerOnLongClickListener);
			answerImageBtn.setOnLongClickListener(reAnswerOnLongClickListener);

			answerBtn.setOnClickListener(answerOnClickListener);
			answerImageBtn.setOnClickListener(answerOnClickListener);

			callingBtn.setOnClickListener(answerOnClickListener);

			View.OnClickListener rejectOnClickListener = new OnClickListener() {
				public void onClick(View v) {
					// The camera overlay is hidden before rejecting or ending a call.
					monitorSurfaceCover.setVisibility(View.GONE);
					doRejectAction();
				}
			};

			rejectBtn.setOnClickListener(rejectOnClickListener);
			rejectImageBtn.setOnClickListener(rejectOnClickListener);

			View.OnClickListener terminateOnClickListener = new OnClickListener() {
				public void onClick(View v) {
					monitorSurfaceCover.setVisibility(View.GONE);
					doTerminateAction();
				}
			};

			terminateBtn.setOnClickListener(terminateOnClickListener);
			terminateImageBtn.setOnClickListener(terminateOnClickListener);

			expandBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Expanding the video is only possible during a call.
					if (myCall.isInCall())
						sizer.toggle();
				}
			});

			levelBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					bandwidthDialog();
				}
			});

			levelBtn.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					prepareAudioDialog();
					return true;
				}
			});
			heldBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					CallHeldDialog();
				}
			});
			targaBtn.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					getDevicesMessagesInfo();
					return true;
				}

			});
			targaBtn.setOnClickListener(new OnClickListener() {


				@Override
				public void onClick(View v) {
					// During a call the targa button shows the devices' message info. Only outside
					// a call does it dial the targa.
					if (myCall.isInCall())
						getDevicesMessagesInfo();
					else {
						cfc.setLastCalled(0);
						doOutgoingCall();
					}
				}
			});

			View.OnClickListener keysOnClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Static.isIpdoorMobileMonitor()) {
						int id = 0;
						if (v == key1Btn)
							id = 0;
						if (v == key2Btn)
							id = 1;
						if (v == key3Btn)
							id = 2;
						if (v == key4Btn)
							id = 3;
						// The prompt reads the key name from myKeys by zero-based index, but the
						// confirmed SetKeyTask below gets a one-based number. For example, key1Btn
						// is myKeys.get(0) here and SetKeyTask id 1 there. Both mappings must move
						// together.
						String msg = new StringBuilder(getResources().getString(
								R.string.confirm_open_key)).append(" ").append(
								myKeys.get(id).name).append("?").toString();
						final View theV = v;
						UiUtils.showYesNoDialog(MonitorActivity.this, msg, null,
								null, null, null, getResources().getDrawable(
										R.drawable.key), new Runnable() {
									@Override
									public void run() {
										int id = 1;
										if (theV == key1Btn)
											id = 1;
										if (theV == key2Btn)
											id = 2;
										if (theV == key3Btn)
											id = 3;
										if (theV == key4Btn)
											id = 4;
										SetKeyTask bosk = new SetKeyTask(my, id);
										bosk.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new Void[0]);
									}
								});
					} else {
						int id = 1;
						if (v == key1Btn)
							id = 1;
						if (v == key2Btn)
							id = 2;
						if (v == key3Btn)
							id = 3;
						if (v == key4Btn)
							id = 4;
						SetKeyTask bosk = new SetKeyTask(my, id);
						bosk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new Void[0]);
					}
				}
			};

			callLogBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Call logs are read only when a targa is selected. They are requested with
					// this monitor's user name.
					IpdoorDevice toCall = selectedTarga;
					if (toCall != null) {
						GetCallLogsTask gcl = new GetCallLogsTask(
								getString(R.string.reading_in_progress),
								getString(R.string.wait), toCall, my, mySelf.userName);
						gcl.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}
				}
			});
			key1Btn.setOnClickListener(keysOnClickListener);
			key2Btn.setOnClickListener(keysOnClickListener);
			key3Btn.setOnClickListener(keysOnClickListener);
			key4Btn.setOnClickListener(keysOnClickListener);
			View.OnClickListener itercomOnClickListener = new OnClickListener() {
				public void onClick(View v) {
					int which = 1;
					if (v == intercom1Btn) {
						which = 1;
						// The last called intercom number, 1 to 3, is recorded for the failed-call
						// counter. The targa records 0.
						cfc.setLastCalled(1);
					}
					if (v == intercom2Btn) {
						which = 2;
						cfc.setLastCalled(2);
					}
					if (v == intercom3Btn) {
						which = 3;
						cfc.setLastCalled(3);
					}
					IpdoorDevice dev = myIntercom.getIntercomByBtn(which);
					boolean canCallDevice = true;
					// A call to the device already on the line is skipped. Any other device may be
					// called during a call.
					if (myCall.isInCall()) {
						if (myCall.getRemoteDevice() != null && dev.userName.equals(myCall.getRemoteDevice().userName)) {
							canCallDevice = false;
						}
					}
					if (canCallDevice) {
						// If the core's current call is a waiting call, the forward dialog is
						// offered instead of dialling. Otherwise the current call is paused before
						// the new one starts.
						if (LinphoneManager.getLc().isIncall()) {
							LinphoneCall aCall = LinphoneManager.getLc()
									.getCurrentCall();
							if (myCall.isWaitingCall(aCall)) {
								IpdoorCalls.IpdoorCall p = myCall
										.getIpdoorCallByLinphoneCall(aCall);
								callForwardDialog(dev,
										(p != null ? p.remoteDevice : null));
								return;
							} else
								LinphoneManager.getLc().pauseCall(aCall);
						}
						doOutgoingCall(myIntercom.getIntercomByBtn(which));
					}
				}
			};

			View.OnLongClickListener intercomOnLongClickListener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int which = 1;
					if (v == intercom1Btn)
						which = 1;
					if (v == intercom2Btn)
						which = 2;
					if (v == intercom3Btn)
						which = 3;
					// Long-press editing of an intercom is ignored during a call.
					if (!myCall.isInCall())
						intercomDialog(which);
					return true;
				}
			};

			intercom1Btn.setOnClickListener(itercomOnClickListener);
			intercom1Btn.setOnLongClickListener(intercomOnLongClickListener);
			intercom2Btn.setOnClickListener(itercomOnClickListener);
			intercom2Btn.setOnLongClickListener(intercomOnLongClickListener);
			intercom3Btn.setOnClickListener(itercomOnClickListener);
			intercom3Btn.setOnLongClickListener(intercomOnLongClickListener);

			View.OnClickListener httpServerOnClickListener = new OnClickListener() {
				public void onClick(View v) {
					if (Static.isIpdoorMobileMonitor()) {
						int id = 0;
						if (v == httpServer1Btn)
							id = 0;
						if (v == httpServer2Btn)
							id = 1;
						if (v == httpServer3Btn)
							id = 2;
						// The prompt reads displayName from myHTTPServers.devices by zero-based
						// index, but getHTTPServerByBtn below takes a one-based number. For
						// example, httpServer2Btn is devices.get(1) here and button 2 there.
						String msg = new StringBuilder(getResources().getString(
								R.string.confirm_open_key)).append(" ").append(
								myHTTPServers.devices.get(id).displayName).append("?").toString();
						final View theV = v;
						UiUtils.showYesNoDialog(MonitorActivity.this, msg, null,
								null, null, null, getResources().getDrawable(
										R.drawable.army_knife), new Runnable() {
									@Override
									public void run() {
										int id = 1;
										if (theV == httpServer1Btn)
											id = 1;
										if (theV == httpServer2Btn)
											id = 2;
										if (theV == httpServer3Btn)
											id = 3;
										IpdoorDevice dev = myHTTPServers.getHTTPServerByBtn(id);
										if (dev != null) {
											// A command is sent only when the device has a
											// non-empty httpCmds. Otherwise a toast reports that
											// none is configured.
											if (dev.httpCmds != null && !dev.httpCmds.equals("")) {
												IpdoorHttpClient ipdoorHttpClient = new IpdoorHttpClient(dev);
												ipdoorHttpClient.execute();
											} else {
												Toast.makeText(my, R.string.warning_no_http_command_configured, Toast.LENGTH_SHORT).show();
											}
										}
									}
								});
					} else {
						int which = 1;
						if (v == httpServer1Btn)
							which = 1;
						if (v == httpServer2Btn)
							which = 2;
						if (v == httpServer3Btn)
							which = 3;
						IpdoorDevice dev = myHTTPServers.getHTTPServerByBtn(which);
						if (dev != null) {
							if (dev.httpCmds != null && !dev.httpCmds.equals("")) {
								IpdoorHttpClient ipdoorHttpClient = new IpdoorHttpClient(dev);
								ipdoorHttpClient.execute();
							} else
								Toast.makeText(my,
										R.string.warning_no_http_command_configured, Toast.LENGTH_SHORT).show();
						}
					}
				}
			};

			View.OnLongClickListener httpServerOnLongClickListener = new View.OnLongClickListener() {
				@Override

				public boolean onLongClick(View v) {
					int which = 1;
					if (v == httpServer1Btn)
						which = 1;
					if (v == httpServer2Btn)
						which = 2;
					if (v == httpServer3Btn)
						which = 3;
					httpServersDialog(which);
					return true;
				}
			};
			httpServer1Btn.setOnClickListener(httpServerOnClickListener);
			httpServer1Btn.setOnLongClickListener(httpServerOnLongClickListener);
			httpServer2Btn.setOnClickListener(httpServerOnClickListener);
			httpServer2Btn.setOnLongClickListener(httpServerOnLongClickListener);
			httpServer3Btn.setOnClickListener(httpServerOnClickListener);
			httpServer3Btn.setOnLongClickListener(httpServerOnLongClickListener);

			View.OnClickListener camOnClickListener = new OnClickListener() {
				public void onClick(View v) {
					int which = 1;
					if (v == cam1Btn) {
						which = 1;
					}
					if (v == cam2Btn) {
						which = 2;
					}
					if (v == cam3Btn) {
						which = 3;
					}
					IpdoorDevice dev = myCams.getCamByBtn(which);
					if (dev != null) {
						// With no call, the camera opens full screen in an activity chosen by
						// theme, with GStreamer only when use_gstreamer_4_ipcam is exactly 1.
						// During a call, the same button toggles the overlay instead.
						if (LinphoneManager.getLc().getCallsNb() == 0) {
							Class c = MenuActivityBlu.class;
							switch (theme) {
								case 1:
									if (IpdoorPreferences.Pref.getInteger(
											IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
											"use_gstreamer_4_ipcam") == 1)
										c = CamActivityGstreamerBlu.class;
									else
										c = CamActivityBlu.class;
									break;
								case 2:
									if (IpdoorPreferences.Pref.getInteger(
											IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
											"use_gstreamer_4_ipcam") == 1)
										c = CamActivityGstreamerRed.class;
									else
										c = CamActivityRed.class;
									break;
								case 3:
									if (IpdoorPreferences.Pref.getInteger(
											IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
											"use_gstreamer_4_ipcam") == 1)
										c = CamActivityGstreamerGreen.class;
									else
										c = CamActivityGreen.class;
									break;
								case 4:
									if (IpdoorPreferences.Pref.getInteger(
											IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
											"use_gstreamer_4_ipcam") == 1)
										c = CamActivityGstreamerYellow.class;
									else
										c = CamActivityYellow.class;
									break;
								case 5:
									if (IpdoorPreferences.Pref.getInteger(
											IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
											"use_gstreamer_4_ipcam") == 1)
										c = CamActivityGstreamerMobile.class;
									else
										c = CamActivityMobile.class;
									break;
							}
							Intent intent = new Intent(my, c);
							intent.putExtra("cam", dev.camUrl);
							startActivity(intent);
						} else if (!monitorSurfaceCover.getCamStatus()) {
							monitorSurfaceCover.setMjpegViewUri(dev.camUrl);
							monitorSurfaceCover.setVisibility(6);
							((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(getDrawableForDevice(2)), null, getResources().getDrawable(R.drawable.ledorange), null);
							// Z-order matters here. The call video is pushed down and the camera
							// surface is put on top, as a media overlay, so the camera picture
							// covers the live call video.
							videoView.setZOrderOnTop(false);
							monitorSurfaceCover.getSurfaceView().setZOrderOnTop(true);
							monitorSurfaceCover.getSurfaceView().setZOrderMediaOverlay(true);
						} else {
							monitorSurfaceCover.setVisibility(View.GONE);
							cam1Btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(getDrawableForDevice(2)), null, null, null);
							cam2Btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(getDrawableForDevice(2)), null, null, null);
							cam3Btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(getDrawableForDevice(2)), null, null, null);
						}
					}
				}
			};

			View.OnLongClickListener camOnLongClickListener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int which = 1;
					if (v == cam1Btn)
						which = 1;
					if (v == cam2Btn)
						which = 2;
					if (v == cam3Btn)
						which = 3;
					camDialog(which);
					return true;
				}
			};
			cam1Btn.setOnClickListener(camOnClickListener);
			cam1Btn.setOnLongClickListener(camOnLongClickListener);
			cam2Btn.setOnClickListener(camOnClickListener);
			cam2Btn.setOnLongClickListener(camOnLongClickListener);
			cam3Btn.setOnClickListener(camOnClickListener);
			cam3Btn.setOnLongClickListener(camOnLongClickListener);

			lightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					HardwareManager hardwareManager = HardwareManager.getInstance();
					// The click checks only that an instance exists, not that it is initialized.
					if (hardwareManager != null) {
						hardwareManager.setOutput(2, 2);
					}
				}
			});


			mirrorBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only when not in call
					if (LinphoneManager.getLc().getCallsNb() > 0) {
						mHandler.post(new Runnable() {
							public void run() {
								Toast toast = Toast
										.makeText(
												getApplicationContext(),
												getString(R.string.not_mirror_call),
												Toast.LENGTH_SHORT);
								toast.show();
							}
						});
					} else {
						// Theme 5 has no case here, so the mobile theme also gets
						// MirrorActivityBlu.
						Class c = MirrorActivityBlu.class;
						switch (theme) {
							case 1:
								c = MirrorActivityBlu.class;
								break;
							case 2:
								c = MirrorActivityRed.class;
								break;
							case 3:
								c = MirrorActivityGreen.class;
								break;
							case 4:
								c = MirrorActivityYellow.class;
								break;
						}
						Intent intent = new Intent(my, c);
						startActivity(intent);
					}
				}
			});

			messagesBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					refreshMessages();
				}
			});

			messagesCloseBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Close and back-to-live send the same DTMF command. Close also refreshes the
					// in-call message info and restores the buttons.
					sendDtmfCommand(67);
					updateMessagesInfoInCall();
					buttonsLayout.setVisibility(View.VISIBLE);
					messagesLayout.setVisibility(View.GONE);
					// The expand button returns only in a call in landscape.
					if (myCall.isInCall()
							&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						expandBtn.setVisibility(View.VISIBLE);
					}
				}
			});
			messagesClose1Btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// During a call, this close button hangs up the primary call before hiding the
					// messages.
					if (myCall.isInCall()) {
						LinphoneManager.getLc().terminateCall(myCall.getPrimaryCall());
					}
					hideMessagesLayout();
				}
			});
			messagesLiveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendDtmfCommand(67);
				}
			});
			messagesGlobalBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					GetAllMessagesTask gam = new GetAllMessagesTask(
							getString(R.string.messages_updating),
							getString(R.string.wait), my, mySelf, myTarga);
					gam.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			});
			
			alarmsGlobalBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					alarmDialog();
				}
			});
			
			messagesGlobalBtn2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					GetAllMessagesTask gam = new GetAllMessagesTask(
							getString(R.string.messages_updating),
							getString(R.string.wait), my, mySelf, myTarga);
					gam.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			});
			handsfreeBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setHandsFree(!handsfree);
				}
			});
			micBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					LinphoneCore theLc = LinphoneManager.getLc();
					// isMicEnable actually holds whether the mic is muted right now. The call
					// flips it, and the icon shows the new state: an unmuted mic becomes muted and
					// shows the mic-off icon.
					boolean isMicEnable = theLc.isMicMuted();
					theLc.muteMic(!isMicEnable);
					if (!isMicEnable) {
						micBtn.setImageResource(R.drawable.ic_mic_off_black_24dp); // MIC_OFF
					} else {
						micBtn.setImageResource(R.drawable.ic_mic_black_24dp); // MIC_ON
					}

				}
			});

			sizer = new Sizer(this);
			sizer.fitSize();
			
			PowerManager pm;
			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The lock is not reference counted, so a single release undoes any number of
			// acquires. ON_AFTER_RELEASE keeps the screen on a little longer after release.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, "Ipdoor");
			mWakeLock.setReferenceCounted(false);
			
			// The application type is registered with the core before this activity is added as a
			// listener.
			LinphoneManager.getLc().setApplType(Static.applType,Static.applSubType); 
			sipMessageListener = SipMessageHandler.getInstance();
			handsfree = false;
			// With sub type 2, audio starts off the speaker.
			if (Static.applSubType == 2)
				LinphoneManager.getInstance().routeAudioToSpeaker(false);
			LinphoneManager.addListener(this);
			new CameraHelper(this).set();
			BandwidthManager.getInstance();
			if (getIntent().getExtras() != null) {
				boolean incomingCall = getIntent().getExtras().getBoolean(
						"incoming_call");
				if (incomingCall) {
					// The pending call is taken from Static.call and cleared, so it is consumed
					// only once. finishWhenCallEnd marks this instance as started for that call.
					pendingIncomingCall = Static.call;
					Static.call = null;
					finishWhenCallEnd = true;
				}
			}
			
			// initialize the screen saver
			screenSaver = (FrameLayout) findViewById(R.id.screen_saver);
			screenSaver.setVisibility(View.GONE);
			
			screenSaver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap on the screen saver restores the display_max brightness, hides the
					// saver and runs any pending gesture action.
					setScreenBrightness(IpdoorPreferences.Pref.getInteger(
							IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
							"display_max"));
					if (screenSaverTask != null)
						screenSaverTask.hide();
					if (gestureHandler.runnable != null)
						gestureHandler.runnable.run();
				}
			});
			
			screenSaverTextual =
				(LinearLayout) findViewById(R.id.screen_saver_textual);
			screenSaverTime = (TextView) findViewById(R.id.screen_saver_time);
			screenSaverDate = (TextView) findViewById(R.id.screen_saver_date);

			screenSaverTemp = (TextView) findViewById(R.id.screen_saver_temp);
			// Both typefaces load the same font file.
			Typeface tf1 = IpdoorTypeface.get(this, "digital.ttf");
			Typeface tf2 = IpdoorTypeface.get(this, "digital.ttf");
			screenSaverTime.setTypeface(tf1);
			screenSaverDate.setTypeface(tf2);
			screenSaverTemp.setTypeface(tf1);
			screenSaverTemp.setVisibility(View.GONE);
			
			screenSaverTask = new IpdoorScreenSaverTask();
			screenSaverTask.reset();
			screenSaverTask.start();

			mp = new MediaPlayer();
		}
		// Any previous checker is stopped before being replaced, so two are never left running
		// from this instance.
		if (connectivityChecker != null) {
			connectivityChecker.stop();
			connectivityChecker = null;
		}
		connectivityChecker = new ConnectivityChecker(this);
		rebootScheduler = new RebootScheduler();
		// The periodic rebooter is started only if it is not already running.
		PeriodicRebooter.startIfNotRunning();
		cfc = new CallFailedCounter();

		// /////////////////////////////////////////////////////////////////////////////
		// Prepare the hook intent
		// /////////////////////////////////////////////////////////////////////////////
		if (Static.isIpdoorMobileMonitor()) {
			// The hook receiver and its filter are created only for the mobile monitor.
			hookReceiver = new HookReceiver();
			hookFilter = new IntentFilter("com.base.module.phone.HOOKEVENT");

		}
		// The dial intent is only acted on at first creation. A recreation with saved state, such
		// as after rotation, does not dial again.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent.getData() != null) {
				Log.d("ipdoor", "intent received " + intent.getData().toString());
				final String toCall = intent.getData().toString();
				Log.d("Received phone number : " + toCall);
				// Devices are loaded lazily, only when a dial intent needs them.
				if (devices == null) {
					devices = new IpdoorDevices();
					devices.getFromDB(0);
				}
				final IpdoorDevice dev;
				// The first four characters are always dropped, whatever the scheme, and the rest
				// is looked up as a user name. For example, "sip:100" looks up "100". Data no
				// longer than four characters yields no device, so it is dialled as a raw address.
				if (null != toCall && toCall.length() > "sip:".length()) {
					dev = devices.getByUserName(toCall.substring("sip:".length(),
							toCall.length()));
				} else {
					dev = null;
				}
				if (dev != null) {
					// The call starts 2000 ms later and only if the core has no call by then, so
					// it never interrupts a call that arrived in the meantime.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (LinphoneManager.getLc().getCallsNb() == 0) {
								doOutgoingCall(dev);
							}
						}
					}, 2000);
				} else {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (LinphoneManager.getLc().getCallsNb() == 0) {
								doOutGoingCallByAddress(toCall);
							}
						}
					}, 2000);
				}
			} else {
				Log.d("intent received", " null intent received");
			}
		}
		// The audio watchdog service is started only on A33 devices.
		if (Static.isA33()) {
			Intent intent = new Intent(this, AudioWatchdog.class);
			startService(intent);
		}

		if (Static.isIpdoorMobileMonitor()) {

			mobileMenu = new String[]{getString(R.string.configuration),
					getString(R.string.postits), getString(R.string.rings),
					getString(R.string.display_rotation),
					getString(R.string.updates), getString(R.string.settings),
					getString(R.string.about), getString(R.string.back),
					getString(R.string.exit)};
			mobileMenuResId = new int[]{R.drawable.sys_config,
					R.drawable.postit, R.drawable.music,
					R.drawable.rotate_display, R.drawable.update,
					R.drawable.configure, R.drawable.about,
					R.drawable.menu_back, R.drawable.menu_exit};
			final DrawerAdapter adapter = new DrawerAdapter(mobileMenu,
					mobileMenuResId);
			drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			navList = (ListView) findViewById(R.id.drawer);
			navList.setAdapter(adapter);
			navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, final View view,
										int pos, long id) {
					drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
						@Override
						public void onDrawerClosed(View view) {
							super.onDrawerClosed(view);
						}
 					});
					// The switch goes by drawable id, not position. Reordering the two arrays
					// together keeps the actions right, but mobileMenu[3] below is still written
					// by position.
					switch (mobileMenuResId[pos]) {

						case R.drawable.postit:
							MenuActivity.startPostIt(MonitorActivity.this);
							break;
						case R.drawable.music:
							MenuActivity.startMusic(MonitorActivity.this);
							break;
						case R.drawable.update: {
							CheckUpdateTask updateCheck = new CheckUpdateTask(MonitorActivity.this.my);
							updateCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
							break;
						}
						case R.drawable.configure: {
							Class c = AdvancedPreferencesActivityMonitor.class;
							Intent intent = new Intent(
									MonitorActivity.this, c);
							intent.putExtra("com.zentaria.ipdoor.MY_PREFS", true);
							startActivity(intent);
						}
							break;
						case R.drawable.about: {
							Intent intent = new Intent(
									MonitorActivity.this, AboutActivity.class);
							startActivity(intent);
						}
							break;
						case R.drawable.sys_config:
							MenuActivity.startSysConfigActivity(MonitorActivity.this);
							break;
						case R.drawable.maint: {
							Class c = Static.isIpdoorMonitor() ? MaintenanceActivityMonitor.class : MaintenanceActivityTarga.class;
							Intent intent = new Intent(
									MonitorActivity.this, c);
							startActivity(intent);
						}
						break;
						case R.drawable.menu_exit: {
							MenuActivity.startExit(MonitorActivity.this);
						}
						break;
						case R.drawable.menu_back:
							drawer.closeDrawer(navList);
							break;
								
						case R.drawable.rotate_display:
							int currentOrientation = IpdoorPreferences.Pref.getInteger(
									IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
									IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION
							);
							// On a targa the setting toggles between portrait and landscape only.
							// Portrait is applied as reverse portrait.
							if (Static.isIpdoorTarga()) {
								if (currentOrientation == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT) {
									currentOrientation = IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_LANDSCAPE;
								} else {
									currentOrientation = IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT;
								}
								IpdoorPreferences.Pref.setInteger(
										IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
										IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION,
										currentOrientation
								);
								setRequestedOrientation(
										currentOrientation == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT
												? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
												: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
								);
							} else {
								// Other devices cycle through three stored values. For example, 2
								// wraps to 0. Any value that is neither portrait nor landscape
								// uses the full sensor.
								currentOrientation = (currentOrientation + 1) % 3;
								IpdoorPreferences.Pref.setInteger(
										IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
										IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION,
										currentOrientation
								);
								if (currentOrientation == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT)
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								else if (currentOrientation == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_LANDSCAPE)
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								else
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
								if (currentOrientation == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT)
									mobileMenu[3] = getString(R.string.vertical);
								else if (currentOrientation == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_LANDSCAPE)
									mobileMenu[3] = getString(R.string.horizontal);
								else
									mobileMenu[3] = getString(R.string.automatic);
								// The title array is edited in place, so the adapter must be told
								// to redraw the rotation label. The targa branch leaves the label
								// unchanged.
								adapter.notifyDataSetChanged();
							}
					}
				}
			});

			// On the mobile monitor this replaces the listener set earlier, so the config button
			// opens the drawer instead of starting a menu activity.
			configBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					drawer.openDrawer(3);
				}
			});
		}
		callTimer = new CallTimer();
		
		hardwareEventListener = new MonitorHardwareEventListener();
		
		// mHandler is created only at the end of onCreate. Code reached from onCreate itself must
		// not use it before this line.
		mHandler = new Handler();

		if (!Static.isIpdoorMobileMonitor()) {
			IpdoorStreaming.configureSystemForStreamingService();
		}

		// Move to background when configured to start in background from the launcher
		if (IpdoorPreferences.Pref.getBoolean(
				IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
				"start_in_background") &&
				getIntent().hasExtra("com.zentaria.ipdoor.STARTED_FROM_LAUNCHER_ACTIVITY")) {
			moveTaskToBack(true);
		}
	}

	/**
	 * This adapter is for drawer rows built from two parallel arrays of equal length. Titles and
	 * icons are matched by position.
	 */
	class DrawerAdapter extends BaseAdapter {
		String[] menuTitles;
		int[] menuRes;

		DrawerAdapter(String[] titles, int[] res) {
			this.menuTitles = titles;
			menuRes = res;
		}

		@Override
		public int getCount() {
			return this.menuTitles.length;
		}

		@Override
		public Object getItem(int pos) {
			return this.menuTitles[pos];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * A fresh row is inflated every time, and convertView is never reused.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup par) {
			convertView = getLayoutInflater()
					.inflate(R.layout.drawer_line, par, false);
			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			tv.setText(this.menuTitles[pos]);
			ImageView iv = (ImageView) convertView
					.findViewById(R.id.drawer_image);
			iv.setImageResource(this.menuRes[pos]);
			return convertView;
		}
	}

	/**
	 * This holds an optional action that a tap on the screen saver runs after waking it.
	 */
	class GestureHandler {
		Runnable runnable = null;
	}

}
