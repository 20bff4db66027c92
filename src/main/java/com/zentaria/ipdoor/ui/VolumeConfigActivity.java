/*
 * Lets the user set speaker and microphone levels on a 0–10 scale for the device selected in
 * Static.listDevices, which may be this device or a remote one. For the local device, the sound
 * preferences are loaded from the database, saved back there and applied with setConf. For a
 * remote device, GetPreferencesTask reads them over the network and SetPreferencesTask sends them
 * back, each on the thread pool. Both paths share the preferences field: configureWidgets reads it
 * to place the seek bars, and the listeners write it when a drag ends, so configureWidgets must
 * run only after preferences is filled.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceDiscoverer;

import java.io.IOException;

public class VolumeConfigActivity extends Activity implements View.OnClickListener {

	/**
	 * Reference to this activity, handed to the background tasks as their owning activity.
	 */
	Activity my;

	/**
	 * Device chosen in Static.listDevices when onCreate runs; isMe decides between the database
	 * path and the network path.
	 */
	DeviceDiscoverer.SystemDevices.SystemDevice systemDevice;
	
	SeekBar				micSeekBar, speakerSeekBar;       
	TextView			micTextView, speakerTextView; 
	  
	Button 				saveBtn, exitBtn; 
	
	/**
	 * GetPreferencesTask replaces this whole object for a remote device, and the seek bar
	 * listeners write into whichever instance is current.
	 */
	IpdoorPreferences 	preferences = null;
	
	@Override
	public void onBackPressed(){
		// While the hide-system-bar preference is nonzero, back does not close the screen and only
		// reapplies the low-profile flag.
		if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, 
				IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0){
			
	        //prevent back key while kiosk mode is active
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	    }
		else 
			finish();
	}
	
	@Override
    public void onResume() {
		
		// Reapplied on every resume so the low-profile state holds whenever this screen returns.
		if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, 
				IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0){
			
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	    }
		
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		my = this;
		
		systemDevice = Static.listDevices.getSelectedDevice();
		
		setTitle(getString(R.string.parameters) + " " + systemDevice.userName);
		
		setContentView(R.layout.volume_config_activity);
		
		saveBtn = (Button) findViewById(R.id.pref_save);
		saveBtn.setOnClickListener(this);
		exitBtn = (Button) findViewById(R.id.pref_exit);
		exitBtn.setOnClickListener(this);
		micSeekBar = (SeekBar) findViewById(R.id.pref_mic_seekbar);
		speakerSeekBar = (SeekBar) findViewById(R.id.pref_speacker_seekbar);
		micTextView = (TextView) findViewById(R.id.pref_mic);
		speakerTextView = (TextView) findViewById(R.id.pref_speaker);
		
		preferences = new IpdoorPreferences();
		
		// The local device is read synchronously and configured at once; a remote one is fetched
		// in the background and configured in GetPreferencesTask.onPostExecute.
		if (systemDevice.isMe()){
			preferences.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_SOUND);
			
			configureWidgets();
		}
		else {
			GetPreferencesTask task = new GetPreferencesTask(my, systemDevice.getAddress());
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	public void onClick(View v){
		
		if (v == exitBtn){
			this.finish();
		}
		
		if (v == saveBtn){
			
			// Locally the values are persisted and then applied before closing; remotely the
			// screen closes only after SetPreferencesTask succeeds.
			if (systemDevice.isMe()){
				preferences.saveToDB();
				preferences.setConf();
				this.finish();
			}
			else {
				SetPreferencesTask task = new SetPreferencesTask(my, systemDevice.getAddress());
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
		}
	}
	
	
	public void configureWidgets(){
		// The speaker position is derived from two stored values, playback_volume and
		// playback_gain_db, and the listener below maps a position back to both.
		speakerSeekBar.setProgress(AdvancedPreferencesActivity.getSpeakerLevel(preferences.find("playback_volume").integerVal,
																	preferences.find("playback_gain_db").integerVal));
		
		speakerSeekBar.incrementProgressBy(1);
		speakerSeekBar.setMax(10);
		speakerSeekBar.setVisibility(SeekBar.VISIBLE);
		
		// The listener is attached after setProgress, so the initial position does not trigger it
		// and the label is set separately below.
		speakerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			int mProgress = 0;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				mProgress = progress;
				speakerTextView.setText(mProgress + "");

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// Stored values change only when a drag ends, so the label follows every step
				// while the preferences are written once.
				mProgress = seekBar.getProgress();
				speakerTextView.setText(mProgress + "");
				preferences.find("playback_gain_db").integerVal = AdvancedPreferencesActivity.getPlayBackGainDb(mProgress);
				
				preferences.find("playback_volume").integerVal = AdvancedPreferencesActivity.getPlayBackVolume(mProgress);
			}
		});
		
		speakerTextView.setText(AdvancedPreferencesActivity.getSpeakerLevel(preferences.find("playback_volume").integerVal,
																		preferences.find("playback_gain_db").integerVal)+"");
		
		// The microphone position combines the float mic_gain with the integer amixer_capture, and
		// the listener below maps it back to both.
		micSeekBar.setProgress(AdvancedPreferencesActivity.getMicLevel(preferences.find("mic_gain").floatVal,
																	preferences.find("amixer_capture").integerVal));
		
		
		micSeekBar.incrementProgressBy(1);
		micSeekBar.setMax(10);
		micSeekBar.setVisibility(SeekBar.VISIBLE);
		
		micSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			int mProgress = 0;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				mProgress = progress;
				micTextView.setText(mProgress + "");

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				mProgress = seekBar.getProgress();
				micTextView.setText(mProgress + "");
				
				preferences.find("amixer_capture").integerVal = AdvancedPreferencesActivity.getAmixerCapture(mProgress);
				
				preferences.find("mic_gain").floatVal = AdvancedPreferencesActivity.getMicGain(mProgress);
				
			}
		});
		
		micTextView.setText(AdvancedPreferencesActivity.getMicLevel(preferences.find("mic_gain").floatVal,
																preferences.find("amixer_capture").integerVal) + "");
		
		
		
	}
	
	/**
	 * Used when a remote device does not answer: both bars are locked and save is hidden, so
	 * nothing can be sent and only exit remains.
	 */
	void disableWidgets(){
		micSeekBar.setEnabled(false);
		speakerSeekBar.setEnabled(false);
		saveBtn.setVisibility(View.GONE);
	}
	
	class GetPreferencesTask extends DialogAsyncTask{

		String address;

		/**
		 * 0 on success; 1 when the address is null or reading throws.
		 */
		int status = 0;

		GetPreferencesTask(Activity activity, String address){

			this.activity = activity;
			this.address = address;
			
			init(getString(R.string.wait), getString(R.string.getting_parameters), 500);
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				if (address != null)
					preferences = IpdoorPreferences.read(address);
				else status = 1;
			} 
			catch (IOException | ClassNotFoundException e) {status = 1;}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {

			terminate();
			
			// On failure, preferences still holds the instance made in onCreate, so the widgets
			// are disabled rather than configured.
			if (status == 1){
				doWarning(errorString + " " + getString(R.string.dont_answer));
				disableWidgets();
			}
			else {
				
				//remove all not sound preferences
				for (int i = 0;i < preferences.preferences.size(); i++){
					// Only sound-group entries are kept, so the widgets and any later send deal
					// with them alone. After a removal, i steps back because the next entry shifts
					// into slot i: in [sound, other, sound], removing index 1 returns i to 0, and
					// the loop then checks the second sound entry at index 1.
					IpdoorPreferences.IpdoorPreference curr = preferences.preferences.get(i);
					
					if (!curr.group.equals(IpdoorPreferences.PREFERENCE_GROUP_SOUND)){
						preferences.preferences.remove(i);
						--i;
					}
					
				}
				
				configureWidgets();
			}
		}
	}

	class SetPreferencesTask extends DialogAsyncTask{

		String address;

		int status = 0;

		SetPreferencesTask(Activity activity, String address){

			this.activity = activity;
			this.address = address;
			
			init(getString(R.string.wait), getString(R.string.sending_parameters), 0);
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// Sends whatever the listeners last wrote into preferences, which after a
				// successful read holds only sound-group entries.
				preferences.send(address);
			} 
			catch (IOException e) {status = 1; }

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {

			terminate();
			
			// On failure the screen stays open with the edited values, so save can be pressed
			// again.
			if (status == 1){
				doWarning(errorString + " " + getString(R.string.dont_answer));
			}
			else {
				finish();
			}
		}
	}
	
}
