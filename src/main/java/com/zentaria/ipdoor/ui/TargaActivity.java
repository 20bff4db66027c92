package com.zentaria.ipdoor.ui;

import static com.zentaria.ipdoor.ui.IpdoorPreferences.PREFERENCE_CALL_TIMEOUT;
import static com.zentaria.ipdoor.ui.IpdoorPreferences.PREFERENCE_ENABLE_BELLS_NO_PRESENCE;
import static com.zentaria.ipdoor.ui.IpdoorPreferences.PREFERENCE_ENABLE_DTMF_MESSAGES;
import static com.zentaria.ipdoor.ui.IpdoorPreferences.PREFERENCE_GROUP_IPDOOR;
import static com.zentaria.ipdoor.ui.IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH;
import static com.zentaria.ipdoor.ui.IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK;
import static com.zentaria.ipdoor.ui.IpdoorPreferences.PREFERENCE_GROUP_SOUND;
import static com.zentaria.ipdoor.ui.IpdoorPreferences.PREFERENCE_PROXIMITY_RECORD;
import static com.zentaria.ipdoor.ui.IpdoorPreferences.PREFERENCE_RECORD_ANSWERED_CALLS;
import static com.zentaria.ipdoor.ui.IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION;
import static com.zentaria.ipdoor.ui.IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.TextureView;
import android.view.SurfaceView;
import android.view.PixelCopy;
import android.graphics.Bitmap;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.calllog.IpdoorCallLog;
import com.zentaria.ipdoor.calllog.IpdoorCallLogs;
import com.zentaria.ipdoor.hardware.CameraHelper;
import com.zentaria.ipdoor.hardware.EasyHardwareManager;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.hardware.HardwareManager.HardwareEventListener;
import com.zentaria.ipdoor.services.ConnectivityChecker;
import com.zentaria.ipdoor.services.DeviceLocator;
import com.zentaria.ipdoor.services.IpdoorHttpClient;
import com.zentaria.ipdoor.services.IpdoorServer;
import com.zentaria.ipdoor.services.NotificationSender;
import com.zentaria.ipdoor.services.NtpClient;
import com.zentaria.ipdoor.services.PeriodicRebooter;
import com.zentaria.ipdoor.services.RebootScheduler;
import com.zentaria.ipdoor.services.RemoteSipUpdater;
import com.zentaria.ipdoor.ui.Contacts.Contact;
import com.zentaria.ipdoor.ui.IpdoorActuatorsConfig.IpdoorActuator;
import com.zentaria.ipdoor.ui.IpdoorBadges.IpdoorBadge;
import com.zentaria.ipdoor.ui.IpdoorCalls.IncomingCalls;
import com.zentaria.ipdoor.ui.IpdoorMessages.IpdoorMessage;
import com.zentaria.ipdoor.ui.SipMessageHandler.SipMessageServer;
import com.zentaria.ipdoor.utils.IpdoorLock;
import com.zentaria.ipdoor.utils.IpdoorLog;
import com.zentaria.ipdoor.utils.Utils;
import com.zentaria.ipdoor.utils.WavRecorder;
import com.zenlador.streamingserver.StreamingServer;
import com.zenlador.streamingserver.StreamingService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.linphone.BandwidthManager;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener.LinphoneOnCallStateChangedListener;
import org.linphone.LinphoneSimpleListener.LinphoneOnDtmfReceivedListener;
import org.linphone.LinphoneSimpleListener.LinphoneOnPlayCompletedListener;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Version;

/**
 * Registered as a Linphone listener in onCreate and removed in onDestroy, so call state, DTMF and
 * playback-completed events arrive here. It is also the long-click listener of the menu button and
 * the TextToSpeech init and utterance listener.
 */
public class TargaActivity extends Activity  implements View.OnLongClickListener, LinphoneOnCallStateChangedListener, LinphoneOnDtmfReceivedListener, LinphoneOnPlayCompletedListener, OnInitListener, OnUtteranceCompletedListener  {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null while no instance is
	 * alive.
	 */
	private static TargaActivity instance;
	/**
	 * Utterance ids passed to TextToSpeech; onUtteranceCompleted compares the finished id with
	 * these three strings to decide what comes next.
	 */
	public static final String CAN_REGISTER_ID = "can register id";
	public static final String MESSAGE_SYNTH_AND_PLAY_ID = "message synth and play";
	public static final String MESSAGE_SYNTH_AND_RECORD_ID = "message synth and record";

	/**
	 * Commands received via DTMF from other Ipdoor devices
	 */
	public static final int CMD_PLAY_UNREAD = 65;		
	/**
	 * Together with CMD_PLAY_UNREAD above, these are compared directly with the DTMF code in
	 * DtmfFromIpdoor. As character codes 65 to 68 are 'A' to 'D' and 42 is '*', so a peer sends a
	 * number in digits followed by one of these keys.
	 */
	public static final int CMD_PLAY_READ = 66;
	public static final int CMD_EXIT = 67;
	public static final int CMD_DELETE_BY_INDEX = 68;
	public static final int CMD_ACTUATOR = 42;


	/**
	 * Size of bellBtn and postit. Bells are numbered 1 to BELL_NUMBER everywhere except the
	 * arrays, so bell n lives at index n-1.
	 */
	private static final int BELL_NUMBER = 4;

	/**
	 * Keys of the messages menu in DtmfMessages: digits build a number, '#' plays and '*' deletes
	 * or leaves.
	 */
	private static final int CMD_DELETE = '*';
	private static final int CMD_PLAY = '#';

	/**
	 * Reloaded from the database by refreshDevices; it is replaced by a new object, never edited
	 * in place, so a thread holding the old reference keeps a consistent list.
	 */
	public IpdoorDevices devices;
	private IpdoorDevice mySelf;
	public IpdoorCallLog callLog;
	/**
	 * Alias of this, used inside anonymous and inner classes where this would mean the inner
	 * object; it is also the monitor for stopRecording and the speech tasks.
	 */
	private TargaActivity my;	
	private Button bellBtn[] = new Button[BELL_NUMBER];
	private TextView postit[] = new TextView[BELL_NUMBER];

	public IpdoorActuatorsConfig ipdoorActuators = null;
	private IpdoorSpeech ipdoorSpeech;

	private ProgressBar progressBar;
	private IpdoorCalls.IncomingCalls incomingCalls;
	private List<LinphoneCall> callList;
	public Handler handler;
	private LinearLayout textLayout;
	private LinearLayout recLayout;
	private RelativeLayout roboLayout;
	private IpdoorTargaBanner targaText;
	private IpdoorTargaBanner nfcText;
	private ImageButton menuBtn;
	private View preview;
	private FrameLayout previewLayout;
	private IpdoorBellsConfig ipdoorBellsConfig;
	private ProxRecorder proxRecorder; 	
	/**
	 * Set from the proximity sensor callback; it chooses between the maximum and minimum
	 * brightness and, when false, lets buttonPressedNormal refuse bell presses.
	 */
	public boolean proxSensorPresence = false;

	//Status costants
	private final static int STATUS_NO_CALL = 0;
	/**
	 * Values of outgoingCallsStatus. STATUS_RECORDING (2), STATUS_TERMINATE_FOR_RECORDING (4),
	 * STATUS_TERMINATE_FOR_RECALLING (5) and STATUS_REFERED (6) are declared further down and
	 * belong to the same set.
	 */
	private final static int STATUS_CALLING = 1;
	private final static int STATUS_CONNECTED = 3;

	private CallTimer callTimer;
	/**
	 * Time of the last accepted bell press in milliseconds; buttonPressed ignores a new press
	 * within 1000 ms of it.
	 */
	private long lastTimeBtnPressed = 0;

	/**
	 * False only between onResume and onPause; the proximity callback changes brightness and
	 * post-its only when this is false.
	 */
	private boolean activityPaused = true;


	/**
	 * Created on PlayThread's looper inside its run method, so it stays null until that thread has
	 * started; every Linphone call operation is sent through it.
	 */
	private Handler playHandler;
	private IpdoorMessages allTargaMessages;	
	private IpdoorBadges badges;		
	private SipMessageHandler sipMessageHandler;
	private SipMessageServer sipMessageServer;
	private WavRecorder wavRecorder;
	private MediaRecorder recorder;

	private TargaPreview recPreview;
	private FrameLayout recPreviewLayout;
	private FrameLayout recPreviewLayoutHidden;
	private Camera camera;
	private RecordingParameters recordingParameters;
	private String recordingPath;	
	/**
	 * INITIAL until the answering-machine invitation is spoken, then CAN_REGISTER; a further press
	 * of the same bell after that starts message recording instead of being ignored.
	 */
	private int callRecordingStatus;	
	private static final int CALL_RECORDING_STATUS_INITIAL = 0;
	private static final int CALL_RECORDING_STATUS_CAN_REGISTER = 1;

	/**
	 * Non-null exactly while a recording is running; stopRecording uses the null check as its
	 * guard so a second stop does nothing.
	 */
	private ScheduledExecutorService recExecutor;

	private PlayThread playThread;
	/**
	 * Current outgoing call state, one of the STATUS_ values; written both on the main thread and
	 * on Linphone callbacks.
	 */
	private int outgoingCallsStatus;
	/**
	 * One Timer runs all answering-machine tasks. timerTask holds either the pending invitation or
	 * the hang-up that follows it; allCallDevicesLocalTimerTask holds the early check used when
	 * every dialed device is local.
	 */
	private Timer timer;
	private TimerTask timerTask;
	private TimerTask allCallDevicesLocalTimerTask;
	/**
	 * Scheduled in onPause to bring this activity back after ten minutes, and cancelled in
	 * onResume or when the activity finishes.
	 */
	private Timer exitConfigTimer;
	/**
	 * playMessageRunning is true while a recorded message plays into a call, playSpeechRunning
	 * while a spoken prompt does; any DTMF key stops either one.
	 */
	private boolean playMessageRunning;
	private boolean playSpeechRunning;
	/**
	 * Set by the exit command with 1; onPlayCompleted then terminates the current incoming call
	 * and clears it.
	 */
	private boolean hangUpAtEndOfPlay;
	private DtmfHandler dtmfHandler;	
	/**
	 * Return values of buttonPressed: accepted, ignored by the debounce, or ignored because no
	 * contact, HTTP server or key is assigned to the bell.
	 */
	private static final int BTN_RET_OK = 0;
	private static final int BTN_RET_TIMEOUT = 1 ;
	private static final int BTN_RET_NOCALL = 2 ;
	private static final int PAR_HANGUP_AT_END_OF_PLAY = 1;
	/**
	 * When all dialed monitors are local, onCallStateChanged checks after 7000 ms whether any is
	 * ringing, and if none is, moves the invitation to 200 ms after that check.
	 */
	private static final long ANSWERING_MACHINE_LOCAL_DELAY = 7000;
	private static final long ANSWERING_MACHINE_ADDITIONAL_LOCAL_DELAY = 200;
	private Player player;
	/**
	 * Bell of the last press that started or replaced a call; the early local-devices invitation
	 * speaks for this bell.
	 */
	private int lastPressedBellIndex;
	/**
	 * Id of the last message played to a remote caller, or -1; the messages menu deletes this
	 * message on "0*".
	 */
	private int lastSeen;
	/**
	 * True after a call error; it keeps the screen bright when the visitor leaves and is cleared
	 * by the next press or on resume.
	 */
	private boolean lastStateError;
	private static final int HOLD_SUSPENDED_CALL_TIME = 1;	
	/**
	 * Outgoing state while a message is being recorded; stopRecording puts it back to
	 * STATUS_NO_CALL.
	 */
	private static final int STATUS_RECORDING = 2;

	//Rec timeout (sec)
	private static final int RECORDING_TIMEOUT = 10;
	private static final int RECORDING_GUARD_TIME = 1;
	/**
	 * STATUS_TERMINATE_FOR_RECORDING waits for every call to end and then starts recording;
	 * STATUS_TERMINATE_FOR_RECALLING waits for them to end after another bell was pressed;
	 * STATUS_REFERED marks a transferred call.
	 */
	private static final int STATUS_TERMINATE_FOR_RECORDING = 4;
	private static final int STATUS_TERMINATE_FOR_RECALLING = 5;
	private static final int STATUS_REFERED = 6;
	/**
	 * Remote address of the outgoing call that answered first; CallEnd compares against it to know
	 * that the answered call, not a cancelled one, has ended.
	 */
	private String outgoingCallConnectedAddress;
	/**
	 * Text sizes picked by label length in the setBellTo methods.
	 */
	private static final int BTN_FONT_BIG = 50;
	private static final int BTN_FONT_SMALL = 40;
	private static final int BTN_FONT_MINIMAL = 25;
	private static final int NFC_FONT = 35;

	/**
	 * Preference keys read from the PREFERENCE_GROUP_IPDOOR group (the two video ones from the
	 * bandwidth group); DISPLAY_MIN and DISPLAY_MAX hold brightness percentages, LEAVE_MSG_DELAY
	 * and REC_MSG_DURATION seconds.
	 */
	public static final String DISPLAY_MIN = "display_min";
	public static final String DISPLAY_MAX = "display_max";
	public static final String ENABLE_VOICE_BUTTON_CALLING = "enable_voice_button_calling";	
	public static final String BELLS_NO_PRESENCE_MIN_HOUR = "bells_no_presence_min_hour";
	public static final String BELLS_NO_PRESENCE_MAX_HOUR = "bells_no_presence_max_hour";
	public static final String REC_MSG_DURATION = "rec_msg_duration";
	public static final String BELL_CALLED_ON_INPUT_2_ACTIVATION = "bell_called_on_input_2_activation";
	public static final String LEAVE_MSG_DELAY = "leave_msg_delay";
	public static final String ENABLE_ANSWERING_MACHINE = "enable_answering_machine";
	public static final String ENABLE_LABEL_AS_DISPLAY_NAME = "enable_label_as_display_name";
	public static final String VIDEO_SEND_ONLY_FOR_EXTERNAL_DEVICES = "video_send_only_for_external_devices";
	public static final String ALWAYS_DUPLEX_VIDEO_FOR_NON_IPDOOR = "always_duplex_video_for_non_ipdoor_devices";
	public static final String ENABLE_ONLY_LOCAL_DEVICES = "enable_only_local_devices";

	/**
	 * MODE_NORMAL makes the buttons ring bells; MODE_NFC turns them into the four badge-editing
	 * actions.
	 */
	private static final int MODE_NORMAL = 0;
	private static final int MODE_NFC = 1;
	private int mode = MODE_NORMAL;

