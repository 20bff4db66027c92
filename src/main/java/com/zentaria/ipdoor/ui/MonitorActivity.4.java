package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.gesture.GestureOverlayView;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.services.ConnectivityChecker;
import com.zentaria.ipdoor.services.IpdoorServer;
import com.zentaria.ipdoor.services.NtpClient;
import com.zentaria.ipdoor.services.RebootScheduler;
import com.zenlador.streamingserver.StreamingServer;
import com.zenlador.streamingserver.StreamingService;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.NetworkManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.Log;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class MonitorActivity extends Activity implements LinphoneSimpleListener.LinphoneOnIpdoorListener,
GestureOverlayView.OnGesturePerformedListener, LinphoneSimpleListener.LinphoneOnCallStateChangedListener

{

	/**
	 * This is true only between onResume and onPause.
	 */
	public static boolean launched = false;

	Activity my;
	int theme;
	private Handler mHandler;
	private PowerManager.WakeLock mWakeLock;
	private SurfaceView mVideoViewReady = null;
	private SurfaceView mVideoCaptureViewReady;
	Handler handler;

	ScheduledExecutorService refreshTargaInfoExecutor;

	static MonitorActivity instance = null;

	DrawerLayout drawer;
	ImageButton expandBtn;
	ListView navList;

	LinearLayout messagesLayout;
	ImageButton messagesGlobalBtn;
	Button messagesLiveBtn;
	Button messagesCloseBtn;

	ImageButton messagesGlobalBtn2;
	Button messagesClose1Btn;

	ImageButton answerImageBtn;
	Button answerBtn;

	ImageButton rejectImageBtn;

	Button rejectBtn;

	Button callingBtn;

	ImageButton terminateImageBtn;

	Button terminateBtn;

	Button levelBtn;
	Button muteLocalBtn;
	Button muteRemoteBtn;
	Button disableVideoBtn;
	Button mirrorBtn;
	Button messagesBtn;
	Button lightBtn;

	ImageButton handsfreeBtn;
	ImageButton micBtn;

	AndroidVideoWindowImpl androidVideoWindowImpl;
	LinearLayout buttonsLayout;
	GestureHandler gestureHandler;

	/**
	 * -1 means no targa is selected.
	 */
	int selectedTargaId = -1;
	IpdoorDevices targaDevices;
	IpdoorDevices monitorDevices;
	IpdoorDevices devices;


	/**
	 * Handles an incoming call that was deferred until the activity is resumed.
	 */
	private class IncomingCallHandlerTask extends TimerTask
	{
		LinphoneCall call;

		@Override
		public void run()
		{
			// The task runs 1 s after onResume. A call that ended or was released in that interval
			// is dropped without touching the UI.
			if ((call.getState() == LinphoneCall.State.CallEnd) || (call.getState() == LinphoneCall.State.CallReleased))
				return;

			// The call list is refreshed before early video is restarted, so handleIncomingCall
			// sees the current call state.
			myCall.refresh();
			LinphoneManager.getLc().restartEarlyVideoStream(call);

			handleIncomingCall(call);
		}

		void setCall(LinphoneCall call)
		{
			this.call = call;
		}
	}

	IpdoorDevice selectedTarga = null;
	public boolean isActive = false;

	IpdoorScreenSaverTask screenSaverTask;

	IpdoorDevice mySelf = null;
	IpdoorCalls myCall = null;
	IpdoorProxies proxies = null;
	IpdoorProxies.IpdoorProxy defaultProxy = null;

	MediaPlayer mp;
	LinphoneCall pendingIncomingCall = null;

	private IntentFilter hookFilter;
	private HookReceiver hookReceiver;
	boolean messagesInCall;

	private boolean finishWhenCallEnd;

	boolean changeTheme = false;
	MessageAdapter messageAdapter;
	SipMessageHandler sipMessageListener;

	private HardwareManager.HardwareEventListener hardwareEventListener = null;
	private ConnectivityChecker connectivityChecker;
	private RebootScheduler rebootScheduler;
	private CallFailedCounter cfc;
	private MonitorSurfaceCover monitorSurfaceCover;
	private Timer returnToMainActivityTimer;

	/**
	 * Shows the messages panel outside a call. All call buttons are hidden and only the close
	 * button stays visible.
	 */
	void messagesUpdated()
	{
		messageAdapter.notifyDataSetChanged();
		buttonsLayout.setVisibility(View.GONE);
		messagesLayout.setVisibility(View.VISIBLE);
		expandBtn.setVisibility(View.GONE);
		messagesLiveBtn.setVisibility(View.GONE);
		messagesGlobalBtn.setVisibility(View.GONE);
		messagesGlobalBtn2.setVisibility(View.GONE);
		messagesClose1Btn.setVisibility(View.VISIBLE);
		messagesCloseBtn.setVisibility(View.GONE);
		messagesInCall = false;
	}

	void reloadSystemConfig()
	{
		targaDevices = new IpdoorDevices();
		targaDevices.getFromDB(1);
		monitorDevices = new IpdoorDevices();
		monitorDevices.getFromDB(2);
		devices = new IpdoorDevices();
		devices.getFromDB(0);
		myCall = new IpdoorCalls(2, devices);

		myCall.refresh();

		// Without a self device, proxies, contact and selected targa are left as they were.
		if (monitorDevices.getSelf(this) != null) {
			mySelf = monitorDevices.getSelf(this);
			boolean sameProxies = false;

			if (proxies != null) {
				IpdoorProxies tmp = new IpdoorProxies();
				tmp.getFromDB(mySelf.id);
				sameProxies = tmp.equals(proxies);

				// The old configuration is reset before the replacement is loaded and configured
				// below.
				if (!sameProxies)
					proxies.resetConfig();

				Log.i("Ipdoor", "Proxy configuration is always the same?" + sameProxies);
			}

			LinphoneManager.getLc().setPrimaryContact(
					"<sip:" + mySelf.userName + "@" + mySelf.getAddress() + ">");

			selectedTargaId = mySelf.selectedTarga;
			selectedTarga = devices.getById(selectedTargaId);

			// Proxies are rebuilt only on the first load or when the stored configuration differs.
			// Otherwise the existing proxies and defaultProxy are kept untouched.
			if ((proxies == null) || (sameProxies == false)) {
				proxies = new IpdoorProxies();
				proxies.getFromDB(mySelf.id);

				try {
					proxies.config();
				} catch (LinphoneCoreException e) {
					e.printStackTrace();
				}

				defaultProxy = proxies.getDefault();
			}

			refreshAfterReconfig();

			handler.post(new Runnable()
			{

				@Override
				public void run() {
					updateTargaInfoIdle();
				}
			});

			IpdoorServer server = IpdoorServer.getInstance();

			if (server != null)
				server.setSelf(mySelf);
		}

		// The early-video address and port are applied even when no self device is found.
		LinphoneManager.getLc().setEarlyVideoAddress(IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "video_multicast_address"));
		LinphoneManager.getLc().setEarlyVideoPort(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "video_multicast_port"));
		NetworkManager.setSignallingTransportProtocol(LinphoneService.getInstance());

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		IpdoorDevice device = null;

		super.onNewIntent(intent);

		Bundle b = intent.getExtras();

		if (b != null && b.getBoolean("incoming_call"))
		{
			if (Static.isIpdoorMobileMonitor())
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

			// The call is taken from Static.call and cleared, so it is handed over only once.
			// onResume then schedules it.
			pendingIncomingCall = Static.call;
			Static.call = null;

			if (Static.isIpdoorMobileMonitor())
			{
				// Any held lock is released first, so a repeated incoming-call intent leaves only
				// one acquisition outstanding.
				if (mWakeLock != null && mWakeLock.isHeld())
					mWakeLock.release();

				mWakeLock.acquire();
			}

			finishWhenCallEnd = true;
		}

		if (intent != null && intent.getData() != null)
		{
			Log.d("intent received " + intent.getData().toString());

			final String phoneNumber = intent.getData().toString();
			Log.d("Received phone number : " + phoneNumber);

			if (devices == null)
			{
				devices = new IpdoorDevices();
				devices.getFromDB(0);
			}

			// For example, "sip:1001" gives "1001". Four characters or fewer skip the lookup and
			// fall to dialling by address.
			if ((phoneNumber != null) && (phoneNumber.length() > 4))
				device = devices.getByUserName(phoneNumber.substring(4, phoneNumber.length())); // Skip the "sip:" prefix

			final IpdoorDevice device1 = device;

			if (device != null)
			{
				// Dialling waits 2000 ms and happens only if no call exists by then. A call that
				// arrives meanwhile takes precedence.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if(LinphoneManager.getLc().getCallsNb() == 0)
							doOutgoingCall(device1);
					}
				}, 2000);
			}
			else
			{
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if(LinphoneManager.getLc().getCallsNb() == 0)
							doOutGoingCallByAddress(phoneNumber);
					}
				}, 2000);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (screenSaverTask != null)
			screenSaverTask.reset();

		if (Static.isIpdoorMobileMonitor())
		{
			int uiRot = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION);

			if (uiRot == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if (uiRot == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

		synchronized (this)
		{
			if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0)
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

			int newTheme;

			// The mobile monitor always uses theme 5. That value has no case in onDestroy, so it
			// falls through to MonitorActivityBlu.
			if (Static.isIpdoorMobileMonitor())
				newTheme = 5;
			else
				newTheme = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_THEME);

			// A theme change finishes this activity and opens MonitorChangeThemeActivity. The
			// return skips the rest of onResume, so no wake lock, listener, executor or service is
			// set up. onDestroy then relaunches the themed class because changeTheme is set.
			if (newTheme != theme)
			{
				changeTheme = true;
				theme = newTheme;
				finish();

				Intent intent = new Intent();
				intent.setClass(my, MonitorChangeThemeActivity.class);
				startActivity(intent);
				return;
			}

			mWakeLock.acquire();
			reloadSystemConfig();

			if (mVideoViewReady != null)
				((GLSurfaceView) mVideoViewReady).onResume();

			launched = true;
			LinphoneManager.addListener(this);

			// The pending call from onNewIntent is handled 1000 ms later by a timer, not inline.
			if (pendingIncomingCall != null)
			{
				IncomingCallHandlerTask task = new IncomingCallHandlerTask();
				task.setCall(pendingIncomingCall);
				Static.call = null;
				new Timer().schedule(task, 1000);
				pendingIncomingCall = null;
			}

			isActive = true;
			// A call that was paused while this activity was in the background is resumed on
			// return.
			LinphoneCall lc = myCall.getPausedCall();

			if (lc != null)
				LinphoneManager.getLc().resumeCall(lc);
		}

		// A new executor is created on every resume and shut down in onPause. The first refresh
		// runs 600 s after resume and then every 600 s. isInCall is checked on the executor thread
		// to avoid posting needlessly, and again on the UI thread because a call may start in
		// between.
		refreshTargaInfoExecutor = Executors.newScheduledThreadPool(1);
		refreshTargaInfoExecutor.scheduleAtFixedRate(new Runnable()
		{
			@Override
			public void run()
			{
				if (myCall.isInCall() == false)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (myCall.isInCall() == false)
								updateSelectedTargaInfoIdle();
						}
					});
				}
			}

		}, 600, 600, TimeUnit.SECONDS);

		connectivityChecker.start();
		rebootScheduler.start();

		if (cfc == null)
			cfc = new CallFailedCounter();

		if (Static.isIpdoorMobileMonitor() == false)
		{
			Intent intent = new Intent(this,  StreamingService.class);

			if (Static.isA33())
				intent.putExtra("cameraPosition", StreamingServer.CameraPosition.back);
			else
				intent.putExtra("cameraPosition", StreamingServer.CameraPosition.back);

			// Binding alone would stop the service on unbind in onPause. startService keeps it
			// running after that.
			bindService(intent, mServerConn, Context.BIND_AUTO_CREATE);
			startService(intent);
		}

		if ((Static.isIpdoorMobileMonitor() == false) && (IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "enable_mirror_button")))
			mirrorBtn.setVisibility(View.VISIBLE);
		else
			mirrorBtn.setVisibility(View.GONE);

		if (Static.isIpdoorMobileMonitor())
			registerReceiver(hookReceiver, hookFilter);

		// The lock acquired above is dropped again on the mobile monitor when no call is active,
		// so the screen may sleep while idle.
		if (Static.isIpdoorMobileMonitor() && (mWakeLock != null) && (mWakeLock.isHeld()) && (LinphoneManager.getLc().getCallsNb() == 0))
			mWakeLock.release();

		if (Static.isMonitorHera())
		{
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Only 0 and 1 are recognised. Any other value retries every 5000 ms until one
					// of them is stored.
					int mic = setStoredMic();

					if(mic == 0)
						lightBtn.setText("Microfono Interno");
					else if(mic == 1)
						lightBtn.setText("Microfono Esterno");
					else
						mHandler.postDelayed(this, 5000);
				}
			});

			lightBtn.setCompoundDrawables(null, null, null, null);

			lightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder askMicInOut = new AlertDialog.Builder(MonitorActivity.getInstance());
					askMicInOut.setMessage(R.string.textDialogMic).setTitle(R.string.titleDialogMic);
					askMicInOut.setPositiveButton(R.string.OKbtn, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							setSwitchMic();
						}
					});
					askMicInOut.setNegativeButton(R.string.Cancelbtn, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss(); // when the Cancel button is clicked, close the dialog
						}
					});
					final AlertDialog mDialog = askMicInOut.create();
					mDialog.show();
					// The dialog closes by itself after 5 s if left unanswered.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mDialog.dismiss();
						}
					},5000);

				}
			});
		}

		if (Static.isIpdoorMobileMonitor() == false)
		{
			NtpClient ntp = new NtpClient();
			ntp.start();
		}

		// This cancels the return-to-main timer armed in onPause, because the activity came back
		// before it fired.
		if(returnToMainActivityTimer != null) {
			returnToMainActivityTimer.cancel();
			returnToMainActivityTimer = null;
		}

		if(Static.isIpdoorMobileMonitor() && !Static.startedByPushNotification)
			LinphoneService.getInstance().interruptAppQuitTask();

		if(IpdoorConfig.getInstance().factoryReset && !Static.isIpdoorMobileMonitor()) {
			final InstallAutoLauncher task = new InstallAutoLauncher(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onStart()
	{
		HardwareManager hardwareManager = HardwareManager.getInstance();

		if (hardwareManager != null)
			hardwareManager.setListener(hardwareEventListener);

		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if(mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();

		HardwareManager hardwareManager = HardwareManager.getInstance();

		if (hardwareManager != null)
			hardwareManager.setListener(null);

		// Video and preview windows are detached under the window's lock while stopped. onRestart
		// attaches them again.
		synchronized(androidVideoWindowImpl) {
			LinphoneManager.getLc().setVideoWindow(null);
			LinphoneManager.getLc().setPreviewWindow(null);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		synchronized(androidVideoWindowImpl) {
			LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
			LinphoneManager.getLc().setPreviewWindow(mVideoCaptureViewReady);
		}
	}

	@Override
	protected void onDestroy()
	{
		// The listener is removed first, so no call events reach a half-destroyed activity.
		LinphoneManager.removeListener(this);

		if (androidVideoWindowImpl != null)
		{
			androidVideoWindowImpl.release();
		}

		super.onDestroy();

		if (sipMessageListener != null)
			sipMessageListener.destroy();

		instance = null;

		if (changeTheme) {
			// The delay of 1000 ms lets this instance finish before the themed activity starts.
			// Themes 1–4 map to colours, and anything else uses Blu.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Class<?> cls = MonitorActivityBlu.class;

					switch (theme) {
						case 1:
							cls = MonitorActivityBlu.class;
							break;
						case 2:
							cls = MonitorActivityRed.class;
							break;
						case 3:
							cls = MonitorActivityGreen.class;
							break;
						case 4:
							cls = MonitorActivityYellow.class;
							break;
						default:
							break;
					}

					Intent intent = getIntent();
					intent.setClass(my, cls);
					startActivity(intent);
				}
			}, 1000);
		}

		// The player is stopped only if it is playing, then reset and released.
		if (mp != null) {
			if (mp.isPlaying())
				mp.stop();

			mp.reset();
			mp.release();
		}

		if (screenSaverTask != null)
			screenSaverTask.terminate();

		monitorSurfaceCover.clearPreview();
	}

	void memorizeAudioLevels()
	{
		// Volumes are saved as percentages of each stream's range.
		int percRing = IpdoorVolume.getVolumePerc(AudioManager.STREAM_RING);
		int percVoiceCall = IpdoorVolume.getVolumePerc(AudioManager.STREAM_VOICE_CALL);
		int percMusic = IpdoorVolume.getVolumePerc(AudioManager.STREAM_MUSIC);

		IpdoorPreferences preferences = new IpdoorPreferences();
		preferences.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_SOUND);

		preferences.setInteger("ringer_volume", percRing);
		preferences.setInteger("playback_volume", percVoiceCall);
		preferences.setInteger("voice_volume", percMusic);
		preferences.setConf();
	}

	@Override
	protected void onPause()
	{
		launched = false;

		synchronized(androidVideoWindowImpl) {
					LinphoneManager.getLc().setVideoWindow(null);
					LinphoneManager.getLc().setPreviewWindow(null);
		}

		rebootScheduler.stop();
		super.onPause();

		if (refreshTargaInfoExecutor != null)
		{
			refreshTargaInfoExecutor.shutdown();
			refreshTargaInfoExecutor = null;
		}

		if (mVideoViewReady != null)
			((GLSurfaceView) mVideoViewReady).onPause();

		isActive = false;

		memorizeAudioLevels();

		if(!Static.isIpdoorMobileMonitor() && IpdoorApplication.getInstance().getStreamingService()!= null) {
			IpdoorApplication.getInstance().getStreamingService().stopStreaming();
			FrameLayout view =  (FrameLayout)findViewById(R.id.monitor_streaming_server);
			view.removeView(IpdoorApplication.getInstance().getStreamingService().getSurfaceView());
			// unbindService throws if the connection is not bound, so the exception is ignored
			// here.
			try {
				unbindService(mServerConn);
			} catch (RuntimeException rte) {
				Log.e("This Exception is ignored! go on! [unbindService(RTSP service)]");
				rte.printStackTrace();
			}
		}

		ringRepeat(false);

		if (Static.isIpdoorMobileMonitor())
			unregisterReceiver(hookReceiver);

		if (Static.isIpdoorMobileMonitor() && (drawer != null) && drawer.isDrawerOpen(Gravity.LEFT))
			drawer.closeDrawer(navList);

		// On Hera, after 600 * 1000 ms (10 minutes) in the background, this activity is relaunched
		// with CLEAR_TOP. This is skipped while finishing or during a factory reset.
		if(Static.isMonitorHera() && !isFinishing() && !IpdoorConfig.getInstance().factoryReset) {
			returnToMainActivityTimer = new Timer();
			returnToMainActivityTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					startActivity(new Intent(MonitorActivity.this, MonitorActivity.this.getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}, 600 * 1000);
		}
	}

	/**
	 * Hides every call control. Clearing the runnable makes a gesture do nothing until one is set
	 * again.
	 */
	void resetCallBtnsBar()
	{
		gestureHandler.runnable = null;
		answerBtn.setVisibility(View.GONE);
		answerImageBtn.setVisibility(View.GONE);
		callingBtn.setVisibility(View.GONE);

		rejectBtn.setVisibility(View.GONE);
		rejectImageBtn.setVisibility(View.GONE);

		terminateBtn.setVisibility(View.GONE);
		terminateImageBtn.setVisibility(View.GONE);

		levelBtn.setVisibility(View.GONE);
		muteLocalBtn.setVisibility(View.GONE);
		muteRemoteBtn.setVisibility(View.GONE);

		disableVideoBtn.setVisibility(View.GONE);
		messagesBtn.setVisibility(View.GONE);

		handsfreeBtn.setVisibility(View.GONE);
		expandBtn.setVisibility(View.GONE);

		micBtn.setVisibility(View.GONE);
	}

}
