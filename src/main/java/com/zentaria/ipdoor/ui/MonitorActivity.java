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
import com.zenlador.streamingserver.StreamingService;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.Log;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class MonitorActivity extends Activity implements 
LinphoneSimpleListener.LinphoneOnIpdoorListener, 
GestureOverlayView.OnGesturePerformedListener,
LinphoneSimpleListener.LinphoneOnCallStateChangedListener {

    public static final String EXTRA_STARTED_FROM_LAUNCHER_ACTIVITY = "com.zentaria.ipdoor.STARTED_FROM_LAUNCHER_ACTIVITY";
    public static final String START_IN_BACKGROUND = "start_in_background";
    public static final String RETURN_BACKGROUND_CALL_FINISHED = "return_backgroud_call_finished";
    public static final String ENABLE_MIRROR_BUTTON = "enable_mirror_button";
    public static final String SCREEN_SAVER_PATH = "screen_saver_video.mp4";
    public static final String SUPERVISOR_IP = "supervisor_ip";
    public static final String SUPERVISOR_PORT = "supervisor_port";
    public static final String DEFAULT_EXTERNAL_CAM_APP = "default_external_cam_app";
    public static final String DO_NOT_DISTURB = "do_not_disturb";
    public static final String MOBILE_START_ON_BOOTCOMPLETE = "mobile_start_on_bootcomplete";
    public static final String MOBILE_ANSWER_ON_SPEAKERPHONE = "mobile_answer_on_speakerphone";
    public static final String HERA_OUT3_STATE = "hera_out3_state";
    public static final String LOGO_MONITOR = "ipdoor/logo3.png";
    
    private static final String ONVIFER_APP = "net.biyee.onvifer";
    private static final String SMARTDOMO_APP = "bigadevs.smartdomo";
    private static final String IPDOOR_CAM_APP = "com.zentaria.cams";
    private static final boolean CONSERVATIVE_CALL_SWITCH = true;
    
    public static boolean launched = false;
    
    FrameLayout previewLayout;
    private String previewUri;
    private boolean finishWhenCallEnd;
    
    int theme;
    int volume;
    Activity my;
    OrientationEventListener orientationListener;
    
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

    private SurfaceView mVideoViewReady = null;
    private SurfaceView mVideoCaptureViewReady;
    AndroidVideoWindowImpl androidVideoWindowImpl;
    private CallFailedCounter cfc;
    private MonitorSurfaceCover monitorSurfaceCover;
    
    LinearLayout container;
    FrameLayout monitorFrame;
    FrameLayout monitorDisplay;
    
    CallTimer callTimer;
    IpdoorDevices devices;
    IpdoorDevices myHTTPServers;
    IpdoorDevices monitorDevices;
    IpdoorDevices myIntercom;
    IpdoorDevices myCams;
    IpdoorDevices myTarga;
    IpdoorKeys myKeys;
    IpdoorRingsConfig myRings;
    IpdoorDevices targaDevices;
    IpdoorDevice mySelf = null;
    IpdoorCalls myCall = null;
    IpdoorAlarms alarms = null;
    IpdoorMessagesInfo messagesInfo;

    IpdoorProxies.IpdoorProxy defaultProxy = null;
    IpdoorProxies proxies = null;
    
    CallHeldAdapter callHeldAdapter = null;
    MessageAdapter messageAdapter;
    CallLogAdapter callLogAdapter;

    int selectedTargaId = -1;
    IpdoorDevice selectedTarga = null;

    boolean messagesInCall;
    boolean handsfree;
    
    Handler handler;
    private Handler mHandler;
    private PowerManager.WakeLock mWakeLock;
    MediaPlayer mp;

    private Timer returnToMainActivityTimer;
    Timer autoAnswerTimer = null;

    static MonitorActivity instance = null;

    public boolean isActive = false;
    LinphoneCall pendingIncomingCall = null;
    private boolean isVideoPlaying = false;

    GestureHandler gestureHandler;
    private GestureLibrary gestureLib;

    private HardwareManager.HardwareEventListener hardwareEventListener;
    private ConnectivityChecker connectivityChecker;
    private RebootScheduler rebootScheduler;
    ScheduledExecutorService refreshTargaInfoExecutor;
    SipMessageHandler sipMessageListener;
    
    boolean changeTheme = false;

    /**
     * Null until an instance has been assigned.
     */
    public static MonitorActivity getInstance () {
        return instance;
    }

    class GestureHandler {

        Runnable runnable = null;

    }

    private class HookReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // "hookoff" true means the handset was lifted. The button visibility checks below
            // stand in for call state, so a hook event with no matching control shown is ignored.
            boolean hookOff = intent.getExtras().getBoolean("hookoff");
            if (hookOff) {
                // Any of the three answer-side controls being visible means there is a call to
                // answer or pick up.
                if (answerBtn.getVisibility() == View.VISIBLE || callingBtn.getVisibility() == View.VISIBLE || answerImageBtn.getVisibility() == View.VISIBLE) {
                    doAnswerAction();
                    Log.i("hook on");
                }
            } else {
                if (terminateBtn.getVisibility() == View.VISIBLE || terminateImageBtn.getVisibility() == View.VISIBLE) {
                    doTerminateAction();
                    Log.i("hook off");
                }
            }
        }

    }
    private IntentFilter hookFilter;
    private HookReceiver hookReceiver;

    Sizer sizer;


    //
    //Audio
    //
    private boolean mAudioFocused=false;

    /**
     * A pending playback request. It holds the device, the DTMF command (65 unread, 66 read) and
     * the device-relative message index, and is used by playByMessageBooking once the call with
     * that device is up.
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

    MessageBooking messageBooking;


    AdapterView.OnItemClickListener messageListOnClick = new AdapterView.OnItemClickListener () {

        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {

            boolean read = false;
            int command = -1;
            int index = position;
            IpdoorMessages messages = messageAdapter.getMessages();

            if (messagesInCall) {

                // 66 addresses a read message, 65 an unread one
                if (position >= messages.getUnreadNumber()) {
                    index = position - messages.getUnreadNumber();
                    read = true;
                    command = 66;
                } else {
                    command = 65;
                }

                sendDtmfCommand(index+1, command);

                // Only opening an unread message changes the unread/read split, so only then is
                // the list refreshed.
                if (!read) {
                    refreshMessages();
                }

            } else {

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

                IpdoorDevice targa = targaDevices.getById(message.deviceId);

                // An unknown deviceId leaves everything unchanged. The message stays unread and no
                // call is made.
                if (targa != null) {

                    // Counters for the out-of-call path. The list shows unread messages first,
                    // then read ones, so a position is global across both lists. sameDeviceIndex
                    // ends as the 0-based rank of the clicked message among that device's messages
                    // in its own list. For example, with unread [A, B, A], clicking position 2
                    // gives sameDeviceIndex 1.
                    int targaPosition = 0, pos = 0, sameDeviceIndex = 0;
                    int cmd = -1;
                    boolean found = false;

                    for (IpdoorMessages.IpdoorMessage msg : messages.unread) {

                        // Break before counting, so the clicked message itself is not included in
                        // sameDeviceIndex.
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


                    // cmd stays -1 only when position lies beyond both lists. In that case no
                    // booking is made.
                    if (cmd != -1) {

                        messageBooking = new MessageBooking(targa, cmd, sameDeviceIndex);

                    }

                    // Move the message to the read list only after the booking indexes were taken
                    // from the old ordering. Moving it first would shift the positions the loops
                    // rely on.
                    if (!read) {

                        messages.unread.remove(index);
                        messages.read.add(message);
                        messages.sort();
                        messageAdapter.recalculate();
                        messageAdapter.notifyDataSetChanged();

                    }

                    if (myCall.isInCall()) {

                        String n = null;

                        try {
                            // Any failure reading the remote user name leaves n null, which is
                            // treated as a different device.
                            n = myCall.getPrimaryCall().getRemoteAddress().getUserName();
                        } catch (Exception e) {}

                        // Already talking to the device that holds the message, so play it at
                        // once. Otherwise the current call is ended with the target device set,
                        // and the booking is kept for playByMessageBooking.
                        if (n != null && n.equals(targa.userName)) {

                            playByMessageBooking();

                        } else {

                            selectedTarga = targa;
                            myCall.setCallDevice(targa);
                            LinphoneManager.getLc().terminateCall(myCall.getPrimaryCall());
                        
                        }

                    } else {

                        doOutgoingCall(targa);

                    }

                }

            }

        }

    };

    AdapterView.OnItemLongClickListener messageListOnLongClick = new AdapterView.OnItemLongClickListener () {

        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
                long id) {

            final IpdoorMessages messages = messageAdapter.getMessages();

            final Dialog dialog = new Dialog(my, getThemeFor("dialog"));

            // Only read messages can be deleted. Unread ones get a plain OK dialog.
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

                        if (messagesInCall) {

                            // Rebase to the read list and send 1-based, the same as a click on a
                            // read message.
                            int index = position - messages.getUnreadNumber();
                            // delete command for a read message
                            int command = 68;
                            sendDtmfCommand(index+1, command);
                            refreshMessages();

                        } else {

                            // Any active call is ended before the delete runs.
                            if (myCall.isInCall()) {
                                LinphoneManager.getLc().terminateCall(myCall.getPrimaryCall());
                            }

                            // get() takes the global position, not the read-list index.
                            final IpdoorMessages.IpdoorMessage msg = messages.get (position);

                            if (msg == null) return;

                            IpdoorDevice device = devices.getById(msg.deviceId);

                            if (device == null) return;

                            final String address = device.getAddress();

                            DeleteMessageTask task = new DeleteMessageTask (getString(R.string.deleting_messages), getString(R.string.wait), msg.index, my, address);
                            // The delete runs on the shared thread pool so the UI thread is not
                            // blocked.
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

            return true;
        }
    };

    @Override
    public void onBackPressed() {
        // On non-mobile monitors, Back never leaves the activity when the system bar is hidden. It
        // only dims the system UI.
        if (Static.isIpdoorMobileMonitor()) {
            super.onBackPressed();
        } else if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            finish();
        }
    }

    /**
     * Keeps the flag, the audio route and the button icon in step. Change all three together.
     */
    void setHandsFree(boolean val) {
        handsfree = val;
        LinphoneManager.getInstance().routeAudioToSpeaker(val);
        handsfreeBtn.setImageDrawable(handsfree ? getResources().getDrawable (R.drawable.handsfree_on) : getResources().getDrawable (R.drawable.handsfree_off));
    }

    protected ServiceConnection mServerConn = new ServiceConnection () {

      private StreamingService mStreamingServiceBinder;

      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {      
          mStreamingServiceBinder = ((StreamingService.LocalBinder)binder).getService();     
          FrameLayout view=(FrameLayout) findViewById(R.id.monitor_streaming_server);
          // Removing before adding keeps a reconnect from attaching the same surface twice.
          // addView throws if the view already has a parent.
          view.removeView(mStreamingServiceBinder.getSurfaceView());
          view.addView(mStreamingServiceBinder.getSurfaceView());
          IpdoorApplication.getInstance().setStreamingService(mStreamingServiceBinder);
          IpdoorStreaming.configure();
          
          // Streaming starts only when "enable_rtsp" is exactly 1.
          if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "enable_rtsp") == 1) {
              mStreamingServiceBinder.startStreaming();
          }          
      }

      @Override
         public void onServiceDisconnected(ComponentName name) {
             // Uses the binder kept from onServiceConnected. The application-wide reference is
             // cleared so other code stops using the service.
             mStreamingServiceBinder.stopStreaming();
             FrameLayout view=(FrameLayout) findViewById(R.id.monitor_streaming_server);
             view.removeView(mStreamingServiceBinder.getSurfaceView());              
             IpdoorApplication.getInstance().setStreamingService (null);
      }
    };

}
