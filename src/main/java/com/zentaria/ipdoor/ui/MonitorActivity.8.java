package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.services.DeviceLocator;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimerTask;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.Log;

/**
 * Monitor screen. It reacts to ipdoor events, gestures and Linphone call state changes, and drives
 * the call, device and alarm lists.
 */
public class MonitorActivity extends Activity implements
        LinphoneSimpleListener.LinphoneOnIpdoorListener, GestureOverlayView.OnGesturePerformedListener,
        LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
    Activity my;
    Handler handler;

    LinearLayout container;
    Button lightBtn;
    Button callingBtn;
    Button answerBtn;
    ImageButton answerImageBtn;
    ImageButton terminateImageBtn;
    Button terminateBtn;
    
    IpdoorCalls myCall = null;
    IpdoorDevices devices;
    
    IpdoorAlarms alarms = null;
    
    private Handler mHandler;
    
	class LocateAndForward extends AsyncTask<Void, Void, Integer> {
		DeviceLocator locator;
		IpdoorDevice device;
		LinphoneCall call;
		LocateAndForward(IpdoorDevice device, LinphoneCall call) {
			this.device = device;
			this.call = call;
		}
		@Override
		protected Integer doInBackground(Void... params) {
			// The locator is built on a background thread, and the lookup result is read in
			// onPostExecute.
			locator = new DeviceLocator(device);
			
			return null;
		}
		
		/**
		 * Runs on the UI thread. The call is transferred and then terminated only when a SIP URL
		 * was found; otherwise it stays as it is.
		 */
		@Override
		protected void onPostExecute(Integer v) {
			if (locator.sipUrl != null) {
				LinphoneManager.getLc().transferCall(call, locator.sipUrl);
				LinphoneManager.getLc().terminateCall(call);
			}
		}
	}
    
    /**
     * Falls back to resource def when no custom image can be loaded.
     */
    void customizeUI(String filePath, Button btn, int def){
    	Drawable d = getDrawableFromPath(filePath);
    	if(d != null) btn.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    	else btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(def), null, null, null);	
    }
    
    /**
     * Returns null unless this is the mobile monitor and the file exists under external storage.
     * The path is relative to that directory.
     */
    Drawable getDrawableFromPath(String filePath){
    	if (Static.isIpdoorMobileMonitor())
        {

        	File sdcard = Environment.getExternalStorageDirectory();
        	File f = new File(sdcard,filePath);
        	if(f.exists()){
	        	FileInputStream fis;
				try {
					fis = new FileInputStream(f);
					Bitmap b = BitmapFactory.decodeStream(fis);
				 	// Both sides are scaled to 20% of the bitmap density. For example, density 160
				 	// gives a 32x32 bitmap.
				 	b = Bitmap.createScaledBitmap(b, (int)(b.getDensity()*0.2), (int)(b.getDensity()*0.2), false);

					 return (Drawable)new BitmapDrawable(getResources(),b);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
	        	
				
	        }
        } 
    	else return null;
    	return null;
    }
    
    // custom button image on external storage for the given device subtype
    Drawable getCustomizedDrawableForDevice(int type){
        // Subtypes 1 and 6 share one image. Any unlisted subtype returns null.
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
    void setSwitchMic() {
        int mic = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "hera_out3_state");
        // Any stored value other than 1 is switched to 1.
        if (mic == 1)
            IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "hera_out3_state", 0);
        else
            IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "hera_out3_state", 1);
        setStoredMic();
        
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
		        // mic holds the value read before the toggle. A stored 1, now switched to 0,
		        // therefore shows the internal-microphone label.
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
     * Returns -1 for a stored value outside 0/1 or when no hardware instance exists, and -2 when
     * the hardware is not initialized. Otherwise it returns the state written to output 3.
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
		 * -1 means no id has been recorded yet.
		 */
		private int lastCalledId = -1;
			
		public CallFailedCounter(){
		
		}
		
		public void resetTargaCounter(){
			t= 0;
		}
		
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
		 * Returns the new count, or -1 for an unknown id.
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
	
    public class DeviceAdapter extends BaseAdapter {
    	IpdoorDevices devices;
    	int nTot;
    	
    	DeviceAdapter(IpdoorDevices devices) {
    		this.devices = devices;
			// The count is fixed when the adapter is built, so later changes to the list need a
			// new adapter.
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
			// An unread message takes precedence over a read one for the icon.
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
    
    
    public class AlarmAdapter extends BaseAdapter {
    	IpdoorAlarms alarms;
    	
    	AlarmAdapter(IpdoorAlarms alarms) {
    		// Keeps only the filtered alarms. getCount treats a null result as empty.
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
    
    public class CallHeldAdapter extends BaseAdapter {
    	Dialog dialog;
		CallHeldAdapter(Dialog dialog) {
			this.dialog = dialog;
		}
		@Override
		public int getCount() {
			// The count is read live from the held calls, unlike DeviceAdapter.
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

			// Resume buttons are shown only for paused or waiting calls.
			if(myCall.isPausedCall(call.call) || myCall.isWaitingCall(call.call)){
				resumeTerminateBtn.setVisibility(View.VISIBLE);
				resumePauseBtn.setVisibility(View.VISIBLE);
			}
			else{
				resumeTerminateBtn.setVisibility(View.INVISIBLE);
				resumePauseBtn.setVisibility(View.INVISIBLE);
			}
			final IpdoorCalls.IpdoorCall primaryIpdoorCall = myCall.getPrimaryIpdoorCall(); 
			// Forwarding also requires a primary call to forward to.
			if(primaryIpdoorCall != null && (myCall.isPausedCall(call.call)  || myCall.isWaitingCall(call.call))) forwardBtn.setVisibility(View.VISIBLE);
			else forwardBtn.setVisibility(View.INVISIBLE);
			// Direction 0 is shown as outgoing; any other value is shown as incoming.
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
			resumeTerminateBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) {
					// Collects every held call except the chosen one. These are the calls that
					// "resume and close others" ends.
					ArrayList<LinphoneCall> desactivates = new ArrayList<LinphoneCall>();
					for (IpdoorCalls.IpdoorCall c : myCall.heldCalls) {
						if (c.call != call.call)
							desactivates.add(c.call);
					}
					
					// The current call is read before the chosen call is resumed or answered, so
					// it is the previously active call that gets terminated below.
					desactivates.add(LinphoneManager.getLc().getCurrentCall());
					
					// A paused call is resumed. A waiting call has not been answered yet, so it is
					// answered in the background instead.
					if(myCall.isPausedCall(call.call)){
							LinphoneManager.getLc().resumeCall(call.call);
					}
					else{
						CallAnswererTask task = new CallAnswererTask(my, call.call, devices);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					// Termination runs after the resume or answer has been started, so the chosen
					// call is not left as the only one being torn down first.
					for (LinphoneCall lCall : desactivates)
						LinphoneManager.getLc().terminateCall(lCall);
					dialog.cancel();
				}
        	});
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
			forwardBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) {
					if (primaryIpdoorCall != null){
					
						
						if(myCall.isPausedCall(call.call)){
							// The two calls are passed in an order that depends on whether the
							// paused call was outgoing or incoming.
							if(call.call.getDirection() == CallDirection.Outgoing)
								LinphoneManager.getLc().transferCallToAnother(primaryIpdoorCall.call, (LinphoneCall)call.call);
							else
								LinphoneManager.getLc().transferCallToAnother((LinphoneCall)call.call,primaryIpdoorCall.call);
						}
						else{
							
							// The remote device is read before the primary call is terminated,
							// because the locator still needs it afterwards.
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
    
    class CallTimer {
    	Runnable myTask = null;
    	CallTimer instance = null;
    	
    	void start() {
    		// The preference is in seconds, so 30 gives 30000 ms. A value of 0 disables the timer
    		// after any pending one has been cancelled.
    		final int tout = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_CALL_TIMEOUT)*1000;
    		// Removes any pending task first, so at most one timeout is ever scheduled.
    		if (myTask != null) {
    			if (handler != null) handler.removeCallbacks((Runnable)myTask);
    			myTask = null;
    		}
    		if (tout == 0) return;
    		// On expiry every call is ended, not only the one that started the timer.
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
				// A read failure sets status 1, and onPostExecute then shows a warning instead of
				// the audio dialog.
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
	
	
    class GestureHandler {
		Runnable runnable = null;
    }
    
    /**
     * setCall must be called before the task runs, because run() dereferences call.
     */
    private class IncomingCallHandlerTask extends TimerTask{
    	LinphoneCall call;
		@Override
		public void run() {
			// Skips calls that have already ended or been released.
			if(call.getState() != org.linphone.core.LinphoneCall.State.CallEnd && call.getState() != org.linphone.core.LinphoneCall.State.CallReleased){
				// The call list is refreshed before the early video restarts and the call is
				// handled.
				myCall.refresh();

				LinphoneManager.getLc().restartEarlyVideoStream(call);
				handleIncomingCall(call);
			}
		}
		void setCall(LinphoneCall call){
			this.call = call;
		}
    }
    
	class DrawerAdapter extends BaseAdapter {
		String[] menuTitles;
		int[] menuRes;
		
		/**
		 * The titles and resource arrays are indexed in parallel, so they must be the same length.
		 * The count comes from the titles.
		 */
		DrawerAdapter(String [] menuTitles, int [] menuRes) {
			this.menuTitles = menuTitles;
			this.menuRes = menuRes;
		}
		@Override
		public int getCount() {
			return menuTitles.length;
		}
		@Override
		public Object getItem(int position) {
			return menuTitles[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// create a new view of my layout and inflate it in the row
			View rowView = (View) getLayoutInflater().inflate(R.layout.drawer_line, parent, false);

			// A new row is inflated on every call; convertView is not reused.
			TextView textView = (TextView)rowView.findViewById(android.R.id.text1);
			textView.setText(menuTitles[position]);
			ImageView image = (ImageView)rowView.findViewById(R.id.drawer_image);
			image.setImageResource(menuRes[position]);
		    	
			return rowView;
		}
	}

    private class HookReceiver extends BroadcastReceiver{
    	@Override
        public void onReceive(Context context, Intent intent) {
            // A true hookoff extra answers the call. A false one terminates it.
            boolean b = intent.getExtras().getBoolean("hookoff");
            if(b){
            	// Answering happens only while an answer or calling control is visible, so a hook
            	// event outside a call does nothing.
            	if(answerBtn.getVisibility() == View.VISIBLE || callingBtn.getVisibility() == View.VISIBLE || answerImageBtn.getVisibility() == View.VISIBLE){
		            doAnswerAction();		
		            Log.i("hook on");
            	}
            }
            else{
            	// Terminating happens only while a terminate control is visible.
            	if(terminateBtn.getVisibility() == View.VISIBLE || terminateImageBtn.getVisibility() == View.VISIBLE){
		            doTerminateAction();
		            Log.i("hook off");
            	}
            }
        }
    }

  	/**
  	 * Lets a checked Throwable escape without a throws clause, because the unchecked cast to T is
  	 * never checked at runtime. It never returns normally; the RuntimeException return type only
  	 * lets callers write "throw rethrow$(t)".
  	 */
  	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
    	  throw (T)t;
  	}
}
