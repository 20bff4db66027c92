/*
 * Lets the user view and edit one device's streaming settings: the enable flag, HTTP or RTSP
 * protocol, service name, port, video and audio codecs, bitstream and resolution, plus a choice
 * between the internal preview and an external camera URL. onCreate binds the views, reads the
 * camera URL extra and loads the settings into the shared preferences field, from the local
 * database when the selected device is this one and otherwise through GetStreamingPrefTask over a
 * socket. refreshGUIFromPreferences copies the loaded values into the widgets, and
 * refreshGUIFromInput re-lays out the form after a click. On Save, updateLocalPref copies the
 * widgets back into the same preferences object, which is then either saved to the database or
 * sent by SetPreferencesTask. Both save paths end with RESULT_OK and the URL extra, which is empty
 * when the internal preview is selected.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceDiscoverer;
import com.zentaria.ipdoor.services.IpdoorServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The activity provides the selection of the streaming options of a device:
 * MJPEG over HTTP or RTSP, with port, service name, codecs, bitstream and resolution.
 */

public class StreamingConfigActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Set to this activity in onCreate; the inner tasks use it to set the result and to post work
	 * to the UI thread.
	 */
	StreamingConfigActivity my;

	Button saveBtn= null; // "Done"
	Button exitBtn= null; // "Exit"

	/**
	 * The one preferences object the screen edits: onCreate creates it, GetStreamingPrefTask
	 * replaces it with the received copy, and SetPreferencesTask serializes it when sending.
	 */
	IpdoorPreferences preferences= null;
	/**
	 * The device selected when the screen opened; isMe() picks the local database path or the
	 * network path, and getAddress() feeds both the tasks and the URL shown in urlLabel.
	 */
	DeviceDiscoverer.SystemDevices.SystemDevice systemDevice;
	TextView serviceLabel, portLabel, bitstreamLabel, urlLabel, audioLabel, codecAudioLabel;
	/**
	 * Intent extra key for the external camera URL, read in onCreate and written back in the
	 * result; an empty value means the internal preview.
	 */
	public static final String IP_CAM_URL_EXTRA = "ipcamurl";

	private String previewCustomCam;
	EditText previewCustomCamEditText;

	RadioButton radioInternal;
	RadioButton radioExternal;

	String[] mAudioCodecs;
	/**
	 * Backing list of codecAdapter; the refresh methods clear and refill it in place, then call
	 * notifyDataSetChanged so the spinner follows.
	 */
	ArrayList<String> mCodecs;
	ArrayAdapter<String> codecAdapter;
	String[] mResolutions;
	CheckBox	enableBtn, audioBtn;
	RadioButton httpBtn, rtspBtn;
	EditText serviceText, portText, bitstreamText;

	TextView codecLabel, resolutionLabel;
	Spinner resolutionSpinner, codecSpinner, codecAudioSpinner;

	/**
	 * With the hide-system-bar preference nonzero, Back only re-applies low-profile mode and the
	 * screen stays open; otherwise it closes with RESULT_CANCELED, the same as Exit.
	 */
	public void onBackPressed (){
		if ( IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0 ) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		else {
			int resultCode= Activity.RESULT_CANCELED;		// close, but don't save
			Intent resultIntent= new Intent();
			setResult( resultCode, resultIntent );
			finish();
		}
	}

	public void onResume(){
		// dim the system bars when the preference asks to hide them
		if ( IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0 ) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		super.onResume();
	}

	/**
	 * This inner class manages the interface with the preferences through the TCP server running on the configured device.
	 * It gets the input/output stream from the socket and writes the serialized IpdoorPreferences object
	 *
	 */
	class SetPreferencesTask extends DialogAsyncTask {
		/**
		 * 0 means the send completed; any path that sets it to 1 (a null address or an
		 * IOException) leads onPostExecute to show a warning instead of finishing.
		 */
		int status= 0;
		String address;
		SetPreferencesTask( Activity parentActivity, String address ) {
			this.activity= parentActivity;
			this.address= address;
			// Passes the wait and sending texts to the DialogAsyncTask base before the task is
			// executed.
			init( getString(R.string.wait), getString(R.string.sending_parameters), 0 );
		}
		/**
		 * Runs off the UI thread: writes the SZ command line, blocks for one reply line, writes
		 * the preferences as a serialized object on the same socket, and then blocks for one more
		 * line before closing.
		 */
		protected Void doInBackground(Void... params) {
			try {
				if ( address != null ) {
					Socket socket= IpdoorServer.buildSocket( address );
					try {

					BufferedReader in= new BufferedReader(
							new InputStreamReader( socket.getInputStream() ) );

					PrintWriter out= new PrintWriter(new BufferedWriter (
							new OutputStreamWriter( socket.getOutputStream() ) ), true );
					// The PrintWriter was built with autoflush, so println pushes the command out
					// before the blocking readLine below.
					out.println(IpdoorServer.secure("SZ\r"));

					// this read just synchs the beginning of the communication.
					in.readLine();

					// The object stream wraps the raw socket output rather than the PrintWriter,
					// so the command text has to be flushed first to keep the two in order on the
					// wire.
					ObjectOutputStream oOut= new ObjectOutputStream( socket.getOutputStream() );
					oOut.writeObject( preferences );
					oOut.flush();

					// Blocks until the device answers after the object; the text of the reply is
					// discarded.
					in.readLine();

					in.close();
					out.close();
					oOut.close();
					socket.close();
					} finally {
						socket.close();
					}
				}
				else {
					status= 1;
				}
			} catch ( IOException e) {
				status= 1;
			}
			return null;
		}
		/**
		 * Runs on the UI thread once the send ends: terminate() is called first, then either the
		 * warning is shown and the screen stays open, or the result is set as in onClick's local
		 * save path and the activity finishes.
		 */
		protected void onPostExecute( Void result ) {
			terminate();
			if ( status == 1 ) {
				doWarning( errorString + " " + getString(R.string.dont_answer) );
			}
			else {
				Intent resultIntent= new Intent();
				// The external radio returns the typed camera URL; otherwise an empty string tells
				// the caller that the internal preview was chosen.
				if(radioExternal.isChecked()) {
					resultIntent.putExtra(IP_CAM_URL_EXTRA, my.previewCustomCamEditText.getText().toString());
					my.setResult( Activity.RESULT_OK, resultIntent );
				} else {
					resultIntent.putExtra(IP_CAM_URL_EXTRA, "");
					my.setResult( Activity.RESULT_OK, resultIntent );
				}
				finish();
			}
		}
	}

	class GetStreamingPrefTask  extends DialogAsyncTask {
		/**
		 * Same meaning as in SetPreferencesTask: 1 stands for a null address, a network failure or
		 * a rejected or unknown class.
		 */
		int status= 0;
		String address;
		GetStreamingPrefTask(Activity parentActivity, String address) {
			this.activity= parentActivity;
			this.address= address;
			init( getString(R.string.wait), getString(R.string.getting_parameters), 500);
		}
		/**
		 * Sends the GZ command and then reads exactly one serialized object back; unlike the set
		 * task, no text line is read first.
		 */
		protected Void doInBackground(Void... params) {
			try {
				if (address == null) {
					status= 1;
				}
				else {
					Socket socket= IpdoorServer.buildSocket(address);
					try {

					PrintWriter out= new PrintWriter(new BufferedWriter (
							new OutputStreamWriter( socket.getOutputStream() ) ), true );
					out.println(IpdoorServer.secure("GZ\r"));

					// Every class descriptor in the incoming stream passes through
					// isAcceptedClass, so any type outside the accepted prefixes aborts the read
					// with InvalidClassException, an IOException caught below.
					ObjectInputStream in= new ObjectInputStream( socket.getInputStream() ) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							if ( !isAcceptedClass( desc.getName() ) ) {
								throw new InvalidClassException( desc.getName(), "unexpected class" );
							}
							return super.resolveClass( desc );
						}
					};
					// Replaces the instance created in onCreate; the cast assumes the top-level
					// object is an IpdoorPreferences.
					preferences = (IpdoorPreferences) in.readObject();

					in.close();
					out.close();
					socket.close();
					} finally {
						socket.close();
					}
				}
			} catch (IOException | ClassNotFoundException e) {
				status= 1;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			terminate();
			if (status == 1) {
				doWarning( errorString + " " + getString(R.string.dont_answer) );
			}
			else {
				// Fills the widgets from the received preferences; until this runs, the fields
				// stay hidden as hideGUI(true) left them in onCreate.
				my.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						refreshGUIFromPreferences();
					}
				});
			}
		}
	}

	/**
	 * Tells whether a class received with the preferences may be read from the stream
	 */
	private static boolean isAcceptedClass(String name) {
		// Strips the array dimension marks first, so "[[Ljava.lang.String;" becomes
		// "Ljava.lang.String;" and then "java.lang.String" below.
		String n= name;
		while (n.startsWith("[")) {
			n= n.substring(1);
		}
		// A single character left after stripping is a primitive element code, for example "[B"
		// leaves "B".
		if (n.length() == 1) {
			return true;		// array of primitives
		}
		// Object-array element names keep the L...; wrapper, which is removed so the prefix test
		// sees the plain class name.
		if (n.startsWith("L") && n.endsWith(";")) {
			n= n.substring(1, n.length() - 1);
		}
		// Only names under the app's own package, java.lang or java.util pass; any other name
		// makes resolveClass throw.
		return n.startsWith("com.zentaria.ipdoor.") || n.startsWith("java.lang.") || n.startsWith("java.util.");
	}

	/**
	 * OnCreate method
	 */

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.streaming_config_activity);

		previewCustomCamEditText = (EditText) findViewById(R.id.preview_custom_cam);

		radioInternal = (RadioButton) findViewById(R.id.radio_internal);
		radioExternal = (RadioButton) findViewById(R.id.radio_external);

		// Missing, null or empty extras select the internal radio with an empty field; any other
		// text selects the external radio and shows that URL.
		Intent i = getIntent();
		if (i.hasExtra(IP_CAM_URL_EXTRA)) {
			previewCustomCam = i.getStringExtra(IP_CAM_URL_EXTRA);
			if (previewCustomCam == null || previewCustomCam.equals("")) {
				radioInternal.setChecked(true);
				previewCustomCamEditText.setText("");
			} else {
				radioExternal.setChecked(true);
				previewCustomCamEditText.setText(previewCustomCam);
			}
		} else {
			radioInternal.setChecked(true);
			previewCustomCamEditText.setText("");
		}

		// Must be assigned before either task can start, because their onPostExecute methods call
		// through my.
		my= this;

		// The selected device has to be non-null here, since the title line below reads its
		// userName.
		systemDevice= Static.listDevices.getSelectedDevice();

		// the title of this activity is: "<stream title> <device user name>"
		setTitle( getString( R.string.stream_activity_title ) + " " + systemDevice.userName );

		// Save button
		saveBtn= (Button) findViewById( R.id.pref_save );
		saveBtn.setOnClickListener( this );
		// Exit button
		exitBtn= (Button) findViewById( R.id.pref_exit );
		exitBtn.setOnClickListener( this );

		enableBtn= (CheckBox) findViewById( R.id.enable_rtsp_check );
		enableBtn.setOnClickListener(this);
		// Hidden until refreshGUIFromPreferences makes it visible, so the enable box cannot be
		// toggled before the preferences are loaded.
		enableBtn.setVisibility( View.GONE );

		// RadioButton


		httpBtn= (RadioButton) findViewById( R.id.radio_http );
		httpBtn.setOnClickListener(this);

		rtspBtn= (RadioButton) findViewById( R.id.radio_rtsp );
		rtspBtn.setOnClickListener(this);

		// EditText
		serviceText= (EditText) findViewById( R.id.service_streaming );
		serviceLabel= (TextView) findViewById( R.id.service_streaming_label );

		portText= (EditText) findViewById( R.id.port_streaming );
		portLabel= (TextView) findViewById( R.id.port_streaming_label );

		urlLabel= (TextView) findViewById(R.id.url_streaming_label );
		urlLabel.setTextIsSelectable (true);

		audioLabel= (TextView) findViewById(R.id.streaming_service_enable_audio_label);
		audioBtn= (CheckBox) findViewById( R.id.enable_audio_streaming );
		audioBtn.setOnClickListener(this);

		codecAudioLabel= (TextView) findViewById (R.id.streaming_service_codec_audio_label );
		codecAudioSpinner= (Spinner) findViewById( R.id.codec_audio_streaming );

		// Codec spinner
		codecLabel= (TextView) findViewById( R.id.streaming_service_codec_label );
		codecSpinner= (Spinner) findViewById( R.id.codec_streaming );

		// Audio codecs
		mAudioCodecs= getResources().getStringArray(R.array.codecs_audio);
		// the A33 codec list is used by default
		String[] tmp = getResources().getStringArray(R.array.codecs_a33);
		
		// Copying into an ArrayList gives the refresh methods a list they can clear and refill
		// while it backs codecAdapter.
		mCodecs= new ArrayList<>();
		for (int j= 0; j< tmp.length; j++) {
			mCodecs.add(tmp[j]);
		}

		codecAdapter= new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mCodecs);
		codecAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		codecSpinner.setAdapter(codecAdapter);

		bitstreamLabel= (TextView) findViewById( R.id.streaming_service_bistream_label );
		bitstreamText= (EditText) findViewById( R.id.bitstream_streaming );

		resolutionLabel= (TextView) findViewById( R.id.streaming_service_resolution_label );
		resolutionSpinner= (Spinner) findViewById( R.id.resolution_streaming );
		// Used only to turn the saved resolution string into a spinner position.
		mResolutions= getResources().getStringArray(R.array.resolutions);

		// initially some GUI components are hidden
		hideGUI(true);

		// Starts empty; on the remote path it stays unused until GetStreamingPrefTask replaces it.
		preferences= new IpdoorPreferences();

		if ( systemDevice.isMe() ) {
			// read the preferences from the DB
			preferences.getFromDBOR(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING, "enable_rtsp", false);
			// On the local path the widgets are filled right away, with no dialog and no network
			// task.
			refreshGUIFromPreferences();
		}
		else {
			// the device is remote: get its preferences with an async task
			GetStreamingPrefTask task= new GetStreamingPrefTask(this, systemDevice.getAddress());
			// THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queuing it
			// on the serial default executor.
			task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		}
	}



	/**
	 * Dispatches by comparing v with the stored views: Exit cancels, Save validates and then
	 * stores or sends, and the enable, protocol and audio toggles only re-lay out the form.
	 */
	public void onClick(View v) {
		if ( v == exitBtn ) {
			int resultCode= Activity.RESULT_CANCELED;		// close, but don't save
			Intent resultIntent= new Intent();
			setResult( resultCode, resultIntent );
			finish();
		}
		if ( v == saveBtn ) {
			// update the preferences class and if the device is me it also update the DB.
			// otherwise it start an asyncTask that send the preferences to another android device
			if ( !updateLocalPref() ){		// update the preferences class instance
				Toast.makeText(this, R.string.check_form, Toast.LENGTH_LONG).show();
				return;
			}
			if ( systemDevice.isMe() ){
				preferences.saveToDB();
			}
			else {
				SetPreferencesTask task= new SetPreferencesTask(this, systemDevice.getAddress());
				task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
				// Returning here skips the result code below; SetPreferencesTask sets the result
				// and finishes only if the send succeeds.
				return;		// the task sets the result and finishes when the send completes
			}
			Intent resultIntent= new Intent();
			if (radioExternal.isChecked()) {
				resultIntent.putExtra(IP_CAM_URL_EXTRA, previewCustomCamEditText.getText().toString());
			} else {
				resultIntent.putExtra(IP_CAM_URL_EXTRA, "");
			}
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
		if ( v == enableBtn) {
			refreshGUIFromInput();
		}
		if (v == rtspBtn) {
			refreshGUIFromInput();
		}
		if (v == httpBtn) {
			refreshGUIFromInput();
		}
		if (v == audioBtn) {
			refreshGUIFromInput();
		}
	}

	/**
	 * Update the GUI (visible fields) from the preferences
	 */
	private void refreshGUIFromPreferences() {
		// Only place enableBtn becomes visible; enable 0 hides the fields, 1 shows them, and any
		// other value leaves the checkbox and visibility as they were.
		enableBtn.setVisibility(View.VISIBLE);
		int enabled= preferences.getInteger("enable_rtsp");
		switch (enabled) {
		case 0:
			// it's disabled
			enableBtn.setChecked(false);
			hideGUI(true);
			break;
		case 1:
			enableBtn.setChecked(true);
			hideGUI(false);
			break;
		default:
			break;
		}
		// A protocol other than "http" or "rtsp" matches neither branch and leaves the widgets
		// unchanged.
		String protocol= preferences.getString("streaming_protocol");

		if (protocol.equals("http")) {
			// HTTP offers only MJPEG, so the codec spinner holds one entry and the codec lookup
			// below always selects position 0.
			mCodecs.clear();
			mCodecs.add("MJPEG");
			codecAdapter.notifyDataSetChanged();
			httpBtn.setChecked(true);
			rtspBtn.setChecked(false);
			serviceText.setText(preferences.getString("streaming_service_name"));
			// HTTP and RTSP keep separate port preferences; the field shows the one for the active
			// protocol.
			portText.setText( String.valueOf( preferences.getInteger( "streaming_port_http" ) ) );
			urlLabel.setText("http://"+ systemDevice.getAddress() +":"+ preferences.getInteger("streaming_port_http")
					+"/"+ preferences.getString("streaming_service_name"));
			audioLabel.setVisibility(View.GONE);
			audioBtn.setVisibility(View.GONE);
			codecAudioLabel.setVisibility(View.GONE);
			codecAudioSpinner.setVisibility(View.GONE);

			// Filled while hidden, so switching to RTSP later shows the stored bitstream value.
			bitstreamText.setText("" + preferences.getInteger("streaming_bitstream"));
			bitstreamLabel.setVisibility(View.GONE);
			bitstreamText.setVisibility(View.GONE);

			String codec= preferences.getString("streaming_codec_type");
			int codecId= 0;
			// The search keeps the last matching index; when nothing matches the selection falls
			// back to the first entry.
			for(int i= 0; i< mCodecs.size(); i++) {
				if (mCodecs.get(i).equals(codec)) {
					codecId= i;
				}
			}
			codecSpinner.setSelection(codecId);

			String resolution= preferences.getString("streaming_resolution");
			int resolutionId= 0;
			for (int i= 0; i< StreamingConfigActivity.this.mResolutions.length; i++) {
				if(mResolutions[i].equals(resolution)) {
					resolutionId= i;
				}
			}
			resolutionSpinner.setSelection(resolutionId);
		}
		if (protocol.equals("rtsp")) {
			String[] tmp;
			// the preference streaming_has_h264 selects the codec list
			if (preferences.getInteger("streaming_has_h264") == 1) {
				tmp = getResources().getStringArray(R.array.codecs_a33);
			} else {
				tmp = getResources().getStringArray(R.array.codecs_rockchip);
			}

			mCodecs.clear();
			for (int i= 0; i< tmp.length; i++) {
				mCodecs.add(tmp[i]);
			}
			codecAdapter.notifyDataSetChanged();
			httpBtn.setChecked(false);
			rtspBtn.setChecked(true);
			serviceText.setText(preferences.getString("streaming_service_name"));
			portText.setText( String.valueOf( preferences.getInteger( "streaming_port_rtsp" ) ) );
			urlLabel.setText("rtsp://"+ systemDevice.getAddress() +":"+ preferences.getInteger("streaming_port_rtsp")
					+"/"+ preferences.getString("streaming_service_name"));

			boolean audio;
			if ( preferences.getInteger( "streaming_audio" ) == 1 ){
				audio= true;
			}
			else {
				audio= false;
			}
			audioBtn.setChecked(audio);
			// grey out the audio for devices without H264
			if (preferences.getInteger("streaming_has_h264") == 0) {
				audioBtn.setEnabled(false);
			}
			// The stored audio codec is selected only when audio is on; otherwise the audio codec
			// label and spinner are hidden.
			if (audio) {
				String codec= preferences.getString("streaming_codec_audio_type");
				int codecId= 0;
				for(int i= 0; i< mAudioCodecs.length; i++) {
					if (mAudioCodecs[i].equals(codec)) {
						codecId= i;
					}
				}
				codecAudioSpinner.setSelection(codecId);
			}
			else {
				codecAudioLabel.setVisibility(View.GONE);
				codecAudioSpinner.setVisibility(View.GONE);
			}

			bitstreamText.setText("" + preferences.getInteger("streaming_bitstream"));

			String codec= preferences.getString("streaming_codec_type");
			int codecId= 0;
			for(int i= 0; i< mCodecs.size(); i++) {
				if (mCodecs.get(i).equals(codec)) {
					codecId= i;
				}
			}
			codecSpinner.setSelection(codecId);

			String resolution= preferences.getString("streaming_resolution");
			int resolutionId= 0;
			for (int i= 0; i< StreamingConfigActivity.this.mResolutions.length; i++) {
				if(mResolutions[i].equals(resolution)) {
					resolutionId= i;
				}
			}
			resolutionSpinner.setSelection(resolutionId);
		}
	}

	/**
	 * Update the GUI (visible fields) from the selection made in the GUI (after an user action)
	 */
	private void refreshGUIFromInput() {
		// The service name, port and URL are reloaded from the stored preferences, not from the
		// text fields, so unsaved edits in those fields are replaced whenever a toggle is clicked.
		if (enableBtn.isChecked()) {
			hideGUI(false);			// the fields (tag) are visible

			// With neither protocol radio checked, only hideGUI(false) takes effect.
			if ( httpBtn.isChecked() ) {	// the radio button selected is HTTP
				mCodecs.clear();
				mCodecs.add("MJPEG");
				codecAdapter.notifyDataSetChanged();
				serviceText.setText(preferences.getString("streaming_service_name"));
				portText.setText( String.valueOf( preferences.getInteger( "streaming_port_http" ) ) );
				urlLabel.setText("http://"+ systemDevice.getAddress() +":"+ preferences.getInteger("streaming_port_http")
						+"/"+ preferences.getString("streaming_service_name"));
				audioLabel.setVisibility(View.GONE);
				audioBtn.setVisibility(View.GONE);
				codecAudioLabel.setVisibility(View.GONE);
				codecAudioSpinner.setVisibility(View.GONE);
				bitstreamLabel.setVisibility(View.GONE);
				bitstreamText.setVisibility(View.GONE);
			}
			else if ( rtspBtn.isChecked() ) {	// the radio button selected is RTSP
				String[] tmp;
				if (preferences.getInteger("streaming_has_h264") == 1) {
					tmp = getResources().getStringArray(R.array.codecs_a33);
				} else {
					tmp = getResources().getStringArray(R.array.codecs_rockchip);
				}

				mCodecs.clear();
				for (int i= 0; i< tmp.length; i++) {
					mCodecs.add(tmp[i]);
				}
				codecAdapter.notifyDataSetChanged();

				serviceText.setText(preferences.getString("streaming_service_name"));
				portText.setText( String.valueOf( preferences.getInteger( "streaming_port_rtsp" ) ) );
				urlLabel.setText("rtsp://"+ systemDevice.getAddress() +":"+ preferences.getInteger("streaming_port_rtsp")
						+"/"+ preferences.getString("streaming_service_name"));
				// The audio controls are shown again here because the HTTP branch hides them.
				audioLabel.setVisibility(View.VISIBLE);
				audioBtn.setVisibility(View.VISIBLE);
				if(preferences.getInteger("streaming_has_h264")==0){
					audioBtn.setEnabled(false);
				}
				// hides the streaming_codec_audio if the audio is disabled
				if (audioBtn.isChecked()) {
					codecAudioLabel.setVisibility(View.VISIBLE);
					codecAudioSpinner.setVisibility(View.VISIBLE);
					String codec= preferences.getString("streaming_codec_audio_type");
					int codecId= 0;
					for(int i= 0; i< mAudioCodecs.length; i++) {
						if (mAudioCodecs[i].equals(codec)) {
							codecId= i;
						}
					}
					codecAudioSpinner.setSelection(codecId);
				}
				else {
					codecAudioLabel.setVisibility(View.GONE);
					codecAudioSpinner.setVisibility(View.GONE);
				}
				bitstreamLabel.setVisibility(View.VISIBLE);
				bitstreamText.setVisibility(View.VISIBLE);
			}
		}
		else {		// the service is disabled, hides the GUI items
			hideGUI(true);
		}
	}


	/**
	 * Change the visibility of the GUI item
	 */
	private void hideGUI(boolean hide) {
		// Both branches change the same set of views; enableBtn, the Save and Exit buttons and the
		// preview camera controls are left alone.
		if (hide == true) {
			httpBtn.setVisibility(View.GONE);
			rtspBtn.setVisibility(View.GONE);
			serviceText.setVisibility(View.GONE);
			portText.setVisibility(View.GONE);
			serviceLabel.setVisibility(View.GONE);
			portLabel.setVisibility(View.GONE);
			urlLabel.setVisibility(View.GONE);
			audioLabel.setVisibility(View.GONE);
			audioBtn.setVisibility(View.GONE);
			codecAudioLabel.setVisibility(View.GONE);
			codecAudioSpinner.setVisibility(View.GONE);
			codecLabel.setVisibility(View.GONE);
			codecSpinner.setVisibility(View.GONE);
			bitstreamLabel.setVisibility(View.GONE);
			bitstreamText.setVisibility(View.GONE);
			resolutionLabel.setVisibility(View.GONE);
			resolutionSpinner.setVisibility(View.GONE);
		}
		else {
			httpBtn.setVisibility(View.VISIBLE);
			rtspBtn.setVisibility(View.VISIBLE);
			serviceText.setVisibility(View.VISIBLE);
			portText.setVisibility(View.VISIBLE);
			serviceLabel.setVisibility(View.VISIBLE);
			portLabel.setVisibility(View.VISIBLE);
			urlLabel.setVisibility(View.VISIBLE);
			audioLabel.setVisibility(View.VISIBLE);
			audioBtn.setVisibility(View.VISIBLE);
			codecAudioLabel.setVisibility(View.VISIBLE);
			codecAudioSpinner.setVisibility(View.VISIBLE);
			codecLabel.setVisibility(View.VISIBLE);
			codecSpinner.setVisibility(View.VISIBLE);
			bitstreamLabel.setVisibility(View.VISIBLE);
			bitstreamText.setVisibility(View.VISIBLE);
			resolutionLabel.setVisibility(View.VISIBLE);
			resolutionSpinner.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * update the preferences class instance from the GUI fields; returns false if the port is not valid
	 */
	private boolean updateLocalPref() {
		// Accepted ports run from 1025 to 65535: 1024 and 65536 are rejected, 1025 passes.
		int port;
		String portString= portText.getText().toString();
		try {
			port= Integer.valueOf(portString);
			if ( port <= 1024 || port > 65535 ) {
				return false;
			}
		} catch ( NumberFormatException e) {
			// Text that is not a number, such as an empty field, is replaced with 10554 and the
			// save is rejected, so the user sees that value on the next try.
			if (httpBtn.isChecked()) {
				portText.setText( String.valueOf( 10554 ) );	// default port
			}
			if (rtspBtn.isChecked()) {
				portText.setText( String.valueOf( 10554 ) );
			}
			return false;
		}

		String name;
		// Each preference is matched by name, and names that no branch matches keep their values;
		// with enable unchecked, only enable_rtsp, the codec and the resolution are written, and
		// the port of the inactive protocol is never overwritten.
		for( IpdoorPreferences.IpdoorPreference preference : preferences.preferences ) {
			// getting the value from the class, need to set it
			name= preference.name;
			// set "enable_rtsp" value
			if ( name.equals( "enable_rtsp") ) {
				preference.setInt( enableBtn.isChecked() ? 1 : 0 );
			}
			if ( enableBtn.isChecked() ) {
				// protocol http is active
				if ( httpBtn.isChecked() ) {
					if ( name.equals("streaming_protocol") ){
						preference.setString( "http" );
					}
					else if ( name.equals("streaming_service_name") ) {
						preference.setValAsString( serviceText.getText().toString() );
					}
					else if ( name.equals("streaming_port_http") ) {
						// This is the same port text that passed the range check above.
						preference.setValAsString( portText.getText().toString() );
					}
				}
				// protocol rtsp is active
				if (rtspBtn.isChecked()) {
					if (name.equals("streaming_protocol")) {
						preference.setString( "rtsp" );
					}
					else if (name.equals("streaming_service_name")) {
						preference.setValAsString(serviceText.getText().toString());
					}
					else if (name.equals("streaming_port_rtsp")) {
						preference.setValAsString(portText.getText().toString());
					}
					else if ( name.equals("streaming_audio") ) {
						if ( audioBtn.isChecked() ) {
							preference.setValAsString("1");
						}
						else {
							preference.setValAsString("0");
						}
					}
					else if ( name.equals("streaming_codec_audio_type") ) {
						// Taken from the audio spinner whenever RTSP is active, even when the
						// audio checkbox is off.
						preference.setValAsString( codecAudioSpinner.getSelectedItem().toString() );
					}
					else if (name.equals("streaming_bitstream")) {
						preference.setValAsString(bitstreamText.getText().toString());
					}
				}
			}
			// codec and resolution are always taken from the spinners
			if (name.equals("streaming_codec_type")) {
				// Written whether or not streaming is enabled, from whatever the spinners
				// currently show.
				preference.setString(codecSpinner.getSelectedItem().toString());
			}
			else if 	(name.equals("streaming_resolution")) {
				preference.setValAsString(resolutionSpinner.getSelectedItem().toString());
			}
		}
		return true;
	}
}
