package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.widget.DrawerLayout;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.calllog.CallLogAdapter;
import com.zentaria.ipdoor.calllog.IpdoorCallLog;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.services.ConnectivityChecker;
import com.zentaria.ipdoor.services.RebootScheduler;
import com.zentaria.ipdoor.services.RemoteSipUpdater;
import com.zenlador.streamingserver.StreamingService;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.Log;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.gesture.GestureLibraries;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;
import com.zentaria.ipdoor.calllog.GetCallLogsTask;
import com.zentaria.ipdoor.hardware.CameraHelper;
import com.zentaria.ipdoor.services.AudioWatchdog;
import com.zentaria.ipdoor.services.IpdoorHttpClient;
import com.zentaria.ipdoor.services.PeriodicRebooter;
import com.zentaria.ipdoor.utils.UiUtils;
import com.zentaria.ipdoor.utils.Utils;
import java.io.File;
import java.util.ArrayList;
import org.linphone.BandwidthManager;
import org.linphone.core.LinphoneCore;
import android.content.ContentValues;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.view.Gravity;
import com.zentaria.ipdoor.services.IpdoorServer;
import com.zentaria.ipdoor.services.NtpClient;
import com.zenlador.streamingserver.StreamingServer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.linphone.LinphoneService;
import org.linphone.NetworkManager;
import org.linphone.core.LinphoneCoreException;
import com.zentaria.ipdoor.services.DeviceLocator;
import java.text.DecimalFormat;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.widget.NumberPicker;
import android.gesture.Gesture;
import com.zentaria.ipdoor.calllog.IpdoorCallLogs;
import com.zentaria.ipdoor.utils.IpdoorLog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import org.linphone.core.CallDirection;
import java.io.BufferedWriter;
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
import android.view.ViewTreeObserver;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class MonitorActivity extends Activity implements 
LinphoneSimpleListener.LinphoneOnIpdoorListener, 
GestureOverlayView.OnGesturePerformedListener,
LinphoneSimpleListener.LinphoneOnCallStateChangedListener {

    /**
     * Intent extra checked at the end of onCreate; together with the start_in_background
     * preference it sends the task to the background right after launch. onCreate reads the same
     * key as a literal, so both spellings must change together.
     */
    public static final String EXTRA_STARTED_FROM_LAUNCHER_ACTIVITY = "com.zentaria.ipdoor.STARTED_FROM_LAUNCHER_ACTIVITY";
    /**
     * Preference key read as a literal at the end of onCreate; these constants and the literals
     * used elsewhere have to stay identical.
     */
    public static final String START_IN_BACKGROUND = "start_in_background";
    /**
     * Preference key read in oneCallLess; when its integer value is 1 a fixed monitor finishes the
     * activity after an incoming-call session ends.
     */
    public static final String RETURN_BACKGROUND_CALL_FINISHED = "return_backgroud_call_finished";
    /**
     * Preference key read in onResume; the mirror button is shown only when this is true and the
     * device is not a mobile monitor.
     */
    public static final String ENABLE_MIRROR_BUTTON = "enable_mirror_button";
    /**
     * File name under external storage; the screen-saver thread switches to video mode when this
     * file exists, and setScreenSaverVisibility plays it.
     */
    public static final String SCREEN_SAVER_PATH = "screen_saver_video.mp4";
    public static final String SUPERVISOR_IP = "supervisor_ip";
    public static final String SUPERVISOR_PORT = "supervisor_port";
    /**
     * Preference key holding the package of the camera app launched by the external camera button;
     * seeded in onCreate and changed in externalCamAppDialog.
     */
    public static final String DEFAULT_EXTERNAL_CAM_APP = "default_external_cam_app";
    /**
     * Preference key for do-not-disturb; while true handleIncomingCall ends every incoming call at
     * once.
     */
    public static final String DO_NOT_DISTURB = "do_not_disturb";
    public static final String MOBILE_START_ON_BOOTCOMPLETE = "mobile_start_on_bootcomplete";
    /**
     * Preference key read in connectedCall; value 1 turns the speakerphone on when a call connects
     * on application subtype 2.
     */
    public static final String MOBILE_ANSWER_ON_SPEAKERPHONE = "mobile_answer_on_speakerphone";
    /**
     * Preference key holding 0 or 1; setStoredMic drives hardware output 3 from it and
     * setSwitchMic flips it.
     */
    public static final String HERA_OUT3_STATE = "hera_out3_state";
    /**
     * Relative path under external storage of an optional logo; onCreate uses it as the video
     * frame background on mobile monitors.
     */
    public static final String LOGO_MONITOR = "ipdoor/logo3.png";
    
    /**
     * Package names of the two external camera apps; onCreate and externalCamAppDialog spell the
     * same strings as literals.
     */
    private static final String ONVIFER_APP = "net.biyee.onvifer";
    private static final String SMARTDOMO_APP = "bigadevs.smartdomo";
    private static final String IPDOOR_CAM_APP = "com.zentaria.cams";
    private static final boolean CONSERVATIVE_CALL_SWITCH = true;
    
    /**
     * True from the end of onResume's locked block until the start of onPause, so other code can
     * tell whether this screen is in the foreground.
     */
    public static boolean launched = false;
    
    /**
     * Frame that holds the local camera preview surface; shown during calls and hidden when idle
     * or while an outgoing call is still ringing.
     */
    FrameLayout previewLayout;
    /**
     * MJPEG URL of the device being called or calling; set by doOutgoingCall and IncomingCallTask
     * and cleared in oneCallLess, and outgoingInitCall and IncomingCallTask show it on the surface
     * cover when not empty.
     */
    private String previewUri;
    /**
     * Set when the activity is opened for an incoming call; oneCallLess finishes the activity once
     * the last call ends, then clears it so this happens once.
     */
    private boolean finishWhenCallEnd;
    
    /**
     * Colour theme 1 to 5 that picks backgrounds, dialog styles and the themed activity classes to
     * launch; mobile monitors always use 5, and onResume restarts the screen when the stored theme
     * no longer matches.
     */
    int theme;
    int volume;
    /**
     * Alias of this, used by anonymous listeners and tasks that need the activity as a Context or
     * Activity.
     */
    Activity my;
    OrientationEventListener orientationListener;
    
    /**
     * Drawer titles and icons are parallel arrays: item pos shows mobileMenu[pos] with
     * mobileMenuResId[pos], and the drawer click switches on the icon id, so both arrays must keep
     * the same order.
     */
    String[] mobileMenu;
    int[] mobileMenuResId;

    DrawerLayout drawer;
    ScrollView monitorRight;
    RelativeLayout leftLayout;
    RelativeLayout callButtons;
    ImageButton handsfreeBtn;
    ImageButton expandBtn;
    ImageButton terminateImageBtn;
    ImageButton answerImageBtn;
    ImageButton rejectImageBtn;
    Button levelBtn;
    Button rejectBtn;
    Button heldBtn;
    Button answerBtn;
    Button terminateBtn;
    Button callingBtn;
    Button muteRemoteBtn;
    Button muteLocalBtn;
    Button lightBtn;
    Button mirrorBtn;
    SurfaceView videoView;
    SurfaceView preview;
    FrameLayout screenSaver;
    TextView screenSaverTime;
    TextView screenSaverDate;
    LinearLayout screenSaverTextual;
    TextView screenSaverTemp;
    /**
     * Worker thread that shows the screen saver after the idle timeout, dims the screen in steps
     * and feeds the clock; reset on resume and stopped in onDestroy.
     */
    IpdoorScreenSaverTask screenSaverTask;
    ListView navList;
    Button disableVideoBtn;
    Button targaBtn;
    Button httpServer1Btn;
    Button messagesBtn;
    Button callLogBtn;
    Button externalHomeAutomationBtn;
    Button externalCamsBtn;
    Button intercom1Btn;
    Button cam1Btn;
    Button key1Btn;
    Button dimensionCheckerFakeButton;
    ImageButton doNotDisturbBtn;
    ImageButton alarmsGlobalBtn;
    ImageButton messagesGlobalBtn2;
    LinearLayout buttonsLayout;
    LinearLayout callLogLayout;
    ImageButton configBtn;
    ListView callLogList;
    Button callLogExitBtn;
    /**
     * Backing list shared with callLogAdapter; updateCallLog refills this same object so the
     * adapter sees the new rows.
     */
    List<IpdoorCallLog> callLogs;
    LinearLayout messagesLayout;
    Button messagesLiveBtn;
    ListView messageList;
    Button messagesCloseBtn;
    Button messagesClose1Btn;
    ImageButton messagesGlobalBtn;
    ImageButton micBtn;
    
    Button key2Btn;
    Button key3Btn;
    Button key4Btn;
    Button intercom2Btn;
    Button intercom3Btn;
    Button cam2Btn;
    Button cam3Btn;
    Button httpServer2Btn;
    Button httpServer3Btn;

    /**
     * Rendering surface reported by the video window listener; non-null means the GL surface
     * exists, which InstallAutoLauncher waits for and onResume/onPause use to resume or pause it.
     */
    private SurfaceView mVideoViewReady = null;
    /**
     * Preview surface reported by the video window listener; onRestart and checkIfVideoWindowSet
     * hand it back to the Linphone core.
     */
    private SurfaceView mVideoCaptureViewReady;
    /**
     * Binds the remote video and local preview surfaces to the Linphone core; onStop, onPause,
     * onRestart and checkIfVideoWindowSet lock on it while swapping windows.
     */
    AndroidVideoWindowImpl androidVideoWindowImpl;
    /**
     * Counts failed calls per target; the Error branch of onCallStateChanged reboots a locked
     * fixed monitor after three failures to the last called target.
     */
    private CallFailedCounter cfc;
    /**
     * Overlay frame that plays an MJPEG stream above the call video, used for camera buttons and
     * for previews of the called device.
     */
    private MonitorSurfaceCover monitorSurfaceCover;
    
    LinearLayout container;
    FrameLayout monitorFrame;
    FrameLayout monitorDisplay;
    
    /**
     * Ends all calls after the configured call timeout; started when a call connects and stopped
     * when no calls remain.
     */
    CallTimer callTimer;
    /**
     * All devices from the database, rebuilt in reloadSystemConfig; used to match remote SIP user
     * names to known devices.
     */
    IpdoorDevices devices;
    IpdoorDevices myHTTPServers;
    IpdoorDevices monitorDevices;
    IpdoorDevices myIntercom;
    /**
     * Camera devices assigned to the three camera buttons; rebuilt by refreshCams.
     */
    IpdoorDevices myCams;
    /**
     * Door units served by this monitor, filled by refreshTarga from mySelf.id; the door-unit
     * dialog and the idle info tasks read it.
     */
    IpdoorDevices myTarga;
    /**
     * Keys of the door unit last passed to refreshKeys; the mobile key prompt reads names from it
     * by zero-based button index.
     */
    IpdoorKeys myKeys;
    IpdoorRingsConfig myRings;
    IpdoorDevices targaDevices;
    /**
     * This monitor's own device, found by reloadSystemConfig; many methods read mySelf.userName or
     * mySelf.id, so they depend on reloadSystemConfig having found it.
     */
    IpdoorDevice mySelf = null;
    /**
     * Live call descriptor, recreated in reloadSystemConfig; onCallStateChanged returns early
     * while it is null and refreshes it on every event.
     */
    IpdoorCalls myCall = null;
    /**
     * Latest alarm list from updateAlarmInfo; while it holds entries the screen saver is not
     * shown.
     */
    IpdoorAlarms alarms = null;
    IpdoorMessagesInfo messagesInfo;

    /**
     * Default SIP proxy, reloaded only when the proxy configuration changes; NotifyInputAlarmTask
     * sends its userName, or "null" when there is none.
     */
    IpdoorProxies.IpdoorProxy defaultProxy = null;
    IpdoorProxies proxies = null;
    
    /**
     * Adapter of the held-calls dialog, non-null only while that dialog is open;
     * onCallStateChanged refreshes it or dismisses the dialog when no held calls remain.
     */
    CallHeldAdapter callHeldAdapter = null;
    MessageAdapter messageAdapter;
    CallLogAdapter callLogAdapter;

    /**
     * Id of the chosen door unit, -1 when there is none; persisted to the contact row through
     * saveSelectedTargaToDB.
     */
    int selectedTargaId = -1;
    IpdoorDevice selectedTarga = null;

    /**
     * True when the message list is in in-call mode, where rows are opened and deleted by DTMF
     * commands; false when the list came from the global message task and rows are opened by
     * calling the device.
     */
    boolean messagesInCall;
    /**
     * Current speakerphone state as set by setHandsFree; the handsfree button toggles it.
     */
    boolean handsfree;
    
    /**
     * UI-thread handler used to move call events, timer callbacks and delayed work onto the main
     * thread.
     */
    Handler handler;
    /**
     * Second UI-thread handler, created near the end of onCreate; the hardware listener, mirror
     * toast and mic switch post to it.
     */
    private Handler mHandler;
    /**
     * Screen wake lock that is not reference counted, so one release frees it however often it was
     * acquired.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Player for the ring sound of the outdoor ring button input; released in onDestroy.
     */
    MediaPlayer mp;

    /**
     * Timer that reopens this screen ten minutes after leaving it on Static.isMonitorHera()
     * devices; onResume cancels it.
     */
    private Timer returnToMainActivityTimer;
    /**
     * Single ring timer: either rejects the ringing call after the ring timeout or answers it
     * after the auto-answer delay; answer, reject, terminate and forward all cancel it first.
     */
    Timer autoAnswerTimer = null;

    /**
     * Last created instance, cleared in onDestroy; other classes reach the screen through
     * getInstance.
     */
    static MonitorActivity instance = null;

    public boolean isActive = false;
    /**
     * Incoming call handed over through Static.call when the activity is opened for an incoming
     * call; onResume schedules its handling and clears it.
     */
    LinphoneCall pendingIncomingCall = null;
    /**
     * True while the screen-saver video plays, so start and stop run only once per show and hide.
     */
    private boolean isVideoPlaying = false;

    /**
     * Holds the action any gesture or tap on the screen saver triggers: answering while ringing,
     * ending the call while connected or dialing, nothing when idle.
     */
    GestureHandler gestureHandler;
    /**
     * Gesture library loaded from a raw resource; only whether it loads is checked, and a failure
     * finishes the activity.
     */
    private GestureLibrary gestureLib;

    /**
     * Hardware input listener, registered in onStart and removed in onStop.
     */
    private HardwareManager.HardwareEventListener hardwareEventListener;
    /**
     * Created in onCreate and started in onResume; a previous instance is stopped before a new one
     * replaces it.
     */
    private ConnectivityChecker connectivityChecker;
    private RebootScheduler rebootScheduler;
    private RemoteSipUpdater remoteSipUpdater;
    /**
     * One-thread scheduler created in each onResume and shut down in onPause, refreshing selected
     * door-unit info every 600 seconds while idle.
     */
    ScheduledExecutorService refreshTargaInfoExecutor;
    /**
     * Shared SIP message handler passed to the tasks that read messages over SIP; destroyed in
     * onDestroy.
     */
    SipMessageHandler sipMessageListener;
    
    /**
     * Set when onResume finishes the activity because the theme changed; onDestroy then relaunches
     * the screen with the new themed class.
     */
    boolean changeTheme = false;

    /**
     * Returns the last created activity, or null once it is destroyed or before the first
     * onCreate.
     */
    public static MonitorActivity getInstance () {
        return instance;
    }

    /**
     * Holder for the one action a gesture triggers; see gestureHandler.
     */
    class GestureHandler {

        Runnable runnable = null;

    }

    /**
     * Receives handset hook events on mobile monitors: lifting answers a ringing call and hanging
     * up ends a live one. Only registered between onResume and onPause.
     */
    private class HookReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Bundle.getBoolean returns false for a missing key, so an event without the extra
            // takes the hang-up branch; the extras bundle itself must be present.
            boolean hookOff = intent.getExtras().getBoolean("hookoff");
            if (hookOff) {
                // Button visibility stands in for call state here: the answer and calling controls
                // are visible only while IncomingCallTask shows a ringing call.
                if (answerBtn.getVisibility() == View.VISIBLE || callingBtn.getVisibility() == View.VISIBLE || answerImageBtn.getVisibility() == View.VISIBLE) {
                    doAnswerAction();
                    Log.i("hook on");
                }
            } else {
                // Terminate controls are visible only in the connected and outgoing layouts, so
                // hanging up while idle does nothing.
                if (terminateBtn.getVisibility() == View.VISIBLE || terminateImageBtn.getVisibility() == View.VISIBLE) {
                    doTerminateAction();
                    Log.i("hook off");
                }
            }
        }

    }
    /**
     * Filter for the hook broadcast, created in onCreate on mobile monitors only.
     */
    private IntentFilter hookFilter;
    private HookReceiver hookReceiver;

    /**
     * Computes and switches the video and button layout between shrunk and expanded; created in
     * onCreate.
     */
    Sizer sizer;


    //
    //Audio
    //
    private boolean mAudioFocused=false;

    /**
     * Remembers which message to play once a call to its door unit connects: the unit, the command
     * code and the zero-based index among that unit's messages.
     */
    private class MessageBooking  {

        IpdoorDevice targa;
        int command;
        int index;

        MessageBooking (IpdoorDevice _targa, int _command, int _index) {
            targa = _targa;
            command = _command;
            index = _index;
        }

    }

    /**
     * Pending playback set by a message click outside a call; playByMessageBooking sends it once
     * and clears it, and IncomingCallTask drops it when another call rings.
     */
    MessageBooking messageBooking;


    /**
     * Opens a message. In in-call mode it sends a DTMF command for the row; otherwise it books the
     * message and calls its door unit, or plays it at once when that unit is already in the call.
     */
    AdapterView.OnItemClickListener messageListOnClick = new AdapterView.OnItemClickListener () {

        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {

            boolean read = false;
            int command = -1;
            int index = position;
            // Rows list all unread messages first and then the read ones, so a row position is
            // split into a list and an index below.
            IpdoorMessages messages = messageAdapter.getMessages();

            // In-call mode: the device in the call already holds the list, so the row only needs
            // translating into a DTMF index and command.
            if (messagesInCall) {

                // 66 addresses a read message, 65 an unread one
                if (position >= messages.getUnreadNumber()) {
                    // A row past the unread block maps into the read list: with 3 unread messages,
                    // row 4 becomes read index 1.
                    index = position - messages.getUnreadNumber();
                    read = true;
                    command = 66;
                } else {
                    command = 65;
                }

                // Sends the one-based index digit by digit followed by the command code; unread
                // row 0 goes out as index 1.
                sendDtmfCommand(index+1, command);

                // Only opening an unread message changes the counts, so only then is the list read
                // again from the device.
                if (!read) {
                    refreshMessages();
                }

            } else {

                // Same row split as in in-call mode, used here to fetch the clicked message
                // object.
                if (position >= messages.getUnreadNumber()) {
                    index = position - messages.getUnreadNumber();
                    read = true;
                }

                IpdoorMessages.IpdoorMessage message;

                if (read) {
                    message = messages.getRead(index);
                } else {
                    message = messages.getUnread(index);
                }

                // The message's deviceId must match a known door unit; otherwise the click does
                // nothing.
                IpdoorDevice targa = targaDevices.getById(message.deviceId);

                if (targa != null) {

                    // The loops walk the rows in display order and count the earlier messages from
                    // the same device; that count is the per-device index the device expects. For
                    // unread rows A, B, A, clicking row 2 counts one earlier A, so index 1 is
                    // booked and playByMessageBooking later sends 2.
                    int targaPosition = 0, pos = 0, sameDeviceIndex = 0;
                    int cmd = -1;
                    boolean found = false;

                    // pos follows the row number across both lists; the clicked row itself is not
                    // counted because the check breaks before the device match.
                    for (IpdoorMessages.IpdoorMessage msg : messages.unread) {

                        if (pos == position) {
                            cmd = 65;
                            found = true;
                            break;
                        }

                        if (msg.deviceId == message.deviceId) {
                            targaPosition ++;
                            sameDeviceIndex ++;
                        }

                        pos ++;
                    }

                    // Not among the unread rows: the per-device count restarts for the read list,
                    // while pos keeps running so it still matches the row number.
                    if (!found) {

                        // index counts from the start of the read messages
                        sameDeviceIndex = 0;

                        for (IpdoorMessages.IpdoorMessage msg : messages.read) {

                            if (pos == position) {
                                cmd = 66;
                                break;
                            }

                            if (msg.deviceId == message.deviceId) {
                                targaPosition ++;
                                sameDeviceIndex ++;
                            }

                            pos ++;
                        }

                    }


                    // cmd stays -1 only if the position lies past both lists; then nothing is
                    // booked.
                    if (cmd != -1) {

                        messageBooking = new MessageBooking(targa, cmd, sameDeviceIndex);

                    }

                    // An opened unread message is moved to the read list locally right away and
                    // re-sorted, so the list updates without waiting for the device; index is
                    // still the unread index here.
                    if (!read) {

                        messages.unread.remove(index);
                        messages.read.add(message);
                        messages.sort();
                        messageAdapter.recalculate();
                        messageAdapter.notifyDataSetChanged();

                    }

                    // With a call running the booking either plays now, when the call is with this
                    // unit, or after switching calls.
                    if (myCall.isInCall()) {

                        String n = null;

                        try {
                            // Any failure reading the remote user name leaves n null, which takes
                            // the switch branch below.
                            n = myCall.getPrimaryCall().getRemoteAddress().getUserName();
                        } catch (Exception e) {}

                        if (n != null && n.equals(targa.userName)) {

                            playByMessageBooking();

                        } else {

                            // Switching: the unit is stored as the call device and the current
                            // call ended; the CallEnd handler then calls doOutgoingCall for it,
                            // and connectedCall plays the booking once the new call connects.
                            selectedTarga = targa;
                            myCall.setCallDevice(targa);
                            LinphoneManager.getLc().terminateCall(myCall.getPrimaryCall());
                        
                        }

                    } else {

                        // Idle: the booking waits in messageBooking until connectedCall plays it.
                        doOutgoingCall(targa);

                    }

                }

            }

        }

    };

    /**
     * Long press on a read message asks to delete it; on an unread one it only shows an OK dialog
     * with no action.
     */
    AdapterView.OnItemLongClickListener messageListOnLongClick = new AdapterView.OnItemLongClickListener () {

        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
                long id) {

            final IpdoorMessages messages = messageAdapter.getMessages();

            final Dialog dialog = new Dialog(my, getThemeFor("dialog"));

            // Read rows start at the unread count, as in the click handler.
            if (position >= messages.getUnreadNumber()) {

                dialog.setContentView(R.layout.yes_no_dialog);
                dialog.setCancelable(true);

                Button btnYes = (Button) dialog.findViewById(R.id.ipdoor_dialog_yes);
                btnYes.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable (R.drawable.trash), null, null, null);
                btnYes.setText (getString(R.string.delete));
                Button btnNo = (Button) dialog.findViewById(R.id.ipdoor_dialog_no);
                btnNo.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable (R.drawable.badge_delete), null, null, null);
                btnNo.setText (getString(R.string.annull));

                btnYes.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // In-call mode deletes through the device in the call by DTMF, with the
                        // same one-based read index as an open command.
                        if (messagesInCall) {

                            int index = position - messages.getUnreadNumber();
                            // delete command for a read message
                            int command = 68;
                            sendDtmfCommand(index+1, command);
                            // The list is reloaded from the device so it no longer shows the
                            // deleted row.
                            refreshMessages();

                        } else {

                            // Outside a call any running call is ended first, then the message is
                            // deleted over the network by its stored msg.index.
                            if (myCall.isInCall()) {
                                LinphoneManager.getLc().terminateCall(myCall.getPrimaryCall());
                            }

                            final IpdoorMessages.IpdoorMessage msg = messages.get (position);

                            // Stops quietly when the row or its device can no longer be found.
                            if (msg == null) return;

                            IpdoorDevice device = devices.getById(msg.deviceId);

                            if (device == null) return;

                            final String address = device.getAddress();

                            // Runs off the UI thread and shows the given progress texts while it
                            // works.
                            DeleteMessageTask task = new DeleteMessageTask (getString(R.string.deleting_messages), getString(R.string.wait), msg.index, my, address);
                            task.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);    

                        }

                        dialog.cancel();
                    }
                }
                );

                btnNo.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        dialog.cancel();

                    }
                }
                );

                dialog.show();

            } else {

                dialog.setContentView(R.layout.ok_dialog);
                dialog.setCancelable(true);

                Button btnOk = (Button) dialog.findViewById(R.id.ipdoor_dialog_ok);

                btnOk.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        dialog.cancel();

                    }
                }

                );

                dialog.show();

            }

            // Returning true consumes the long press so it is not also delivered as a click.
            return true;
        }
    };

    /**
     * Mobile monitors get the default back behaviour; fixed monitors with the hide-system-bar
     * preference only dim the system bars, and otherwise close the screen.
     */
    @Override
    public void onBackPressed() {
        if (Static.isIpdoorMobileMonitor()) {
            super.onBackPressed();
        } else if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            finish();
        }
    }

    /**
     * Keeps the flag, the audio route and the button icon in step; the handsfree button toggles
     * through here.
     */
    void setHandsFree(boolean val) {
        handsfree = val;
        LinphoneManager.getInstance().routeAudioToSpeaker(val);
        handsfreeBtn.setImageDrawable(handsfree ? getResources().getDrawable (R.drawable.handsfree_on) : getResources().getDrawable (R.drawable.handsfree_off));
    }

    /**
     * Binds the streaming service used for RTSP and the screen-saver video; onResume binds it on
     * fixed monitors and onPause unbinds it.
     */
    protected ServiceConnection mServerConn = new ServiceConnection () {

      private StreamingService mStreamingServiceBinder;

      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {      
          // The binder is the service's LocalBinder, so the service object comes back directly in
          // this process.
          mStreamingServiceBinder = ((StreamingService.LocalBinder)binder).getService();     
          FrameLayout view=(FrameLayout) findViewById(R.id.monitor_streaming_server);
          // Removing before adding keeps a repeated connection from putting the same surface into
          // this frame twice.
          view.removeView(mStreamingServiceBinder.getSurfaceView());
          view.addView(mStreamingServiceBinder.getSurfaceView());
          // Published on the application object so onPause, outgoingInitCall and the screen saver
          // can reach the service.
          IpdoorApplication.getInstance().setStreamingService(mStreamingServiceBinder);
          IpdoorStreaming.configure();
          
          // Streaming starts only when the enable_rtsp preference equals 1.
          if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "enable_rtsp") == 1) {
              mStreamingServiceBinder.startStreaming();
          }          
      }

      @Override
         public void onServiceDisconnected(ComponentName name) {
             // Stops streaming and detaches the surface before dropping the shared reference.
             mStreamingServiceBinder.stopStreaming();
             FrameLayout view=(FrameLayout) findViewById(R.id.monitor_streaming_server);
             view.removeView(mStreamingServiceBinder.getSurfaceView());              
             IpdoorApplication.getInstance().setStreamingService (null);
      }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs under the activity lock, which onResume also takes for its own block.
		synchronized (this) {
			// Mobile monitors show over the lock screen and dismiss the keyguard so an incoming
			// call is visible at once.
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
			// The overlay wraps the whole inflated layout so gestures anywhere reach
			// onGesturePerformed; transparent colours keep the stroke invisible.
			GestureOverlayView gestureOverlayView = new GestureOverlayView(this);
			gestureOverlayView.setGestureColor(Color.TRANSPARENT);
			gestureOverlayView.setUncertainGestureColor(Color.TRANSPARENT);
			View inflate = getLayoutInflater()
					.inflate(R.layout.monitor, null);
			gestureOverlayView.addView(inflate);
			gestureOverlayView.addOnGesturePerformedListener(this);
			gestureLib = GestureLibraries.fromRawResource(this,R.raw.gestures);
			// Without the gesture library the activity finishes.
			if (!gestureLib.load()) {
				finish();
			}
			setContentView(gestureOverlayView);

			container = (LinearLayout) findViewById(R.id.monitor_container);
			leftLayout = (RelativeLayout) findViewById(R.id.left_layout);
			callButtons = (RelativeLayout) findViewById(R.id.call_buttons);

			// Starts with nothing booked and the message list in in-call mode.
			messageBooking = null;
			messagesInCall = true;
			// Wraps the frame that shows MJPEG streams above the call video.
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
			// Mobile monitors show the optional logo as the video frame background and keep the
			// frame visible; fixed monitors hide it until a call shows it.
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
			// The light button needs an initialized HardwareManager; on Static.isMonitorHera()
			// devices onResume reuses it as a microphone switch.
			if (HardwareManager.getInstance() != null && HardwareManager.getInstance().isInitialized()) {
				lightBtn.setVisibility(View.VISIBLE);
			} else {
				lightBtn.setVisibility(View.GONE);
			}

			externalCamsBtn = (Button) findViewById(R.id.external_cam_button);
			// The external camera button appears when either camera app is installed.
			boolean onviferIsInstalled = Utils.isPackageInstalled(this, "net.biyee.onvifer");
			boolean ipdoorCamsIsInstalled = Utils.isPackageInstalled(this, "com.zentaria.cams");
			if (onviferIsInstalled || ipdoorCamsIsInstalled) {
				externalCamsBtn.setVisibility(View.VISIBLE);
				// The default camera app is stored once, preferring the first package when both
				// are installed, and is then kept until the chooser changes it.
				if (IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "default_external_cam_app").isEmpty()) {
					IpdoorPreferences.Pref.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "default_external_cam_app", onviferIsInstalled ? "net.biyee.onvifer" : "com.zentaria.cams");
				}
				externalCamsBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent launchIntent;
						// The first package is launched through its launch intent, the second by
						// an explicit component.
						if (IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "default_external_cam_app").equals("net.biyee.onvifer")) {
							launchIntent = getPackageManager().getLaunchIntentForPackage("net.biyee.onvifer");
						} else {
							ComponentName cn = new ComponentName("com.zentaria.cams",
									"com.zentaria.cams.MainActivity");
							launchIntent = new Intent();
							launchIntent.setComponent(cn);
						}
						// NEW_TASK starts the camera app in its own task.
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(launchIntent);
					}
				});
				// The chooser on long press is offered only when both apps are installed.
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
			// The home automation button appears only when its package is installed.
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
			// Call log button and panel start hidden; refreshCallLogBtn and updateCallLog show
			// them.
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
							// A tap on a call log row opens its image at double size; rows without
							// an image open nothing.
							AlertDialog.Builder builder = new AlertDialog.Builder(my);
							ImageView image = new ImageView(view.getContext());
							Bitmap b = ((CallLogAdapter.ViewHolder) view.getTag()).getImage();
							if (b != null) {
								// Scaled to twice each side without filtering, so a 160 by 120
								// image shows as 320 by 240.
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
			// Each key button takes an image from external storage on mobile monitors or the door
			// icon otherwise; all four share the same custom file.
			customizeUI("ipdoor/key1btn.png", key1Btn, R.drawable.door);
			// Key, door-unit, message, intercom, camera and HTTP buttons all start hidden and are
			// shown by the refresh methods once devices are loaded.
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
			// Brings the caller-name banner above its siblings so it is not covered in the left
			// layout.
			leftLayout.bringChildToFront(callingBtn);
			
			handsfreeBtn = (ImageButton) findViewById(R.id.handsfree_button);
			expandBtn = (ImageButton) findViewById(R.id.expand_button);
			expandBtn.setVisibility(View.GONE);
			levelBtn = (Button) findViewById(R.id.level_button);
			levelBtn.setVisibility(View.GONE);
			micBtn = (ImageButton) findViewById(R.id.mic_enable_button);

			buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);
			messagesLayout = (LinearLayout) findViewById(R.id.messages_layout);
			// The message panel starts hidden; updateMessages and messagesUpdated show it.
			messagesLayout.setVisibility(View.GONE);
			messageList = (ListView) findViewById(R.id.message_list);
			// Short and long presses on message rows go to the listeners defined above.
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
				// Mobile monitors force theme 5 and the mobile backgrounds.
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
			// Themes 1 to 4 pick coloured backgrounds; the container uses the back_* images on
			// fixed monitors, and values without a case keep the layout defaults.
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
			// The preview surface is created in code and put into the preview frame, while the
			// remote video surface comes from the layout.
			preview = new SurfaceView(this);
			previewLayout = (FrameLayout) findViewById(R.id.monitor_preview);
			previewLayout.addView(preview);
			videoView = (SurfaceView) findViewById(R.id.monitor_surface);
			// An empty listener still makes the video surface clickable, so taps on it stop there.
			videoView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});
			// On mobile monitors the video stays hidden until a call shows it.
			if (Static.isIpdoorMobileMonitor()) {
				videoView.setVisibility(View.INVISIBLE);
			} else {
				videoView.setVisibility(View.VISIBLE);
			}
			// Binds the two surfaces; the listener below hands each surface to the Linphone core
			// when it is ready and takes it away when destroyed.
			androidVideoWindowImpl = new AndroidVideoWindowImpl(videoView,
					preview);
			androidVideoWindowImpl
					.setListener(new AndroidVideoWindowImpl.VideoWindowListener() {
						public void onVideoRenderingSurfaceReady(
								AndroidVideoWindowImpl vw, SurfaceView surface) {
							LinphoneManager.getLc().setVideoWindow(vw);
							// Recording the surface signals InstallAutoLauncher and enables the GL
							// pause and resume calls.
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

			// Opens the menu activity of the current theme; on mobile monitors this listener is
			// replaced further down by one that opens the drawer.
			configBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Theme values without a case keep the blue menu.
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
					// Extra with fixed contents passed to the menu activity.
					prefsActivity.putExtra("name", "value");
					startActivity(prefsActivity);
				}
			});

			// Do-not-disturb asks for confirmation with a text that depends on the current state,
			// and flips the preference only when confirmed.
			doNotDisturbBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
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

			// Sets the button's initial icon from the stored preference.
			refreshDoNotDisturbButton();

			View.OnClickListener answerOnClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					doAnswerAction();
				}
			};

			// Long press offers answering with the microphone on or muted; the mute state is set
			// before the answer starts, so the call connects with it.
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
					// Button icons are set once the dialog shows, because AlertDialog buttons
					// exist only after show.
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

			// The caller-name banner answers too, so tapping the caller's name picks up the call.
			callingBtn.setOnClickListener(answerOnClickListener);

			// Reject and terminate hide the camera overlay first so it does not stay on the idle
			// screen.
			View.OnClickListener rejectOnClickListener = new OnClickListener() {
				public void onClick(View v) {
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

			// Expanding the video is allowed only during a call.
			expandBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (myCall.isInCall())
						sizer.toggle();
				}
			});

			// Short press opens the bandwidth dialog, long press the audio level dialog.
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
			// Long press reads message info from all door units.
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
					// During a call a click reads message info; idle, it calls the selected unit.
					if (myCall.isInCall())
						getDevicesMessagesInfo();
					else {
						// Counter id 0 is the door-unit counter, so a failure of this call counts
						// against the selected unit.
						cfc.setLastCalled(0);
						doOutgoingCall();
					}
				}
			});

			// Keys open doors. On mobile monitors a confirmation is asked first; the prompt reads
			// the key name by zero-based index while the command uses the one-based key number, so
			// key3Btn shows myKeys.get(2) and sends key 3.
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
										// Runs the key command off the UI thread: by DTMF during a
										// call with a door unit, otherwise over a socket.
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
					IpdoorDevice toCall = selectedTarga;
					// The call log needs a selected door unit; otherwise the button does nothing.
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
			// Calls the intercom on the pressed button. Button number 1 to 3 also names the
			// failure counter, so a failed call counts against that button.
			View.OnClickListener itercomOnClickListener = new OnClickListener() {
				public void onClick(View v) {
					int which = 1;
					if (v == intercom1Btn) {
						which = 1;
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
					// Visible intercom buttons always have a device, because refreshIntercom hides
					// the rest.
					IpdoorDevice dev = myIntercom.getIntercomByBtn(which);
					boolean canCallDevice = true;
					// A button for the device already in the call does nothing.
					if (myCall.isInCall()) {
						if (myCall.getRemoteDevice() != null && dev.userName.equals(myCall.getRemoteDevice().userName)) {
							canCallDevice = false;
						}
					}
					if (canCallDevice) {
						// If the core's current call is still ringing, the user chooses in a
						// dialog between forwarding it and calling; otherwise the current call is
						// paused before the new call starts.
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

			// Long press reassigns the button to another intercom, only while no call runs.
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
						// The prompt reads displayName through getHTTPServerByBtn with the
						// one-based number, the same device the confirmed command below uses.
						// For example, httpServer2Btn is button 2 in both places.
						String msg = new StringBuilder(getResources().getString(
								R.string.confirm_open_key)).append(" ").append(
								myHTTPServers.getHTTPServerByBtn(id + 1).displayName).append("?").toString();
						// The confirmed action maps the button again, this time to the one-based
						// number.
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
										// Sends the device's configured HTTP commands; an empty or
										// null command string shows a warning instead.
										IpdoorDevice dev = myHTTPServers.getHTTPServerByBtn(id);
										if (dev != null) {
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
						// Fixed monitors send the command at once without confirmation.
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

			// Long press reassigns the button to another HTTP device.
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

			// Camera buttons: idle, they open the themed camera activity; during a call they
			// toggle the camera's MJPEG stream over the call video, marking the pressed button
			// with an orange LED.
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
						// No call: the themed camera activity is chosen, using the GStreamer
						// variant when the use_gstreamer_4_ipcam preference is 1.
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
							// The camera URL travels as the "cam" extra.
							intent.putExtra("cam", dev.camUrl);
							startActivity(intent);
						} else if (!monitorSurfaceCover.getCamStatus()) {
							monitorSurfaceCover.setMjpegViewUri(dev.camUrl);
							monitorSurfaceCover.setVisibility(6);
							((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(getDrawableForDevice(2)), null, getResources().getDrawable(R.drawable.ledorange), null);
							// The overlay surface is moved above the call video, since
							// SurfaceViews otherwise stack in creation order.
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

			// Drives hardware output 2 with value 2; without a HardwareManager nothing happens.
			lightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					HardwareManager hardwareManager = HardwareManager.getInstance();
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
						// The toast is posted through mHandler, which exists by the time any click
						// can arrive.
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
						// Theme values without a case open the blue mirror activity.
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

			// Leaves the in-call message list: sends command code 67 to the device, reads the
			// in-call message info again and restores the button panel.
			messagesCloseBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sendDtmfCommand(67);
					updateMessagesInfoInCall();
					buttonsLayout.setVisibility(View.VISIBLE);
					messagesLayout.setVisibility(View.GONE);
					// The expand button returns only for calls in landscape, where expanding is
					// laid out.
					if (myCall.isInCall()
							&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						expandBtn.setVisibility(View.VISIBLE);
					}
				}
			});
			// Closes the list opened outside a call; the call that list may have started is ended
			// too.
			messagesClose1Btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (myCall.isInCall()) {
						LinphoneManager.getLc().terminateCall(myCall.getPrimaryCall());
					}
					hideMessagesLayout();
				}
			});
			// Sends command code 67 without closing the list.
			messagesLiveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendDtmfCommand(67);
				}
			});
			// Both global message buttons start the same task; updateMessagesInfoGlobalDisplay
			// shows only one of them, depending on whether unread messages exist.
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
			// The icon shows the new state: a previously open microphone becomes muted and gets
			// the mic-off icon.
			micBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					LinphoneCore theLc = LinphoneManager.getLc();
					boolean isMicEnable = theLc.isMicMuted();
					theLc.muteMic(!isMicEnable);
					if (!isMicEnable) {
						micBtn.setImageResource(R.drawable.ic_mic_off_black_24dp); // MIC_OFF
					} else {
						micBtn.setImageResource(R.drawable.ic_mic_black_24dp); // MIC_ON
					}

				}
			});

			// Registers the one-shot layout listener that sizes video and buttons once real sizes
			// are known.
			sizer = new Sizer(this);
			sizer.fitSize();
			
			PowerManager pm;
			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// SCREEN_BRIGHT keeps the display on at full brightness, and ON_AFTER_RELEASE lets it
			// stay on a little after release.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, "Ipdoor");
			mWakeLock.setReferenceCounted(false);
			
			// Tells the Linphone core which application type and subtype this is.
			LinphoneManager.getLc().setApplType(Static.applType,Static.applSubType); 
			sipMessageListener = SipMessageHandler.getInstance();
			handsfree = false;
			// Application subtype 2 starts with audio off the speaker; connectedCall applies the
			// speakerphone preference for that subtype.
			if (Static.applSubType == 2)
				LinphoneManager.getInstance().routeAudioToSpeaker(false);
			LinphoneManager.addListener(this);
			new CameraHelper(this).set();
			BandwidthManager.getInstance();
			// Opened for an incoming call: the call is taken from Static.call, which is cleared so
			// it is handled once, and the screen closes when the call ends.
			if (getIntent().getExtras() != null) {
				boolean incomingCall = getIntent().getExtras().getBoolean(
						"incoming_call");
				if (incomingCall) {
					pendingIncomingCall = Static.call;
					Static.call = null;
					finishWhenCallEnd = true;
				}
			}
			
			// initialize the screen saver
			screenSaver = (FrameLayout) findViewById(R.id.screen_saver);
			// The screen saver starts hidden; its thread shows it after the idle timeout.
			screenSaver.setVisibility(View.GONE);
			
			// A tap on the screen saver restores full brightness, hides it and runs the pending
			// gesture action, so a tap during ringing answers the call.
			screenSaver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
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
			// The time, date and temperature share one digital font.
			Typeface tf1 = IpdoorTypeface.get(this, "digital.ttf");
			Typeface tf2 = IpdoorTypeface.get(this, "digital.ttf");
			screenSaverTime.setTypeface(tf1);
			screenSaverDate.setTypeface(tf2);
			screenSaverTemp.setTypeface(tf1);
			screenSaverTemp.setVisibility(View.GONE);
			
			// reset hides the screen saver and restarts the idle timeout before the thread starts.
			screenSaverTask = new IpdoorScreenSaverTask();
			screenSaverTask.reset();
			screenSaverTask.start();

			// Player used by handleInputOutDoorRingButton; released in onDestroy.
			mp = new MediaPlayer();
		}
		// An older checker is stopped before being replaced; onResume starts the new one.
		if (connectivityChecker != null) {
			connectivityChecker.stop();
			connectivityChecker = null;
		}
		connectivityChecker = new ConnectivityChecker(this);
		rebootScheduler = new RebootScheduler();
		remoteSipUpdater = new RemoteSipUpdater(this);
		// The periodic rebooter is started only if it is not already running.
		PeriodicRebooter.startIfNotRunning();
		// onResume recreates the counter only if it is missing.
		cfc = new CallFailedCounter();

		// /////////////////////////////////////////////////////////////////////////////
		// Prepare the hook intent
		// /////////////////////////////////////////////////////////////////////////////
		if (Static.isIpdoorMobileMonitor()) {
			// Hook receiver and filter exist only on mobile monitors; onResume registers them and
			// onPause unregisters.
			hookReceiver = new HookReceiver();
			hookFilter = new IntentFilter("com.base.module.phone.HOOKEVENT");

		}
		// Only on a fresh start: a data URI asks for a call to that address.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent.getData() != null) {
				Log.d("ipdoor", "intent received " + intent.getData().toString());
				final String toCall = intent.getData().toString();
				Log.d("Received phone number : " + toCall);
				// Devices may not be loaded yet at this point, since reloadSystemConfig runs in
				// onResume.
				if (devices == null) {
					devices = new IpdoorDevices();
					devices.getFromDB(0);
				}
				final IpdoorDevice dev;
				// The "sip:" prefix is cut off, so "sip:1001" is looked up as user name 1001; a
				// URI of four characters or fewer is not looked up.
				if (null != toCall && toCall.length() > "sip:".length()) {
					dev = devices.getByUserName(toCall.substring("sip:".length(),
							toCall.length()));
				} else {
					dev = null;
				}
				if (dev != null) {
					// Started 2000 ms later, after onResume has loaded the configuration; the call
					// count is checked again then so an incoming call that arrived meanwhile wins.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (LinphoneManager.getLc().getCallsNb() == 0) {
								doOutgoingCall(dev);
							}
						}
					}, 2000);
				} else {
					// Unknown user names are dialled by their full address instead.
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
		// Static.isA33() devices run an audio watchdog service.
		if (Static.isA33()) {
			Intent intent = new Intent(this, AudioWatchdog.class);
			startService(intent);
		}

		if (Static.isIpdoorMobileMonitor()) {

			// The titles and icons line up by position; index 3 is the rotation entry whose title
			// the rotation case rewrites.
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
					// Actions are chosen by icon resource id, not by row number.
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
								
						// Rotation toggles between portrait and landscape on door-unit builds and
						// cycles through three stored values elsewhere.
						case R.drawable.rotate_display:
							int currentOrientation = IpdoorPreferences.Pref.getInteger(
									IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
									IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION
							);
							if (Static.isIpdoorTarga()) {
								// Door-unit builds use reverse portrait for the portrait setting.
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
								// The stored value steps 0, 1, 2 and back to 0; the two
								// configuration constants decide which values are portrait and
								// landscape, and any other value follows the sensor.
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
								// The menu title shows the new mode, and the adapter refresh
								// redraws the drawer list.
								if (currentOrientation == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT)
									mobileMenu[3] = getString(R.string.vertical);
								else if (currentOrientation == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_LANDSCAPE)
									mobileMenu[3] = getString(R.string.horizontal);
								else
									mobileMenu[3] = getString(R.string.automatic);
								adapter.notifyDataSetChanged();
							}
					}
				}
			});

			// Replaces the earlier menu listener, so on mobile monitors the config button opens
			// the drawer.
			configBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					drawer.openDrawer(3);
				}
			});
		}
		// These helpers are created last; the hardware listener is only registered in onStart,
		// after onCreate returns.
		callTimer = new CallTimer();
		
		hardwareEventListener = new MonitorHardwareEventListener();
		
		mHandler = new Handler();

		// Fixed monitors prepare the system for the streaming service that onResume binds.
		if (!Static.isIpdoorMobileMonitor()) {
			IpdoorStreaming.configureSystemForStreamingService();
		}

		// Move to background when configured to start in background from the launcher
		if (IpdoorPreferences.Pref.getBoolean(
				IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
				"start_in_background") &&
				getIntent().hasExtra("com.zentaria.ipdoor.STARTED_FROM_LAUNCHER_ACTIVITY")) {
			// Moves the whole task to the background right after a start from the launcher.
			moveTaskToBack(true);
		}
	}

	/**
	 * Lists the drawer entries; each row is inflated fresh and shows the title and icon at its
	 * position.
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

	// Maps a display rotation constant (0..3) to degrees
	static int rotationToAngle(int r) {
		// Unknown rotation codes map to 0 degrees, and code 2 gives 180.
		int angle = 0;
		switch (r) {
		case 1: angle = 90; break;
		case 2: angle = 180; break;
		case 3: angle = 270; break;
		default: break;
		}
		return angle;
	}

	/**
	 * Answers only when a call is waiting; the ring timer is cancelled first so an automatic
	 * reject cannot fire after answering.
	 */
	void doAnswerAction() {
		if (myCall.countWaitingCalls() != 0) {
			if (autoAnswerTimer != null) {
				autoAnswerTimer.cancel();
				autoAnswerTimer = null;
			}
			// Answering runs off the UI thread and takes the device list to identify the caller.
			CallAnswererTask answerer = new CallAnswererTask(my, myCall.getWaitingCall(), devices);
			answerer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Ends every call; the video is shrunk first so the layout is back in its normal form for the
	 * idle screen.
	 */
	void doTerminateAction() {
		if (autoAnswerTimer != null) {
			autoAnswerTimer.cancel();
			autoAnswerTimer = null;
		}
		if (myCall.isInCall()) {
			sizer.shrink();
			LinphoneManager.getLc().terminateAllCalls();
		}
	}
	
	/**
	 * A waiting call is rejected first; with none waiting the active call is ended instead.
	 */
	void doRejectAction() {
		if (autoAnswerTimer != null) {
			autoAnswerTimer.cancel();
			autoAnswerTimer = null;
		}
		if (myCall.countWaitingCalls() != 0)
			LinphoneManager.getLc().terminateCall(myCall.getWaitingCall());
		else if (myCall.getActiveCall() != null)
			LinphoneManager.getLc().terminateCall(myCall.getActiveCall());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Stores the choice in the contact row of this monitor; mySelf must be set, and the id is
	 * written straight into the where clause.
	 */
	void saveSelectedTargaToDB(int id) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("contact_selected_targa", id);
		Static.dataBase.update("contact", contentValues, "_id = " + mySelf.id, null);
	}

	/**
	 * Rebuilds all device buttons on the UI thread, then redraws the call layout for the current
	 * state so a configuration change during a call keeps the right controls.
	 */
	public void refreshAfterReconfig() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshTarga();
				refreshIntercom();
				refreshHTTPServer();
				refreshCams();
				refreshKeys(selectedTarga);
				refreshRings();
				if (myCall.isInCall()) {
					LinphoneCall call = myCall.getPrimaryCall();
					// A connected call is redrawn without reading message info again; otherwise a
					// ringing call, and last an outgoing call still being set up.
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
		// The ring id stored for pseudo device -2 selects the ring file.
		int ringId = myRings.getRingIdForDevice(-2);
		IpdoorRings all = new IpdoorRings();
		all.readFromDB(null);
		IpdoorRings.IpdoorRing ring = all.getById(ringId);

		// Files live in the rings folder of the app files dir; a missing file leaves any existing
		// ringback file as it is.
		File sourceFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/rings/" + ring.file);
		if (!sourceFile.exists())
			return;

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(sourceFile);

			File destFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/ringback.wav");
			// The old ringback file is deleted so the copy replaces it completely.
			if (destFile.exists()) destFile.delete();

			out = new FileOutputStream(destFile);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024 byte blocks until read returns no more data.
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

	/**
	 * Reloads the ring assignments and copies the ringback file that goes with them.
	 */
	public void refreshRings() {
		myRings = new IpdoorRingsConfig();
		myRings.readFromDB();

		copyRingbackFile();
	}

	/**
	 * Loads the door units of this monitor and keeps the stored selection when it still exists;
	 * otherwise picks the first unit and saves it, or clears the selection when there are none.
	 */
	void refreshTarga() {
		if (mySelf != null) {
			myTarga = new IpdoorDevices();
			myTarga.getFromDBTargaByMonitor(mySelf.id);
	
			if (myTarga.devices.size() > 0) {
				if (selectedTargaId == -1 || myTarga.getById(selectedTargaId) == null) {
					selectedTarga = myTarga.devices.get(0);
					selectedTargaId = selectedTarga.id;
					saveSelectedTargaToDB(selectedTargaId);
				}
				else
					selectedTarga = myTarga.getById(selectedTargaId);
			}
			else {
				selectedTarga = null;
				selectedTargaId = -1;
			}
	
			// The door-unit button shows the selected unit's name, or hides when there is none.
			if (selectedTarga != null) {
				targaBtn.setText(selectedTarga.displayName);
				targaBtn.setVisibility(View.VISIBLE);
			}
			else
				targaBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Reloads intercoms and fills the three buttons by button number 1 to 3; buttons without a
	 * device hide.
	 */
	void refreshIntercom() {
		myIntercom = new IpdoorDevices();
		myIntercom.getFromDBMonitorByMonitor();
		Button[] intercomButtons = new Button[] { intercom1Btn, intercom2Btn, intercom3Btn };
		for (int j=0; j<3; j++) {
			IpdoorDevice m = myIntercom.getIntercomByBtn(j+1);
			if (m != null) {
				intercomButtons[j].setVisibility(View.VISIBLE);
				intercomButtons[j].setText(m.displayName);
				// A custom image from external storage wins; otherwise the built-in icon for the
				// subtype.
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

	/**
	 * Same as refreshIntercom for the three HTTP buttons.
	 */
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

	/**
	 * Same as refreshIntercom for the three camera buttons.
	 */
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

	/**
	 * Lets callers off the UI thread refresh the key buttons through the handler.
	 */
	public void rfreshKeysOnUiTrhead() {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					refreshKeys(selectedTarga);
				}
			});
		}
	}

	/**
	 * Hides all four key buttons, then shows up to four keys of the given unit when a unit is
	 * selected and the unit is local or a call is running; a null device means the selected unit.
	 */
	void refreshKeys(IpdoorDevice device) {
		if (device == null)
			device = selectedTarga;
		Button[] keyButtons = new Button[] { key1Btn, key2Btn, key3Btn, key4Btn };
		for (int j=0; j<4; j++)
			keyButtons[j].setVisibility(View.GONE);
		if (selectedTarga != null) {
			if (device.isLocal ||
					myCall.isInCall()) {
				myKeys = new IpdoorKeys(device);
				int j = 0;
				// Disabled keys stay hidden but still get their text, so enabling them later only
				// needs the visibility.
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

	/**
	 * Shows the do-not-disturb state: alarm background while on, theme button background while
	 * off.
	 */
	private void refreshDoNotDisturbButton() {
		boolean doNotDisturb = IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "do_not_disturb");
		// setBackgroundResource replaces the padding with the new drawable's padding, so the
		// current padding is saved here and restored afterwards.
		int pL, pT, pR, pB;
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

	/**
	 * Adds an orange LED to the intercom button whose device is the remote party of the current
	 * call and clears it on the others; unlike refreshIntercom it never hides buttons.
	 */
	void intercomBtnSetCallLed() {
		Button[] intercomButtons = new Button[] { intercom1Btn, intercom2Btn, intercom3Btn };
		for (int j=0; j<3; j++) {
			// Nothing to mark before refreshIntercom has loaded the intercoms.
			if (myIntercom == null)
				break;
			IpdoorDevice m = myIntercom.getIntercomByBtn(j+1);
			if (m != null) {
				intercomButtons[j].setVisibility(View.VISIBLE);
				intercomButtons[j].setText(m.displayName);
				Drawable drawable = getCustomizedDrawableForDevice(m.subtype);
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

	/**
	 * Dials the device in the background, remembers its camera URL for the dialing preview and
	 * makes sure the video window is attached before the call starts.
	 */
	void doOutgoingCall(IpdoorDevice device) {
		DeviceCallerTask caller = new DeviceCallerTask(this, device);
		caller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		previewUri = device.camUrl;
		checkIfVideoWindowSet();

		if (Static.isIpdoorMonitor() && !Static.isIpdoorMobileMonitor()) {
			String address = IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "supervisor_ip");
			if (address != null && !address.equals("0.0.0.0")) {
				// An address that is not four dotted numbers is only logged; the report is still
				// attempted.
				if (address.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") == false) {
					Log.w("address isn't a valid ip" + address);
				}
				// A stored port of 0 becomes 1234 in NotifyInputAlarmTask.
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

	/**
	 * Dials a raw SIP address through the Linphone manager, without a device record.
	 */
	void doOutGoingCallByAddress(String address) {
		AddressText textAddress = new AddressText(my, null);
		textAddress.setContactAddress(address, "");
		LinphoneManager.getInstance().newOutgoingCall(textAddress, false);
	}

	/**
	 * Reads message info from all door units of this monitor in the background.
	 */
	void getDevicesMessagesInfo() {
		GetDevicesMessagesInfoTask readDeviceListTask = 
				new GetDevicesMessagesInfoTask(
						getString(R.string.reading_in_progress),
						getString(R.string.wait),
						myTarga, mySelf, my);
		readDeviceListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reads the message list of a door unit; local calls or no call read it directly, remote calls
	 * read it through SIP messages.
	 */
	void refreshMessages() {
		IpdoorDevice device = null;
		if (myCall.isInCall())
			device = selectedTarga;
		else
			device = targaDevices.getByCallAsRemoteAddress(myCall.getPrimaryCall());
		if (device != null) {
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

	/**
	 * Sends one DTMF tone whose character code is cmd, then sleeps 200 ms so consecutive tones
	 * stay apart; this blocks the calling thread, which is the UI thread for the list listeners.
	 */
	void sendAndPlayDtmf(int cmd) {
		LinphoneCore lc = LinphoneManager.getLc();
		lc.sendDtmf((char) cmd);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends each decimal digit of index and then the command code: index 12 sends the tones for 1
	 * and 2, then the command, taking about 600 ms.
	 */
	void sendDtmfCommand(int index, int cmd) {
		String s = "" + index;
		for (int j=0; j<s.length(); j++)
			sendAndPlayDtmf(s.charAt(j));
		sendAndPlayDtmf((char) cmd);
	}

	void sendDtmfCommand(int cmd) {
		sendAndPlayDtmf((char) cmd);
	}

	/**
	 * Plays the booked message once and clears the booking.
	 */
	void playByMessageBooking() {
		if (messageBooking != null) {
			sendDtmfCommand(messageBooking.index+1, messageBooking.command);
			messageBooking = null;
		}
	}

	/**
	 * Maps a UI element to a themed resource: "dialog" gives a dialog style, with blue for theme 1
	 * or unknown values, and "buttonbackground" gives a button drawable; any other name throws.
	 */
	private int getThemeFor(String uiElement) {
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

	/**
	 * Shows a list read from the device in the call, in in-call mode, with the close and
	 * back-to-live buttons.
	 */
	void updateMessages(IpdoorMessages msgs) {
		messageAdapter.setMessages(msgs);
		messageAdapter.notifyDataSetChanged();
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


	/**
	 * Handles an incoming call handed over through an intent once onResume posts it; the handler
	 * runs it as a plain Runnable.
	 */
	private class IncomingCallHandlerTask extends TimerTask
	{
		LinphoneCall call;

		@Override
		public void run()
		{
			// A call that ended during the delay is ignored.
			if ((call.getState() == LinphoneCall.State.CallEnd) || (call.getState() == LinphoneCall.State.CallReleased))
				return;

			myCall.refresh();
			// Restarts the early video so the picture of the caller shows while it rings.
			LinphoneManager.getLc().restartEarlyVideoStream(call);

			handleIncomingCall(call);
		}

		void setCall(LinphoneCall call)
		{
			this.call = call;
		}
	}

	/**
	 * Shows a list from the global message task in out-of-call mode: only the close button that
	 * may end a call, no live button or envelopes.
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

	/**
	 * Rebuilds all configuration from the database: device lists, call descriptor, own device,
	 * proxies, primary contact, selected unit and early video settings. onResume calls it every
	 * time.
	 */
	void reloadSystemConfig()
	{
		targaDevices = new IpdoorDevices();
		targaDevices.getFromDB(1);
		monitorDevices = new IpdoorDevices();
		monitorDevices.getFromDB(2);
		devices = new IpdoorDevices();
		devices.getFromDB(0);
		// A new call descriptor is built over the fresh device list and refreshed so it reflects
		// calls already running in the core.
		myCall = new IpdoorCalls(2, devices);

		myCall.refresh();

		// Everything below needs this monitor's own device; without it only the early video
		// settings are applied.
		if (monitorDevices.getSelf(this) != null) {
			mySelf = monitorDevices.getSelf(this);
			boolean sameProxies = false;

			// Proxies are compared with the database copy and reset only when they differ, so an
			// unchanged configuration keeps its registrations.
			if (proxies != null) {
				IpdoorProxies tmp = new IpdoorProxies();
				tmp.getFromDB(mySelf.id);
				sameProxies = tmp.equals(proxies);

				if (!sameProxies)
					proxies.resetConfig();

				Log.i("Ipdoor", "Proxy configuration is always the same?" + sameProxies);
			}

			// The primary contact is built from this monitor's user name and address.
			LinphoneManager.getLc().setPrimaryContact(
					"<sip:" + mySelf.userName + "@" + mySelf.getAddress() + ">");

			// The stored selection is looked up among all devices; refreshTarga then checks it
			// against this monitor's door units.
			selectedTargaId = mySelf.selectedTarga;
			selectedTarga = devices.getById(selectedTargaId);

			// New proxies are loaded and configured on first run or after a change; a core error
			// is only printed.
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

			// Posted to the UI thread, so the buttons update after this method returns.
			refreshAfterReconfig();

			handler.post(new Runnable()
			{

				@Override
				public void run() {
					updateTargaInfoIdle();
				}
			});

			IpdoorServer server = IpdoorServer.getInstance();

			// The local server learns the own device whenever it exists.
			if (server != null)
				server.setSelf(mySelf);
		}

		// Early video multicast address and port come from the network preferences on every
		// reload.
		LinphoneManager.getLc().setEarlyVideoAddress(IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "video_multicast_address"));
		LinphoneManager.getLc().setEarlyVideoPort(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "video_multicast_port"));
		NetworkManager.setSignallingTransportProtocol(LinphoneService.getInstance());

	}

	/**
	 * Handles a new intent to the running screen: an incoming-call handover and/or a SIP URI to
	 * dial, like onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		IpdoorDevice device = null;

		super.onNewIntent(intent);

		Bundle b = intent.getExtras();

		// The call is only stored here; onResume, which runs after onNewIntent, schedules its
		// handling.
		if (b != null && b.getBoolean("incoming_call"))
		{
			if (Static.isIpdoorMobileMonitor())
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

			pendingIncomingCall = Static.call;
			Static.call = null;

			// Releasing first and then acquiring gives a fresh hold on the non-counted lock so the
			// screen turns on for the call.
			if (Static.isIpdoorMobileMonitor())
			{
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

			// The first four characters are skipped as the "sip:" prefix; a URI of four characters
			// or fewer is not looked up and goes to the raw-address dial.
			if ((phoneNumber != null) && (phoneNumber.length() > 4))
				device = devices.getByUserName(phoneNumber.substring(4, phoneNumber.length())); // Skip the "sip:" prefix

			final IpdoorDevice device1 = device;

			if (device != null)
			{
				// Dials 2000 ms later and only if no call is running by then.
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

		// Every return to the screen restarts the screen-saver timeout.
		if (screenSaverTask != null)
			screenSaverTask.reset();

		if (Static.isIpdoorMobileMonitor())
		{
			// Mobile monitors apply the stored orientation: portrait, landscape or any other value
			// following the sensor.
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

			if (Static.isIpdoorMobileMonitor())
				newTheme = 5;
			else
				newTheme = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_THEME);

			// A changed theme restarts the screen: this instance finishes, a theme-change screen
			// opens, and onDestroy relaunches the themed class after a second; nothing else in
			// onResume runs.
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

			// The screen stays on while the monitor is in front; onStop releases it.
			mWakeLock.acquire();
			reloadSystemConfig();

			// The GL video surface is resumed together with the activity.
			if (mVideoViewReady != null)
				((GLSurfaceView) mVideoViewReady).onResume();

			launched = true;
			// Registering again on every resume keeps events flowing after onDestroy of an earlier
			// instance removed its listener.
			LinphoneManager.addListener(this);

			// The pending call from onNewIntent is handled 1000 ms later through the handler, not
			// inline.
			if (pendingIncomingCall != null)
			{
				// The delay gives the freshly loaded configuration and video window time to settle
				// before the call is shown.
				IncomingCallHandlerTask task = new IncomingCallHandlerTask();
				task.setCall(pendingIncomingCall);
				Static.call = null;
				handler.postDelayed(task, 1000);
				pendingIncomingCall = null;
			}

			isActive = true;
			// A call paused while leaving the screen is resumed on return.
			LinphoneCall lc = myCall.getPausedCall();

			if (lc != null)
				LinphoneManager.getLc().resumeCall(lc);
		}

		// Refreshes the selected unit's info every 600 seconds, first after 600 seconds; the
		// worker checks the call state and the UI thread checks it again, since a call may start
		// in between.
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

		// Started here and stopped in onPause, except the connectivity checker, which keeps
		// running.
		connectivityChecker.start();
		rebootScheduler.start();
		remoteSipUpdater.start();

		if (cfc == null)
			cfc = new CallFailedCounter();

		if (Static.isIpdoorMobileMonitor() == false)
		{
			Intent intent = new Intent(this,  StreamingService.class);

			// Both branches ask for the back camera.
			if (Static.isA33())
				intent.putExtra("cameraPosition", StreamingServer.CameraPosition.back);
			else
				intent.putExtra("cameraPosition", StreamingServer.CameraPosition.back);

			// Binding and starting keeps the service alive after onPause unbinds it.
			bindService(intent, mServerConn, Context.BIND_AUTO_CREATE);
			startService(intent);
		}

		if ((Static.isIpdoorMobileMonitor() == false) && (IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "enable_mirror_button")))
			mirrorBtn.setVisibility(View.VISIBLE);
		else
			mirrorBtn.setVisibility(View.GONE);

		// The hook receiver is registered only while the screen is in front.
		if (Static.isIpdoorMobileMonitor())
			registerReceiver(hookReceiver, hookFilter);

		// Mobile monitors keep the screen lock only while a call is running.
		if (Static.isIpdoorMobileMonitor() && (mWakeLock != null) && (mWakeLock.isHeld()) && (LinphoneManager.getLc().getCallsNb() == 0))
			mWakeLock.release();

		if (Static.isMonitorHera())
		{
			// On Static.isMonitorHera() devices the stored microphone output is applied and shown
			// on the light button; any result other than 0 or 1, such as hardware not ready,
			// retries after 5000 ms.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					int mic = setStoredMic();

					if(mic == 0)
						lightBtn.setText("Microfono Interno");
					else if(mic == 1)
						lightBtn.setText("Microfono Esterno");
					else
						mHandler.postDelayed(this, 5000);
				}
			});

			// The light icon is removed because the button now switches the microphone.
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
					// The confirmation closes by itself after 5000 ms.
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
			// Fixed monitors sync the clock on each resume.
			NtpClient ntp = new NtpClient();
			ntp.start();
		}

		// Coming back cancels the pending ten-minute return.
		if(returnToMainActivityTimer != null) {
			returnToMainActivityTimer.cancel();
			returnToMainActivityTimer = null;
		}

		// Mobile monitors not started by a push notification stop the service's quit task.
		if(Static.isIpdoorMobileMonitor() && !Static.startedByPushNotification)
			LinphoneService.getInstance().interruptAppQuitTask();

		// After a factory reset fixed monitors wait for the video surface and then open the
		// launcher menu.
		if(IpdoorConfig.getInstance().factoryReset && !Static.isIpdoorMobileMonitor()) {
			final InstallAutoLauncher task = new InstallAutoLauncher(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onStart()
	{
		// The hardware listener is set before super.onStart so inputs reach this screen as soon as
		// it starts.
		HardwareManager hardwareManager = HardwareManager.getInstance();

		if (hardwareManager != null)
			hardwareManager.setListener(hardwareEventListener);

		super.onStart();
	}

	@Override
	protected void onStop()
	{
		// Leaving the screen releases the wake lock, stops hardware events and detaches the video
		// windows under the window lock; onRestart attaches them again.
		super.onStop();

		if(mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();

		HardwareManager hardwareManager = HardwareManager.getInstance();

		if (hardwareManager != null)
			hardwareManager.setListener(null);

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
		// Stops call events and releases the video window before the activity goes away.
		LinphoneManager.removeListener(this);

		if (androidVideoWindowImpl != null)
		{
			androidVideoWindowImpl.release();
		}

		super.onDestroy();

		if (sipMessageListener != null)
			sipMessageListener.destroy();

		// getInstance returns null from here on.
		instance = null;

		// After a theme change the screen is relaunched with the original intent and the class of
		// the new theme, 1000 ms later; theme 5 and unknown values start the blue class.
		if (changeTheme) {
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

		// The ring player is stopped if it plays, then reset and released.
		if (mp != null) {
			if (mp.isPlaying())
				mp.stop();

			mp.reset();
			mp.release();
		}

		if (screenSaverTask != null)
			screenSaverTask.terminate();

		// Stops the camera overlay's preview.
		monitorSurfaceCover.clearPreview();
	}

	/**
	 * Saves the current ring, voice call and music volumes as percentages into the sound
	 * preferences so they survive a restart.
	 */
	void memorizeAudioLevels()
	{
		int percRing = IpdoorVolume.getVolumePerc(AudioManager.STREAM_RING);
		int percVoiceCall = IpdoorVolume.getVolumePerc(AudioManager.STREAM_VOICE_CALL);
		int percMusic = IpdoorVolume.getVolumePerc(AudioManager.STREAM_MUSIC);

		IpdoorPreferences preferences = new IpdoorPreferences();
		preferences.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_SOUND);

		// Ring goes to ringer_volume, voice call to playback_volume and music to voice_volume.
		preferences.setInteger("ringer_volume", percRing);
		preferences.setInteger("playback_volume", percVoiceCall);
		preferences.setInteger("voice_volume", percMusic);
		preferences.setConf();
	}

	@Override
	protected void onPause()
	{
		launched = false;

		// Video windows are detached under the window lock before the surfaces can go away.
		synchronized(androidVideoWindowImpl) {
					LinphoneManager.getLc().setVideoWindow(null);
					LinphoneManager.getLc().setPreviewWindow(null);
		}

		rebootScheduler.stop();
		remoteSipUpdater.stop();
		super.onPause();

		// The periodic info task stops; onResume creates a new scheduler.
		if (refreshTargaInfoExecutor != null)
		{
			refreshTargaInfoExecutor.shutdown();
			refreshTargaInfoExecutor = null;
		}

		if (mVideoViewReady != null)
			((GLSurfaceView) mVideoViewReady).onPause();

		isActive = false;

		memorizeAudioLevels();

		// Streaming stops and the service is unbound; an unbind error, such as the service not
		// being bound, is logged and ignored.
		if(!Static.isIpdoorMobileMonitor() && IpdoorApplication.getInstance().getStreamingService()!= null) {
			IpdoorApplication.getInstance().getStreamingService().stopStreaming();
			FrameLayout view =  (FrameLayout)findViewById(R.id.monitor_streaming_server);
			view.removeView(IpdoorApplication.getInstance().getStreamingService().getSurfaceView());
			try {
				unbindService(mServerConn);
			} catch (RuntimeException rte) {
				Log.e("This Exception is ignored! go on! [unbindService(RTSP service)]");
				rte.printStackTrace();
			}
		}

		// The ring output is switched off when leaving the screen.
		ringRepeat(false);

		if (Static.isIpdoorMobileMonitor())
			unregisterReceiver(hookReceiver);

		// An open drawer is closed so it is not open on return.
		if (Static.isIpdoorMobileMonitor() && (drawer != null) && drawer.isDrawerOpen(Gravity.LEFT))
			drawer.closeDrawer(navList);

		// On Static.isMonitorHera() devices leaving without finishing brings this screen back
		// after 600 * 1000 ms, ten minutes; CLEAR_TOP drops what was opened above it.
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
	 * Hides every call control and clears the gesture action; each call layout then shows only the
	 * controls its state needs.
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


	/**
	 * Switches to the idle layout: no video frame on fixed monitors, no call buttons or preview,
	 * door-unit button back when a unit is selected.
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

		// Only an in-call message list is closed; a list opened outside a call stays.
		if (messagesInCall) {
			buttonsLayout.setVisibility(View.VISIBLE);
			messagesLayout.setVisibility(View.GONE);
		}

		// Clears the LEDs and shows the keys of the selected unit, which appear idle only for
		// local units.
		intercomBtnSetCallLed();
		refreshKeys(selectedTarga);


	}

	/**
	 * Closes the message list and shows the global envelope for any remaining messages: the first
	 * button when some are unread, the second otherwise.
	 */
	void hideMessagesLayout() {
		buttonsLayout.setVisibility(View.VISIBLE);
		messagesLayout.setVisibility(View.GONE);

		// The expand button returns only during a call in landscape.
		if ( myCall.isInCall() && 
				this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
			expandBtn.setVisibility(View.VISIBLE);

		if (messageAdapter.nTot > 0) {
			if (messageAdapter.nUnread > 0) {
				messagesGlobalBtn.setVisibility(View.VISIBLE);
			} else {
				messagesGlobalBtn2.setVisibility(View.VISIBLE);
			}
		}
		messagesInCall = true;
	}


	/**
	 * The ringing layout is built by IncomingCallTask after it identifies the caller in the
	 * background.
	 */
	void incomingCall(LinphoneCall call) {

		IncomingCallTask task = new IncomingCallTask(call);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}


	/**
	 * Switches to the connected layout: video and preview shown, themed background, terminate,
	 * level, expand, mic and handsfree controls, LEDs and keys of the unit in the call.
	 */
	void connectedCall(LinphoneCall call,boolean updateMessageInfo) {	

		messagesGlobalBtn.setVisibility(View.GONE);
		messagesGlobalBtn2.setVisibility(View.GONE);
		
		monitorDisplay.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.VISIBLE);
		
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

		// Screens where the isMdpi flag is set use the compact image buttons; the others use text
		// buttons.
		if (!getResources().getBoolean(R.bool.isMdpi))
			terminateBtn.setVisibility(View.VISIBLE);
		else 
			terminateImageBtn.setVisibility(View.VISIBLE);

		// Any gesture now ends the call.
		gestureHandler.runnable = new Runnable() {
			@Override
			public void run() {
				doTerminateAction();
			}
		};

		if (!getResources().getBoolean(R.bool.isMdpi))
			levelBtn.setVisibility(View.VISIBLE);

		intercomBtnSetCallLed();

		// Expanding is offered only in landscape on screens without the isMdpi flag.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& !getResources().getBoolean(R.bool.isMdpi))
			expandBtn.setVisibility(View.VISIBLE);

		// Message info is read only when asked and when the remote device has type 1.
		if (updateMessageInfo) {
			IpdoorDevice device = devices.getByCallAsRemoteAddress(call);
			if (device != null && device.type == 1) 
				updateMessagesInfoInCall();
		}

		// A message booked before the call started is played now that the call is up.
		if (messageBooking != null)
			playByMessageBooking();
		
		if (Static.applSubType == 2) {
			handsfreeBtn.setVisibility(View.VISIBLE);
			// The speakerphone preference value 1 turns it on; any other value routes to the
			// earpiece.
			boolean val = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,"mobile_answer_on_speakerphone") == 1 ? true : false;			
			setHandsFree(val);
		}
		if (!getResources().getBoolean(R.bool.isMdpi)) {
			micBtn.setVisibility(View.VISIBLE);
		}
		
		// The mic icon follows the core's mute state, which the mute-answer dialog may have set.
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
	 * Switches to the dialing layout: the callee's MJPEG stream when previewUri is set, otherwise
	 * the plain video, with only terminate and level controls.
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


		// A screen-saver video surface still attached is removed so it does not stay over the
		// call.
		if (mss != null && mss.getVideoPlayerSurface() != null) {
			screenSaver.removeView(IpdoorApplication.getInstance().getStreamingService().getVideoPlayerSurface());
		}
		monitorSurfaceCover.setVisibility(View.VISIBLE);

		monitorRight.setBackgroundDrawable(null);
		callButtons.setVisibility(View.VISIBLE);
		// The local preview stays hidden until the call connects.
		previewLayout.setVisibility(View.INVISIBLE);

		resetCallBtnsBar();

		if (!getResources().getBoolean(R.bool.isMdpi))
			terminateBtn.setVisibility(View.VISIBLE);
		else 
			terminateImageBtn.setVisibility(View.VISIBLE);

		// Any gesture now cancels the outgoing call.
		gestureHandler.runnable = new Runnable() {
			@Override
			public void run() {
				doTerminateAction();
			}
		};

		levelBtn.setVisibility(View.VISIBLE);

	}

	/**
	 * Shows no envelope without messages, the first button when any are unread, the second
	 * otherwise.
	 */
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
	 * Stores the alarms; when any exist the screen saver is hidden and the alarm button shown, and
	 * the screen-saver thread then waits.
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
	 * Updates the door-unit and message buttons from message info: in a call the right icon is an
	 * orange LED when the call is with the selected unit and empty otherwise, and idle it is the
	 * unread envelope, the read envelope or nothing.
	 */
	void updateMessagesInfoDisplay(IpdoorMessagesInfo msgInfo) {

		messagesInfo = msgInfo;

		// Missing info resets the door-unit button to its default image.
		if (messagesInfo == null) {
			customizeUI("ipdoor/targabtn.png", targaBtn, R.drawable.doorbell);
			return;
		}

		if (selectedTarga == null)
			return;

		Drawable drawable = getCustomizedDrawableForDevice(selectedTarga.subtype);
		int resId = getDrawableForDevice(selectedTarga.subtype);
		IpdoorDevice remoteDevice = myCall.getRemoteDevice();

		// The message button appears only during a call; idle, the counts show on the door-unit
		// button instead.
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
	 * Reads info from all door units in the background, with the extra flag this variant passes;
	 * nothing runs without door units.
	 */
	void updateSelectedTargaInfoIdle() {

		if (myTarga == null || myTarga.devices.size() == 0)
			return;

		GetInfoFromAllTargaTask msgTask = new GetInfoFromAllTargaTask(
				getString(R.string.reading_in_progress),
				getString(R.string.wait),myTarga,selectedTarga,my,mySelf.userName,true);		
		msgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * Same as updateSelectedTargaInfoIdle without the extra flag; it runs after each reload and
	 * call end.
	 */
	void updateTargaInfoIdle() {

		if (myTarga == null || myTarga.devices.size() == 0)
			return;
		
		GetInfoFromAllTargaTask msgTask = new GetInfoFromAllTargaTask(
				getString(R.string.reading_in_progress),
				getString(R.string.wait),myTarga,selectedTarga,my,mySelf.userName);		
		msgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reads message info of a unit: through SIP messages during a remote call, directly otherwise.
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


	/**
	 * During a call reads message info of the unit involved: the selected unit when
	 * myCall.direction is 0, otherwise the unit matched from the primary call's remote address.
	 */
	void updateMessagesInfoInCall() {

		if (myCall.isInCall()) {
			IpdoorDevice dev;
			if (myCall.direction == 0)
				dev = selectedTarga;
			else
				dev = targaDevices.getByCallAsRemoteAddress(myCall.getPrimaryCall());
			if (dev != null)
				updateMessagesInfo(dev);
		}
	}




	/**
	 * Lists the held calls; the adapter stays registered only while the dialog is open.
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


		// Clearing the adapter tells onCallStateChanged that the dialog is closed.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				callHeldAdapter = null;
			}
		});
		dialog.show();

	}


	/**
	 * Asks what to do with a ringing call when an intercom button is pressed: pause and call the
	 * intercom, or forward the ringing call to it.
	 */
	void callForwardDialog(final IpdoorDevice device, final IpdoorDevice callingDevice) {


		final Dialog dialog = new Dialog(this,  getThemeFor("dialog"));
		dialog.setContentView(R.layout.call_forward_dialog);
		// The dialog can only be closed by its buttons.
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
				// The forward happens only if the core's current call is still the waiting one
				// when the button is pressed.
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

		/**
		 * The call being forwarded, the device it goes to and the locator that finds that device's
		 * SIP address.
		 */
		LinphoneCall call;
		DeviceLocator locator;
		IpdoorDevice device;

		LocateAndForward(IpdoorDevice device,LinphoneCall call) {
			this.device = device;
			this.call = call;
		}


		@Override 
		protected Integer  doInBackground(Void...v) {

			// The locator is built in the background, where looking the device up may take time.
			locator = new DeviceLocator(device);

			return null;
		}

		@Override 
		protected void onPostExecute(Integer s) {

			// Without a SIP address the call is left as it is.
			if (locator.sipUrl != null) {
				// A ringing call that leaves this monitor takes its ring timer with it.
				if (myCall.isWaitingCall(call) && autoAnswerTimer != null) {
					autoAnswerTimer.cancel();
					autoAnswerTimer = null;
				}
				// Transfers the call to the located address and then ends the local leg.
				LinphoneManager.getLc().transferCall(call,locator.sipUrl);
				LinphoneManager.getLc().terminateCall(call);
			}


		}

	}

	/**
	 * Builds the bandwidth dialog header; the quality number is formatted with one decimal, so
	 * 3.04 shows as 3.0.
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
	 * Shows link speeds and quality, lets the user step the bandwidth profile and toggle video;
	 * each change redraws the header and the video button.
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
				// With video possible the button selects profile 0; otherwise it raises the
				// profile one step.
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
	 * The video button says it disables video when video is possible and enables it otherwise.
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
    
    /**
     * Sends preferences to a device in the background; a failed send sets status 1 and shows a
     * warning after the progress dialog closes.
     */
    class SetPreferencesTask extends DialogAsyncTask {
        IpdoorDevice device;
        IpdoorPreferences preferences;
        int status = 0;
        String address;

        SetPreferencesTask(Activity activity, IpdoorDevice device, IpdoorPreferences preferences) {
            super();

            this.activity = activity;
            this.device = device;
            this.address = device.getAddress();
            this.preferences = preferences;

            init(
                    getString(R.string.wait),
                    getString(R.string.sending_parameters),
                    500
            );

        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                preferences.send(address);
            } catch (IOException e) {
                status = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            terminate();
            if(status == 1) {
                doWarning(errorString + " " + getString(R.string.dont_answer));
            }
        }

    }
    /**
     * Lets the user pick another door unit. The click reads myTarga.devices by row, so the list
     * passed in must be myTarga or in the same order.
     */
    void changeTargaDialog(IpdoorDevices devices) {
        final Dialog dialog = new Dialog(MonitorActivity.this, getThemeFor("dialog"));
        final DeviceAdapter adapter = new DeviceAdapter(devices);


        dialog.setContentView(R.layout.targa_list_dialog);
        dialog.setCancelable(true);

        ListView lv = (ListView) dialog.findViewById(R.id.device_list);

        dialog.findViewById(R.id.device_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedTarga = myTarga.devices.get(i);
                // Picking the same unit again changes nothing but the message info.
                boolean changed = selectedTargaId != selectedTarga.id ? true : false;
                selectedTargaId = selectedTarga.id;
                if(changed) {
                    targaBtn.setText(selectedTarga.displayName);
                    refreshKeys(selectedTarga);
                    saveSelectedTargaToDB(selectedTargaId);
                    // A new unit starts with a fresh failure counter and its own call log button
                    // state.
                    cfc.resetTargaCounter();
                    refreshCallLogBtn(null);
                }
                // With a call running the new unit is stored as the call device and the call
                // ended; the CallEnd handler then calls it.
                if(myCall.getPrimaryCall() != null && changed) {
                    myCall.setCallDevice(selectedTarga);
                    LinphoneManager.getLc().terminateCall(myCall.getPrimaryCall());
                } else {
                    updateMessagesInfo(selectedTarga);
                }
                dialog.dismiss();
            }
        });

        lv.setAdapter(adapter);
        
        dialog.show();
    }
    /**
     * During an active call with a known device, reads this monitor's adjustable preferences and
     * fetches the remote ones in the background, then opens the level dialog.
     */
    void prepareAudioDialog() {
        if (myCall.anyActiveCall()) {
            LinphoneCall call = myCall.getActiveCall();
            if(call != null) {
                String userName = call.getRemoteAddress().getUserName();
                IpdoorDevice device = devices.getByUserName(userName);
                if (device != null) {
                    IpdoorPreferences preferences1 = new IpdoorPreferences();
                    preferences1.getModifiableFromDB();
                    GetInCallAudioPreferencesTask task = new GetInCallAudioPreferencesTask(MonitorActivity.this, device);
                    task.preferences1 = preferences1;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }
    /**
     * Edits microphone and speaker levels of this monitor and the remote device; each picker takes
     * its range and value from the matching preference.
     */
    void audioDialog(final IpdoorDevice device, final IpdoorPreferences preferences1, final IpdoorPreferences preferences2) {
        final Dialog dialog = new Dialog(MonitorActivity.this, getThemeFor("dialog"));

        dialog.setContentView(R.layout.audio_levels_dialog);
        dialog.setCancelable(true);

        TextView t1 = (TextView)dialog.findViewById(R.id.dev1_name);
        TextView t2 = (TextView)dialog.findViewById(R.id.dev2_name);
        t1.setText(mySelf.displayName);
        t2.setText(device.displayName);

        final NumberPicker np1_speaker = (NumberPicker) dialog.findViewById(R.id.dev1_speaker);
        final NumberPicker np2_speaker = (NumberPicker) dialog.findViewById(R.id.dev2_speaker);
        final NumberPicker np1_microphone = (NumberPicker) dialog.findViewById(R.id.dev1_microphone);
        final NumberPicker np2_microphone = (NumberPicker) dialog.findViewById(R.id.dev2_microphone);

        final IpdoorPreferences.IpdoorPreference p1m = preferences1.find(IpdoorPreferences.PREFERENCE_GROUP_SOUND, "amixer_capture");
        np1_microphone.setMinValue(p1m.integerRangeMin);
        np1_microphone.setMaxValue(p1m.integerRangeMax);
        np1_microphone.setValue(p1m.integerVal);

        final IpdoorPreferences.IpdoorPreference p1s = preferences1.find(IpdoorPreferences.PREFERENCE_GROUP_SOUND, "playback_gain_db");
        np1_speaker.setMinValue(p1s.integerRangeMin);
        np1_speaker.setMaxValue(p1s.integerRangeMax);
        np1_speaker.setValue(p1s.integerVal);

        final IpdoorPreferences.IpdoorPreference p2m = preferences2.find(IpdoorPreferences.PREFERENCE_GROUP_SOUND, "amixer_capture");
        np2_microphone.setMinValue(p2m.integerRangeMin);
        np2_microphone.setMaxValue(p2m.integerRangeMax);
        np2_microphone.setValue(p2m.integerVal);

        final IpdoorPreferences.IpdoorPreference p2s = preferences2.find(IpdoorPreferences.PREFERENCE_GROUP_SOUND, "playback_gain_db");
        np2_speaker.setMinValue(p2s.integerRangeMin);
        np2_speaker.setMaxValue(p2s.integerRangeMax);
        np2_speaker.setValue(p2s.integerVal);

        // Blocking descendant focus keeps the pickers from opening the keyboard.
        np1_speaker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np2_speaker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np1_microphone.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np2_microphone.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        dialog.findViewById(R.id.audio_level_exit_b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.audio_level_save_b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is cleared first so every picker has committed its value before it is
                // read.
                np1_microphone.clearFocus();
                np2_microphone.clearFocus();
                np1_speaker.clearFocus();
                np2_speaker.clearFocus();

                p1m.setInt(np1_microphone.getValue());
                p1s.setInt(np1_speaker.getValue());
                p2m.setInt(np2_microphone.getValue());
                p2s.setInt(np2_speaker.getValue());

                // Local values are saved and applied; remote values are sent by a task, and the
                // dialog stays open.
                preferences1.saveToDB();
                preferences1.setConf();
                SetPreferencesTask task = new SetPreferencesTask(my, device, preferences2);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        dialog.show();
    }
    /**
     * Lists the current alarms in the device list layout; rows have no click action.
     */
    void alarmDialog() {
        final Dialog dialog = new Dialog(MonitorActivity.this, getThemeFor("dialog"));
        final AlarmAdapter adapter = new AlarmAdapter(alarms);

        dialog.setContentView(R.layout.targa_list_dialog);
        dialog.setCancelable(true);

        ListView lv = (ListView) dialog.findViewById(R.id.device_list);

        dialog.findViewById(R.id.device_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        lv.setAdapter(adapter);
        
        dialog.show();
    }

    /**
     * Assigns an intercom to a button: only devices without a button can be picked; the button's
     * previous device is set back to 0 and the list refreshed.
     */
    void intercomDialog(final int btn) {
        final Dialog dialog = new Dialog(MonitorActivity.this, getThemeFor("dialog"));
        final DeviceAdapter adapter = new DeviceAdapter(myIntercom);

        dialog.setContentView(R.layout.targa_list_dialog);
        dialog.setCancelable(true);

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.layout.targa_list_dialog);
        ListView lv = (ListView) dialog.findViewById(R.id.device_list);

        dialog.findViewById(R.id.device_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                IpdoorDevice intercom = myIntercom.devices.get(i);
                if(intercom.btn == 0) {
                    IpdoorDevice d = myIntercom.getIntercomByBtn(btn);
                    if(d != null)
                        d.setBtnToDb(0);
                    intercom.setBtnToDb(btn);
                    refreshIntercom();
                    dialog.dismiss();
                }
            }
        });

        lv.setAdapter(adapter);
        
        dialog.show();
    }

    /**
     * Same as intercomDialog for the HTTP buttons.
     */
    void httpServersDialog(final int btn) {
        final Dialog dialog = new Dialog(MonitorActivity.this, getThemeFor("dialog"));
        final DeviceAdapter adapter = new DeviceAdapter(myHTTPServers);

        dialog.setContentView(R.layout.targa_list_dialog);
        dialog.setCancelable(true);

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.layout.targa_list_dialog);
        ListView lv = (ListView) dialog.findViewById(R.id.device_list);

        dialog.findViewById(R.id.device_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                IpdoorDevice intercom = myHTTPServers.devices.get(i);
                if(intercom.btn == 0) {
                    IpdoorDevice d = myHTTPServers.getHTTPServerByBtn(btn);
                    if(d != null)
                        d.setHTTPServerBtnToDb(0);
                    intercom.setHTTPServerBtnToDb(btn);
                    refreshHTTPServer();
                    dialog.dismiss();
                }
            }
        });

        lv.setAdapter(adapter);
        
        dialog.show();
    }

    /**
     * Same as intercomDialog for the camera buttons.
     */
    void camDialog(final int btn) {
        final Dialog dialog = new Dialog(MonitorActivity.this, getThemeFor("dialog"));
        final DeviceAdapter adapter = new DeviceAdapter(myCams);

        dialog.setContentView(R.layout.targa_list_dialog);
        dialog.setCancelable(true);

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.layout.targa_list_dialog);
        ListView lv = (ListView) dialog.findViewById(R.id.device_list);

        dialog.findViewById(R.id.device_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                IpdoorDevice intercom = myCams.devices.get(i);
                if(intercom.btn == 0) {
                    IpdoorDevice d = myCams.getCamByBtn(btn);
                    if(d != null)
                        d.setCamBtnToDb(0);
                    intercom.setCamBtnToDb(btn);
                    refreshCams();
                    dialog.dismiss();
                }
            }
        });

        lv.setAdapter(adapter);

        dialog.show();
    }

    /**
     * Chooses which of the two camera apps the camera button opens.
     */
    private void externalCamAppDialog() {
        final Dialog dialog = new Dialog(MonitorActivity.this, getThemeFor("dialog"));
        final String CAM_APPS[] = {
                "net.biyee.onvifer",
                "com.zentaria.cams"
        };


        dialog.setContentView(R.layout.targa_list_dialog);
        dialog.setCancelable(true);

        ListView lv = (ListView) dialog.findViewById(R.id.device_list);
        lv.setAdapter(new BaseAdapter() {

		    @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                if(convertView == null)
                    container = (LinearLayout) inflater.inflate(R.layout.device_list_row, null);
                else
                    container = (LinearLayout) convertView;

                ApplicationInfo ai;
                try {
                    // An app that is not installed is listed by its package name.
                    ai = getPackageManager().getApplicationInfo(CAM_APPS[position], 0);
                } catch (PackageManager.NameNotFoundException e) {
                    ai = null;
                }

                TextView tv = (TextView) container.findViewById(R.id.display_name);
                // apps that are not installed are listed by package name
                tv.setText(ai != null ? getPackageManager().getApplicationLabel(ai) : CAM_APPS[position]);
                ImageView iv = (ImageView) container.findViewById(R.id.device_icon);
                iv.setImageDrawable(getResources().getDrawable(R.drawable.cam));

                return container;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return CAM_APPS.length;
            }
        }
        );

        dialog.findViewById(R.id.device_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The choice is stored as the default app; the button reads it on each press.
                String selectedAppPackage = CAM_APPS[i];
                IpdoorPreferences.Pref.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "default_external_cam_app", selectedAppPackage);
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Maps a device subtype to its icon: 0 door unit, 1 and 6 monitor, 2 camera, 3 SIP phone, 4
     * HTTP device, 5 monitor_ios; any other subtype gives 0.
     */
    int getDrawableForDevice(int subtype) {
        int d = R.drawable.monitor;
        if(subtype == 0)
            d = R.drawable.doorbell;
        else if(subtype == 1)
            d = R.drawable.monitor;
        else if(subtype == 3)
            d = R.drawable.sipphone;
        else if(subtype == 4)
            d = R.drawable.army_knife;
		else if(subtype == 2)
			d = R.drawable.cam;
		else if(subtype == 5)
			d = R.drawable.monitor_ios;
		else if(subtype == 6)
			d = R.drawable.monitor;
		else
			d = 0;

        return d;
    }
    /**
     * Handles a ringing call: more than one waiting call or do-not-disturb ends it at once,
     * otherwise audio focus and the video window are prepared and the ringing layout is shown.
     */
    void handleIncomingCall(final LinphoneCall call) {
        if(myCall.countWaitingCalls() > 1 || IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "do_not_disturb")) {
            LinphoneManager.getLc().terminateCall(call);
        } else {
            requestAudioFocus();
            checkIfVideoWindowSet();
            boolean hide = false;
            // The message list is closed only when no call is running, so a list in use during a
            // call stays.
            if(!myCall.isInCall()) {
                hide = true;
            }

            final boolean hideMsgLayout = hide;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(hideMsgLayout)
                        hideMessagesLayout();
                    incomingCall(call);
                }
            });
        }
    }
    /**
     * Runs after a call ends or fails and picks the next layout: idle when no call is left, the
     * ringing layout when the one left is still ringing, and a paused call is resumed when no
     * primary call remains.
     */
    void oneCallLess() {
        Log.d("oneCallLess");

        if(!myCall.isInCall()) {
            Log.d("oneCallLess 1");
            setIdleDisplay();
            updateTargaInfoIdle();
            BandwidthManager.getInstance().setDefaultProfile();
            // Idle: camera overlay and preview URL are cleared and the camera icons reset.
            monitorSurfaceCover.setVisibility(View.GONE);
            cam1Btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(getDrawableForDevice(2)), null, null, null);
            cam2Btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(getDrawableForDevice(2)), null, null, null);
            cam3Btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(getDrawableForDevice(2)), null, null, null);
            previewUri = null;
            monitorSurfaceCover.setMjpegViewUri(previewUri);
            if (Static.isIpdoorMobileMonitor() && mWakeLock != null) {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
            // A session started by a push notification ends here, and the SIP transport is set
            // back to normal.
            if (Static.startedByPushNotification) {
                Static.startedByPushNotification = false;
                NetworkManager.setSignallingTransportProtocol(LinphoneService.getInstance());
            }
            // The screen closes after a call that opened it: always on mobile monitors, and on
            // fixed monitors when return_backgroud_call_finished is 1.
            if (Static.isIpdoorMobileMonitor() && finishWhenCallEnd
                    ||
                    (Static.isIpdoorMonitor() && !Static.isIpdoorMobileMonitor() && IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "return_backgroud_call_finished") == 1 && finishWhenCallEnd)
                    ) {
                finishWhenCallEnd = false;
                finish();
            }
        } else if(!myCall.isMultipleCall()) {
            Log.d("oneCallLess 2");
            // Exactly one call remains; if it is still ringing its ringing layout is shown again.
            IpdoorCalls.IpdoorCall lastCall = myCall.calls.get(0);
            if( myCall.isWaitingCall(lastCall.call)) {
                incomingCall(lastCall.call);
            }
        }

        if(!myCall.anyPrimaryCall()) {
            Log.d("oneCallLess 3");
            LinphoneCall lc = myCall.getPausedCall();
            if (lc != null) {
                Log.d("oneCallLess 4");
                LinphoneManager.getLc().resumeCall(lc);
            }
        }
    }


	/**
	 * Shows the held-calls button from any thread.
	 */
	public void showHeldBtn() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                heldBtn.setVisibility(View.VISIBLE);
            }
        });
	}

	/**
	 * Receives Linphone call state changes and handles them on the UI thread.
	 */
	@Override
	public void onCallStateChanged(final LinphoneCall call, final LinphoneCall.State state,
			final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (this) {

					Log.d("onCallStateChanged " + state.toString());

					// Fixed monitors log call events when the reliability preference enables it.
					if (!Static.isIpdoorMobileMonitor()) {
						if (IpdoorPreferences.Pref
								.getBoolean(
										IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY,
										"call_events_log_enabled")) {
							IpdoorLog.getInstance().addCallEvent(call, state);
						}
					}

					if (myCall == null) {
						Log.e("onCallStateChanged when calls descriptor is null");
						return;
					}

					// The descriptor is refreshed first so every check below sees the new state.
					myCall.refresh();

					// The video window is cleared when no call is active any more.
					if (state != LinphoneCall.State.Connected) {
						if (!myCall.anyActiveCall()) {
							androidVideoWindowImpl.clear();
						}
					}

					handler.post(new Runnable() {

						@Override
						public void run() {
							// The held-calls button shows only while several calls exist, and the
							// held-calls dialog follows the list.
							if (myCall.isMultipleCall()) {
								heldBtn.setVisibility(View.VISIBLE);
							} else {
								heldBtn.setVisibility(View.GONE);
							}
							if (callHeldAdapter != null) {
								if (myCall.heldCalls.size() == 0) {
									callHeldAdapter.dialog.dismiss();
								} else {
									callHeldAdapter.notifyDataSetChanged();
								}
							}
						}
					});

					if (state == LinphoneCall.State.PausedByRemote) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast toast = Toast.makeText(my,
										"Call paused by remote",
										Toast.LENGTH_LONG);
								toast.show();
							}
						});
					}

					// call terminated
					if (state == LinphoneCall.State.CallEnd) {
						// An ended call gives up audio focus and switches the ring output off.
						int res = IpdoorVolume.getAm().abandonAudioFocus(null);
						Log.d("Audio focus released a bit later: "
								+ ((res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? "Granted"
										: "Denied"));
						mAudioFocused = false;
						ringRepeat(false);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A call that ended normally resets the failure counter of its
								// target.
								cfc.resetCounter(cfc.lastCalledId);
								intercomBtnSetCallLed();
								sizer.shrink();

								// A pending call device, set when switching units, is called now;
								// otherwise the display steps back through oneCallLess.
								IpdoorDevice d = myCall.getCallDevice();
								if (d != null) {
									myCall.resetCallDevice();
									selectedTarga = d;
									doOutgoingCall();
								} else {
									oneCallLess();
								}
							}
						});

						LinphoneCore lc = LinphoneManager.getLc();
						// The call timer stops once no calls are left.
						if (lc.getCallsNb() == 0) {
							callTimer.stop();
						}
					}

					if (state == LinphoneCall.State.CallReleased) {

					}

					// call error
					if (state == LinphoneCall.State.Error) {
						// abandon audio focus
						int res = IpdoorVolume.getAm().abandonAudioFocus(null);
						// A failed call gives up audio focus, stops the ring output and counts a
						// failure against the last called target.
						Log.d("Audio focus released a bit later: "
								+ ((res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? "Granted"
										: "Denied"));
						mAudioFocused = false;
						ringRepeat(false);
						// The third failure in a row reboots a fixed monitor whose configuration
						// is locked, and the counter is reset either way; with no target recorded
						// yet the counter reads -1 and nothing happens.
						if (cfc.increaseCounter(cfc.getLastCalled()) >= 3
								&& !Static.isIpdoorMobileMonitor()) {
							// Reboot the device after repeated failures when the configuration is locked
							if (IpdoorPreferences.Pref
									.getInteger(
											IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
											"config_locked") != 0) {
								IpdoorLog.getInstance().add(1,
										"reboot duo to Error State call");
								Utils.rebootDevice();
							}
							cfc.resetCounter(cfc.getLastCalled());
						}
						// The user sees a short failure notice and the display steps back.
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast toast = Toast.makeText(my,
										"Call failed", Toast.LENGTH_LONG);
								toast.show();
								oneCallLess();
							}
						});

						LinphoneCore lc = LinphoneManager.getLc();
						if (lc.getCallsNb() == 0) {
							callTimer.stop();
						}
					}

					if (state == LinphoneCall.State.IncomingReceived) {
						// The ring output goes on before the ringing layout is prepared.
						ringRepeat(true);
						handleIncomingCall(call);
					}

					if (state == LinphoneCall.State.Connected) {
						// get audio focus for settings in-call volume
						requestAudioFocus();
						// A connected call stops the ring, pauses every other call, shows the
						// connected layout and starts the call timer.
						ringRepeat(false);
						myCall.pauseCallsExcept(call);
						handler.post(new Runnable() {

							@Override
							public void run() {
								connectedCall(call, true);
							}
						});

						callTimer.start();
					}

					// A starting outgoing call stops the ring output and shows the dialing layout.
					if (state == LinphoneCall.State.OutgoingInit) {
						ringRepeat(false);

						handler.post(new Runnable() {
							@Override
							public void run() {
								outgoingInitCall();
							}
						});

					}
				}
			}
		});
	}

	/**
	 * Each of the notification states 0 to 3 refreshes door-unit info while no call runs; other
	 * states are ignored.
	 */
	@Override
	public void onIpdoorNotified(int state) {
		if (state == 0) {
			if (!myCall.isInCall()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateTargaInfoIdle();
					}
				});
			}
		}

		if (state == 1) {
			if (!myCall.isInCall()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateTargaInfoIdle();
					}
				});
			}
		}

		if (state == 2) {
			if (!myCall.isInCall()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateTargaInfoIdle();
					}
				});
			}
		}

		if (state == 3) {
			if (!myCall.isInCall()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateTargaInfoIdle();
					}
				});
			}
		}
	}

	/**
	 * Drops a deleted message from the list, re-sorts it and closes the list once it is empty.
	 */
	void updateMessageList(int message_id) {
		messageAdapter.messages.removeById(message_id);
		messageAdapter.messages.reverseSort();
		messageAdapter.recalculate();
		messageAdapter.notifyDataSetChanged();
		if (messageAdapter.nTot == 0) {
			hideMessagesLayout();
		}
	}

	/**
	 * Shows link quality as one of five icons by whole steps, 2.5 giving q2, and the uplink
	 * bandwidth as text.
	 */
	public void setQ(final int bw_up, final int bw_down, final float q) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (q < 1) {
					levelBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.q0), null, null, null);
				} else if (q < 2) {
					levelBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.q1), null, null, null);
				} else if (q < 3) {
					levelBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.q2), null, null, null);
				} else if (q < 4) {
					levelBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.q3), null, null, null);
				} else {
					levelBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.q4), null, null, null);
				}
				levelBtn.setText(""+bw_up);
			}
		});
	}

	/**
	 * Tells the user that video was turned off for poor link quality.
	 */
	public void setQNoVideo() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(my, "Il video viene disbilitato per la bassa qualit\u00e0 del collegamento.", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Returns the themed monitor class for the stored theme; mobile monitors always get the mobile
	 * class and unknown themes the blue one.
	 */
	public static Class<?> getMonitorActivityClass() {
		Class<?> theClass;
		if (Static.isIpdoorMobileMonitor()) {
			theClass = MonitorActivityMobile.class;
		} else {
			int theme = IpdoorPreferences.Pref
					.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
							IpdoorPreferences.PREFERENCE_THEME);

			theClass = MonitorActivityBlu.class; // default
			switch (theme) {

			case 1:
				theClass = MonitorActivityBlu.class;
				break;
			case 2:
				theClass = MonitorActivityRed.class;
				break;
			case 3:
				theClass = MonitorActivityGreen.class;
				break;
			case 4:
				theClass = MonitorActivityYellow.class;
				break;
			case 5:
				theClass = MonitorActivityMobile.class;
				break;
			}
		}
		return theClass;
	}

	/**
	 * Any gesture hides the screen saver and runs the current call action, if any.
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		if (screenSaverTask != null) {
			screenSaverTask.hide();
		}
		if (gestureHandler.runnable != null) {
			gestureHandler.runnable.run();
		}
	}

	/**
	 * Switches hardware output 1 on or off; without an initialized HardwareManager nothing
	 * happens.
	 */
	void ringRepeat(boolean val) {
		HardwareManager hw = HardwareManager.getInstance();
		if (hw != null && hw.isInitialized()) {
			hw.setOutput(1, (val ? 1 : 0));
		}
	}

	void handleInputOutDoorRingButton(boolean val) {
		// Drive the ring output synchronously
		ringRepeat(val);
		// Pressing the outdoor ring button plays the ring configured for pseudo device -1;
		// releasing only drops the output and does not stop the sound.
		if (val) {
			// Make sure to get the AM in MODE_RINGTONE
			AudioManager am = IpdoorApplication.getInstance().getAM();
			if (am != null)
			am.setMode(AudioManager.MODE_RINGTONE);

			// The player is stopped and reset so it can take a new source.
			if (mp.isPlaying()) {
				mp.stop();
			}

			mp.reset();

			IpdoorRingsConfig irscfg = new IpdoorRingsConfig();
			irscfg.getFromDB();
			int rngId = irscfg.getRingIdForDevice(-1);

			int rng6 = rngId;
			IpdoorRings rrs = new IpdoorRings();
			rrs.readFromDB("_id=" + rng6);
			// No matching ring record means no sound.
			if (rrs.rings.size() == 0) {
				return;
			}

			try {
				mp.setDataSource(getApplicationContext().getFilesDir()
						.getAbsolutePath()
						+ "/rings/" + rrs.rings.get(0).file);
				// The sound plays on the ring stream.
				mp.setAudioStreamType(AudioManager.STREAM_RING);
				mp.prepare();
				mp.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An active alarm input calls the first intercom; a call already going to that host is left
	 * alone, any other primary call is ended first.
	 */
	void handleInputAlarm(boolean val) {
		if (val) {
			if (! myIntercom.devices.isEmpty() ) {
				IpdoorDevice targa = myIntercom.devices.get(0);
				if ( myCall.isInCall() ) {
					// already calling or talking to this device
					if ( myCall.getOutgoingInitiatedIpdoorCall() != null
							&& myCall.getOutgoingInitiatedIpdoorCall().remoteDevice.hostName.equals(targa.hostName)
							|| myCall.getPrimaryIpdoorCall() != null
							&& myCall.getPrimaryIpdoorCall().remoteDevice.hostName.equals(targa.hostName)) return;
					myCall.terminatePrimaryAndSync();
				}

				doOutgoingCall(myIntercom.devices.get(0));
			}
		}
	}

	/**
	 * Shows or hides the screen saver on the UI thread; in video mode it also toggles fullscreen,
	 * hides the call video and starts or stops the looping video once.
	 */
	void setScreenSaverVisibility(final boolean val) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					 if (val) {
						 if (Static.useVideoAsScreenSaver) {
							 setFullscreen(true);
							 screenSaverTextual.setVisibility(View.GONE);
							 videoView.setVisibility(View.INVISIBLE);
							 preview.setVisibility(View.INVISIBLE);
							 StreamingService ss = IpdoorApplication.getInstance().getStreamingService();
							 if (ss != null && !isVideoPlaying) {
								 isVideoPlaying = true;
								 IpdoorApplication.getInstance().getStreamingService().startVideoPlayer("file://" + new File(Environment.getExternalStorageDirectory(), SCREEN_SAVER_PATH).getAbsolutePath(), 0, 0);
								 screenSaver.addView(ss.getVideoPlayerSurface());
							 }
						 }
						 screenSaver.setVisibility(View.VISIBLE);
					 } else {
						 if (Static.useVideoAsScreenSaver) {
							 setFullscreen(false);
							 videoView.setVisibility(View.VISIBLE);
							 preview.setVisibility(View.VISIBLE);
							 StreamingService ss = IpdoorApplication.getInstance().getStreamingService();
							 if (ss != null && isVideoPlaying) {
								 isVideoPlaying = false;
								 ss.stopVideoPlayer();
								 screenSaver.removeView(ss.getVideoPlayerSurface());
							 }
						 }
						 screenSaver.setVisibility(View.GONE);
						 // Hiding restores the maximum brightness the dim steps lowered.
						 setScreenBrightness(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "display_max"));
					 }
				 }
			});
		}
	}

	/**
	 * Updates the clock on the UI thread; the temperature shows only when enabled, with a degree
	 * sign, or blank when none is known.
	 */
	void setScreenSaverText(final String time, final String date,
			final String temperature) {
		if (handler != null && screenSaverTime != null
				&& screenSaverDate != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					screenSaverTime.setText(time);
					screenSaverDate.setText(date);
					if (IpdoorPreferences.Pref
							.getInteger(
									IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
									IpdoorPreferences.PREFERENCE_SHOW_TEMPERATURE) != 0) {
						screenSaverTemp.setVisibility(View.VISIBLE);
						if (temperature.length() > 0) {
							screenSaverTemp.setText(temperature + "\u00B0");
						} else {
							screenSaverTemp.setText("");
						}
					} else {
						screenSaverTemp.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Sets window brightness from a percentage, 80 giving 0.8; mobile monitors keep the system
	 * brightness.
	 */
	void setScreenBrightness(final int value) {
		if (Static.isIpdoorMobileMonitor())
			return;
		final int v = value;
		handler.post(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = (float) v / (float) 100.0;
				getWindow().setAttributes(lp);
			}
		});
	}

  /**
   * Hides the camera overlay and resets the camera icons from any thread; Static.isMonitorHera()
   * devices also switch the video to fullscreen.
   */
  public void disableMonitorSurfaceCover() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        monitorSurfaceCover.setVisibility(View.GONE);
        cam1Btn.setCompoundDrawablesWithIntrinsicBounds(
            getResources().getDrawable(getDrawableForDevice(2)),
            null, null, null);
        cam2Btn.setCompoundDrawablesWithIntrinsicBounds(
            getResources().getDrawable(getDrawableForDevice(2)),
            null, null, null);
        cam3Btn.setCompoundDrawablesWithIntrinsicBounds(
            getResources().getDrawable(getDrawableForDevice(2)),
            null, null, null);
        if (Static.isMonitorHera()) {
          Log.d("Hera Monitor. Going fullscreen..");
          sizer.goFullScreen();
        }
      }
    });
  }

	/**
	 * Adds or clears the fullscreen window flag.
	 */
	private void setFullscreen(boolean fullscreen) {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if (fullscreen) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setAttributes(attrs);
	}

  /**
   * Fills the shared call log list in place and shows the log panel instead of the buttons.
   */
  public void updateCallLog(IpdoorCallLogs icls) {
    callLogs.clear();
    for (IpdoorCallLog icl : icls.callLogs) {
      callLogs.add(icl);
    }
    callLogAdapter.notifyDataSetChanged();
    buttonsLayout.setVisibility(View.GONE);
    callLogLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Hides the call log button for a remote unit while idle; otherwise it follows selection and
   * local network state. A null device means the selected unit.
   */
  void refreshCallLogBtn(IpdoorDevice targetDevice) {
    if (targetDevice == null) targetDevice = selectedTarga;
    if (selectedTarga != null) {
      if (!targetDevice.isLocal && !myCall.isInCall()) {
        callLogBtn.setVisibility(View.GONE);
      } else {
        refreshCallLogBtn();
      }
    }
  }

  /**
   * The call log button needs a selected unit and a local network connection.
   */
  void refreshCallLogBtn() {
    if (selectedTarga == null) {
      callLogBtn.setVisibility(View.GONE);
    } else if (!NetworkManager.isLocalNetConnected(this)) {
      callLogBtn.setVisibility(View.GONE);
    } else {
      callLogBtn.setVisibility(View.VISIBLE);
    }
  }

	private void requestAudioFocus() {
		//request audio focus for voice volume
		if (!mAudioFocused) {
			// Requests transient voice call focus once; only a granted request is remembered, so a
			// denied one is asked again next time.
			int res = IpdoorVolume.getAm().requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			Log.d("Audio focus requested: " +
					((res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? "Granted" : "Denied"));
			if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) mAudioFocused = true;
		}
	}

  /**
   * Attaches the video and preview windows to the core when they are missing, so a call never
   * starts without them.
   */
  private void checkIfVideoWindowSet() {
    if (! LinphoneManager.getLc().isVideoWindowSet() ) {
      Log.w("Video window is not set, setting it now");
      synchronized (androidVideoWindowImpl) {
        LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
        LinphoneManager.getLc().setPreviewWindow(mVideoCaptureViewReady);
      }
    }
  }
    
    /**
     * Sets the left icon from a custom file when one loads, otherwise from the resource def.
     */
    void customizeUI(String filePath, Button btn, int def){
    	Drawable d = getDrawableFromPath(filePath);
    	if(d != null) btn.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    	else btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(def), null, null, null);	
    }
    
    /**
     * Loads a custom image from external storage, on mobile monitors only; fixed monitors and
     * missing files give null.
     */
    Drawable getDrawableFromPath(String filePath){
    	if (Static.isIpdoorMobileMonitor())
        {

        	File sdcard = Environment.getExternalStorageDirectory();
        	File f = new File(sdcard,filePath);
        	if(f.exists()){
	        	FileInputStream fis = null;
				try {
					fis = new FileInputStream(f);
					Bitmap b = BitmapFactory.decodeStream(fis);
				 	// The image is scaled square to a fifth of its density, so a density of 160
				 	// gives 32 by 32 pixels.
				 	b = Bitmap.createScaledBitmap(b, (int)(b.getDensity()*0.2), (int)(b.getDensity()*0.2), false);

					 return (Drawable)new BitmapDrawable(getResources(),b);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
	        	
				
	        }
        } 
    	else return null;
    	return null;
    }
    
    // custom button image on external storage for the given device subtype
    Drawable getCustomizedDrawableForDevice(int type){
        // Each subtype has its own custom file; subtypes 1 and 6 share one, and unknown subtypes
        // get none.
        if (type == 0)
        	return getDrawableFromPath("ipdoor/targabtn.png");
        else if (type == 1)
        	return getDrawableFromPath("ipdoor/intercombtn.png");
        else if (type == 5)
        	return getDrawableFromPath("ipdoor/intercomiosbtn.png");
        else if (type == 6)
        	return getDrawableFromPath("ipdoor/intercombtn.png");
        else if (type == 3)
        	return getDrawableFromPath("ipdoor/intercomphonebtn.png");
        else if (type == 4)
        	return getDrawableFromPath("ipdoor/httpbtn.png"); 
        else if (type == 2)
        	return getDrawableFromPath("ipdoor/cam1btn.png"); 

        return null;
    }
    /**
     * Flips the stored microphone output between 0 and 1 and applies it; the label shows the new
     * value, so an old value of 1 becomes 0 and reads Interno, as onResume shows for 0.
     */
    void setSwitchMic() {
        int mic = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "hera_out3_state");
        if (mic == 1)
            IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "hera_out3_state", 0);
        else
            IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "hera_out3_state", 1);
        setStoredMic();
        
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
		        if (mic == 1){
		        	lightBtn.setText("Microfono Interno");
		        }
		        else{
		        	lightBtn.setText("Microfono Esterno");
		        }
		        lightBtn.setCompoundDrawables(null,null,null,null);

			}
    	});
    }
    
    /**
     * Applies the stored microphone choice to hardware output 3. Returns the value on success, -1
     * for a value other than 0 or 1 or a missing HardwareManager, and -2 while it is not
     * initialized.
     */
    int setStoredMic() {
        int mic = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "hera_out3_state");
        if (mic != 0 && mic != 1)
        {
            Log.e("setStoredMic: " + mic);
            return -1;
        }
        HardwareManager hw = HardwareManager.getInstance();
        if (hw == null)
            return -1;
        if (!hw.isInitialized())
            return -2;
        hw.setOutput(3, mic == 1 ? 1 : 0);
        return mic;
    }
    
	/**
	 * Counts consecutive failed calls per target: T for the door unit and I_1 to I_3 for the three
	 * intercom buttons.
	 */
	class CallFailedCounter{
		public static final int T = 0;
		public static final int I_1 = 1;
		public static final int I_2 = 2;
		public static final int I_3 = 3;
		public static final int MAX_FAILS = 3;
		private int i3= 0;
		private int i2= 0;
		private int i1= 0;
		private int t = 0;
		
		
		/**
		 * Target of the last call started by a button; -1 until then, which no counter accepts.
		 */
		private int lastCalledId = -1;
			
		public CallFailedCounter(){
		
		}
		
		public void resetTargaCounter(){
			t= 0;
		}
		
		/**
		 * Unknown ids are only logged.
		 */
		public void resetCounter(int cId){
			switch(cId){
				case T: t= 0;
						break;
				case I_1: i1= 0;
						break;	
				case I_2: i2= 0;
						break;	
				case I_3: i3= 0;
						break;		
				default:  Log.e("setCounter: Not valid counter id");
							break;
			}
		}
		/**
		 * Returns the new count, or -1 for an unknown id, so an unknown target never reaches the
		 * failure limit.
		 */
		public int increaseCounter(int cId){
			int ret = -1;
			switch(cId){
				case T: t++; 
						ret = t; 
						break;
				case I_1: i1++; 
						ret = i1; 
						break;
				case I_2: i2++; 
						ret = i2; 
						break;		
				case I_3: i3++; 
						ret = i3; 
						break;	
				default:  Log.e("setCounter: Not valid counter id");
							break;
			}
			
			return ret;
		}
		
		void setLastCalled(int cid){
			lastCalledId = cid;
		}
		
	    int getLastCalled( ){
			return lastCalledId ;
		}
	}
	
    /**
     * Lists devices with their subtype icon and a message icon: unread envelope, read envelope or
     * none. The count is fixed when the adapter is built.
     */
    public class DeviceAdapter extends BaseAdapter {
    	IpdoorDevices devices;
    	int nTot;
    	
    	DeviceAdapter(IpdoorDevices devices) {
    		this.devices = devices;
			nTot = devices.devices.size();

    	}
		@Override
		public int getCount() {
			return nTot;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout v;
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				v = (LinearLayout)vi.inflate(R.layout.device_list_row, null);    
			}
			else {
				v = (LinearLayout)convertView;
			}
			
			TextView t1 = (TextView)v.findViewById(R.id.display_name);  
			ImageView i1 = (ImageView)v.findViewById(R.id.device_icon);  
			ImageView i2 = (ImageView)v.findViewById(R.id.message_icon);
			
			t1.setText(devices.devices.get(position).displayName);
			i1.setImageDrawable(getResources().getDrawable(getDrawableForDevice(devices.devices.get(position).subtype)));
			if (devices.devices.get(position).nUnread > 0) {
				i2.setImageDrawable(getResources().getDrawable(R.drawable.msg_unread));
			}
			else if (devices.devices.get(position).nRead > 0) {
				i2.setImageDrawable(getResources().getDrawable(R.drawable.msg));
			}
			else {
				i2.setImageDrawable(null);
			}
			
			return v;
		}
    }
    
    
    /**
     * Lists filtered alarms with the alarm icon; a null filter result shows no rows.
     */
    public class AlarmAdapter extends BaseAdapter {
    	IpdoorAlarms alarms;
    	
    	AlarmAdapter(IpdoorAlarms alarms) {
    		this.alarms = alarms.filter();
    	}
		@Override
		public int getCount() {
			return alarms == null ? 0 : alarms.count();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout v;
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				v = (LinearLayout)vi.inflate(R.layout.device_list_row, null);    
			}
			else {
				v = (LinearLayout)convertView;
			}
			
			TextView t1 = (TextView)v.findViewById(R.id.display_name);  
			ImageView i1 = (ImageView)v.findViewById(R.id.device_icon);  
			ImageView i2 = (ImageView)v.findViewById(R.id.message_icon);
			
			t1.setText(alarms.items.get(position).device.displayName);
			i1.setImageDrawable(getResources().getDrawable(getDrawableForDevice(alarms.items.get(position).device.subtype)));
			i2.setImageDrawable(getResources().getDrawable(R.drawable.alarm));
			
			return v;
		}
    }
    
    /**
     * Lists held calls with controls to end, resume or forward them; the count is read live from
     * myCall, which onCallStateChanged refreshes.
     */
    public class CallHeldAdapter extends BaseAdapter {
    	Dialog dialog;
		CallHeldAdapter(Dialog dialog) {
			this.dialog = dialog;
		}
		@Override
		public int getCount() {
			return myCall.heldCalls.size();
		}
		
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout v;
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				v = (LinearLayout)vi.inflate(R.layout.call_held_dialog_list_row, null);    
			}
			else {
				v = (LinearLayout)convertView;
			}
			
			ImageView callDirectionIcon = (ImageView)v.findViewById(R.id.call_direction_icon);  
			TextView displayNameTxtView = (TextView)v.findViewById(R.id.display_name);  
			
			ImageButton terminateBtn = (ImageButton)v.findViewById(R.id.terminate_held_button);  
			ImageButton resumeTerminateBtn = (ImageButton)v.findViewById(R.id.resume_close_others_button);  
			ImageButton resumePauseBtn = (ImageButton)v.findViewById(R.id.resume_pause_others_button);  
			ImageButton forwardBtn = (ImageButton)v.findViewById(R.id.forward_button);  
			
			final IpdoorCalls.IpdoorCall call = myCall.heldCalls.get(position);

			// Resume buttons appear only for paused or ringing calls.
			if(myCall.isPausedCall(call.call) || myCall.isWaitingCall(call.call)){
				resumeTerminateBtn.setVisibility(View.VISIBLE);
				resumePauseBtn.setVisibility(View.VISIBLE);
			}
			else{
				resumeTerminateBtn.setVisibility(View.INVISIBLE);
				resumePauseBtn.setVisibility(View.INVISIBLE);
			}
			// Forwarding needs a primary call to connect to.
			final IpdoorCalls.IpdoorCall primaryIpdoorCall = myCall.getPrimaryIpdoorCall(); 
			if(primaryIpdoorCall != null && (myCall.isPausedCall(call.call)  || myCall.isWaitingCall(call.call))) forwardBtn.setVisibility(View.VISIBLE);
			else forwardBtn.setVisibility(View.INVISIBLE);
			if (call.direction == 0)
				callDirectionIcon.setImageDrawable(getResources().getDrawable(R.drawable.outgoing_call));
			else
				callDirectionIcon.setImageDrawable(getResources().getDrawable(R.drawable.incoming_call));
			displayNameTxtView.setText(call.remoteDevice.displayName);
			
			
			terminateBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) {
					LinphoneManager.getLc().terminateCall(call.call);	
					dialog.cancel();
				}
        	});
			terminateBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) {
					LinphoneManager.getLc().terminateCall(call.call);	
					dialog.cancel();
				}
        	});
			// Resumes or answers this call and ends all others: the other held calls plus the
			// core's current call are collected first, then ended after the chosen call is taken.
			resumeTerminateBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) {
					ArrayList<LinphoneCall> desactivates = new ArrayList<LinphoneCall>();
					for (IpdoorCalls.IpdoorCall c : myCall.heldCalls) {
						if (c.call != call.call)
							desactivates.add(c.call);
					}
					
					desactivates.add(LinphoneManager.getLc().getCurrentCall());
					
					if(myCall.isPausedCall(call.call)){
							LinphoneManager.getLc().resumeCall(call.call);
					}
					else{
						CallAnswererTask task = new CallAnswererTask(my, call.call, devices);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					for (LinphoneCall lCall : desactivates)
						LinphoneManager.getLc().terminateCall(lCall);
					dialog.cancel();
				}
        	});
			// Resumes or answers this call and leaves the others as they are.
			resumePauseBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) {
					if(myCall.isPausedCall(call.call)){
						LinphoneManager.getLc().resumeCall(call.call);
						
					}
					else{
						CallAnswererTask task = new CallAnswererTask(my, call.call, devices);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					dialog.cancel();
				}
        	});
			// Connects this call with the primary call: a paused call is joined to it, with the
			// argument order depending on this call's direction; a ringing call is forwarded to
			// the primary call's device after the primary call is ended.
			forwardBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) {
					if (primaryIpdoorCall != null){
					
						
						if(myCall.isPausedCall(call.call)){
							if(call.call.getDirection() == CallDirection.Outgoing)
								LinphoneManager.getLc().transferCallToAnother(primaryIpdoorCall.call, (LinphoneCall)call.call);
							else
								LinphoneManager.getLc().transferCallToAnother((LinphoneCall)call.call,primaryIpdoorCall.call);
						}
						else{
							
							IpdoorDevice device = primaryIpdoorCall.remoteDevice;
							myCall.terminatePrimaryAndSync();
							LocateAndForward forwarderTask = new LocateAndForward(device, call.call); 
							forwarderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}	
					}
					dialog.cancel();
				}
        	});
			
			return v;
		}
    
    }
    
    /**
     * Ends every call after the configured timeout in seconds; start cancels any earlier timer, so
     * each connect restarts it, and 0 disables it. A timeout of 120 ends calls 120000 ms after the
     * last connect.
     */
    class CallTimer {
    	Runnable myTask = null;
    	CallTimer instance = null;
    	
    	void start() {
    		final int tout = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_CALL_TIMEOUT)*1000;
    		if (myTask != null) {
    			if (handler != null) handler.removeCallbacks((Runnable)myTask);
    			myTask = null;
    		}
    		if (tout == 0) return;
    		myTask = new Runnable() {
    			@Override
    		    public void run() {
    				LinphoneCore lc = LinphoneManager.getLc();
    				lc.terminateAllCalls();
    		    }
    	    };
    	    
    	    if (handler != null) handler.postDelayed((Runnable)myTask, tout);	    	
    	}
    	
    	void stop() {
    		if (myTask != null) {
    			if (handler != null) handler.removeCallbacks((Runnable)myTask);
    		}
    		myTask = null;
    	}
    }
    
	/**
	 * Reads the remote device's preferences in the background; on success opens the level dialog
	 * with both sets, otherwise warns that the device does not answer.
	 */
	class GetInCallAudioPreferencesTask extends DialogAsyncTask {
		int status = 0;
		IpdoorDevice device;
		IpdoorPreferences preferences1;
		IpdoorPreferences preferences2;
		String address;
		
		GetInCallAudioPreferencesTask(Activity my, IpdoorDevice dev) {
			this.activity = my;
			device = dev;
			address = device.getAddress();
			init(MonitorActivity.this.getString(R.string.wait), MonitorActivity.this.getString(R.string.getting_parameters), 500);
		}
		
		@Override
		protected Void doInBackground(Void... params) {    	    	
			try {
				preferences2 = IpdoorPreferences.read(address);
			} catch (IOException |  ClassNotFoundException e) {
				status = 1;
				return null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			terminate();
			if (status == 1) { 
				doWarning(errorString + " " + MonitorActivity.this.getString(R.string.dont_answer));
			}
			else {
				audioDialog(device, preferences1, preferences2);
			}
		}
	}

  	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
    	  throw (T)t;
  	}

	/**
	 * Prepares a ringing call: sets the ring volume, identifies the caller and rejects unknown
	 * callers when that is configured, then builds the ringing layout and the ring timer.
	 */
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
			if (!Static.isIpdoorMobileMonitor()) {
				// setting ring volume
				AudioManager am = IpdoorApplication.getInstance().getAM();
				// Fixed monitors apply the stored ring volume percentage before the ring starts.
				int initialRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);
				int preferenceRingVolumePerc = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_SOUND, "ringer_volume");
				IpdoorVolume.setVolumePerc(AudioManager.STREAM_RING, preferenceRingVolumePerc);
				int currentRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);
				Log.i("Setting ring volume to " + currentRingVolume + ", was: " + initialRingVolume);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The caller is matched by user name first and by display name second.
			userName = call.getRemoteAddress().getUserName();
			displayName = call.getRemoteAddress().getDisplayName();

			device = devices.getByUserName(userName);

			if (device == null) device = devices.getByDisplayName(displayName);

			if (device != null) {
				// The device's camera stream is used as a preview only when it is on the local
				// network.
				DeviceLocator locator = new DeviceLocator(device);
				myCall.setLocalDevice(device, locator.isLocalDevice());
				previewUri = locator.isLocalDevice() ? device.camUrl : null;
			}

			// Unknown callers are ended here when allow_unknow_calls is 0.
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
			// The layout is built only if a call is still running after the background work.
			if (myCall.isInCall()) {

				// calls from a targa use the fake video
				if (call != null && device != null && device.isTarga()) call.setVideoFake(true);

				// A booking from before is dropped, since this call is not the one it was made
				// for.
				messageBooking = null;

				monitorDisplay.setVisibility(View.VISIBLE);
				StreamingService mss = IpdoorApplication.getInstance().getStreamingService();
				if (mss != null && mss.getVideoPlayerSurface() != null) {
					screenSaver.removeView(IpdoorApplication.getInstance().getStreamingService().getVideoPlayerSurface());
				}

				// Without a camera URL the plain video shows; with one the stream shows above the
				// video.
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

				// Only the answer, caller and reject controls are shown for ringing; any gesture
				// answers.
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

				// The banner shows the caller's display name when present, else the device name,
				// else the user name, and a fixed word when all are missing; the icon follows
				// device type and subtype.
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

				if (autoAnswerTimer != null) {
					autoAnswerTimer.cancel();
					autoAnswerTimer = null;
				}

				// Unknown callers and devices without auto answer are rejected after the ring
				// timeout in seconds; others are answered after the auto-answer delay. A ring
				// timeout of 30 rejects after 30000 ms.
				if (device == null || !IpdoorMonitorConfig.isAutoAnswerEnabledFor(device.id)) {
					// schedule automatic reject after the ring timeout
					autoAnswerTimer = new Timer();
					autoAnswerTimer.schedule(
							new TimerTask() {
								public void run() {
									handler.post(new Runnable() {									
										public void run() {
											try {
												doRejectAction();
											}
											catch (RuntimeException e) {
												// The call may be gone by the time the timer fires,
												// so a failure here is only logged.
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

	/**
	 * After a factory reset waits in the background until the video surface exists, then opens the
	 * launcher menu for the stored orientation.
	 */
	private class InstallAutoLauncher extends DialogAsyncTask {
		public InstallAutoLauncher(Activity my) {
			this.activity = my;
			init(getString(R.string.wait), getString(R.string.system_not_configured), 0);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// wait for the video view
			while (mVideoViewReady == null) {
				// Polls every 100 ms; the wait has no limit.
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
			if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION) == IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT) {
				launcherClass = MenuActivityTarga.class;
			} else {
				launcherClass = MenuActivityMonitor.class;
			}

			Intent i = new Intent(my, launcherClass);
			startActivity(i);

		}		    		
	}

	/**
	 * Runs once a second: after the idle timeout it shows the screen saver, then fetches the
	 * temperature every 30 ticks, dims the screen in steps and updates the clock.
	 */
	private class IpdoorScreenSaverTask extends Thread {
		long lastTimeShown = 0;
		boolean shown = false;
		int tick = 0;
		/**
		 * tick counts seconds from 0 to tickInterval - 1; work tied to tick 0 runs every 30
		 * seconds.
		 */
		int tickInterval = 30; // ticks between temperature refreshes
		String temperature = "";
		boolean go = true;
		/**
		 * Number of 30 second steps since the screen saver appeared; -1 means it just appeared.
		 */
		int numInterval = -1;

		public IpdoorScreenSaverTask() {
			super("IpdoorScreenSaverTask");
		}

		void terminate() {
			go = false;
		}

		/**
		 * Hiding also restarts the idle timeout from now.
		 */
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
			// The video mode is decided once per thread start from whether the video file exists.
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
					interrupt();
				}

				// Nothing happens while a factory reset is pending.
				if (IpdoorConfig.getInstance().factoryReset) continue;

				// During a call the timeout keeps restarting, so the screen saver never appears.
				if (myCall != null && myCall.isInCall()) {
					reset();
					continue;
				}

				// While not shown, or always in video mode, the loop only checks the timeout and
				// skips the clock and dim steps below.
				if (!shown || Static.useVideoAsScreenSaver) {
					if (alarms != null && alarms.count() != 0) continue;

					// The timeout preference is in seconds; 0 or less turns the screen saver off.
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
					// The temperature is fetched from the selected unit only when display is
					// enabled.
					if (showTemperature != 0 && selectedTarga != null) {

						Socket s = null;
						try {
							s = IpdoorServer.buildSocket(selectedTarga.getAddress());
							if (s != null) {

								PrintWriter os = new PrintWriter(new BufferedWriter(new OutputStreamWriter(s.getOutputStream())), true);
								os.println(IpdoorServer.secure("GE\r"));

								// The reply must be a serialized String; any other class or a
								// proxy class stops the read with InvalidClassException.
								ObjectInputStream ois = new ObjectInputStream(s.getInputStream()) {
									@Override
									protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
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

								// A failed fetch keeps the previous temperature text.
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
						finally {
							if (s != null) {
								try {
									s.close();
								} catch (IOException exc) {
									exc.printStackTrace();
								}
							}
						}
					}
				}

				if (tick == 0) {

					// dim the screen step by step while the screen saver stays shown
					numInterval++;
					// Each step falls through to the next when its level lies outside the min and
					// max range. With display_min 60 and display_max 100, step 6 skips 80, step 12
					// skips 50, and brightness drops straight to 60.
					switch (numInterval) {
					case 6:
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

				// tick wraps to 0 after 30 seconds.
				tick++; tick %= tickInterval;

				// While shown, the timestamp follows the clock each second.
				lastTimeShown = System.currentTimeMillis();
				Date dt = new Date(lastTimeShown);
				String time = sdf.format(dt);
				String date = df.format(dt);
				setScreenSaverText(time, date, temperature);
			}
		}
	}

	/**
	 * Shows unread messages first and then read ones; nRead, nUnread and nTot are cached and must
	 * be refreshed after the list changes.
	 */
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

		/**
		 * Sorting both lists and recounting keeps rows and counts in step.
		 */
		void setMessages(IpdoorMessages messages) {
			this.messages = messages;
			messages.sortUnread();
			messages.sortRead();
			recalculate();
		}

		/**
		 * A null list counts as empty.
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

		/**
		 * Starts an empty list that addMessages can extend.
		 */
		void resetMessages() {
			messages = new IpdoorMessages();
		}

		/**
		 * Merges new messages into both lists and recounts; a list must exist, from setMessages or
		 * resetMessages.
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
			// Rows below the unread count come from the unread list, the rest from the read list
			// at position minus that count.
			if (position < nUnread) {
				message = messages.unread.get(position);
				read = false;
			} else {
				message = messages.read.get(position - nUnread);
				read = true;
			}

			LinearLayout container;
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
			// Times are in seconds; the long factor makes the product long.
			c.setTimeInMillis(message.time * 1000L);
			// Calendar months start at 0, hence the +1; fields are not padded, so 9:05 shows as
			// 9:5.
			date.setText(String.valueOf(c.get(Calendar.YEAR)) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH));
			time.setText(String.valueOf(c.get(Calendar.HOUR_OF_DAY)) + ":" + c.get(Calendar.MINUTE));

			// A thumbnail replaces the envelope icon when present.
			if (message.thumbnail != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(message.thumbnail, 0, message.thumbnail.length);
				icon.setImageBitmap(bitmap);
				if (read) {
					icon.setBackgroundColor(-1); // white
				} else {
					icon.setBackgroundColor(-65536); // red
				}
			} else if (read) {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.msg));
			} else {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.msg_unread));
			}

			// The background colour marks read and unread on every row.
			if (read) {
				icon.setBackgroundColor(-1); // white
			} else {
				icon.setBackgroundColor(-65536); // red
			}

			return container;
		}
	}

	/** Sends the user name of the default proxy to the given address when the alarm input fires. */
	private class NotifyInputAlarmTask extends AsyncTask<Void, Void, Void> {

		String address;
		boolean status;
		int port;

		NotifyInputAlarmTask(String address, int port) {
            Log.i("NotifyInputAlarmTask address: " + address);

			this.address = address;
			// A port of 0 falls back to 1234.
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

		/**
		 * Sends one line with the default proxy's user name, waits for one reply line and closes;
		 * status becomes true only after that.
		 */
		public void send(String address, int port) throws IOException {

            Socket socket = new Socket(InetAddress.getByName(address), port);
			try {

			BufferedReader in = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);

            String s = defaultProxy == null ? "null" : defaultProxy.userName;
            Log.i("NotifyInputAlarmTask sending: " + s );
            out.println(s + "\r");

			in.readLine();

			in.close();
			out.close();
			} finally {
				socket.close();
			}

			this.status = true;
		}
	}

	/**
	 * Forwards hardware inputs on the UI thread: input 1 to the ring button, input 2 to the alarm;
	 * errors are only printed.
	 */
	private class MonitorHardwareEventListener extends HardwareManager.HardwareEventListener {

		@Override
		public void onInputActivated(final int inputIndex, final boolean val) {
			mHandler.post(new Runnable() {
				public void run() {
					try {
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

            // A condition of 1 means active when high and anything else active when low: condition
            // 1 with a high input is active, condition 0 with a low input too.
            boolean conditionBool = intValue == 1;
			res = (val == conditionBool);

			return res;
		}
	}

	/**
	 * Opens a door key. During a call with a known door unit it sends the key number and command
	 * code 42 as DTMF; otherwise it sends a socket command to the ringing caller's unit or the
	 * selected unit.
	 */
	class SetKeyTask extends DialogAsyncTask {
		int key, status = 0;

		SetKeyTask(Activity activity, int key) {
			this.activity = activity;
			this.key = key;
			init("attendere", "invio comando", 500);
		}

		protected Void doInBackground(Void... params) {
			IpdoorDevice callingTarga = null;
			// Any failure reading the caller falls through to the socket path.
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
				// The ringing caller's unit wins over the selected unit.
				String address = callingTarga != null ? callingTarga
						.getAddress() : selectedTarga.getAddress();
				// A null address or an IOException below sets status 1 and shows the warning.
				if (address == null) {
					status = 1;
					return null;
				}
				socket = IpdoorServer.buildSocket(address);
				in = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));
				out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(socket.getOutputStream())), true);

				// The command carries the key number and ends with a carriage return; one reply
				// line is read and discarded.
				out.println(IpdoorServer.secure("SU?" + key + ",2" + '\r'));

				in.readLine();

				in.close();
				out.close();
			} catch (IOException e) {
				status = 1;
			} finally {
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

	/**
	 * Sizes the video and the call buttons and moves the buttons between a row under the video and
	 * a column beside it; hm and vm are margins of 10 and 5 dp.
	 */
	class Sizer {
		boolean expanded = false;
		int buttonH, wH, wW, hm, vm;
		Context context;

		Sizer(Context context) {
			this.context = context;
			hm = Static.dp2px(10, context);
			vm = Static.dp2px(5, context);
		}

		/**
		 * Measures once after the first layout pass and removes the listener, then keeps the call
		 * buttons sized.
		 */
		void fitSize() {
			configBtn.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						public void onGlobalLayout() {
							int orientation = getResources()
									.getConfiguration().orientation;

							buttonH = dimensionCheckerFakeButton.getHeight();

							wH = container.getHeight();
							wW = container.getWidth();
							int fW, fH;

							// Portrait makes the video the full width at 4:3, so 800 wide gives
							// 600 high and the left layout 600 plus one button row.
							if (orientation == Configuration.ORIENTATION_PORTRAIT) {
								fW = wW;
								fH = fW * 3 / 4;

								resize_port(fH, fH + buttonH);
							} else {

								// Landscape leaves one button row under the video: 600 high with
								// 80 px buttons gives a 520 by 693 video.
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
							// The preview is one button high at 4:3, so 80 px gives 106 px.
							params.width = params.height * 4 / 3;
							previewLayout.setLayoutParams(params);

							configBtn.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});

			fitCallButtons();
		}

		/**
		 * Stays registered and, on every layout pass while shrunk, splits the row width among the
		 * visible buttons after margins and the preview.
		 */
		void fitCallButtons() {
			callButtons.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						public void onGlobalLayout() {
							int orientation = getResources()
									.getConfiguration().orientation;

							if (expanded)
								return;

							int n = callButtons.getChildCount(), nNV = 0;

							// count the visible buttons, the last child (preview) excluded
							for (int i = 0; i < n - 1; i++) {
								// The last child is the preview, which is sized separately.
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
							// Subtracts the margins and the preview width: 693 wide with 20 px
							// margins, 80 px rows and 3 buttons gives (693 - 80 - 106) / 3 = 169.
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
										// Layout params are set only when the width changes, so
										// this listener does not keep triggering new layout
										// passes.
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

		/**
		 * Moves the call buttons beside a full-height video and stacks them; the last child goes
		 * to the bottom with three quarters of the free width as height.
		 */
		void expand() {
			if (expanded) {
				return;
			}
			int i, n;
			expandBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.shrink));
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
					relativeParams.addRule(RelativeLayout.BELOW, pred);
					relativeParams.setMargins(hm, vm, hm, vm);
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
			// The right column hides to give the video more room.
			monitorRight.setVisibility(View.GONE);
			resize_expanded(fH, fW);
			expanded = true;
		}

		/**
		 * Puts the buttons back in a row under the video, the last one at the right edge with the
		 * preview size.
		 */
		void shrink() {
			if (!expanded) {
				return;
			}
			expandBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.expand));
			// Moving back resets the button positions that expand changed.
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

		/**
		 * Removes the call buttons and lets the video fill the whole container; marking the layout
		 * as expanded stops the row sizing and lets shrink restore it.
		 */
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
			sizer.expanded = true;
		}
	}
}
