package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.gesture.GestureOverlayView;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zentaria.ipdoor.R;
import java.io.IOException;

import org.linphone.BandwidthManager;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.NetworkManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.Log;

public class MonitorActivity extends Activity implements LinphoneSimpleListener.LinphoneOnIpdoorListener, GestureOverlayView.OnGesturePerformedListener, LinphoneSimpleListener.LinphoneOnCallStateChangedListener {

	private MonitorSurfaceCover monitorSurfaceCover;
	private PowerManager.WakeLock mWakeLock;
    private String previewUri;
    private CallFailedCounter cfc;
    private boolean finishWhenCallEnd = false;
    
    /**
     * -1 means no targa has been selected yet.
     */
    int selectedTargaId = -1;
    IpdoorDevice selectedTarga = null;
    IpdoorDevice mySelf = null;

    IpdoorCalls myCall = null;
    LinearLayout container;

    IpdoorDevices devices;
    IpdoorDevices myTarga;
    IpdoorDevices myIntercom;
    IpdoorDevices myHTTPServers;
    IpdoorDevices myCams;
    IpdoorAlarms alarms = null;
	Handler handler;
	Button targaBtn;
    Button heldBtn;
    Button cam1Btn;
    Button cam2Btn;
    Button cam3Btn;
    Activity my;
    
    /**
     * Sends preferences to a device in the background. The address is read once, in the
     * constructor.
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
                // status 1 marks a failed send. AsyncTask makes the value written in
                // doInBackground visible in onPostExecute.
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
                // The row index is looked up in myTarga, not in the list handed to the adapter.
                // This dialog must therefore be given myTarga, or rows and devices won't line up.
                selectedTarga = myTarga.devices.get(i);
                // selectedTargaId starts at -1, so the first pick always counts as a change.
                boolean changed = selectedTargaId != selectedTarga.id ? true : false;
                selectedTargaId = selectedTarga.id;
                if(changed) {
                    targaBtn.setText(selectedTarga.displayName);
                    refreshKeys(selectedTarga);
                    saveSelectedTargaToDB(selectedTargaId);
                    cfc.resetTargaCounter();
                    refreshCallLogBtn(null);
                }
                if(myCall.getPrimaryCall() != null && changed) {
                    // The new device is stored on myCall before the current call is ended.
                    // Swapping the two would end the call while the old device is still recorded.
                    // If the pick is unchanged, or no primary call exists, only the message info
                    // is refreshed.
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
     * Does nothing unless an active call's remote user name matches a known device. The local
     * preferences are loaded from the DB before the task runs.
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
     * preferences1 belongs to this device (mySelf) and preferences2 to the remote device. Both
     * must contain amixer_capture and playback_gain_db in the sound group, or find's result is
     * dereferenced on a missing entry.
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
        // Min and max are set before the value, since NumberPicker adjusts a value that falls
        // outside its current range.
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

        // Blocking descendant focus keeps the pickers' text fields from taking focus. Values then
        // change only through the wheel.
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
                // Clearing focus commits any pending picker edit before getValue is read.
                np1_microphone.clearFocus();
                np2_microphone.clearFocus();
                np1_speaker.clearFocus();
                np2_speaker.clearFocus();

                p1m.setInt(np1_microphone.getValue());
                p1s.setInt(np1_speaker.getValue());
                p2m.setInt(np2_microphone.getValue());
                p2s.setInt(np2_speaker.getValue());

                // The local settings are saved and applied here. The remote device's settings are
                // sent over the network by a background task. Saving does not close the dialog;
                // only the exit button does.
                preferences1.saveToDB();
                preferences1.setConf();
                SetPreferencesTask task = new SetPreferencesTask(my, device, preferences2);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        dialog.show();
    }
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
                // Only devices with btn 0 can be picked; a click on any other device leaves the
                // dialog open. Whatever device held this button is cleared to 0 first, so each
                // button holds at most one intercom.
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
                // Same rule as the intercom dialog. The check reads btn, while the stored value is
                // written with setHTTPServerBtnToDb.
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
                // Same rule as the intercom dialog. The check reads btn, while the stored value is
                // written with setCamBtnToDb.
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
     * Lets the user choose one of a fixed list of camera packages. The package name is stored even
     * if that app isn't installed.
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
                // The click reads CAM_APPS directly, because getItem returns null and getItemId
                // returns 0 for every row.
                String selectedAppPackage = CAM_APPS[i];
                IpdoorPreferences.Pref.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "default_external_cam_app", selectedAppPackage);
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Maps a device subtype to its icon. Subtypes 1, 6 and any value before the chain all give
     * monitor. An unknown subtype returns 0, which is not a drawable id, so it must not be passed
     * to getDrawable.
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
    void handleIncomingCall(final LinphoneCall call) {
        // With two or more waiting calls, or with do_not_disturb set, the call is ended without
        // any UI change. At most one waiting call gets through.
        if(myCall.countWaitingCalls() > 1 || IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "do_not_disturb")) {
            LinphoneManager.getLc().terminateCall(call);
        } else {
            requestAudioFocus();
            checkIfVideoWindowSet();
            // hide is worked out on the calling thread before the post. The final copy is needed
            // so the runnable can capture it.
            boolean hide = false;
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
     * Works out what remains after a call ends. With no call left, the idle state is restored.
     * With exactly one call left that is still waiting, it is shown as incoming. With no primary
     * call, a paused call is resumed.
     */
    void oneCallLess() {
        Log.d("oneCallLess");

        if(!myCall.isInCall()) {
            Log.d("oneCallLess 1");
            setIdleDisplay();
            updateTargaInfoIdle();
            BandwidthManager.getInstance().setDefaultProfile();
            monitorSurfaceCover.setVisibility(View.GONE);
            cam1Btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(getDrawableForDevice(2)), null, null, null);
            cam2Btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(getDrawableForDevice(2)), null, null, null);
            cam3Btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(getDrawableForDevice(2)), null, null, null);
            previewUri = null;
            monitorSurfaceCover.setMjpegViewUri(previewUri);
            if (Static.isIpdoorMobileMonitor() && mWakeLock != null) {
                // Calling release on a wake lock that isn't held throws, so the isHeld check must
                // stay.
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
            if (Static.startedByPushNotification) {
                Static.startedByPushNotification = false;
                NetworkManager.setSignallingTransportProtocol(LinphoneService.getInstance());
            }
            // && binds tighter than ||. Mobile monitors finish whenever finishWhenCallEnd is set.
            // Other monitors also need return_backgroud_call_finished to be 1.
            if (Static.isIpdoorMobileMonitor() && finishWhenCallEnd
                    ||
                    (Static.isIpdoorMonitor() && !Static.isIpdoorMobileMonitor() && IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "return_backgroud_call_finished") == 1 && finishWhenCallEnd)
                    ) {
                // The flag is cleared before finish so a later call end can't finish again.
                finishWhenCallEnd = false;
                finish();
            }
        } else if(!myCall.isMultipleCall()) {
            Log.d("oneCallLess 2");
            // This branch is reached only when a call is still active and it is not a multiple
            // call. The code then assumes index 0 is the only entry.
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
	 * The view change is posted through handler, so this can be called from any thread.
	 */
	public void showHeldBtn() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                heldBtn.setVisibility(View.VISIBLE);
            }
        });
	}

}