	/**
	 * Request code matched in onActivityResult for the TextToSpeech data check.
	 */
	private static final int MY_DATA_CHECK_CODE = 54321;
	public TextToSpeech mTts;
	private boolean utteranceInterrupted = false;
	/**
	 * Target file for synthesizeToFile and for the combined message summary; one shared file means
	 * only one synthesized reply can be pending at a time.
	 */
	private String SPEECH_FILE;
	/**
	 * When the invitation was spoken; presses of the same bell within 1000 ms after it are not
	 * taken as a request to record.
	 */
	private long inviteRecordingSpeakStartTime = 0;
	private ProgressDialog ttsProgressDialog;
	/**
	 * Replaced by a new executor in onCreate; used for the hardware listener retry and the
	 * one-second clean-up after an incoming call.
	 */
	private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1); 
	private RebootScheduler rebootScheduler;
	private ConnectivityChecker connectivityChecker;
	private RemoteSipUpdater remoteSipUpdater;
	private HardwareEventListener hardwareEventListener;
	private SoundPool soundPool;
	private int soundID;
	/**
	 * Set by the SoundPool load callback; the key beep is played only once the sample is loaded.
	 */
	private boolean loaded = false;

	/**
	 * Builds the screen and every helper; ends any call left in the Linphone core first so the
	 * state machine starts from STATUS_NO_CALL.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinphoneManager.getLc().terminateAllCalls();


		Log.d("Ipdoor", "XXXXXXXXXXXXXXXXXXXXXXXXX");
		my = this;
		instance = this;
		handler = new Handler();
		// Registers this activity in the shared Static holder as well as in instance.
		Static.targa = this;

		//prepare SPEECH_FILE
		String tmpwav = "tmp.wav";
		// Absolute path of the speech scratch file; synthAndsendSpeech and sendSpeechMessageInfo
		// both write there before the play thread streams it.
		SPEECH_FILE = getApplicationContext().getFilesDir().getAbsolutePath()+"/speech/"+tmpwav;
		FileOutputStream fos;
		try {
			fos = my.openFileOutput(tmpwav, Context.MODE_PRIVATE);
			fos.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		hangUpAtEndOfPlay = false;
		outgoingCallsStatus = 0;
		lastPressedBellIndex = 0;
		ipdoorBellsConfig = new IpdoorBellsConfig();
		ipdoorBellsConfig.getFromDB();
		timer = new Timer();
		timerTask = null;
		allCallDevicesLocalTimerTask = null;
		playMessageRunning = false;
		playSpeechRunning = false;
		// playHandler is only assigned once this thread runs, so it must start here, before any
		// bell press or DTMF sends work to it.
		playThread = new PlayThread();		
		playThread.start();		
		dtmfHandler = new DtmfHandler();		

		// The layout depends on the hardware variant; all three must define the same view ids,
		// since they are looked up without null checks.
		if (Static.isFirstSeriesA33()) {
			setContentView(R.layout.targa_a33);
		} else if (Static.isEasy()) {
			setContentView(R.layout.targa_easy);
		} else {
			setContentView(R.layout.targa);
		}
		bellBtn[0] = (Button) findViewById(R.id.targa_bell1);
		bellBtn[1] = (Button) findViewById(R.id.targa_bell2);
		bellBtn[2] = (Button) findViewById(R.id.targa_bell3);
		bellBtn[3] = (Button) findViewById(R.id.targa_bell4);
		menuBtn = (ImageButton) findViewById(R.id.ipdoor_menu);

		postit[0] = (TextView) findViewById(R.id.msg_text1);
		postit[1] = (TextView) findViewById(R.id.msg_text2);
		postit[2] = (TextView) findViewById(R.id.msg_text3);
		postit[3] = (TextView) findViewById(R.id.msg_text4);

		Typeface tf = IpdoorTypeface.get(this, "impact.ttf");
		for (int i = 0; i < BELL_NUMBER; i++) {
			bellBtn[i].setTypeface(tf);
			postit[i].setTypeface(tf);
		}		

		progressBar = (ProgressBar) findViewById(R.id.targa_progress);
		textLayout = (LinearLayout) findViewById(R.id.targa_text_layout);
		for (int i = 0; i < BELL_NUMBER; i++) {
			// Bells are 1-based, hence i + 1; this also applies font size and hides the progress
			// bar.
			setBellToIdle(i + 1);
		}
		
		menuBtn.setOnLongClickListener(this);		

		// On the Easy variant the containers of the first two buttons are removed from the layout,
		// leaving bells 3 and 4 visible; the Button objects stay in bellBtn and are still updated,
		// only off screen.
		if (Static.isEasy()) { // build easy button
			ViewGroup groupBtn0 = (ViewGroup)bellBtn[0].getParent();
			((ViewGroup)groupBtn0.getParent()).removeView(groupBtn0);
			ViewGroup groupBtn1 = (ViewGroup)bellBtn[1].getParent();
			((ViewGroup)groupBtn1.getParent()).removeView(groupBtn1);
		}


		LinphoneManager.addListener(this);
		roboLayout = (RelativeLayout) findViewById(R.id.robo_layout);

		recPreview = new TargaPreview(this);
		recPreviewLayout = (FrameLayout) findViewById(R.id.targa_rec_preview);
		recPreviewLayoutHidden = (FrameLayout) findViewById(R.id.targa_rec_preview_hidden);
		recLayout = (LinearLayout) findViewById(R.id.rec_layout);


		// snapshotToCallLog treats this view as a TextureView when it is one and otherwise casts
		// it to SurfaceView.
		if (Static.isA33()) {
			preview = new TargaPreviewTexture(this, LinphoneManager.getLc());
		} else {
			preview = new TargaPreview(this, LinphoneManager.getLc());
		}

		previewLayout = (FrameLayout) findViewById(R.id.targa_preview);
		previewLayout.addView(preview);

		LinphoneManager.getLc().setApplType(Static.applType, Static.applSubType);

		HardwareManager hardwareManager = HardwareManager.getInstance();
		// The hardware manager may not be loaded yet; presence then stays false until the first
		// sensor event.
		if (hardwareManager != null) {
			proxSensorPresence = hardwareManager.getProxSensorStatus();
		}

		// onInit is called back once the engine is ready and starts the speech set build.
		mTts = new TextToSpeech(getApplicationContext(),this);

		badges = new IpdoorBadges(); 
		incomingCalls = new IncomingCalls();
		scheduler = new ScheduledThreadPoolExecutor(1);

		// After a factory reset the configuration menu opens straight away, portrait or landscape
		// according to the orientation setting.
		if (IpdoorConfig.getInstance().factoryReset) {
			Class<?> cls;
			if (IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR,  CONFIG_UI_ORIENTATION) == CONFIG_UI_ORIENTATION_PORTRAIT) {
				cls = MenuActivityTarga.class;
			} else {
				cls = MenuActivityMonitor.class;
			}
			Intent intent = new Intent(my, cls);
			startActivity(intent);
		}

		CameraHelper cameraHelper = new CameraHelper(this);
		cameraHelper.set();

		BandwidthManager.getInstance().setDefaultProfile();
		
		// Three-line banner used only in NFC mode.
		nfcText = new IpdoorTargaBanner(this, textLayout, 3);
		for (int i = 0; i < 3; i++) {
		   	nfcText.setFontSize(0, NFC_FONT);  
		}

		// Starts at minimum brightness; onResume resets it from the presence flag.
		int displayLumPercent = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, DISPLAY_MIN);
		setDisplayLumPercent(displayLumPercent);

		proxRecorder = new ProxRecorder();

		// Up to 10 streams on the music stream; soundID is the key beep played by buttonPressed.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				loaded = true;
			}
		});
		soundID = soundPool.load(this, com.zentaria.ipdoor.R.raw.beep, 1);

		// Shows the preview for one second at start, then hides it; the Timer cancels itself and
		// posts to handler because views may only be touched on the main thread.
		showPreview(true);
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				t.cancel();
				handler.post(new Runnable() {
					public void run() {
						showPreview(false);
					}
				});
			}
		}, 1000);

		callTimer = new CallTimer();
		lastStateError = false;
		rebootScheduler = new RebootScheduler(this);
		connectivityChecker = new ConnectivityChecker(this);
		remoteSipUpdater = new RemoteSipUpdater(this);
		
		PeriodicRebooter.startIfNotRunning();
		// cfc counts failed calls per bell; onCallStateChanged reads it on every Error and
		// CallEnd.
		cfc = new CallFailedCounter();
		
		hardwareEventListener = new TargaHardwareEventListener();
		
		// Prepares the system for the streaming service before onResume binds to it.
		IpdoorStreaming.configureSystemForStreamingService();
	}

	/**
	 * Clears any pressed look left over, then attaches the hardware listener; if HardwareManager
	 * is not ready yet it retries after 1 s and then every 5 s until it is.
	 */
	@Override
	public void onStart() {
		super.onStart();
		setAllBellsUnpressed();
		HardwareManager hardwareManager = HardwareManager.getInstance();
		if (hardwareManager != null) {
			hardwareManager.setListener(hardwareEventListener);
		} else {
			// Sometimes activity is called before HardwareManager is loaded, so we have to try it again.
			scheduler.schedule(new Runnable() {
				@Override
				public void run() {
					HardwareManager hardwareManager = HardwareManager.getInstance();
					if (hardwareManager != null) {
						hardwareManager.setListener(hardwareEventListener);
					} else {
						Log.e("Ipdoor", "Can't set activity to peer because it's null. Trying in 5 seconds");
						// this is the Runnable itself, so the same retry is queued again on the
						// scheduler.
						scheduler.schedule(this, 5, TimeUnit.SECONDS);
					}
				}
			}, 1, TimeUnit.SECONDS);
		}
	}

	/**
	 * Detaching the listener stops hardware events from reaching a stopped activity; onStart
	 * attaches it again.
	 */
	@Override
	public void onStop() {
		HardwareManager hardwareManager = HardwareManager.getInstance();
		if (hardwareManager != null) {
			hardwareManager.setListener(null);
		}
		super.onStop();
	}

	/**
	 * Reloads devices, messages, SIP proxies and actuators. It locks this, the same monitor as
	 * synchronized (my) in stopRecording and the speech tasks, so they never run at the same time.
	 */
	public void reloadSystemConfig() {
		synchronized (this) {
			refreshDevices();
			// getSelf is null while this device is not in the configuration; messages, proxies and
			// the SIP message server are then left as they were.
			if (devices.getSelf(this) != null) {
				mySelf = devices.getSelf(this);
				restoreDefaultDisplayName();
				allTargaMessages = new IpdoorMessages();
				allTargaMessages.setMySelf(mySelf.id);
				allTargaMessages.getFromDB();
				proxies = new IpdoorProxies();
				proxies.getFromDB(mySelf.id);
				try {
					proxies.config();
				} catch (LinphoneCoreException e) {
					e.printStackTrace();
				}
				sipMessageHandler = SipMessageHandler.getInstance();
				sipMessageServer = sipMessageHandler.createServer(mySelf);
				IpdoorServer server = IpdoorServer.getInstance();
				if (server != null) {
					server.setSelf(mySelf);
				}
			}
			refreshActuators();
			refreshIpdoorProxy();
		}
	}

	/**
	 * Reloads configuration every time the screen returns, sets brightness from presence, cancels
	 * the return timer from onPause and restarts the checkers that onPause stops.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		setImmersiveMode();
		
		reloadSystemConfig();
		refreshText();
		activityPaused = false;
		if (proxSensorPresence) {
			int displayLumPercent = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, DISPLAY_MAX);
			setDisplayLumPercent(displayLumPercent);
		} else {
			int displayLumPercent = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, DISPLAY_MIN);
			setDisplayLumPercent(displayLumPercent);
		}

		if (exitConfigTimer != null) {
			exitConfigTimer.cancel();
			exitConfigTimer = null;
		}
		lastStateError = false;
		rebootScheduler.start();
		connectivityChecker.start();
		remoteSipUpdater.start();
		if(cfc==null) cfc = new CallFailedCounter();

		// Binding runs on a separate thread; mServerConn later puts the service's video surface
		// into this layout.
		new Thread(new Runnable() {

			@Override
			public void run() {

				Intent intent = new Intent(my, StreamingService.class);

				intent.putExtra("cameraPosition", 
						(Static.isA33() ) ?
								StreamingServer.CameraPosition.back:
									StreamingServer.CameraPosition.back);
				bindService(intent, mServerConn, Context.BIND_AUTO_CREATE); 
				startService(intent);
			}
		}).start();

		NtpClient ntp = new NtpClient();
		ntp.start();
	}

	/**
	 * Clears the static instance and listener first so no callback reaches a dying activity, then
	 * stops the scheduler, the answering-machine timer and the play thread's looper.
	 */
	@Override
	public void onDestroy() {
		instance = null;
		LinphoneManager.removeListener(this);
		scheduler.purge();
		scheduler.shutdownNow();
		timer.cancel();
		if (playHandler != null)
			playHandler.getLooper().quit();
		if (sipMessageHandler != null) // none before this device is in the configuration
			sipMessageHandler.destroy();
		super.onDestroy();
	}

	/**
	 * Leaves the screen at maximum brightness and stops any recording. If the activity is not
	 * finishing, a 600000 ms (ten minute) timer brings it back with CLEAR_TOP.
	 */
	@Override
	public void onPause() {
		super.onPause();
		int displayLumPercent = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, DISPLAY_MAX);
		setDisplayLumPercent(displayLumPercent);
		activityPaused = true;
		stopRecording();

		if (isFinishing()) {        	
			if (mTts != null) {
				mTts.shutdown();
			}

			if (exitConfigTimer != null) {
				exitConfigTimer.cancel();
				exitConfigTimer = null;
			}
		}
		if (!isFinishing()) { //restore activity
			exitConfigTimer = new Timer();
			exitConfigTimer.schedule(new TimerTask() {
				public void run() {
					my.startActivity(new Intent().setClass(my, TargaActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}, 600000);
		}
		rebootScheduler.stop();
		connectivityChecker.stop();
		remoteSipUpdater.stop();
		// Streaming stops while paused and its surface leaves the layout; an error from
		// unbindService, for example when no binding exists, is only logged.
		if(IpdoorApplication.getInstance().getStreamingService() != null) {
			IpdoorApplication.getInstance().getStreamingService().stopStreaming();
			FrameLayout v = (FrameLayout) findViewById(R.id.targa_streaming_server);
			v.removeView(
					IpdoorApplication.getInstance().getStreamingService().getSurfaceView() );
			
			try {
				unbindService(mServerConn);
			} catch(RuntimeException e) {
				Log.e("Ipdoor","This Exception is ignored! go on! [unbindService(RTSP service)]");
				e.printStackTrace();
			}
		} 
		
	}

	@Override  
	public void onRestart() {  
		super.onRestart();
	}  	

	/**
	 * Back does nothing, so the visitor cannot leave this screen.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	private Contacts contacts;	
	private CallFailedCounter cfc;

	public static TargaActivity getInstance() {
		return instance;
	}

	/**
	 * Builds a new banner from the database on the main thread each time, so calls from other
	 * threads are fine.
	 */
	public void refreshText() {
		handler.post(new Runnable() {
			public void run() {
				targaText = new IpdoorTargaBanner(my, textLayout);
				targaText.readFromDB();
				targaText.show();
			}			
		});	
	}

	/**
	 * Reads the bell labels on the calling thread and redraws all four buttons on the main thread.
	 */
	public void refreshBells() {
		ipdoorBellsConfig.getFromDB();
			handler.post(new Runnable() {
				public void run() {
					for (int i = 0; i < BELL_NUMBER; i++) {
						setBellToIdle(i + 1);
					}
				}			
			});		
	}

	/**
	 * The speech set is rebuilt only when the actuators changed after the first load; the first
	 * load leaves it to InitSpeechTask.
	 */
	private void refreshActuators() {

		IpdoorActuatorsConfig oldOne = ipdoorActuators;	

		ipdoorActuators = new IpdoorActuatorsConfig();

		ipdoorActuators.getFromDB(mySelf);

		if (oldOne!=null 
				&& !ipdoorActuators.isEqual(oldOne)) {

			handler.post(new Runnable() {
				public void run() {
					UpdateSpeechTask task = new UpdateSpeechTask(my);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}			
			});		
		}

	}

	private void refreshDevices() {
		devices = new IpdoorDevices();
		devices.getFromDB(0);
	}

	/**
	 * Three early exits: an already terminated contact does nothing, a contact that never got into
	 * a call is only marked terminated, and one without an address is skipped. Only a live call is
	 * queued for hang-up on the play thread.
	 */
	private void terminateOutgoingCall(Contact contact) {

		Log.d("Ipdoor", "terminateOutgoingCall " + contact.userName);

		if (contact.terminated) return;

		if (contact.inCall == false) { // called but not in call (i.e in error)
			contact.terminated = true;
			return;
		}

		if(contact.hasAddress() == false) { 
			Log.e("Ipdoor","try to terminate a call with address unknown");
			return;
		}

		Message msg = Message.obtain();
		PlayParams pp = new PlayParams(PlayParams.TERMINATE_CALL, contact);
		msg.obj = pp;
		playHandler.sendMessage(msg);		

	}

	/**
	 * Marks every contact terminated and out of call at once, so allTerminated is true right away;
	 * the queued operation then ends every Linphone call, incoming ones included.
	 */
	private void terminateAllCalls() {

		Log.d("Ipdoor", "terminateAllCalls "); 

		if(contacts != null){
			for (Contact contact : contacts.items) {
				contact.terminated = true;
				contact.inCall = false;
			}
		}		

		Message msg = Message.obtain();
		PlayParams pp = new PlayParams(PlayParams.TERMINATE_ALL_CALLS);
		msg.obj = pp;
		playHandler.sendMessage(msg);		

	}

	private void terminateOutgoingCalls() {
		if(contacts == null) return;

		for (Contact contact : contacts.items) {
			terminateOutgoingCall(contact);
		}

	}

	/**
	 * Ends every outgoing call except the one whose address matches addr and marks those contacts
	 * terminated even if their hang-up is still queued.
	 */
	private void terminateOutgoingCallsExcept(String addr) {
		if(contacts == null) return;

		for (Contact contact : contacts.items) {
			if(contact.matchAddress(addr) == false) {
				terminateOutgoingCall(contact);
				contact.setTerminated();
			}
		}

	}	

	private void setAllBellsToIdle() {		
		for (int i = 0; i < BELL_NUMBER; i++) {
			setBellToIdle(i + 1);
		}
	}

	/**
	 * id is 1-based and 0 means no bell, so it returns. Labels under 23 characters use 50, under
	 * 38 use 40, longer ones 25; a 30-character label gets 40.
	 */
	private void setBellToIdle(int id) {

		if(id==0) return;
		bellBtn[id - 1].setText(ipdoorBellsConfig.getDisplayName(id));
		bellBtn[id - 1].setCompoundDrawablesWithIntrinsicBounds(null,
				null,
				null,
				null);
		if (ipdoorBellsConfig.getDisplayName(id).length() < 23) {
			bellBtn[id - 1].setTextSize(BTN_FONT_BIG);
		} else if (ipdoorBellsConfig.getDisplayName(id).length() < 38) {
			bellBtn[id - 1].setTextSize(BTN_FONT_SMALL);
		} else {
			bellBtn[id - 1].setTextSize(BTN_FONT_MINIMAL);
		}
		progressBar.setVisibility(View.GONE);

	}

	/**
	 * Adds ring and connected icons and keeps the current text; with icons on both sides only the
	 * two smaller sizes are used.
	 */
	private void setBellToCalling(int id) {
		if(id==0) return;

		bellBtn[id - 1].setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ring_big), 
				null, 
				getResources().getDrawable(R.drawable.connected), 
				null);
		if (ipdoorBellsConfig.getDisplayName(id).length() < 38) {
			bellBtn[id - 1].setTextSize(BTN_FONT_SMALL);
		} else {
			bellBtn[id - 1].setTextSize(BTN_FONT_MINIMAL);
		}
		progressBar.setVisibility(View.GONE);

	}

	/**
	 * Adds a second line asking the visitor to press again and always uses the smallest size to
	 * fit two lines.
	 */
	private void setBellToCanRegisterMessage(int id) {
		if(id==0) return;

		bellBtn[id - 1].setText(ipdoorBellsConfig.getDisplayName(id)
				+ "\n" + getString(R.string.press_to_leave_a_message));
		bellBtn[id - 1].setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ring_big), 
				null, 
				getResources().getDrawable(R.drawable.msg_big), 
				null);
		bellBtn[id - 1].setTextSize(BTN_FONT_MINIMAL);
		progressBar.setVisibility(View.GONE);
	}

	private void setBellToConnected(int id) {

		if(id==0) return;

		bellBtn[id - 1].setText(ipdoorBellsConfig.getDisplayName(id));
		bellBtn[id - 1].setCompoundDrawablesWithIntrinsicBounds(
				null, 
				null, 
				getResources().getDrawable(R.drawable.connected), 
				null);
		if (ipdoorBellsConfig.getDisplayName(id).length() < 23) {
			bellBtn[id - 1].setTextSize(BTN_FONT_BIG);
		} else if (ipdoorBellsConfig.getDisplayName(id).length() < 38) {
			bellBtn[id - 1].setTextSize(BTN_FONT_SMALL);
		} else {
			bellBtn[id - 1].setTextSize(BTN_FONT_MINIMAL);
		}           
		progressBar.setVisibility(View.GONE);

	}

	/**
	 * Same sizes as idle, with the recording icon and the progress bar shown; doRecord fills the
	 * bar.
	 */
	private void setBellToRecording(int id) {
		if(id==0) return;
		bellBtn[id - 1].setText(ipdoorBellsConfig.getDisplayName(id));
		bellBtn[id - 1].setCompoundDrawablesWithIntrinsicBounds(
				null,
				null,
				getResources().getDrawable(R.drawable.recording),
				null);
		if (ipdoorBellsConfig.getDisplayName(id).length() < 23) {
			bellBtn[id - 1].setTextSize(BTN_FONT_BIG);
		} else if (ipdoorBellsConfig.getDisplayName(id).length() < 38) {
			bellBtn[id - 1].setTextSize(BTN_FONT_SMALL);
		} else {
			bellBtn[id - 1].setTextSize(BTN_FONT_MINIMAL);
		}
		progressBar.setVisibility(View.VISIBLE);

	}	

	private void setAllBellsUnpressed() {
		for (int i = 0; i < BELL_NUMBER; i++) {
			bellBtn[i].setPressed(false);
		}		
	}

	/**
	 * Both containers are emptied first because a view can have only one parent. When hiding, the
	 * preview stays attached and only the record layout and banner change, so targaText must
	 * already exist.
	 */
	private void showRecPreview(boolean show, boolean hidden) {
		if (show) {
			recPreviewLayout.removeAllViews(); //ensure to have only one RecPreview obj
			recPreviewLayoutHidden.removeAllViews();
			if (hidden) {
				recPreviewLayoutHidden.addView(recPreview);	
			} else {
				recPreviewLayout.addView(recPreview);
				targaText.hide();
				recLayout.setVisibility(LinearLayout.VISIBLE);
			}
		} else {
			recLayout.setVisibility(LinearLayout.GONE);
			targaText.show();
		}
	}	

	/**
	 * 0 when no outgoing call set exists; the setBellTo methods ignore 0, so callers need no null
	 * check.
	 */
	private int getCurrentOutgoingCallBellIndex() {
		return contacts == null ? 0 : contacts.bellIndex;

	}

	private int recTime = 0;

	private int progressStatus = 0;

	/**
	 * Runs from the picture callback once startRecording has opened the camera and its preview
	 * surface is ready. On A33 only audio goes to a WAV file; otherwise MediaRecorder takes the
	 * unlocked camera. The file name is the recording time in seconds plus .wav or .mp4, the same
	 * suffixes the play thread adds back.
	 */
	private void doRecord() {

		camera.startPreview();
		// MediaRecorder can only use the camera after unlock; stopRecording calls lock again
		// before release.
		camera.unlock();		

		recordingPath = getApplicationContext().getFilesDir().getAbsolutePath()+"/"+recordingParameters.recordingTime;

		if (Static.isA33()) {			
			wavRecorder = new WavRecorder( recordingPath + ".wav" );
			wavRecorder.startRecording();
		}
		else { 
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);            	
			recorder.setVideoSize(320,240);			
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setOutputFile(recordingPath + ".mp4");
			// Hard limits besides the timed stop below: 50 seconds or about 5 MB, whichever comes
			// first.
			recorder.setMaxDuration(50000); // 50 seconds
			recorder.setMaxFileSize(5000000); // Approximately 5 megabytes
			recorder.setPreviewDisplay(recPreview.getHolder().getSurface());
			try {
				recorder.prepare();
				recorder.start();
			} catch (IllegalStateException e1) {				
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		recExecutor = Executors.newScheduledThreadPool(1);
		recTime = 0;   		    		
		// A missing or non-positive preference falls back to RECORDING_TIMEOUT, 10 seconds.
		int rd=IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, REC_MSG_DURATION);
		if (rd <= 0) rd = RECORDING_TIMEOUT; 
		final int recDuration = rd;
		// Ticks once a second. Bell 0 is the presence recording, which has no progress bar; for a
		// bell the bar shows recTime*100/recDuration, so second 3 of 10 shows 30. Recording stops
		// at recDuration or as soon as a new call starts dialing.
		recExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				recTime++;
				if (recordingParameters.bell != MODE_NORMAL ) {
					progressStatus = recTime*100/recDuration;
					handler.post(new Runnable() {
						public void run() {
							progressBar.setProgress(progressStatus);
						}
					});
				}

				if (recTime >= recDuration
						|| outgoingCallsStatus == STATUS_CALLING
						) {
					stopRecording();
				} 
			}    			
		}, 1, 1, TimeUnit.SECONDS);   	
	}

	/**
	 * Ends a recording started by startRecording: stops the ticker, encoder and camera, stores the
	 * message, restores the screen and hands camera and microphone back to streaming. With no
	 * recording running it returns at once, and camLock is left alone.
	 */
	private void stopRecording() {

		synchronized (my) {
			if(recExecutor == null) {				
				return;
			}
			synchronized (recExecutor) {
				recExecutor.shutdown(); 
				recExecutor = null;
				handler.post(new Runnable() {	    				
					public void run() {
						showRecPreview(false, false);
					}
				});	    			

				// MediaRecorder.stop throws when nothing valid was recorded; the file is then not
				// stored as a message.
				boolean save = true;
				if (Static.isA33()) { 	
					wavRecorder.stopRecording();
				} else {
					try {
						recorder.stop();			            	
					} catch (RuntimeException e) {			
						save = false;								
					}

					recorder.reset();
					recorder.release();	
				}

				// Camera must be locked again before stopPreview and release once MediaRecorder is
				// done with it.
				camera.lock();			    
				camera.stopPreview();
				recPreview.setCamera(null);
				camera.release();

				// Only a bell recording changes the call state; a presence recording runs while
				// the state is STATUS_NO_CALL.
				if (outgoingCallsStatus == STATUS_RECORDING) outgoingCallsStatus = STATUS_NO_CALL;

				//Add message to database
				if (save) {
					// Stored under the recording time and bell; bell 0 holds a presence recording,
					// which ProxRecorder later copies to the pressed bells.
					allTargaMessages.addToDB(recordingParameters.recordingTime,	recordingParameters.bell, recordingPath);
					//Update UI
					if (recordingParameters.bell != MODE_NORMAL) {
						IpdoorMessages.notifyNewMessage( recordingParameters.bell );
					}
				}

				handler.post(new Runnable() {	    				
					public void run() {
						progressBar.setProgress(0);
						setBellToIdle(recordingParameters.bell);
					}
				});	    
			}
		}

		// Streaming gave up the camera and microphone in startRecording; they are handed back
		// before camLock is released.
		StreamingService	ss	= IpdoorApplication.getInstance().getStreamingService() ;

		if( ss != null ) {
			ss.acquireCamera();
			ss.acquireMicrophone();
		}
		Log.d("Ipdoor", "stop recording camLock.unlock");	    	
		camLock.unlock();   
	}	
	
	/**
	 * Held from startRecording until stopRecording finishes; NEW_CALLS also holds it while
	 * dialing, so camera use by recording and call setup never overlap.
	 */
	private IpdoorLock camLock = new IpdoorLock();

	/**
	 * Only prepares the recording: takes camLock, frees camera and microphone from streaming,
	 * shows the preview (visible for a bell except on A33, hidden for presence) and opens the back
	 * camera. Recording itself starts when the preview surface reports ready, which takes a
	 * picture whose callback calls doRecord.
	 */
	private void startRecording(int bell) {
		Log.d("Ipdoor", "startRecording on bell " + bell + " camLock.lock");
		camLock.lock();

		StreamingService	ss	= IpdoorApplication.getInstance().getStreamingService() ;
		if( ss != null ) {
			ss.releaseCamera(true);
			ss.releaseMicrophone();
		}

		if (bell != MODE_NORMAL && !Static.isA33()) {
			showRecPreview(true, false);
		} else { 
			showRecPreview(true, true);			
		}

		// The start time in seconds names the picture, the recording file and the stored message.
		recordingParameters = new RecordingParameters(System.currentTimeMillis() / 1000, bell);

		try {
			camera = Camera.open(CameraInfo.CAMERA_FACING_BACK);
			Parameters params = camera.getParameters();

			// TODO get the video size from a parameter
			if(Static.isA33()) {
				params.setPreviewSize(640, 480);				
				params.setPictureSize(640, 480);
			} else {
				params.setPreviewSize(320, 240);
				params.setPictureSize(176, 144);
			}

			camera.setParameters(params);
			camera.setDisplayOrientation(0);   		
			recPreview.setCamera(camera);	

		} catch (RuntimeException e) {
			// Opening failed, so the lock is freed here; recExecutor stays null, so a later
			// stopRecording returns without touching the camera.
			Log.e("Ipdoor", "Tried to open a camera not released");
			camLock.unlock();
		}
	}

	/**
	 * Saves the snapshot as <recording time>.jpg beside the recording. doRecord runs even when no
	 * data arrived or the write failed, so the message is still recorded.
	 */
	private PictureCallback jpegPictureCallBack = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (data != null) {

				String imgPath = getApplicationContext().getFilesDir().getAbsolutePath()
						+ "/" + recordingParameters.recordingTime + ".jpg";
				File pictureFile = new File(imgPath);
				FileOutputStream fos;
				try {
					fos = new FileOutputStream(pictureFile);
					try {
						fos.write(data);
					} finally {
						fos.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			doRecord();
		}
	};

	/**
	 * Only the recording preview starts the picture-then-record sequence; it is posted to handler
	 * to run on the main thread.
	 */
	public void targaPreviewSurfaceReadyCallBack(TargaPreview tp) {
		if (tp == recPreview) {
			handler.post(new Runnable() {
				public void run() {
					camera.startPreview();
					camera.takePicture(null, null, jpegPictureCallBack);
				}
			});	    
		}
	}

	//gestisco press menu
	@Override
	public boolean onLongClick(View arg0) {
		// The menu opens only when no call is active; otherwise a short toast explains why.
		// Returning false lets the normal click handling go on.
		switch (arg0.getId()) {
		case R.id.ipdoor_menu:
			if (LinphoneManager.getLc().getCallsNb()>0) {
				Context context = getApplicationContext();
				CharSequence text = getText(R.string.no_menu_warn);
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			} else {
				Class<?> cls;
				if (IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR,  CONFIG_UI_ORIENTATION) == CONFIG_UI_ORIENTATION_PORTRAIT) {
					cls = MenuActivityTarga.class;
				} else {
					cls = MenuActivityMonitor.class;
				}
				Intent intent = new Intent(my, cls);
				startActivity(intent);    			
			}
			break;
		}   	  

		return false;		
	}

	/**
	 * Back to ringing buttons: brightness follows presence and all four labels are redrawn from
	 * the bell config.
	 */
	private void setModeNormal() {
		mode = MODE_NORMAL;
		if (proxSensorPresence) {
			int displayLumPercent = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, DISPLAY_MAX);
			setDisplayLumPercent(displayLumPercent);
		} else {
			int displayLumPercent = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, DISPLAY_MIN);
			setDisplayLumPercent(displayLumPercent);
		}

		for (int i = 1; i <= BELL_NUMBER; i++) {
			setBellToIdle(i);
		}


	}

	private int badgeBtnsShift = 0;
	private Timer bellBtnTimer = null;
	private boolean allCalledDevicesLocal = true; 
	private boolean isOutgoingRinging = false; 

	
	/**
	 * Gives the four buttons the badge actions, rotated by shift: change, delete, next, save on
	 * (shift), (shift+1), (shift+2), (shift+3) modulo 4. With shift 1, button index 1 changes, 2
	 * deletes, 3 goes next and 0 saves.
	 */
	private void setModeNFC(int shift, boolean resetText) {
		mode = MODE_NFC;
		badgeBtnsShift = shift;
		int displayLumPercent = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, DISPLAY_MAX);
		setDisplayLumPercent(displayLumPercent);
		if (resetText) {
			for (int i = 0; i < 3; i++) {
				nfcText.setText(i, null);
				nfcText.setFontSize(i, NFC_FONT);  
			}		
			nfcText.show();
		}
		bellBtn[(badgeBtnsShift)%4].setText(getString(R.string.change_activations)); 
		bellBtn[(badgeBtnsShift)%4].setTextSize(BTN_FONT_BIG);
		bellBtn[(badgeBtnsShift)%4].setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.badge_change), null);
		bellBtn[(badgeBtnsShift + 1)%4].setText(getString(R.string.delete_badge)); 
		bellBtn[(badgeBtnsShift + 1)%4].setTextSize(BTN_FONT_BIG);
		bellBtn[(badgeBtnsShift + 1)%4].setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.badge_delete), null);
		bellBtn[(badgeBtnsShift + 2)%4].setText(getString(R.string.next_badge)); 
		bellBtn[(badgeBtnsShift + 2)%4].setTextSize(BTN_FONT_BIG);
		bellBtn[(badgeBtnsShift + 2)%4].setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.badge_next), null);		
		bellBtn[(badgeBtnsShift + 3)%4].setText(getString(R.string.save_and_exit)); 
		bellBtn[(badgeBtnsShift + 3)%4].setTextSize(BTN_FONT_BIG);
		bellBtn[(badgeBtnsShift + 3)%4].setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.badge_save), null);		
	}

	/**
	 * In normal mode a press within 1000 ms after the last accepted one is ignored (a press at t
	 * then at t+800 drops the second), and a bell with nothing assigned is refused with the
	 * debounce time reset, so a retry works at once. The beep plays at 30% of the music stream's
	 * current ratio: 6 of 15 gives 0.12.
	 */
	private int buttonPressed(int buttonIndex) {		
		if (mode == MODE_NORMAL) {
			long ms=System.currentTimeMillis();
			if ((ms - 1000 <= lastTimeBtnPressed) && (ms >= lastTimeBtnPressed)) {
				Log.w("Ipdoor", "return 2 - lastTimeBtnPressed too close");
				return BTN_RET_TIMEOUT; // if the time between two button press is less than one second, do nothing
			}
			lastTimeBtnPressed=ms;

			Contacts httpCntcs = new Contacts();
			httpCntcs.getHttpServersForBellFromDB(buttonIndex);
			ArrayList<Integer> indxsCntcs = Contacts.getKeyDevicesForBellFromDB(buttonIndex);

			Contacts cntcs = new Contacts();
			cntcs.getMonitorsForBellFromDB(buttonIndex);
			if ( (cntcs.items == null || cntcs.items.size()<1) 
					&& (httpCntcs.items == null || httpCntcs.items.size()<1)
					&& (indxsCntcs == null || indxsCntcs.size()<1)	)  {
				Log.w("Ipdoor", "return 3 - no contacts assigned to this bell");
				lastTimeBtnPressed=0;
				return BTN_RET_NOCALL; // if there isn't contacts assigned to this bell, do nothing
			}
		}

		AudioManager am = IpdoorApplication.getInstance().getAM();
		float act = am.getStreamVolume(AudioManager.STREAM_MUSIC); 
		float max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume = ((act * 0.3f) / max);
		// Is the sound loaded already?
		if (loaded) {
			soundPool.play(soundID, volume, volume, 1, 0, 1f);
		}
		
		lastStateError = false;
		if (mode == MODE_NORMAL) {
			buttonPressedNormal(buttonIndex);
		} else if (mode == MODE_NFC) {
			buttonPressedNFC(buttonIndex);
		} 
		return BTN_RET_OK;
	}

	/**
	 * Maps a physical key back to its action by undoing the shift: (key - 1 - shift + 4) % 4. With
	 * shift 1, key 1 gives 3, the save action setModeNFC put on button index 0.
	 */
	private void buttonPressedNFC(int key) {
		switch ((key - 1 - badgeBtnsShift + BELL_NUMBER) % BELL_NUMBER) {
		case 0: // change enable/disable gate masks (gate1, gate2, gate1+gate2)
			badges.changeEnableMask();
			showSelectedBadge();
			break;
		case 1: // delete
			badges.delete();
			showSelectedBadge();
			break;
		case 2: // next badge
			badges.next();
			showSelectedBadge();
			break;
		case 3: // save!
			nfcText.setText(0, null);	
			nfcText.hide();
			targaText.show();
			setModeNormal();
			badges.getMasterFromDB();
			badges.saveToDB();
			HardwareManager hardwareManager = HardwareManager.getInstance();
			if (hardwareManager != null) {
				hardwareManager.stopNfcSlaveAffiliation();
			}
			break;	
		}
	} 


	/**
	 * A long press rotates the action layout one step, wrapping 3 to 0, and redraws it on the main
	 * thread.
	 */
	private void buttonLongPressedNFC(int key) {
		key -= 1;
		badgeBtnsShift++;
		badgeBtnsShift %= BELL_NUMBER;
		handler.post(new Runnable() {	    				
			public void run() {				
				setModeNFC(badgeBtnsShift, false);			
			}
		});
	}

	/**
	 * Setting utteranceInterrupted before stop tells onUtteranceCompleted not to arm the hang-up
	 * timer for a cut-off invitation.
	 */
	private void disablePostits() {
		if (mTts != null) {
			if (mTts.isSpeaking()) {
				utteranceInterrupted = true;
				mTts.stop();
			}
		}
		for (int i = 0; i < 4; i++) {
			postit[i].setVisibility(View.GONE);
			postit[i].setSelected(false);
		}
	}

	/**
	 * Runs the outgoing call state machine for a bell press. Presses are refused when nobody is
	 * sensed and the no-presence rule blocks them, when an incoming call is active, or when the
	 * same bell is pressed again during plain calling; otherwise every call is ended and the press
	 * moves the state on.
	 */
	private void buttonPressedNormal(int buttonIndex) {

		if (!proxSensorPresence) {
			// A value of 0 means bells are blocked without presence: always when both hours are
			// equal, otherwise only inside the hour window below.
			int used = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, PREFERENCE_ENABLE_BELLS_NO_PRESENCE);
			if (used == 0) {	
				int minHour = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, "bells_no_presence_min_hour");
				int maxHour = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, "bells_no_presence_max_hour");
				boolean isHoursActive = (minHour != maxHour) ? true : false;
				Log.i("Ipdoor", "isHoursActive?"+isHoursActive+" minHour:" + minHour + " maxhour:" + maxHour);

				if (!isHoursActive) {
					Log.w("Ipdoor", "return 4 - proxSensor control case 3");
					return;     

				} else{ 

					Date now = new Date(); //hour now
					// "kk" formats hours as 1 to 24, so the midnight hour reads 24, which the
					// wrapped-window test below accepts.
					SimpleDateFormat sdf = new SimpleDateFormat("kk");
					int currentHour = Integer.parseInt(sdf.format(now));

					// With minHour below maxHour the window is within one day: minHour 8 and
					// maxHour 18 block a press at 12 and let one at 20 through. Otherwise the
					// window wraps midnight and blocks from minHour to 24 and from 1 to maxHour;
					// with 18 and 7 a press at 20 or at 5 is blocked and one at 12 goes on.
					if (minHour < maxHour) { 
						if ((minHour <= currentHour) && (currentHour < maxHour)) {
							Log.w("Ipdoor", "return 4 - proxSensor control minHour:" +minHour+" currentHour:"+currentHour + " maxHour:" + maxHour);
							return;
						}
					}
					else { //es: min=18, now=20, max=7
						//es: min=2, now=8, max=7						
						if ( (1 <= currentHour) && (currentHour < maxHour)
								|| (minHour <= currentHour) && (currentHour <= 24) ) {						 
							Log.w("Ipdoor", "return 4 - proxSensor control minHour:" +minHour+" currentHour:"+currentHour + " maxHour:" + maxHour);
							return;	
						}
					}

				}
			}
		}

		// Same monitor the play thread takes for call operations, so the state is not changed
		// while a dial or hang-up runs.
		synchronized (playThread) {
			if (incomingCalls.current() != null) {
				Log.w("Ipdoor", "return 5 - incomingCalls. current isn't null");
				return;
			}
			// A second press of the bell being called is ignored unless the invitation to record
			// has been spoken, or was spoken less than 1000 ms ago.
			if (outgoingCallsStatus == STATUS_CALLING 
					&& callRecordingStatus != CALL_RECORDING_STATUS_CAN_REGISTER
					&& System.currentTimeMillis() - inviteRecordingSpeakStartTime > 1000
					&& getCurrentOutgoingCallBellIndex() == buttonIndex){
				Log.w("Ipdoor", "return 6 - pressed the same button of the previouse one. Do nothing!");
				return;			        
			}
			// Every press that gets here ends all current calls first; the branches below only
			// decide what follows once they have ended.
			terminateAllCalls();
			proxRecorder.bellBtnPressed(buttonIndex);
			dtmfHandler.reset();

			disablePostits();


			// While calling, pending invitation timers are dropped. The same bell after the
			// invitation switches to recording: at once if no call remains, otherwise the CallEnd
			// handler starts it. Another bell switches to STATUS_TERMINATE_FOR_RECALLING, or
			// straight back to idle when no call exists.
			if (outgoingCallsStatus == STATUS_CALLING) {
				if (allCallDevicesLocalTimerTask != null) {
					allCallDevicesLocalTimerTask.cancel();
					allCallDevicesLocalTimerTask = null;
				}
				if (timerTask != null) {
					timerTask.cancel();
					timerTask = null;
				}
				if (getCurrentOutgoingCallBellIndex() == buttonIndex) {	// same bell
					if (callRecordingStatus == CALL_RECORDING_STATUS_CAN_REGISTER 
							&& System.currentTimeMillis() - inviteRecordingSpeakStartTime > 1000) {
						setBellToRecording(buttonIndex);
						outgoingCallsStatus = STATUS_TERMINATE_FOR_RECORDING; 
						proxRecorder.bellBtnStartRecPressed(buttonIndex);
						if (LinphoneManager.getLc().getCallsNb() == 0 && contacts != null && contacts.allTerminated()) {
							handler.post(new Runnable() {
								public void run() {
									outgoingCallsStatus = STATUS_RECORDING;
									startRecording(buttonIndex);
								}
							});
						}
					}
				} else {
					lastPressedBellIndex = buttonIndex;
					outgoingCallsStatus = STATUS_TERMINATE_FOR_RECALLING;
					if (LinphoneManager.getLc().getCallsNb() == 0) {
						handler.post(new Runnable() {   			    	
							public void run() {
								outgoingCallsStatus = STATUS_NO_CALL;
								setAllBellsToIdle();
							}
						});
					}
				}
			} else if (outgoingCallsStatus == STATUS_CONNECTED){
				// Pressing another bell during a connected call ends that call and marks the new
				// bell; pressing the same bell only ends the call, since the state stays
				// connected.
				if (getCurrentOutgoingCallBellIndex() != buttonIndex){
					lastPressedBellIndex = buttonIndex;
					outgoingCallsStatus = STATUS_TERMINATE_FOR_RECALLING;
				}
			} else {
				// From idle a new sequence starts: post-its of type 2 are spoken, HTTP servers for
				// the bell are triggered, key outputs are pulsed and monitors are dialed.
				if (outgoingCallsStatus == STATUS_NO_CALL) {

					lastPressedBellIndex = buttonIndex;

					//postit play
					playPostitForBell(buttonIndex, 2);

					Contacts httpServers = new Contacts();
					httpServers.getHttpServersForBellFromDB(buttonIndex);			//Preferred http server first
					for (Contact contact: httpServers.items) {
						if (devices != null) {
							IpdoorDevice device = devices.getById(contact.index);
							if (device != null) {
								new IpdoorHttpClient(device).execute();
							}
						}
					}					

					//Hardware keys control
					final ArrayList<Integer> indexes = Contacts.getKeyDevicesForBellFromDB(buttonIndex);
					// setOutput is called for every key device on a worker thread so the main
					// thread does not wait on hardware.
					final HardwareManager hardwareManager = HardwareManager.getInstance();
					if (hardwareManager != null && indexes.size() > 0) {
						new Thread (new Runnable() {
							@Override
							public void run() {
								for (int ip: indexes) {
									hardwareManager.setOutput(ip, 2);
								}
							}			
						} ).start();
					}

					// The call set for this bell; callbacks read it for the bell index and
					// terminated flags, and it is dropped after an incoming call.
					contacts = new Contacts();
					contacts.getMonitorsForBellFromDB(buttonIndex);	

					// Without monitors the state stays STATUS_NO_CALL even though HTTP servers and
					// keys were triggered.
					if (contacts.items.size() > 0) {	//Some monitors to call only

						outgoingCallsStatus = STATUS_CALLING;
						setAllBellsToIdle();            		
						setBellToCalling(buttonIndex);

						// The SIP identity shows the bell label. Proxy identities keep everything
						// after their single "<": "Panel <sip:a@b>" becomes "Bell 1 <sip:a@b>",
						// and identities without exactly one "<" are left unchanged.
						// restoreDefaultDisplayName undoes this on resume when the option is off.
						if (IpdoorPreferences.Pref.getBoolean(PREFERENCE_GROUP_IPDOOR, ENABLE_LABEL_AS_DISPLAY_NAME)) {
							LinphoneCore mLc = LinphoneManager.getLc();

							if (buttonIndex - 1 >= 0 && buttonIndex - 1 < 4) {
								mLc.setPrimaryContact(bellBtn[buttonIndex - 1].getText() + " <sip:" + 
										mySelf.userName + "@" + 
										mySelf.getAddress() + ">");

								for (LinphoneProxyConfig proxy : mLc.getProxyConfigList()) {
									if (proxy == null) continue;
									try {
										String old = proxy.getIdentity();
										String[] splitted = old.split("<");
										if (splitted.length == 2) {
											proxy.setIdentity(bellBtn[buttonIndex - 1].getText() + " <" + splitted[1]);
										}
									} catch (LinphoneCoreException e) {
										e.printStackTrace();
									}
								}
							}

						}

						// Start the outgoing calls on the play handler								
						Message msg = Message.obtain();
						// Dialing happens on the play thread; this thread only queues the request.
						PlayParams pp = new PlayParams(PlayParams.NEW_CALLS);
						msg.obj = pp;
						playHandler.sendMessage(msg);	

						// After LEAVE_MSG_DELAY seconds without an answer (20 gives 20000 ms) the
						// visitor is invited to leave a message. Connected, failure of every call
						// and the local-devices shortcut in onCallStateChanged cancel or replace
						// this task.
						if (IpdoorPreferences.Pref.getBoolean(PREFERENCE_GROUP_IPDOOR, ENABLE_ANSWERING_MACHINE)) {
							callRecordingStatus = CALL_RECORDING_STATUS_INITIAL; 
							timerTask = new TimerTask() {
								public void run() {            		
									handler.post(new Runnable() {    
										public void run() {  
											Log.d("Ipdoor", "normal answering machine");
											inviteToRegisterMessage(buttonIndex);
										}
									});
								}
							};
							timer.schedule(timerTask, IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, LEAVE_MSG_DELAY)*1000);
						}

						if (IpdoorPreferences.Pref.getBoolean(PREFERENCE_GROUP_IPDOOR, ENABLE_VOICE_BUTTON_CALLING)) {

							//Speak Calling
							HashMap<String, String> myHash = new HashMap<String, String>();
							myHash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "nothing to do");

							if (mTts != null) {
								if (!mTts.isSpeaking())
									mTts.speak("Chiamata, attendere prego.", TextToSpeech.QUEUE_ADD, null);	


							}
						}					

						// Remembers the bell so an Error state counts against this bell's failure
						// counter.
						cfc.setLastCalled(buttonIndex); // count failed when error
						// Re-armed for each new call sequence; the recording started from CallEnd
						// clears it so only one recording starts per sequence.
						canRecord = true;
						callLog = new IpdoorCallLog(this, buttonIndex, -1);	
					}
				}

				// A press while recording ends that recording; presses during the two waiting
				// states need nothing more than the calls already being ended.
				if (outgoingCallsStatus == STATUS_RECORDING) {
					stopRecording();				
				} else if (outgoingCallsStatus == STATUS_TERMINATE_FOR_RECORDING) {						
					//nothing?
				} else if (outgoingCallsStatus == STATUS_TERMINATE_FOR_RECALLING) {					
					//nothing?
				}
			}
		}
	}

	private boolean canRecord = true;

	/**
	 * Switches the bell to the record prompt and speaks the allowed duration. Its completion
	 * callback arms a 10 s timer that ends the calls, and the start time opens the 1000 ms window
	 * in which repeat presses are ignored.
	 */
	private void inviteToRegisterMessage(int buttonIndex) {
		callRecordingStatus = CALL_RECORDING_STATUS_CAN_REGISTER;
		setBellToCanRegisterMessage(buttonIndex);

		//Speak alert
		HashMap<String, String> myHash = new HashMap<String, String>();
		myHash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, CAN_REGISTER_ID);
		if (mTts != null) {
			int rd = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, REC_MSG_DURATION);
			if (rd <= 0) rd = RECORDING_TIMEOUT;
			mTts.speak(getString(R.string.can_leave_a_message) + rd 
					+ " " + getString(R.string.seconds),TextToSpeech.QUEUE_ADD, myHash);
		}
		inviteRecordingSpeakStartTime = System.currentTimeMillis();
	}

	/**
	 * True when any call is Connected or StreamsRunning; newCallLoop then dials no further
	 * contacts.
	 */
	boolean anyCallAlreadyConnected( LinphoneCore lc ) {
		List<LinphoneCall> list = lc.getCalls();
		boolean connected = false;

		for( LinphoneCall lCall: list ) {

			if( lCall.getState() == LinphoneCall.State.Connected
					|| lCall.getState() == LinphoneCall.State.StreamsRunning ) {

				connected = true;
				break;
			}
		}

		return connected;
	}

	/**
	 * A DTMF event without a call goes to the first call whose streams run; if none runs the key
	 * is dropped.
	 */
	@Override
	public void onDtmfReceived(LinphoneCall call, int dtmf) {
		Log.i("Ipdoor","dtmf "+dtmf);
		if (dtmfHandler != null) {
			if(call == null) {
				List<LinphoneCall> lcalls = LinphoneManager.getLc().getCalls();
				for (LinphoneCall lcall: lcalls) {
					if (lcall.getState() == State.StreamsRunning) {
						dtmfHandler.setCall(lcall);
						dtmfHandler.cipher(dtmf);
						return;
					}
				}
				return;
			}

			dtmfHandler.setCall(call);			
			dtmfHandler.cipher(dtmf);
		}

	}

	/**
	 * Spoken menu for callers that are not Ipdoor panels. Digits build a number, '#' plays message
	 * n or the next one, "0*" deletes the last played message and any other '*' goes back to the
	 * main menu.
	 */
	private class DtmfMessages {	    
		String number;
		IpdoorMessages myMessages;
		int msgI;		//totale
		int readI;
		int unreadI;
		DtmfHandler dtmfHandler;

		void init() {
			updateMessages();
			sendSpeechMessageInfo(myMessages, dtmfHandler.call);
		}
		/**
		 * Always reloads from the database so deletions and read marks made meanwhile are seen. A
		 * caller without a user name gets an empty list labelled as unknown.
		 */
		void updateMessages() {
			//Reloads from database to ensure updating 
			myMessages = new IpdoorMessages();
			String userName = dtmfHandler.call.getRemoteAddress().getUserName();
			myMessages.setUsername(dtmfHandler.call.getRemoteAddress().getUserName() );

			if (userName !=null) {
				myMessages.getFromDB();		//leggo messaggi da DB
			} else {
				myMessages.setUsername(getString(R.string.user_unknown));
			}
		}    
		/**
		 * msgI is not reset here, so the play position survives leaving and re-entering the menu;
		 * lastSeen is shared with DtmfFromIpdoor.
		 */
		void reset() {
			number = "";
			lastSeen = -1;
		}

		DtmfMessages(DtmfHandler dtmfHandler) {
			this.dtmfHandler = dtmfHandler;
			reset();
		}   


		/**
		 * Any key first cuts off a running prompt and any running message, returning the call to
		 * live video, and drops a pending Player.
		 */
		void cipher(int c) {	           
			if (playSpeechRunning) {
				Log.d("Ipdoor","MMM dtmf received while playSpeechRunning");
				LinphoneManager.getLc().setPlayFile(null);
			}

			if (playMessageRunning) { 
				Log.d("Ipdoor", "MMM dtmf received while playMessageRunning");
				number = "";
				playMessageRunning = false;
				backToLive(dtmfHandler.call);
			}  
			player = null;

			if (c >= '0' && c <='9') {
				// The digit is appended as text, so '1' then '2' gives "12".
				number += (c - '0'); // concat
			}		      

			// Player.prepare only speaks the description; onPlayCompleted plays the message itself
			// when the description ends. A number outside 1..totN does nothing.
			if (c == CMD_PLAY) { 	//play
				int n = -1;				
				updateMessages();

				int totN = myMessages.getTotNumber();
				if (msgI >= totN) msgI = 0; //index out of range then reset
				if (number.length() > 0) {
					n = Integer.parseInt(number);
				}
				number = "";	//reset

				if(totN==0) {

					sendSpeechNoMessage(dtmfHandler.call);

				} else if (n >= 1 && n <= totN) {
					//play # selected
					player = new Player(dtmfHandler.call, Player.ANY, n-1);											
					player.setMessages(myMessages);
					player.prepare();

				} else if (n == -1 
						&& totN > 0) { //no # selected
					//play current or next unread/read
					
					player = new Player(dtmfHandler.call, Player.ANY, msgI);
					player.setMessages(myMessages);
					player.prepare();

					// msgI advances only once it points past the unread messages: playing an
					// unread one moves it to the read list, so the same index then reaches the
					// next unread. With 2 unread of 3, msgI stays 0 twice, then plays read 0 and
					// moves to 1.
					if (msgI >= myMessages.getUnreadNumber()) {															
						msgI++;
						msgI %= totN;
					}
				}				
			} else if (c == CMD_DELETE) { //delete from DB							
				// A number too long for int falls back to its first digit, so a twelve-digit entry
				// starting with 3 counts as 3 and leaves the menu.
				int n = -1;
				if (number.length() > 0) {
					try {
						n = Integer.parseInt(number);
					} catch (java.lang.NumberFormatException e) {
						n = Integer.parseInt(number.substring(0, 1));
					}
				}
				number = "";	//reset

				if (n == 0) {
					if (lastSeen != -1) {
						updateMessages();
						// The message was marked read when it played, so it is looked up among
						// read messages.
						int bell = myMessages.findReadById(lastSeen).bell;				
						myMessages.deleteFromDB(my, lastSeen);	//Delete from DB
						lastSeen = -1;
						sendSpeechMessageDeleted(dtmfHandler.call);
						IpdoorMessages.notifyDeleteMessage(bell); //Update UI
					} else {
						sendSpeechMessageNotDeleted(dtmfHandler.call);

					}					
				} else {
					dtmfHandler.setStatus(DtmfHandler.STATUS_IDLE);
				}	
			}			
		}
	}

	/**
	 * Main menu: '1' opens messages when DTMF messages are enabled, '4' opens the actuators; any
	 * other key, or '1' when disabled, speaks the main menu again.
	 */
	private class DtmfIdle {
		DtmfHandler dtmfHandler;
		DtmfIdle(DtmfHandler dtmfHandler) {
			this.dtmfHandler = dtmfHandler;
			reset();
		}   
		void init() {
			sendSpeechIdleInfo(dtmfHandler.call);
		}
		void reset() {
		}		
		void cipher(int c) {    		
			if (playSpeechRunning) {
				Log.d("Ipdoor","MMM dtmf received while playSpeechRunning");
				LinphoneManager.getLc().setPlayFile(null);
			}

			if (playMessageRunning) { 
				Log.d("Ipdoor", "MMM dtmf received while playMessageRunning");
				playMessageRunning = false;
				backToLive(dtmfHandler.call);
			}   

			player = null;
			if (c-'0' == 1){
				if (IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR_NETWORK, PREFERENCE_ENABLE_DTMF_MESSAGES) != 0) {
					dtmfHandler.setStatus(DtmfHandler.STATUS_MESSAGES);
				} else {
					dtmfHandler.setStatus(DtmfHandler.STATUS_IDLE);
				}
			} else if (c-'0' == 4){
				dtmfHandler.setStatus(DtmfHandler.STATUS_ACTUATORS);	
			} else dtmfHandler.setStatus(DtmfHandler.STATUS_IDLE);
		}    
	}

	/**
	 * Commands from other Ipdoor panels: digits then a command key, with no spoken prompts. 'A'
	 * plays unread n, 'B' read n, 'C' deletes read n, 'D' leaves (1 also hangs up after playback)
	 * and '*' fires actuator n.
	 */
	private class DtmfFromIpdoor { //Comandi ricevuti da altro ipdoor    	
		IpdoorMessages myMessages;	
		String number;
		int readI;
		int unreadI;
		int msgI;		//totale
		DtmfHandler dtmfHandler;
		void reset() {
			number = "";
			readI = 0;
			unreadI = 0;
			msgI = 0;
			lastSeen = -1;
		}

		DtmfFromIpdoor(DtmfHandler dtmfHandler) {
			this.dtmfHandler = dtmfHandler;
			reset(); 
		}
		void cipher(int c) {        	
			if (c >= '0' && c <='9') {
				number += (c - '0'); // concat
			}            
			if (c == CMD_PLAY_UNREAD) { //play unread								

				myMessages = new IpdoorMessages();

				String userName = devices.resolveUserName(dtmfHandler.call.getRemoteAddress().getUserName());       
				if (userName !=null) {
					myMessages.setUsername(userName);							
					myMessages.getFromDB();

					int rn = myMessages.getUnreadNumber();
					int n = 0;
					if (number.length() > 0) {
						n = Integer.parseInt(number);
					} 

					number = "";	//reset

					// unreadI is never advanced because playing an unread message makes it read,
					// so index 0 is always the next unread one.
					if (n >= 1 && n <= rn) { //play # selected
						player = new Player(dtmfHandler.call, Player.UNREAD, n-1);            		
						player.setMessages(myMessages);
						player.play();
					} else if (n == 0 
							&& rn > 0) { //no # selected
						//play current or next unread/read
						player = new Player(dtmfHandler.call, Player.UNREAD, unreadI);
						player.setMessages(myMessages);
						player.play();
					}
				}                
			} else if (c == CMD_PLAY_READ) { //play read							

				myMessages = new IpdoorMessages();
				String userName = devices.resolveUserName(dtmfHandler.call.getRemoteAddress().getUserName());
				if (userName !=null) {
					myMessages.setUsername(userName);
					myMessages.getFromDB();

					int rn = myMessages.getReadNumber();
					int n = 0;
					if (number.length() > 0) {
						n = Integer.parseInt(number);
					}
					number = "";	//reset
					if (n >= 1 && n <= rn) { //play # selected								
						player = new Player(dtmfHandler.call, Player.READ, n-1);
						player.setMessages(myMessages);
						player.play();
					} else if (n == 0 
							&& rn > 0) { //no # selected
						//play current or next unread/read
						player = new Player(dtmfHandler.call, Player.READ, readI);
						player.setMessages(myMessages);
						player.play();
						// Cycles through the read list: with 3 read messages a bare 'B' plays 0,
						// 1, 2, then 0 again.
						readI++;
						readI %= rn;
					}                    
				}
			} else if (c == CMD_DELETE_BY_INDEX) { //delete specific message

				myMessages = new IpdoorMessages();
				String userName = devices.resolveUserName(dtmfHandler.call.getRemoteAddress().getUserName());
				if (userName !=null) {
					myMessages.setUsername(userName);
					myMessages.getFromDB();

					int rn = myMessages.getUnreadNumber();
					int n = 0;
					if (number.length() > 0) {
						n = Integer.parseInt(number);
					}
					number = "";	//reset
					int bell = -1;
					int index = n - 1;

					// Deletion addresses the n-th read message, counting from 1.
					IpdoorMessage msg = myMessages.getRead(index);
					if (msg != null) {
						bell = msg.bell;
						myMessages.deleteFromDB(my, msg.index);	//Delete from DB
					}

					if (bell != -1) { //Update UI
						IpdoorMessages.notifyDeleteMessage(bell);
					}
				}
			} else if (c == CMD_EXIT) { //exit from message

				int n = 0;
				if (number.length() > 0) {
					n = Integer.parseInt(number);
				}
				number = "";	//reset
				if( n == 1) {	// exit completely from this call
					hangUpAtEndOfPlay = true;
				} else {
					reset();
					backToLive(dtmfHandler.call);
				}

			} else if (c == CMD_ACTUATOR) { //actuator

				int n = 0;
				if (number.length() > 0) {
					n = Integer.parseInt(number);
				}
				number = "";	//reset	
				IpdoorActuator actuator = ipdoorActuators.getByIndex(n);
				if (actuator != null) {								//Actuator found

					// A relayId other than -1 sends the command over HTTP to that device; -1
					// pulses the local output of the actuator's index.
					if (actuator.relayId != -1) {
						//If a remote relay device is configured, send the signal to it
						if (devices != null) {
							IpdoorDevice device = devices.getById(actuator.relayId);							
							if (device != null) {
								IpdoorHttpClient client = new IpdoorHttpClient(device);
								client.execute();
							} else {
								Log.e("Ipdoor", "Relay id "+actuator.relayId + " not found");
							}
						}		
					} else {
						//Local key
						HardwareManager hardwareManager = HardwareManager.getInstance();
						if (hardwareManager!= null) {
							hardwareManager.setOutput(actuator.index, 2);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Plays one stored message into a call. type picks the list, with ANY counting unread messages
	 * first and read ones after; prepare speaks the description, play1 starts the message and
	 * marks it read, play does both steps without the description.
	 */
	private class Player {

		public LinphoneCall call;
		public IpdoorMessages myMessages;
		public int type;
		public int index;
		public IpdoorMessage message;
		public final static int UNREAD = 0;
		public final static int READ = 1;
		public final static int ANY = 2;

		public Player(LinphoneCall call, int type, int index) {
			this.call = call;
			this.type = type;
			this.index = index;
			message = null;
		}
		public void setMessages(IpdoorMessages messages) {
			myMessages = messages;
		}

		/**
		 * For ANY an index below the unread count picks an unread message, the rest map into the
		 * read list: with 2 unread, index 3 is read message 1.
		 */
		private void getMessage() {
			switch (type) {
			case UNREAD:
				message = myMessages.getUnread(index);
				break;
			case READ:
				message = myMessages.getRead(index);
				break;
			case ANY:
				int un = myMessages.getUnreadNumber();
				if (index < un) {
					message = myMessages.getUnread(index);	
				} else {
					message = myMessages.getRead(index - un);
				}

				break;
			}
		}
		public void prepare() {
			getMessage();
			sendSpeechMessageDescribe(message,call);
		}	
		/**
		 * The playback request is built before the read mark is written; the notify calls refresh
		 * the bell's message badge.
		 */
		public void play1() {
			//Play the message
			Message msg = Message.obtain();
			PlayParams pp = new PlayParams(PlayParams.PLAYBACK_CALL, call, message.path);
			msg.obj = pp;
			//Mark message as read
			switch (type) {
			case UNREAD:
				int idx = myMessages.setReadToDB(index);
				IpdoorMessages.IpdoorMessage myMessage = myMessages.findReadById(idx);
				IpdoorMessages.notifyChangeStatusMessage(myMessage.bell);
				break;
			case READ:
				//Already read do nothing
				break;
			case ANY:
				int un = myMessages.getUnreadNumber();
				if (index < un) {
					idx = myMessages.setReadToDB(index);
					myMessage = myMessages.findReadById(idx);
					IpdoorMessages.notifyChangeStatusMessage(myMessage.bell);
				} else {
					//Already read do nothing
				}			
				break;
			}
			playHandler.sendMessage(msg);
			// The message id, not its list position, is kept, so "0*" deletes the right one even
			// after the lists shift.
			lastSeen = message.index; 
		}
		/**
		 * The local speaker is muted while a message plays into the call; onPlayCompleted restores
		 * the playback volume.
		 */
		public void play() {
			muteLocalPlayer();
			getMessage();
			play1();
		}
	}

	/**
	 * Routes each DTMF key for the call set by setCall: keys from known Ipdoor panels go to
	 * DtmfFromIpdoor, others to the idle, messages or actuators menu according to status.
	 */
	public class DtmfHandler {    
		public static final int STATUS_IDLE = 0;  
		public static final int STATUS_MESSAGES = 1; 
		public static final int STATUS_ACTUATORS = 4; 
		private DtmfMessages dtmfMessages;
		private DtmfIdle dtmfIdle;
		private DtmfFromIpdoor dtmfFromIpdoor;

		private int status;
		private DtmfActuators dtmfActuators;
		public LinphoneCall call;
		public boolean syntToFileDone;

		public DtmfHandler() {
			status = STATUS_IDLE;
			dtmfMessages = new DtmfMessages(this);	
			dtmfIdle = new DtmfIdle(this);
			dtmfFromIpdoor = new DtmfFromIpdoor(this);
			dtmfActuators = new DtmfActuators(this);
			syntToFileDone = true;
		}
		public void setCall(LinphoneCall call) {
			this.call = call;
		}

		/**
		 * Entering a state resets it and speaks its prompt; a value outside the three known states
		 * only changes status.
		 */
		public void setStatus(int status) {
			switch (status) {
			case STATUS_ACTUATORS: 
				dtmfActuators.reset();
				dtmfActuators.init();
				break;
			case STATUS_IDLE: 
				dtmfIdle.reset();
				dtmfIdle.init();
				break;
			case STATUS_MESSAGES: 
				dtmfMessages.reset();
				dtmfMessages.init();
				break;
			}
			this.status = status;
		}

		/**
		 * Stops any spoken prompt and returns silently to the main menu, without speaking it.
		 */
		public void reset() {
			if (playSpeechRunning) {
				LinphoneManager.getLc().setPlayFile(null);
			}

			status = STATUS_IDLE;
			dtmfMessages.reset();
			dtmfIdle.reset();
			dtmfFromIpdoor.reset();
			syntToFileDone = true;
		}
		
		/**
		 * setCall must have been called first. Keys from a call without remote address, or from an
		 * address matching no device by user name or display name, get the unknown-user prompt.
		 */
		public void cipher(int c) {
			if (mTts != null) {
				if (mTts.isSpeaking()) {
					mTts.stop();
				}
			}

			if (call.getRemoteAddress() == null) {
				Log.i("Ipdoor", "DTMF received in call with no remote address");
				sendSpeechUserUnknown(call);
			}
			else
			{
				if (devices == null) {
					Log.i("Ipdoor", "DMTF failed because devices == null");
					return;
				}
				IpdoorDevice device = devices.getByUserName(call.getRemoteAddress().getUserName());
				if(device == null) {
					device = devices.getByUserName(call.getRemoteAddress().getDisplayName());
					Log.i("Ipdoor", "DTMF received in call with remote address username ( " + call.getRemoteAddress().getUserName() + " ) not associated to any known device");
				}

				if (device == null) {
					Log.i("Ipdoor", "DTMF received in call with remote address display name ( " + call.getRemoteAddress().getDisplayName() + " ) not associated to any known device");
					sendSpeechUserUnknown(call);
				} else {
					Log.i("Ipdoor", "DTMF received username " + call.getRemoteAddress().getUserName()
							+ " display name " + call.getRemoteAddress().getDisplayName() 
							+ "device type " + device.type + " device subtype " + device.subtype);
					
					// Commands coming from Ipdoor devices are managed in a separate way
					if (device.type == 2 && 
							(device.subtype == 1 
							|| device.subtype == 5
							|| device.subtype == 6) ) {						
						// Peers of type 2 with subtype 1, 5 or 6 bypass the menus entirely.
						dtmfFromIpdoor.cipher(c);

					} else {
						Log.d("Ipdoor", "dtmf "+c+" received in status "+status);
						switch (status) {
						case STATUS_IDLE: 
							dtmfIdle.cipher(c);
							break;
						case STATUS_MESSAGES:
							dtmfMessages.cipher(c);
							break;
						case STATUS_ACTUATORS:
							dtmfActuators.cipher(c);
							break;
						}					
					}
				}
			}
		}
		/**
		 * Actuator menu: '*' (42) returns to the main menu, '4' (52) is ignored, and any other key
		 * is taken as an actuator index, which is opened and confirmed by voice or answered with
		 * the unknown-key prompt.
		 */
		private class DtmfActuators {    
			DtmfHandler dtmfHandler;
			DtmfActuators(DtmfHandler dtmfHandler) {
				this.dtmfHandler = dtmfHandler;
				reset();
			}

			void reset() {
			}
			void init() {
				sendSpeechModeActuators(dtmfHandler.call);
			}

			void cipher(int c) {
				if (playSpeechRunning) {
					Log.d("Ipdoor","MMM dtmf received while playSpeechRunning");
					LinphoneManager.getLc().setPlayFile(null);
				}
				if (playMessageRunning) { 
					Log.d("Ipdoor", "MMM dtmf received while playMessageRunning");
					playMessageRunning = false;				
					backToLive(dtmfHandler.call);
				}
				player = null;
				if (playSpeechRunning) LinphoneManager.getLc().setPlayFile(null);
				if (c == 42) dtmfHandler.setStatus(STATUS_IDLE);
				else if (c != 52) {
					int index = c - '0';
					IpdoorActuator actuator = ipdoorActuators.getByIndex(index);
					if (actuator != null) {
						HardwareManager hardwareManager = HardwareManager.getInstance();
						if (hardwareManager!= null) {
							hardwareManager.setOutput(actuator.index, 2);
							sendSpeechKey(dtmfHandler.call,actuator);
						}
					} else sendSpeechKey(dtmfHandler.call,null);      	
				}
			} 
		}		
	}

	/**
	 * A playback with no file returns the call to the live camera stream.
	 */
	private void backToLive(LinphoneCall call) {
		Message msg = Message.obtain();
		PlayParams pp = new PlayParams(PlayParams.PLAYBACK_CALL, call, null);
		msg.obj = pp;
		playHandler.sendMessage(msg);
	}

	/**
	 * Runs when a prompt or message ends. Type 0 ends a prompt: a Player waiting from prepare now
	 * plays its message, otherwise the call goes back to live. Any other type ends a message,
	 * which always returns to live.
	 */
	@Override
	public void onPlayCompleted(LinphoneCall call, int type) {
		unmuteLocalPlayer();
		if (hangUpAtEndOfPlay) {
			LinphoneManager.getLc().terminateCall(incomingCalls.current()); 
			hangUpAtEndOfPlay = false;
		}

		if (type == 0) {
			LinphoneManager.getLc().setPlayFile(IpdoorSounds.getInstance(this).getPauseSound());
			playSpeechRunning = false;
			//signal message read
			if (player != null) {
				player.play1();
				player = null;
			} else {
				backToLive(call);
			}
		} else {
			Log.d("Ipdoor","MMMM PlayCompleted video...  back to live");
			playMessageRunning = false;
			backToLive(call);
		}
	}

	/**
	 * Owns a looper, so every queued PlayParams runs in order on this one thread; the
	 * call-changing branches hold the playThread monitor, shared with buttonPressedNormal.
	 */
	private class PlayThread extends Thread{    	
		@Override
		public void run() {  

			Looper.prepare();

			playHandler = new Handler() {
				public void handleMessage(Message msg) {       

					PlayParams pp = (PlayParams) msg.obj;
					int type = pp.type;
					LinphoneCore lc = LinphoneManager.getLc();

					// A null path returns to live; on A33 the WAV file is fed through the core's
					// file input and streams restart, elsewhere the MP4 is played back into the
					// call.
					if (type == PlayParams.PLAYBACK_CALL) {
						synchronized (playThread) {

							if (pp.path != null) {
								playMessageRunning = true;
							} else {
								playMessageRunning = false;
							}

							lc.useFiles(false);
							if (pp.path == null) {
								lc.playback(pp.call,null);
							} else if (Static.isA33()) {
								lc.useFiles(true);
								lc.setPlayFile(pp.path + ".wav");
								lc.restartStreams(pp.call);
							} else {
								lc.playback(pp.call,pp.path + ".mp4");
							}
						}
					}

					// Clears the local-devices and ringing flags, stops any recording and takes
					// camLock while dialing. A contact with a delay is dialed later on its own
					// thread (5 s becomes 5000 ms); the others are dialed now.
					if (type == PlayParams.NEW_CALLS) {
						allCalledDevicesLocal = true;
						isOutgoingRinging = false;

						stopRecording();
						refreshDevices();
						Log.d("Ipdoor","new calls camLock.lock");
						camLock.lock();
						int port = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR_NETWORK, "video_multicast_port");
						LinphoneManager.getLc().setEarlyVideoPort(port);
						callTimer.start();
						
						for (Contact contact : contacts.items) { 
							if( contact.delay > 0 ) {
								delayedCall(contact, contact.delay*1000 );
							} else {
								newCallLoop(contact);
							}
						}
						
						Log.d("Ipdoor","new calls camLock.unLock");
						camLock.unlock();
					}

					// Looks the call up in callList, the snapshot taken at the last call state
					// change, by matching the contact's address.
					if (type == PlayParams.TERMINATE_CALL) {
						synchronized (playThread) {
							Log.d("PlayThread", "start TERMINATE_CALL " + pp.contact.userName);

							lc.useFiles(false);
							LinphoneCall lCall = null;
							for (LinphoneCall linphoneCall: callList) {                            	
								if (pp.contact.matchAddress(linphoneCall.getRemoteAddress().asStringUriOnly())) {                        			
									lCall = linphoneCall;
									break;
								}            			
							}

							if (lCall != null) {
								lc.terminateCall(lCall);
							} else {            			
								Log.e("Ipdoor","Trying to terminate not existing call to " + pp.contact.getAddress());
							}

							Log.d("PlayThread", "done TERMINATE_CALL " + pp.contact.userName);
						}
					}
					if (type == PlayParams.TERMINATE_ALL_CALLS) {
						synchronized (playThread) {
							Log.d("PlayThread", "start TERMINATE_ALL_CALLS ");
							lc.useFiles(false);
							lc.terminateAllCalls();
						}
					}
					// Marks a prompt as running and, when a call exists, streams the file into it.
					if (type == PlayParams.PLAY_AUDIO_FILE) {
						synchronized (playThread) {
							playSpeechRunning = true;
							if (lc.getCallsNb() > 0) {
								lc.useFiles(true);
								lc.setPlayFile(pp.path);
								lc.restartStreams(pp.call);
							}
						}
					}
				}
			};
			Looper.loop();
		}

		/**
		 * Dials one contact unless it is already terminated or another call is connected. A device
		 * that is not local clears allCalledDevicesLocal, and the bandwidth profile follows
		 * locality. A contact that ends up not in a call gets a "not reachable" toast and, when it
		 * was the last one, returns the bell to idle.
		 */
		private void newCallLoop(final Contact contact) {

			Log.d("PlayThread", "NEW_CALLS start loop");

			synchronized (playThread) {

				Log.d("PlayThread", "NEW_CALLS contact.userName");

				if (!contact.terminated) {

					IpdoorDevice device = devices.getById(contact.index);
					DeviceLocator deviceLocator = new DeviceLocator(device, true);
					if (!deviceLocator.isLocalDevice()) {
						allCalledDevicesLocal = false;
					}
					
					AddressText address = new AddressText(my, null);
					contact.usedAddress = deviceLocator.sipUrl;
					contact.inCall = false;
					if (contact.usedAddress != null) {
						address.setContactAddress(contact.usedAddress, device.displayName);		
					
						LinphoneCore lc = LinphoneManager.getLc();
						lc.useFiles(false);

						if (!anyCallAlreadyConnected(lc)) {
							if (deviceLocator.isLocalDevice()) {
								BandwidthManager.getInstance().setDefaultProfile();
							} else {
								BandwidthManager.getInstance().setProfile(2);
							}
							
							if (deviceLocator.isLocalDevice()) { 
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											// Before dialing a local device, the multicast video
											// port is sent to it over an IpdoorServer socket; one
											// reply line is read and discarded, and errors are
											// only logged so dialing goes on.
											Socket s1 = IpdoorServer.buildSocket(contact.ipAddr);
											try {
											PrintWriter out = new PrintWriter(new BufferedWriter(
													new OutputStreamWriter(s1.getOutputStream())), true); 

											BufferedReader in = new BufferedReader(new InputStreamReader(s1.getInputStream()));

											int port = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "video_multicast_port");
											out.println(IpdoorServer.secure("SE?" + port + "\r"));

											in.readLine();

											in.close();
											out.close();
											} finally {
												s1.close();
											}
										} catch(IOException e) {
											e.printStackTrace();
										}
									}
								}).start();
							}			                    

							// Video is send-only or two-way according to videoSendOnly for this
							// device's locality and kind.
							LinphoneManager.getInstance().newOutgoingCallFromTarga(address, videoSendOnly(deviceLocator.isLocalDevice(), device.isIpdoorDevice()));
							contact.inCall = true;

						}
					}
					if (contact.inCall == false) { //no address found

						if (contacts == null) return;
						// When this was the last live contact, the invitation timers are cancelled
						// and the bell returns to idle on the main thread.
						if (contacts.allTerminated()) {

							if (allCallDevicesLocalTimerTask != null) {
								allCallDevicesLocalTimerTask.cancel();
								allCallDevicesLocalTimerTask = null;
							}
							if (timerTask != null) {
								timerTask.cancel();
								timerTask = null;
							}

							final int bId = getCurrentOutgoingCallBellIndex();
							handler.post(new Runnable() {
								public void run() {
									outgoingCallsStatus = STATUS_NO_CALL;
									setBellToIdle(bId);
								}
							});
						}

						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(
										my, 
										contact.displayName + " " + getString(R.string.not_reachable), 
										Toast.LENGTH_LONG
										).show();		        		
							}
						});


						// When no contact of the set is in a call, the state returns to idle even
						// if some contacts are not yet marked terminated.
						if (contact.owner.countInCall() == 0) {
							handler.post(new Runnable() {
								public void run() {
									if (allCallDevicesLocalTimerTask != null) {
										allCallDevicesLocalTimerTask.cancel();
										allCallDevicesLocalTimerTask = null;
									}
									if (timerTask != null) {
										timerTask.cancel();
										timerTask = null;
									}
									outgoingCallsStatus = STATUS_NO_CALL;
								}	
							}
									);
						}
					}
				}
			}

			Log.d("PlayThread", "NEW_CALLS stop loop");

		}
		
		/**
		 * Waits the delay on its own thread and dials only if the state is still STATUS_CALLING;
		 * every other defined state is excluded, so a call answered, cancelled or recorded
		 * meanwhile stops the delayed dial.
		 */
		private void delayedCall(final Contact contact, final long delay) {
			new Thread( new Runnable () {
				@Override
				public void run() {
					try {
						Thread.sleep( delay );
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if( 	// Following states are pertaining to targa, not to a specific call
							(outgoingCallsStatus != STATUS_NO_CALL)
							&& (outgoingCallsStatus != STATUS_RECORDING)
							&& (outgoingCallsStatus != STATUS_CONNECTED)
							&& (outgoingCallsStatus != STATUS_TERMINATE_FOR_RECORDING)

							&& (outgoingCallsStatus != STATUS_TERMINATE_FOR_RECALLING )
							&& (outgoingCallsStatus != STATUS_REFERED)) {
						newCallLoop(contact);
					}
				}
			} ).start();
		}
	}	

	private IpdoorProxies proxies;

	/**
	 * Work item sent to playHandler; type picks the operation and decides which of call, contact
	 * and path are read.
	 */
	private static class PlayParams {
		public final static int PLAYBACK_CALL = 0;
		public final static int TERMINATE_CALL = 1;
		public final static int PLAY_AUDIO_FILE = 3;
		public final static int NEW_CALLS = 4;
		public final static int TERMINATE_ALL_CALLS = 5;
		public int playAudioFileStartStop = 0;
		public final static int PLAY_AUDIO_FILE_START = 0;
		public final static int PLAY_AUDIO_FILE_STOP = 1;
		public int type = PLAYBACK_CALL;
		public LinphoneCall call;
		public Contact contact;
		public String path;
		public PlayParams(int type) {
			this.type = type;
		}
		public PlayParams(int type, Contact contact) {
			this.type = type;
			this.contact = contact;
		}      
		public PlayParams(int type, LinphoneCall call, int playAudioFileStartStop, String path) {
			this.type = type;
			this.call = call;
			this.path = path;
			this.playAudioFileStartStop = playAudioFileStartStop;
		}
		public PlayParams(int type, LinphoneCall call, String path) {
			this.type = type;
			this.call = call;
			this.path = path;
		}
	}

	/**
	 * Start time in seconds and bell of the current recording; stopRecording and ProxRecorder read
	 * it after the fact.
	 */
	private class RecordingParameters {
		long recordingTime;
		int bell;
		RecordingParameters(long recordingTime, int bell) {
			super();
			this.recordingTime = recordingTime;
			this.bell = bell;
		}
	}

	/**
	 * Counts failed calls per bell 1 to 4. Every Error increases the last called bell's counter
	 * and every CallEnd resets it; an id outside 1..4 only logs and returns -1.
	 */
	private class CallFailedCounter {
		public static final int MAX_FAILS = 3;
		public static final int T_1 = 1;
		public static final int T_2 = 2;
		public static final int T_3 = 3;
		public static final int T_4 = 4;
		private int t4 = 0;
		private int t3 = 0;
		private int t2 = 0;
		private int t1 = 0;
		private int lastCalledId = -1;

		public CallFailedCounter() {
		}

		public void resetCounter(int cId) {
			switch (cId) {
			case T_1:
				t1 = 0;
				break;
			case T_2:
				t2 = 0;
				break;
			case T_3:
				t3 = 0;
				break;
			case T_4:
				t4 = 0;
				break;
			default:
				Log.e("Ipdoor", "setCounter: Not valid counter id");
				break;
			}
		}

		public int increaseCounter(int cId) {
			int value;
			switch (cId) {
			case T_1:
				t1++;
				value = t1;
				break;
			case T_2:
				t2++;
				value = t2;
				break;
			case T_3:
				t3++;
				value = t3;
				break;
			case T_4:
				t4++;
				value = t4;
				break;
			default:
				Log.e("Ipdoor", "setCounter: Not valid counter id");
				value = -1;
				break;
			}
			return value;
		}

		public void setLastCalled(int cId) {
			lastCalledId = cId;
		}

		public int getLastCalled() {
			return lastCalledId;
		}
	}

	/**
	 * Starts or stops master badge registration on the hardware and shows or hides the card icon
	 * on the menu button.
	 */
	public void nfcMasterConf(boolean enable) {
		if (HardwareManager.getInstance() != null) {
			if (enable) {
				HardwareManager.getInstance().startNfcMasterRegistration();
			} else {
				HardwareManager.getInstance().stopNfcMasterRegistration();
			}
		}
		updateNfcMasterConfUi(enable);
	}

	private void updateNfcMasterConfUi(final boolean enable) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (enable) {
					menuBtn.setImageDrawable(getResources().getDrawable(R.drawable.card));	
				} else {
					menuBtn.setImageDrawable(null);
				}
			}
		});
	} 	

	/**
	 * Passed to allTerminated and to the call log status when a call ends.
	 */
	public static final int ERROR_SITUATION = 0;

	/**
	 * Central call event handler. Each state updates flags, timers and outgoingCallsStatus at once
	 * and posts view changes to handler; every state also refreshes callList, and whenever no call
	 * is left the lights, preview and brightness return to idle.
	 */
	@Override
	public void onCallStateChanged(final LinphoneCall call, final State state,
			String message) {
		// The remote address is not read for CallReleased.
		Log.d("Ipdoor","CALLLIST" + "  " + state.toString() + " " + message  + " " + (state != State.CallReleased ? call.getRemoteAddress() : ""));
		if (IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY,
				"call_events_log_enabled")) {
			IpdoorLog.getInstance().addCallEvent(call, state);
		}

		callList = LinphoneManager.getLc().getCalls();
    	handler.post(new Runnable() {
    		public void run() {	
    			if ( LinphoneManager.getLc().getCallsNb()<=0 ) {
    				Thread  t = new Thread(new Runnable() {
					    @Override
					    public void run() {
					    	setLightBehaviour(false);
					    }
					});
					t.start();
			        
			        showPreview(false);
    			}

    			if (LinphoneManager.getLc().getCallsNb()==0 && proxSensorPresence==false) {
    				int displayLumPercent = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, DISPLAY_MIN);
    				setDisplayLumPercent(displayLumPercent);
    			}

            }
    	});

		// Shortcut for local monitors: if the message delay is over 14 s and nothing rings within
		// 7000 ms, the invitation comes 200 ms after that check. With a 20 s delay it is spoken at
		// about 7.2 s; the conditions are checked again when the task runs.
		if (state == State.OutgoingProgress
				&& IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, LEAVE_MSG_DELAY)*1000 > 14000
				&& allCalledDevicesLocal 
				&& !isOutgoingRinging
				) {  	      		
			if (allCallDevicesLocalTimerTask != null) {
				allCallDevicesLocalTimerTask.cancel();
				allCallDevicesLocalTimerTask = null;
			}
			allCallDevicesLocalTimerTask = new TimerTask() {
				public void run() {            		
					if (allCalledDevicesLocal && !isOutgoingRinging && timerTask != null) {            

						timerTask.cancel();

						if (IpdoorPreferences.Pref.getBoolean(PREFERENCE_GROUP_IPDOOR, ENABLE_ANSWERING_MACHINE)) {
							timerTask = new TimerTask() {
								public void run() {            		
									handler.post(new Runnable() {    
										public void run() {  
											Log.d("Ipdoor", "all local device answering machine");
											inviteToRegisterMessage(lastPressedBellIndex);
											allCallDevicesLocalTimerTask = null;
										}
									});
								}
							};
							timer.schedule(timerTask, ANSWERING_MACHINE_ADDITIONAL_LOCAL_DELAY);							
						}
					}  
				}  			
			};
			timer.schedule(allCallDevicesLocalTimerTask, ANSWERING_MACHINE_LOCAL_DELAY);
		}	

		// Once a monitor rings the local shortcut no longer applies. After 375 or 450 ms the
		// preview appears, a snapshot goes to the call log and the lights come on, provided video
		// is possible and a call still exists.
		if (state == State.OutgoingRinging) {

			isOutgoingRinging = true;

			handler.post(new Runnable() {
				@Override
				public void run() {
					if (LinphoneManager.getLc().getCallsNb() <= 0 || !Version.isVideoCapable() | !enablePreviewUI()) {    	
						return; 
					}

					timer.schedule(new TimerTask() {									
						public void run() {                    	
							my.runOnUiThread(new Runnable() {
								public void run() {
									if (LinphoneManager.getLc().getCallsNb() > 0 ) {

										showPreview(true);
										snapshotToCallLog(callLog);

										Thread  t = new Thread(new Runnable() {
											@Override
											public void run() {
												setLightBehaviour(true);
											}
										});
										t.start();

									}
								}
							});                   	
						}
					}	, Static.isA33() ? 375 : 450);             		       			
				}
			});            
		}

		// The first outgoing invite brightens the screen when nobody is sensed, records a
		// transferred target and shows the calling icon.
		if (state == State.OutgoingInit) {

			if (proxSensorPresence==false) {
				handler.post(new Runnable() {
					public void run() {
						int displayLumPercent = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, DISPLAY_MAX);
						setDisplayLumPercent(displayLumPercent);    					    				
					}
				});

			}
			if (outgoingCallsStatus == STATUS_REFERED) {
				if (contacts != null)
					contacts.referContact( call.getRemoteAddress().toString() );
			}

			//Update icon
			handler.post(new Runnable() {
				public void run() {
					if (contacts != null)
						setBellToCalling(getCurrentOutgoingCallBellIndex());
				}
			});
		}

		// Stops any recording so the camera is free, rejects unknown callers when they are
		// disallowed, then chooses video mode and bandwidth and accepts the call.
		if (state == State.IncomingReceived) {

			stopRecording();

			LinphoneManager.getLc().useFiles(false);

			boolean remoteIsLocal = false;
			boolean isIpdoorDevice = false;

			// The locality and kind of the caller decide two-way video and bandwidth profile; an
			// unknown caller counts as remote and not Ipdoor.
			IpdoorDevice d1 = DeviceLocator.remoteIsLocal(call, devices);
			//if unknow calls disabled, terminate call
			if (!IpdoorPreferences.Pref.getBoolean(
					IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, "allow_unknow_calls")) {
				String usrn = call.getRemoteAddress().getUserName();
				IpdoorDevice device = devices.getByUserName(usrn);
				if (device == null) {
					LinphoneCore lc = LinphoneManager.getLc();
					lc.terminateCall(call);
					return;
				}
			}

			if( d1 != null ) {
				remoteIsLocal = d1.isLocal; 
				if( (d1!=null) && (d1.isIpdoorDevice()) ){ 
					isIpdoorDevice = true; 
				}
			}	

			if( videoSendOnly(remoteIsLocal, isIpdoorDevice) == false ) {				
				Log.i("Ipdoor", "Setting full duplex video: isLocal=" + remoteIsLocal + " isIpdoorDevice=" + isIpdoorDevice);
				call.setVideoSendOnly(false);
			}

			if(remoteIsLocal)  {
				BandwidthManager.getInstance().setDefaultProfile();
			} else {
				BandwidthManager.getInstance().setProfile(2);
			}
			call.processSDP();
			LinphoneManager.getInstance().acceptCall(call);			
			callTimer.start();

			handler.post(new Runnable() {
				public void run() {	
					//Disable postits
					disablePostits();					
					dtmfHandler.reset();  

					handler.post(new Runnable() {
                        public void run() {
                                if (LinphoneManager.getLc().getCallsNb() <= 0 || !Version.isVideoCapable()|!enablePreviewUI() ) return; 

                                timer.schedule(new TimerTask() {                                    
                                        public void run() {                 
                                                my.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                            if (LinphoneManager.getLc().getCallsNb() <= 0) return;
                                                            showPreview(true);
                                                                                            
                                                            Thread  t = new Thread(new Runnable() {
																	@Override
																	public void run() {
                                                                    	setLightBehaviour(true);
																	}
															});
                                                            t.start();
                                                        }
                                                });                             
                                        }
                                }   , Static.isA33() ? 375 : 450);                 
                        }
					});

					setAllBellsToIdle();

					// One second later ends the first incoming call if another has paused it, ends
					// any outgoing calls still live and drops the call set.
					scheduler.schedule(new Runnable() {
						public void run() {
							if (incomingCalls.paused()) {
								LinphoneManager.getLc().terminateCall(incomingCalls.first());
							}
							if ( contacts != null && contacts.allTerminated() == false) {
								terminateOutgoingCalls(); 
							}   			       	
							contacts = null;
						}
					}, 1, TimeUnit.SECONDS);					
				}
			});

		}

		// Each error increases the last bell's counter. With the configuration locked the device
		// reboots once the count reaches contacts times MAX_FAILS, for example the sixth error
		// with two monitors, and no phone is ringing; the counter is then reset.
		if (state == LinphoneCall.State.Error ) {	//that is if an error occurs in a call

			int v = cfc.increaseCounter(cfc.getLastCalled());
			if(contacts != null && v>=contacts.items.size() * CallFailedCounter.MAX_FAILS 
					&& !isOutgoingRinging) {
				boolean confLocked = IpdoorPreferences.Pref.getBoolean(
						IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
						"config_locked");
				if(confLocked) {
					Log.e("Ipdoor", "Reboot due to Error State call");
					IpdoorLog.getInstance().add(1, "Reboot due to Error State call");
					Utils.rebootDevice();
				}
				cfc.resetCounter(cfc.getLastCalled());
			}

			lastStateError = true;		

			final LinphoneCore lc = LinphoneManager.getLc();	
			if (lc.getCallsNb() == 0) {
				callTimer.stop();
			}
			lc.useFiles(false);

			// An outgoing failure marks that contact; when all are finished, the timers stop, the
			// bell goes idle with a "call failed" toast and the call log is saved.
			if (call.getDirection() == CallDirection.Outgoing) {
				if(contacts == null) return;
				contacts.setTerminated(call.getRemoteAddress().toString());
				if (contacts.allTerminated(ERROR_SITUATION)) {

					if (allCallDevicesLocalTimerTask != null) {
						allCallDevicesLocalTimerTask.cancel();
						allCallDevicesLocalTimerTask = null;
					}
					if (timerTask != null) {
						timerTask.cancel();
					}
					handler.post(new Runnable() {
						public void run() {
							outgoingCallsStatus = STATUS_NO_CALL;
							setBellToIdle(getCurrentOutgoingCallBellIndex());
							Toast.makeText(
									my, 
									getString(R.string.call_failed), 
									Toast.LENGTH_LONG
									).show();        		
						}
					});

					if (call.getDirection() == CallDirection.Outgoing && callLog != null) {
						callLog.save2DB();
					}
					purgeOldCallLogs();

				}
			}      
		}

		//Update icon
		if (state == State.Connected) {

			// On answer the local speaker comes back, every invitation timer and running speech is
			// stopped, and the first outgoing answer ends the other outgoing calls and shows the
			// connected icon.
			unmuteLocalPlayer();

			if (allCallDevicesLocalTimerTask != null) {				
				allCallDevicesLocalTimerTask.cancel();
				allCallDevicesLocalTimerTask = null;
			}

			if (timerTask != null) {				   
				timerTask.cancel();
				timerTask = null;
			}

			if (mTts != null) {
				if (mTts.isSpeaking()) {
					utteranceInterrupted = true;
					mTts.stop();
				}
			}

			if (call.getDirection() == CallDirection.Outgoing) {
				if (outgoingCallsStatus != STATUS_CONNECTED) {
					outgoingCallConnectedAddress = call.getRemoteAddress().toString(); 

					terminateOutgoingCallsExcept(outgoingCallConnectedAddress);

				}
				outgoingCallsStatus = STATUS_CONNECTED;
				final int bId = getCurrentOutgoingCallBellIndex();

				proxRecorder.callConnected( bId );
				handler.post(new Runnable() {
					public void run() {
						setBellToConnected(bId);
					}
				});

			}

		}	

		// A transfer while calling moves to STATUS_REFERED, and the transferred address is stored
		// in the call set.
		if (state == State.Refered) { //in case the call is refered, store the refered address in contacts

			if (outgoingCallsStatus == STATUS_CALLING) { 

				outgoingCallsStatus = STATUS_REFERED;			
			}

			if (contacts != null)
				contacts.addressOfReferedCall = call.getRemoteAddress().toString(); 

		}

		// Clears the failure counter, marks the contact, stops the call timer with the last call
		// and resets DTMF if it belonged to this call; what follows depends on
		// outgoingCallsStatus.
		if (state == LinphoneCall.State.CallEnd) {        		

			cfc.resetCounter(cfc.getLastCalled());			
			final LinphoneCore lc = LinphoneManager.getLc();

			if (call.getDirection() == CallDirection.Outgoing) {
				if(contacts != null) contacts.setTerminated(call.getRemoteAddress().toString());
			}
			if (lc.getCallsNb() == 0) {
				callTimer.stop();
			}
			lc.useFiles(false);
			if (call == dtmfHandler.call) {
				dtmfHandler.reset();
			}

			// The answered call ended: back to idle, and the call log is saved with
			// ERROR_SITUATION as status.
			if (outgoingCallsStatus == STATUS_CONNECTED 
					&& call.getDirection() == CallDirection.Outgoing
					&& call.getRemoteAddress().toString().equals(outgoingCallConnectedAddress)) {

				final int bId = getCurrentOutgoingCallBellIndex();

				handler.post(new Runnable() {
					public void run() {
						outgoingCallConnectedAddress = null;
						outgoingCallsStatus = STATUS_NO_CALL;
						setBellToIdle(bId);
					}
				});

				if (call.getDirection() == CallDirection.Outgoing && callLog != null) {
					callLog.setCallStatus(ERROR_SITUATION);
					callLog.save2DB();
					purgeOldCallLogs();
				}

			} else if (outgoingCallsStatus == STATUS_CALLING) { // called but not connected
				// An unanswered sequence whose last call ended: timers and speech stop, the bell
				// goes idle and the log is saved.
				if (contacts != null) {					
					call.getRemoteAddress().toString();
					if (contacts.allTerminated()) {

						if (allCallDevicesLocalTimerTask != null) {
							allCallDevicesLocalTimerTask.cancel();
							allCallDevicesLocalTimerTask = null;
						}

						if (timerTask != null) {
							timerTask.cancel();
							timerTask = null;
						}

						if (mTts != null) {
							if (mTts.isSpeaking()) {
								utteranceInterrupted = true;
								mTts.stop();
							}
						}

						final int bId = getCurrentOutgoingCallBellIndex();

						handler.post(new Runnable() {
							public void run() {
								outgoingCallsStatus = STATUS_NO_CALL;
								setBellToIdle(bId);
							}
						});

						if (call.getDirection() == CallDirection.Outgoing && callLog != null) {
							callLog.save2DB();                		
							purgeOldCallLogs();
						}
					}
				}

			} else if (outgoingCallsStatus == STATUS_TERMINATE_FOR_RECORDING) {
				// All calls have ended after the visitor asked to record, so recording starts now,
				// at most once per sequence because canRecord is cleared.
				if (contacts != null) {
					if (contacts.allTerminated()) {

						final int bId = getCurrentOutgoingCallBellIndex();

						handler.post(new Runnable() {
							public void run() {
								outgoingCallsStatus = STATUS_RECORDING;
								Log.d("Ipdoor","startRecording #2");
								if (canRecord){
	                                canRecord = false;
									startRecording(bId);
								}                                
							}
						});
						if (call.getDirection() == CallDirection.Outgoing && callLog != null) {
							callLog.save2DB();                		

						}
					}
				}

			} else if (outgoingCallsStatus == STATUS_TERMINATE_FOR_RECALLING) { 
				// Without a call set the state goes idle at once; otherwise it waits for the last
				// call to end before going idle.
				if (contacts == null) {
					outgoingCallsStatus = STATUS_NO_CALL;
				} else if (contacts.allTerminated()) {
					final int bId = getCurrentOutgoingCallBellIndex(); 

					handler.post(new Runnable() {                    	    			    	
						public void run() {
							outgoingCallsStatus = STATUS_NO_CALL; 
							setBellToIdle(bId);   			    		    		
						}
					});

					if (call.getDirection() == CallDirection.Outgoing && callLog != null) {
						callLog.save2DB();                		
					}
				}		
			} else if (outgoingCallsStatus == STATUS_REFERED){
				// The original leg of a transfer ended, so the state returns to calling and the
				// next CallEnd is handled as unanswered.
				outgoingCallsStatus = STATUS_CALLING;      		
			} else if (outgoingCallsStatus == STATUS_NO_CALL) {					
				// An incoming call or idle end still redraws the current bell; the index is 0 when
				// no set exists, which is ignored.
				final int bId = getCurrentOutgoingCallBellIndex(); 

				handler.post(new Runnable() {
					public void run() {
						setBellToIdle(bId);
					}
				});
			}      	
		}	
	}

	/**
	 * Removes old call logs on a background thread so database work stays off the caller's thread.
	 */
	private void purgeOldCallLogs() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IpdoorCallLogs callLogs = new IpdoorCallLogs();
				callLogs.removeOldCallLogs();
			}
		}).start();
	}

	/**
	 * The init status is not checked; the language follows the device locale and the speech set is
	 * built in the background.
	 */
	@Override
	public void onInit(int status) {
		mTts.setLanguage(getResources().getConfiguration().locale);
		mTts.setOnUtteranceCompletedListener(this);
		InitSpeechTask initSpeechTask = new InitSpeechTask(this);
		initSpeechTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Waits, polling every 100 ms, until reloadSystemConfig has loaded the actuators and only then
	 * builds the speech set, holding the my monitor throughout; a dialog shows while it runs.
	 */
	private class InitSpeechTask extends DialogAsyncTask {
		int status = 0;           

		InitSpeechTask(Activity activity) {
			super();
			this.activity = activity;
			init(getString(R.string.wait), getString(R.string.initializing_text_to_speech), 0);
		}

		@Override
		protected Void doInBackground(Void... params) {

			synchronized (my) {

				while (ipdoorActuators == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						;
					}
				}

				ipdoorSpeech = IpdoorSpeech.getInstance((TargaActivity)activity);

				if (ipdoorSpeech != null) {
					if (!ipdoorSpeech.initialized) ipdoorSpeech.initialize(true);
					else ipdoorSpeech.initialize(false);
				}
			}
				
			return null;
    		}

    	@Override
    	protected void onPostExecute(Void result) {            
			terminate();
			setImmersiveMode();	// restore immersive mode
    	}
	}
	
	/**
	 * Rebuilds the speech set after an actuator change, under the same monitor as InitSpeechTask.
	 */
	private class UpdateSpeechTask extends DialogAsyncTask {
		int status = 0;

		UpdateSpeechTask(Activity act) {
			super();
			activity = act;
			init(getString(R.string.wait), getString(R.string.initializing_text_to_speech), 0);
		}

		@Override
		protected Void doInBackground(Void... params) {

			synchronized (my) {

				ipdoorSpeech = IpdoorSpeech.getInstance((TargaActivity)activity);

				if (ipdoorSpeech != null) {
					ipdoorSpeech.update();
				}
			}
				
			return null;
    		}

    	@Override
    	protected void onPostExecute(Void result) {            
			terminate();
			setImmersiveMode();	// restore immersive mode
    	}
	}

	/**
	 * The local player is muted while a message plays into a call and restored to the
	 * playback_volume preference afterwards.
	 */
	private void muteLocalPlayer() {
		IpdoorVolume.mute(0);
	}

	private void unmuteLocalPlayer() {
		IpdoorVolume.setVolumePerc(0, IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_SOUND,  "playback_volume"));
	}

	/**
	 * Dispatches on the utterance id. For CAN_REGISTER_ID an uninterrupted invitation arms a 10000
	 * ms timer that then ends all calls, or returns to idle if none is left; an interrupted one
	 * only clears the flag.
	 */
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		if (utteranceId.equals(CAN_REGISTER_ID)) {
			if (!utteranceInterrupted) {

				timerTask = new TimerTask() {  

					public void run() {            		
						handler.post(new Runnable() {    
							public void run() {        																		
								LinphoneCore lc = LinphoneManager.getLc();
								if (lc.getCallsNb()==0) {
									if (contacts != null && contacts.allTerminated()) {                				
										handler.post(new Runnable() {    	
											public void run() {
												outgoingCallsStatus = STATUS_NO_CALL;                				
												setBellToIdle(getCurrentOutgoingCallBellIndex());												
												lastStateError = false;
											}
										});    		         
									}  
								} else {
									terminateAllCalls();
								}								
							}
						});
					}  	

				};
				timer.schedule(timerTask, 10000);

			} else {
				utteranceInterrupted = false;
			}
		} else if (utteranceId.equals(MESSAGE_SYNTH_AND_PLAY_ID)) {

			// Synthesis has finished writing SPEECH_FILE, so the prepared playback is queued and
			// the next synthesis is allowed.
			dtmfHandler.syntToFileDone = true;

			if (myMsg != null) {
				playHandler.sendMessage(myMsg);				
			}
			myMsg = null;

			if (Static.isA33()) { 
				AudioManager am = IpdoorApplication.getInstance().getAM();
				am.setMode(AudioManager.MODE_NORMAL);
			}

		} else if (utteranceId.equals(MESSAGE_SYNTH_AND_RECORD_ID)) {
			// Wakes the thread waiting on the speech object's monitor for this synthesis to end.
			IpdoorSpeech ipdoorSpeech = IpdoorSpeech.getInstance();
			if (ipdoorSpeech != null) {
				synchronized(ipdoorSpeech) {
					ipdoorSpeech.notify();
				}
			}
			if (Static.isA33()) {
				AudioManager am = IpdoorApplication.getInstance().getAM();
				am.setMode(AudioManager.MODE_NORMAL);
			}
		}		
	}

	/**
	 * Playback request prepared by synthAndsendSpeech and sent only when synthesis completes.
	 */
	private Message myMsg;	

	/**
	 * Only one synthesis may be pending because all of them share SPEECH_FILE; a request made
	 * while one is pending is dropped.
	 */
	private void synthAndsendSpeech(String text, LinphoneCall call) {
		if (dtmfHandler.syntToFileDone) {
			dtmfHandler.syntToFileDone = false;
			mTts.stop();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, MESSAGE_SYNTH_AND_PLAY_ID);            	
			myMsg = Message.obtain();
			PlayParams pp = new PlayParams(PlayParams.PLAY_AUDIO_FILE, call, PlayParams.PLAY_AUDIO_FILE_START, SPEECH_FILE);
			myMsg.obj = pp;
			if (mTts != null) {
				mTts.synthesizeToFile(text, params, SPEECH_FILE);               
			}
		}
	}

	/**
	 * Plays a clip prepared by the speech set under a name; an unknown name plays nothing.
	 */
	private void sendSpeech(String name, LinphoneCall call) {		
		IpdoorSpeech ipdoorSpeech = IpdoorSpeech.getInstance();
		if (ipdoorSpeech != null) {
			String fileName = ipdoorSpeech.getFileName(name);
			if (fileName != null) {
				Message m = Message.obtain();
				PlayParams pp = new PlayParams(PlayParams.PLAY_AUDIO_FILE, call, PlayParams.PLAY_AUDIO_FILE_START, fileName);
				m.obj = pp;
				playHandler.sendMessage(m);
			}
		}
	}

	private void sendSpeechGivenFileName(String fileName, LinphoneCall call) {
		Message m = Message.obtain();
		PlayParams pp = new PlayParams(PlayParams.PLAY_AUDIO_FILE, call, PlayParams.PLAY_AUDIO_FILE_START, fileName);
		m.obj = pp;
		playHandler.sendMessage(m);
	}


	private void sendSpeechUserUnknown(LinphoneCall call) {
		sendSpeech("user_unknown",call);
	}

	private void sendSpeechIdleInfo(LinphoneCall call) {
		sendSpeech("main_menu",call);
	} 

	private void sendSpeechMessageNotDeleted(LinphoneCall call) {
		sendSpeech("no_msg_selected",call);
	}

	private void sendSpeechNoMessage(LinphoneCall call) {
		sendSpeech("no_msg_recorded",call);
	}

	/**
	 * Confirms an opened actuator by its name, or that the key does not exist, through on-the-fly
	 * synthesis.
	 */
	private void sendSpeechKey(LinphoneCall call, IpdoorActuator actuator) {
		String text;
		if (actuator != null) { 
			text = actuator.name+" "+getString(R.string.opened);			
		} else {
			text = getString(R.string.not_existing_key);
		}
		synthAndsendSpeech(text,call);
	}

	private void sendSpeechModeActuators(LinphoneCall call) {
		sendSpeech("doors_menu",call);
	} 

	/**
	 * Builds the summary text from counts, for example 3 messages with 2 new gives "there are 3
	 * messages including 2 new". The clip is regenerated only when the text changed and is joined
	 * with the menu clip into SPEECH_FILE before it plays.
	 */
	private void sendSpeechMessageInfo(IpdoorMessages messages, LinphoneCall call) {
		int n, nTot = messages.getTotNumber();
		String text = getString(R.string.messages_menu);

		n = (messages.getUnreadNumber());
		if (nTot == 0) {
			text += getString(R.string.no_messages_for) + " " + messages.userName + ".";
		} else if (nTot == 1) {
			text += getString(R.string.there_is_one_message);
			if (n > 0) text += " "+getString(R.string.nuovo_dot);
			else text += " "+getString(R.string.already_seen);
		} else {
			text += " "+getString(R.string.there_are)+" " + nTot + getString(R.string.messages);
			text += " "+getString(R.string.including)+" ";
			if (n > 1) text = text+n+" "+getString(R.string.nuovi_dot)+" ";
			else if (n == 1) text = text+" "+getString(R.string.one_new)+" ";
			else text = text +" "+getString(R.string.no_one_new) + " ";
		}

		IpdoorSpeech ipdoorSpeech = IpdoorSpeech.getInstance();
		if (ipdoorSpeech != null) {
			//add to ipdoorspeech
			com.zentaria.ipdoor.ui.IpdoorSpeech.IpdoorSpeechItem ipdoorSpeechItem = ipdoorSpeech.find("msg_details");
			if (ipdoorSpeechItem == null) {
				ipdoorSpeechItem = ipdoorSpeech.addAndCreate("msg_details", text);
			} else if (!ipdoorSpeechItem.text.equals(text)) {
				ipdoorSpeechItem.text = text;
				ipdoorSpeechItem.createWave();
			}
			//merge with menu file
			boolean fileReady = IpdoorSpeech.CombineWaveFile(ipdoorSpeechItem.getFileName(), ipdoorSpeech.getFileName("msg_menu"), SPEECH_FILE);		

			if (fileReady) sendSpeechGivenFileName(SPEECH_FILE,call);
		}
	}	

	/**
	 * Reads out whether the message is new and its day, month, hour and minute; the stored time is
	 * in seconds, so it is multiplied by 1000.
	 */
	private void sendSpeechMessageDescribe(IpdoorMessage message, LinphoneCall call) {
		//Message time
		String text = "";

		String[] month = {getString(R.string.month_1), getString(R.string.month_2), getString(R.string.month_3),
				getString(R.string.month_4), getString(R.string.month_5), getString(R.string.month_6),
				getString(R.string.month_7), getString(R.string.month_8), getString(R.string.month_9),
				getString(R.string.month_10), getString(R.string.month_11), getString(R.string.month_12)};

		text += message.status == 0 ? getString(R.string.nuovo) + " " : "";

		text += getString(R.string.message_registered_on) + " "; 

		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(((long) message.time) * 1000);

		text = text + c.get(Calendar.DAY_OF_MONTH)+" ";
		// Calendar.MONTH counts from 0, matching the array's first entry.
		text = text + month[c.get(Calendar.MONTH)] + ", ";

		text += getString(R.string.at_hours)+" " + c.get(Calendar.HOUR_OF_DAY) + " "+getString(R.string.and)+
				" " + c.get(Calendar.MINUTE)+".";

		synthAndsendSpeech(text,call);
	}	

	private void sendSpeechMessageDeleted(LinphoneCall call) {
		synthAndsendSpeech(getString(R.string.messsage_deleted),call);
	}

	/**
	 * Shows the selected badge's id and whether each of the two doors is enabled, or a no-badge
	 * line when the list is empty.
	 */
	private void showSelectedBadge() {
		if (badges.badges.size() == 0) {
			nfcText.setText(0, getString(R.string.no_badge_registered));
			nfcText.setText(1, "");
			nfcText.setText(2, "");
		} else {
			IpdoorBadge badge = badges.badges.get(badges.selected);

			nfcText.setText(0, getString(R.string.badge)+": "+badge.id);
			nfcText.setText(1, getString(R.string.door_1)+ " "+
					(badge.gate1 == 1 ? getString(R.string.enabled) : getString(R.string.disabled)));  
			nfcText.setText(2, getString(R.string.door_2)+ " "+
					(badge.gate2 == 1 ? getString(R.string.enabled) : getString(R.string.disabled)));
		}
	}

	/**
	 * Limits the length of every call. The preference in seconds becomes milliseconds, 60 giving
	 * 60000, and 0 turns it off; start cancels the previous timer, so only the latest call's timer
	 * counts.
	 */
	private class CallTimer {
		private Timer timer;

		public void start() {
			int tout = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, PREFERENCE_CALL_TIMEOUT);
			tout *= 1000;
			if(timer!=null) timer.cancel();
			if(tout!=0) {
				timer=new Timer();
				timer.schedule(new TimerTask() {
					public void run() {	
						if(handler!=null) {
							handler.post( new Runnable() {

								@Override
								public void run() {
									Log.i("Ipdoor", "CallTimer expired, terminating all calls");
									LinphoneCore lc = LinphoneManager.getLc();									
									lc.terminateAllCalls();
								}
							});
							// Five seconds after ending all calls, a preview still shown throws on
							// the main thread, which ends the process unless caught.
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									if (previewLayout.isShown()) {
										throw new RuntimeException("Still in calling status after CallTimer terminated all calls");	
									}
								}
							}, 5000);
						}
					}                    
				}, tout);	

			}
		}

		private void stop() {
			if(timer != null) {
				timer.cancel();
			}
			timer=null;
		}
	}

    /**
     * Percent becomes the 0 to 1 window brightness; on Easy the scale is inverted, so 80 gives
     * 0.2.
     */
    private void setDisplayLumPercent(int perc) {
    	 LayoutParams layout = getWindow().getAttributes();
    	 // brightness is inverted on Easy
    	 if (Static.isEasy()) {
    		 layout.screenBrightness = (100 - perc) / 100f;
    	 } else {
    		 layout.screenBrightness = perc / 100f;
    	 }
         getWindow().setAttributes(layout);
    }    

    /**
     * On connect the service's video view moves into this layout, the service is stored for the
     * app, and streaming starts when enable_rtsp is set; on disconnect this is undone.
     */
    protected ServiceConnection mServerConn = new ServiceConnection() {
        private StreamingService mStreamingServiceBinder;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
                mStreamingServiceBinder = ((StreamingService.LocalBinder)binder).getService();

                // remove the video-view from the previous parent because we want to reuse it
                FrameLayout v = (FrameLayout) findViewById(R.id.targa_streaming_server);
                // Removing before adding keeps the same view from being added twice to this
                // layout.
                v.removeView(mStreamingServiceBinder.getSurfaceView());
                //Add the video-view to this activity
                v.addView(mStreamingServiceBinder.getSurfaceView());
				
                IpdoorApplication.getInstance().setStreamingService( mStreamingServiceBinder );
                IpdoorStreaming.configure();
								
                //check if enabled from pref
                if(IpdoorPreferences.Pref.
                		getBoolean(PREFERENCE_GROUP_IPDOOR, "enable_rtsp") ) {
                	
					mStreamingServiceBinder.startStreaming();                    	
                }                
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
                mStreamingServiceBinder.stopStreaming();
                // remove the video-view from the previous parent because we want to reuse it
                FrameLayout v = (FrameLayout) findViewById(R.id.targa_streaming_server);
                v.removeView(mStreamingServiceBinder.getSurfaceView());
                
                IpdoorApplication.getInstance().setStreamingService( null );
        }
    };

	/**
	 * Does nothing with a toast when the hardware is not ready. force turns the lights on unless
	 * leds_status is set; without force the lights follow leds_status.
	 */
	private void setLightBehaviour(boolean force) {
		HardwareManager hardwareManager = HardwareManager.getInstance();
		
		if (hardwareManager == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(my, getString(R.string.peer_not_initialized), Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		boolean lightIgnoresProxSensor = IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER, "leds_status");
		if (force && lightIgnoresProxSensor) {
			return;
		}
		if (force) {
			hardwareManager.setLightBehaviour(true);
		} else {
			hardwareManager.setLightBehaviour(lightIgnoresProxSensor);
		}
	}	
	
	// The visitor's picture for the call log: the preview once it shows.
	private void snapshotToCallLog(final IpdoorCallLog log) {
		// Waits 500 ms for the preview to show. The bitmap is at least 1x1 so a view not yet laid
		// out does not make createBitmap fail.
		if (log == null)
			return;
		handler.postDelayed(new Runnable() {
			public void run() {
				final Bitmap bitmap = Bitmap.createBitmap(Math.max(preview.getWidth(), 1), Math.max(preview.getHeight(), 1), Bitmap.Config.ARGB_8888);
				// A TextureView copies synchronously; otherwise PixelCopy delivers the result on
				// handler, and only a successful copy reaches the log.
				if (preview instanceof TextureView) {
					((TextureView) preview).getBitmap(bitmap);
					log.setImageData(jpeg(bitmap));
				} else {
					try {
						PixelCopy.request((SurfaceView) preview, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
							public void onPixelCopyFinished(int result) {
								if (result == PixelCopy.SUCCESS)
									log.setImageData(jpeg(bitmap));
							}
						}, handler);
					} catch (IllegalArgumentException e) {
						Log.w("Ipdoor", "no picture for the call log: " + e.getMessage());
					}
				}
			}
		}, 500);
	}

	/**
	 * JPEG at quality 80 into memory; the caller owns the stream.
	 */
	private static ByteArrayOutputStream jpeg(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out;
	}

    /**
     * A logo file in the files directory replaces the built-in picture, logo2 while video shows
     * and logo1 while it is hidden.
     */
    public void showPreview(boolean dispVideo) {
		if (dispVideo) {
	        previewLayout.setVisibility(View.VISIBLE);
	        File img = new File(my.getFilesDir().getAbsolutePath() + "/" + "img/logo2.png");
	        if (img.exists()) {
	        	roboLayout.setBackgroundDrawable(Drawable.createFromPath(img.getAbsolutePath()));
	        } else {
	        	roboLayout.setBackgroundDrawable(my.getResources().getDrawable(R.drawable.robo_1));	
	        }
		} else {
	        previewLayout.setVisibility(View.GONE);
			File img = new File(my.getFilesDir().getAbsolutePath() + "/" + "img/logo1.png");
	        if (img.exists()) {
	        	roboLayout.setBackgroundDrawable(Drawable.createFromPath(img.getAbsolutePath()));
	        } else {
	        	roboLayout.setBackgroundDrawable(my.getResources().getDrawable(R.drawable.robo));	
	        }
		}
	}	
    
	/**
	 * A passing voice-data check builds a new engine; otherwise the engine's data installer is
	 * opened.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//TTS
        if (requestCode == MY_DATA_CHECK_CODE) {
        	if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
        		mTts = new TextToSpeech(this, this);	
        		ttsProgressDialog.cancel(); //hide progress dialog
        	}
        	else {
        		Intent installIntent = new Intent();
        		installIntent.setAction(
        				TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        		startActivity(installIntent);
        	}
        }
     
	}
	
    /**
     * Local Ipdoor panels get send-only video and other local devices get two-way video only when
     * ALWAYS_DUPLEX is set. Remote Ipdoor panels are send-only only when
     * VIDEO_SEND_ONLY_FOR_EXTERNAL is set, and other remote devices always get two-way video.
     */
    private boolean videoSendOnly(boolean isLocal, boolean isIpdoorDevice) {
    	boolean sendOnly = true;
    	
    	if( isLocal ) {
    		if( isIpdoorDevice ) 
    			sendOnly = true;
    		else
    			sendOnly = IpdoorPreferences.Pref.getBoolean( PREFERENCE_GROUP_IPDOOR_BANDWIDTH, ALWAYS_DUPLEX_VIDEO_FOR_NON_IPDOOR ) ? false : true;
    	} else {
    		if( isIpdoorDevice ) 
    			sendOnly =  IpdoorPreferences.Pref.getBoolean( PREFERENCE_GROUP_IPDOOR_BANDWIDTH, VIDEO_SEND_ONLY_FOR_EXTERNAL_DEVICES ) ? true: false;
    		else 
    			sendOnly = false; // send and receive video for external device that are not ipdoors in all cases
    	}
		return sendOnly;
    			
    }
    
	/**
	 * The preview appears only when the build supports video and the current bandwidth profile
	 * allows it.
	 */
	private boolean enablePreviewUI() {
		return Version.isVideoCapable() && BandwidthManager.getInstance().isVideoPossible();
	}    
    
    /**
     * With label-as-name off, the primary contact and every proxy identity with one "<" go back to
     * this device's own display name, undoing the bell label set when dialing.
     */
    private void restoreDefaultDisplayName() {
    	boolean labelDisplayName =IpdoorPreferences.Pref.getBoolean(PREFERENCE_GROUP_IPDOOR, ENABLE_LABEL_AS_DISPLAY_NAME);
    	  	
		if (!labelDisplayName) {
			LinphoneCore mLc = LinphoneManager.getLc();						

			mLc.setPrimaryContact(mySelf.displayName + " <sip:" + 
					mySelf.userName + "@" + 
					mySelf.getAddress() + ">");

			for (LinphoneProxyConfig proxy : mLc.getProxyConfigList()) {
				if (proxy == null) continue;
				try {
					String old = proxy.getIdentity();
					if (old!=null) {
						String[] splitted = old.split("<");
						if (splitted.length == 2) {
							proxy.setIdentity(mySelf.displayName + "<" + splitted[1]);
						}
					}
				} catch (LinphoneCoreException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    @SuppressLint("InlinedApi")
    private void setImmersiveMode() {    		
    	// The immersive flags exist only from API level 19, so older systems keep the bars.
    	if ( Build.VERSION.SDK_INT >= 19 ) {
    		getWindow().getDecorView().setSystemUiVisibility( 
    				View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
    				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
    				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
    				| View.SYSTEM_UI_FLAG_FULLSCREEN
    				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
    				| View.SYSTEM_UI_FLAG_IMMERSIVE );
    	}
	}

    /**
     * Only the master device broadcasts the proxy start command.
     */
    public void refreshIpdoorProxy() {
		IpdoorDevice me=IpdoorDevices.getMySelf();
		if ((me!=null)&&(me.isMaster==1)) {
			Intent i=new Intent("com.ipdoor.proxy");
			i.putExtra("command", "start");
			sendBroadcast(i);
		}
    }

	/**
	 * On Easy hardware, key releases are also passed to the Easy hardware manager before normal
	 * handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (Static.isEasy() && EasyHardwareManager.getInstance() != null) {
			EasyHardwareManager.getInstance().inputEvent(keyCode);
		}
		return super.onKeyUp(keyCode, event);
	}

    private class TargaHardwareEventListener extends HardwareEventListener {
		
		/**
		 * Hardware indexes are 0-based, so + 1 gives the bell. In NFC mode a hold of 500 ms counts
		 * as a long press and rotates the layout; releasing earlier cancels the timer and performs
		 * the short action.
		 */
		@Override
		public void onBellButtonPressed(final int buttonIndex, final boolean isPressed) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						bellBtn[buttonIndex].setPressed(isPressed);
						if (isPressed) {
							if (mode == MODE_NFC) {
								if (bellBtnTimer != null) {
									bellBtnTimer.cancel();	
								}
								bellBtnTimer = new Timer();
								bellBtnTimer.schedule(new TimerTask() {					
									public void run() {
										bellBtnTimer = null;
										buttonLongPressedNFC(buttonIndex + 1);						
									}
								}, 500);									
							} else {
								buttonPressed(buttonIndex + 1);	
							} 
						} else {
							if (mode == MODE_NFC) {
								if (bellBtnTimer != null) { //if still running (short press)
									bellBtnTimer.cancel();
									bellBtnTimer = null;
									buttonPressed(buttonIndex + 1);
								}	            				            				
							}		
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}	
			} );
		}

		@Override
		public void onProximitySensorChanged(final int status) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
	                Log.d("Ipdoor", "Prox sensor "+status);
	                if (status == 1) {
	                	proxSensorPresence = true;
	                } else { 
	                	proxSensorPresence = false;
	                }
	                // Presence is recorded even while paused; brightness, post-its and presence
	                // recording change only while the screen is active.
	                if (activityPaused) {
	                	Log.d("Ipdoor", "[Debug prox sensor] activity is paused");
	                } else {
		                if (status == 1) {
		                	Log.d("Ipdoor", "[Debug prox sensor] set screen brightness to max");
		    				int displayLumPercent = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, DISPLAY_MAX);
		    				setDisplayLumPercent(displayLumPercent);
		                	if (LinphoneManager.getLc().getCallsNb()==0) {
		                		enablePostits();
		                	}
							proxRecorder.proxStart();                	
							
		                	
		                } else {
		                	// On leaving, the screen dims and post-its hide only when no call
		                	// exists and the last call did not fail.
		                	proxSensorPresence = false;
		                	if (LinphoneManager.getLc().getCallsNb()==0 && !lastStateError) {
		                		Log.d("Ipdoor", "[Debug prox sensor] set screen brightness to min");
								int displayLumPercent = IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, DISPLAY_MIN);
								setDisplayLumPercent(displayLumPercent);                		
		                		disablePostits();
		                	}
							proxRecorder.proxEnd();
		                }
	                }
	                
				}
			} );
		}

		@Override
		public void onInputActivated(final int inputIndex, final boolean isActivated) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (inputIndex == 2) {
						try {
							int pref = IpdoorPreferences.Pref.getInteger(
		            				IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER, "input_alarm_condition");
							// input_alarm_condition 1 means the alarm is active when the input is
							// activated; 0 means when it is released.
							boolean prefBool = (pref == 1) ? true : false; // Active high/low
					        
							boolean alarmIn2Status = (isActivated == prefBool) ? true : false;
							
							int bellToCall = IpdoorPreferences.Pref.getInteger(
		        					IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, BELL_CALLED_ON_INPUT_2_ACTIVATION);
							
		        	        // Input 2 rings the configured bell only when a bell is set and no
		        	        // call is active in either direction.
		        	        boolean canCall = (bellToCall != 0 && alarmIn2Status
		        	        		&& incomingCalls.current() == null
		        					&& outgoingCallsStatus == STATUS_NO_CALL
		        					&& LinphoneManager.getLc().getCallsNb() == 0) ? true : false;
						
		        	        if (canCall) { 
		        	        	Log.i("Ipdoor", "Starting a call on bell "+bellToCall+" because input 2 was activated");
		        	        	buttonPressed(bellToCall);
		        	        }
						} catch (Exception e) {
							e.printStackTrace();
						}
											
						// With no bell configured, the event goes to every monitor: non-Ipdoor
						// ones receive input index and state, Ipdoor ones a plain notification.
						if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, BELL_CALLED_ON_INPUT_2_ACTIVATION) == 0) {											
							IpdoorDevices monitors = new IpdoorDevices();
							monitors.getFromDB(2);											
							for (IpdoorDevice monitor: monitors.devices) {
								if (!monitor.isIpdoorDevice()) { 				// relay NA:inputIndex:TRUE to other devices
									String notify="NA:"+inputIndex+":"+isActivated;
									NotificationSender sender = new NotificationSender(monitor.getAddress(), notify);
									sender.send();	
								} else {										// play NA to ipdoor monitors
									NotificationSender sender = new NotificationSender(monitor.getAddress(), "NA");
									sender.send();
								}
							}	
						}
					}
	    		}
			} );
		}

		/**
		 * The master badge enters badge editing with the default layout, then loads badges and
		 * shows the first.
		 */
		@Override
		public void onNfcMasterBadgeDiscovered() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {					
					if (mode != MODE_NFC) {
						setModeNFC(0, true);							
						badges.getFromDB(false);    
						showSelectedBadge();
					}
				}
			});			
		}

		@Override
		public void onNfcSlaveBadgeDiscovered(final String payload) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// A known badge becomes the selection; a new one is added to the list.
					int idx = badges.find(payload);
					if (idx != -1) {
						badges.selected = idx;
					} else {
						//flag to remove duplicate empty card
						if (payload.equals("00000000000000000000000000000000")) return;
						badges.add(payload);						
					}           
					showSelectedBadge();					
				}
			});
		}

		@Override
		public void onNfcMasterRegistrationDone() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					updateNfcMasterConfUi(false);				
				}
			});
		}
	}
    
    /**
     * Presence recording: when someone is sensed and the panel is idle, it records on bell 0.
     * Bells pressed meanwhile are collected, and when the person leaves the recording is copied to
     * each collected bell and the bell-0 message removed.
     */
    private class ProxRecorder {
    	int status = PROX_REC_IDLE;
    	final static int PROX_REC_IDLE = 0;
    	final static int PROX_REC_BUSY = 1;
    	
    	/**
    	 * Bells pressed during one presence, each added once; answered marks a bell whose call was
    	 * answered.
    	 */
    	class BellsStatus {
    		class BellStatus {
    			BellStatus( int index, boolean answered) {
    				this.index = index;
    				this.answered = answered;
    			}
    			int index;
    			boolean answered;
    		};
    		ArrayList <BellStatus> items = new ArrayList<BellStatus>();
    		
    		void clear() {
    			items.clear();
    		}
    		
    		BellStatus find(int index) {
    			for(BellStatus bell: items) {
    				if(bell.index==index) {
    					return bell;
    				}
    			}
    			return null;
    		}
    		
    		int findPosition(int index) {
    			int position = 0;
    			for(BellStatus bell: items) {
    				if(bell.index==index) {
    					return position;
    				}
    				position++;
    			}
    			return -1;
    		}
    		
    		void add(int index) {
    			BellStatus bell = find(index);
    			if(bell == null) {
    				items.add(new BellStatus(index, false ));
    			}
    		}
    		
    		void remove(int index) {
    			int position = findPosition(index);
    			if(position>=0) {
    				items.remove(position);
    			}
    		}
    		
    		void setAnswered(int index) {
    			BellStatus bell = find(index);
    			if(bell != null) {
    				bell.answered = true;
    			}
    		}
    	};
    	BellsStatus bellsStatus = new BellsStatus();


    	/**
    	 * Needs the message store from reloadSystemConfig as well as the proximity_record
    	 * preference.
    	 */
    	boolean isEnabled() {
    		if( (allTargaMessages != null ) 
    			&& (IpdoorPreferences.Pref.getInteger(PREFERENCE_GROUP_IPDOOR, PREFERENCE_PROXIMITY_RECORD) != 0) ) {
    			return true;
    		} else 
    			return false;
    	}
    	
    	boolean recordAnsweredCalls() {
    		boolean enabled = IpdoorPreferences.Pref.getInteger(
    				IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, PREFERENCE_RECORD_ANSWERED_CALLS) != 0;    		
    		return enabled;	
    	}
    	    	
    	void proxStart() {
    		if(isEnabled()) {
    			Log.d("Ipdoor", "proxStart");
    			// Starts only with no call, no recording in progress and idle outgoing state.
    			if( LinphoneManager.getLc().getCallsNb()<=0 
	        		&& status != PROX_REC_BUSY 
					&& outgoingCallsStatus == STATUS_NO_CALL )
				{
					status = PROX_REC_BUSY;
			        bellsStatus.clear();
					startRecording( 0 ); 
				}
    		}
    	}
    	
    	void proxEnd() {
    		if(isEnabled()) {
    			Log.d("Ipdoor", "proxEnd");
    			stopRecording();
    			proxClose();
    			status = PROX_REC_IDLE;
    		}   		
    	}
    		 
    	/**
    	 * Copies the last recording to each collected bell with its answered flag, then deletes
    	 * the presence entry, passing whether no bell was collected.
    	 */
    	void proxClose() {
    		if(isEnabled()) {
    			for (BellsStatus.BellStatus bellStatus: bellsStatus.items) {
					allTargaMessages.cloneMessageToBell(recordingParameters.recordingTime,
        					bellStatus.index, bellStatus.answered);
					IpdoorMessages.notifyNewMessage(bellStatus.index);
    			
    			}
				allTargaMessages.deleteProxFromDB(my, bellsStatus.items.size() == 0);
    			
    			bellsStatus.clear();
				
    		}    	
    	}
    	
    	void bellBtnPressed(int id) {
    		if( isEnabled() 
    	    		&& status == PROX_REC_BUSY ) {
    	    	bellsStatus.add(id);
    		}
    	}
    	
		/**
		 * A bell where the visitor left a message drops out, since it has its own recording.
		 */
		void bellBtnStartRecPressed(int bellId ) {
			if(isEnabled()) {
				bellsStatus.remove(bellId);
			}
		}
		
		/**
		 * An answered bell keeps the copy only when answered calls are to be recorded; otherwise
		 * it drops out.
		 */
		void callConnected(int bellId) {
			if(isEnabled()) {
				if( recordAnsweredCalls() ) {
					bellsStatus.setAnswered(bellId);
				} else {
					bellsStatus.remove(bellId);
				}
    		}
		}

    };
	
	/**
	 * When someone arrives, each bell shows its post-its and speaks those of type 4.
	 */
	private void enablePostits() {
		for (int i=1; i<=4; i++) {
			showPostitForBell(i);
			playPostitForBell(i, 4);
		}		
	}

	/**
	 * Speaks the post-its of a bell whose type has any bit of the mask. Items with bit 0x10
	 * announce their sender once per run of the same sender: senders 7, 7, 9 give the announcement
	 * before the first and the third. Only an announcement for the list's first item flushes the
	 * speech queue.
	 */
	private void playPostitForBell(int bell, int type) {
		if (Static.isA33()) { 
			AudioManager am = IpdoorApplication.getInstance().getAM();
			am.setMode(AudioManager.MODE_RINGTONE);
		}
		IpdoorPostits postits = new IpdoorPostits();
		postits.getFromDBForBell(bell);
		if (mTts != null) {
			int i = 0;
			int contactId = -1;
			for (IpdoorPostits.IpdoorPostit item: postits.items) {
				if ((item.type & type) != 0) {
					//Play name of the message sender contact
					if (((item.type & 0x10) != 0) && item.contact != contactId) {
						contactId = item.contact;
		        		mTts.speak(getString(R.string.message_from) + " "
                            + IpdoorDevices.getByIndex(contactId).displayName + ".",
                            i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
					}
					mTts.speak(item.message, TextToSpeech.QUEUE_ADD, null);
				}
				i++;
			}
		}	
	}

	/**
	 * Only when idle; the text joins every post-it with bit 1 set.
	 */
	private void showPostitForBell(int bell) {
		if (outgoingCallsStatus == STATUS_NO_CALL) {
			IpdoorPostits postits = new IpdoorPostits();
			postits.getFromDBForBell(bell);
			String msg = "";
			for (IpdoorPostits.IpdoorPostit item: postits.items) {
				if ((item.type & 1) != 0) {
					msg += item.message;
				}
			}
			postit[bell - 1].setText(msg);
			postit[bell - 1].setVisibility(View.VISIBLE);
			postit[bell - 1].setSelected(true);
		}
	}	
	
}
