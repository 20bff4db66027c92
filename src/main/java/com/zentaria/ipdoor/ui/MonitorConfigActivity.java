/*
 * Edits which targas, intercoms, HTTP servers and IP cams a selected device works with, using the
 * contact table as the list of choices. onCreate picks the device and loads its
 * IpdoorMonitorConfig, from the local database when the device is this one or through
 * GetMonitorConfigTask otherwise. Each category then gets a model that lists matching contacts and
 * flags those already in the config. A per-category dialog edits the flags, and its Save copies
 * them back into ipdoorMonitorConfig and sets someChange. The main Save button stores the config
 * locally or sends it with SendMonitorConfigTask, and refresh rewrites the four summary texts
 * after each change.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceDiscoverer;
import com.zentaria.ipdoor.ui.IpdoorMonitorConfig.IpdoorCam;
import com.zentaria.ipdoor.ui.IpdoorMonitorConfig.IpdoorHTTPServer;
import com.zentaria.ipdoor.ui.IpdoorMonitorConfig.IpdoorIntercom;
import com.zentaria.ipdoor.ui.IpdoorMonitorConfig.IpdoorIntercomAutoAnswerStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * This class is for implementing the monitor configuration activity
 * 
 * There are four possible equipment on this board
 * called targa, intercom, HTTP server and IP camera
 * identified by an id, user name, displayed name  
 */

public class MonitorConfigActivity extends Activity implements OnClickListener{
	/**
	 * Device being configured, taken from the shared device list in onCreate; its id is left out
	 * of the intercom, server and cam choices, and its address is used for remote read and send.
	 */
	DeviceDiscoverer.SystemDevices.SystemDevice systemDevice;
	Button targheBtn,intercomBtn,serverBtn,camBtn,saveBtn,exitBtn;
	/**
	 * Read-only summaries, one per category, rebuilt by refresh from ipdoorMonitorConfig rather
	 * than from the editing models.
	 */
	TextView targheList,intercomList,serverList,camList;
	/**
	 * Loads the configuration of a remote device off the UI thread, then builds the four editing
	 * models on the UI thread.
	 */
	private class GetMonitorConfigTask extends DialogAsyncTask {
		/**
		 * 0 means success and 1 means failure; it is set in doInBackground and read in
		 * onPostExecute after the background work ends.
		 */
		int status = 0;
		String address=null;
		
		GetMonitorConfigTask(Activity a, String s) {
			activity = a;
			address=s;
			
			// Passes the wait title and the message string resources to DialogAsyncTask, with 0 as
			// the last argument.
			init(a.getString(R.string.wait), a.getString(
					R.string.getting_monitor_configuration), 0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread; on success it replaces the empty config made in onCreate
			// with the one read from the device.
			try {
				// A device with no address is reported the same way as a read error, and no read
				// is tried.
				if(address!=null)
					ipdoorMonitorConfig = IpdoorMonitorConfig.read(address);
				else
					status=1;
			} catch (IOException e) {
				status = 1;
			} catch (ClassNotFoundException e) {
				status = 1;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			terminate();
			// On failure the warning is shown and every model stays null, so onClick ignores the
			// four category buttons.
			if (status == 1)
				doWarning(errorString + " " + getString(R.string.dont_answer));
			else{
				// Same model building as the local branch of onCreate; it must run before refresh,
				// and the models must exist before any category dialog can open.
				targas = new Targas();
				targas.initialize(ipdoorMonitorConfig.targas);
				intercoms = new Intercoms();
				intercoms.initialize(ipdoorMonitorConfig.intercoms);
				servers = new HTTPServers();
				servers.initialize(ipdoorMonitorConfig.servers);
				cams = new Cams();
				cams.initialize(ipdoorMonitorConfig.cams);
				refresh();
			}
		}
	}
	/**
	 * Sends the edited config to the remote device off the UI thread; the activity only closes if
	 * the send succeeds.
	 */
	private class SendMonitorConfigTask extends DialogAsyncTask {
		int status = 0;
		String address=null;
		
		SendMonitorConfigTask(Activity a, String s) {
			activity = a;
			address=s;
			
			init(a.getString(R.string.wait), a.getString(
					R.string.sending_monitor_configuration), 0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Sends whatever ipdoorMonitorConfig holds at this point, which includes every
				// Save made in the category dialogs.
				ipdoorMonitorConfig.send(address);
			} catch (IOException e) {
				status = 1;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			terminate();
			// On failure the activity stays open with its edits kept, so Save can be pressed
			// again.
			if (status == 1)
				doWarning(errorString + " " + activity.getString(R.string.dont_answer));
			else{
				finish();
			}
		}
	}
	// targas
	public class Targas{
		/**
		 * One selectable contact; enabled starts false and is set from the config, then toggled by
		 * the dialog checkbox.
		 */
		class Targa{
			int id;
			boolean enabled;
			String userName;
			String displayName;
			Targa(int id,String userName,String displayName, boolean enabled){
				this.id=id;
				this.enabled=enabled;
				this.userName=userName;
				this.displayName=displayName;
			}
		}
		/**
		 * Holds the choices in the order the contact query returns them; adapters index it by list
		 * position.
		 */
		public List<Targa> items = new ArrayList<Targa>();
		public void addTarga(int id,String userName,String displayName){
			items.add(new Targa(id,userName,displayName,false));
		}
		/**
		 * Flags every item with this id; an id that has no matching contact is ignored.
		 */
		public void setEnabled(int id){
			for(Targa t:items){
				if(t.id==id)
					t.enabled=true;
			}
		}
		/**
		 * Must be called on a new, empty model: it first lists all candidate contacts and then
		 * flags those named in the config, so calling it twice would duplicate the rows.
		 */
		public void initialize(List<Integer> targas) {
			// Device type 1 marks targa contacts; this query does not leave out the selected
			// device's id, unlike the other three.
			Cursor myCursor = Static.dataBase.query("contact",
					new String[] { "_id", "contact_user_name",
							"contact_display_name" },
							"contact_device_type = 1",
					null, null, null, null);
			if (myCursor.moveToFirst()) {
				do {
					addTarga(myCursor.getInt(0),myCursor.getString(1),myCursor.getString(2));
				} while (myCursor.moveToNext());
			}
			myCursor.close();
			// Example: contacts 4, 7, 9 with config [7, 12] give one checked row, 7; id 12 has no
			// row and is dropped if the dialog is saved.
			for (Integer i:targas) {
				setEnabled(i);
			}
			
		}
	}
	/**
	 * Binds a Targas model to the checkbox rows of the targa dialog and turns the checked rows
	 * back into an id list.
	 */
	private class TargaListAdapter extends BaseAdapter {
		Targas targas = null;

		TargaListAdapter(Targas c) {
			targas = c;
		}

		/**
		 * A null model yields an empty list.
		 */
		public int getCount() {
			return targas == null ? 0 : targas.items.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Returns the ids of checked rows in model order, not in the order of the old config;
		 * example: rows 4, 7, 9 with 9 and 4 checked give [4, 9].
		 */
		ArrayList<Integer> getEnabled(){
			ArrayList<Integer> ret=new ArrayList<Integer>();
			
			for (Targas.Targa t:targas.items) {
				if(t.enabled)
					ret.add(new Integer(t.id));
				
			}
			return ret;
		}
		/**
		 * A recycled row gets new text, state and listener for its position, so a click always
		 * changes the item shown on that row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View mView;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (convertView == null) {
				mView = inflater.inflate(R.layout.bell_config_list_row, null);
			} else {
				mView = convertView;
			}

			LinearLayout rl = (LinearLayout) mView;
			ImageView iv=(ImageView)rl.findViewById(R.id.bell_icon);
			// The bell row layout is reused here; its icon and time-band button are removed with
			// GONE, so they take no space.
			iv.setVisibility(View.GONE);
			ImageButton ib = (ImageButton) rl.findViewById(R.id.bell_time_bands_btn);
			ib.setVisibility(View.GONE);
			CheckBox checkBox = (CheckBox) rl.findViewById(R.id.bell_cfg_check);
			final Targas.Targa ps = targas.items.get(position);
			checkBox.setText(ps.userName+" - "+ ps.displayName);
			checkBox.setChecked(ps.enabled);
			// setChecked above does not fire this click listener, so only a user tap changes the
			// model.
			checkBox.setOnClickListener(new CheckBox.OnClickListener() {
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					if (checkBox.isChecked()) {
						ps.enabled=true;
					} else {
						ps.enabled=false;
					}
				}
			});
			return rl;
		}
	}
	// intercoms
	public class Intercoms{
		/**
		 * One selectable intercom contact, with an auto-answer flag kept next to the enabled flag.
		 */
		class Intercom{
			int id;
			boolean enabled;
			boolean autoAnswer;
			String userName;
			String displayName;
			Intercom(int id,String userName,String displayName, boolean enabled, boolean autoAnswer){
				this.id=id;
				this.enabled=enabled;
				this.userName=userName;
				this.displayName=displayName;
				this.autoAnswer=autoAnswer;
			}
		}
		public List<Intercom> items = new ArrayList<Intercom>();
		public void addIntercom(int id,String userName,String displayName){
			items.add(new Intercom(id,userName,displayName,false,false));
		}
		/**
		 * Also copies the auto-answer flag from the config entry onto the matching item.
		 */
		public void setEnabled(int id, boolean autoAnswer){
			for(Intercom t:items){
				if(t.id==id){
					t.enabled=true;
					t.autoAnswer=autoAnswer;
				}
			}
		}
		public void initialize(List<IpdoorIntercom> intercoms) {
			// Device type 2 marks intercom contacts; the selected device's own id is left out of
			// the list.
			Cursor myCursor = Static.dataBase.query("contact",
					new String[] { "_id", "contact_user_name",
							"contact_display_name" },
							"contact_device_type = 2 AND _id != "+systemDevice.deviceId,
					null, null, null, null);
			if (myCursor.moveToFirst()) {
				do {
					addIntercom(myCursor.getInt(0),myCursor.getString(1),myCursor.getString(2));
				} while (myCursor.moveToNext());
			}
			myCursor.close();
			// Each config entry's to field is the contact id to match.
			for (IpdoorIntercom i:intercoms) {
				setEnabled(i.to,i.autoAnswer);
			}
			
		}
	};
	/**
	 * Binds an Intercoms model to rows that have two checkboxes, one for enabled and one for
	 * auto-answer.
	 */
	private class IntercomListAdapter extends BaseAdapter {
		Intercoms intercoms = null;

		IntercomListAdapter(Intercoms c) {
			intercoms = c;
		}

		public int getCount() {
			return intercoms == null ? 0 : intercoms.items.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Only checked rows are returned, each with its auto-answer state; auto-answer set on an
		 * unchecked row is dropped.
		 */
		ArrayList<IpdoorIntercomAutoAnswerStatus> getEnabled(){
			ArrayList<IpdoorIntercomAutoAnswerStatus> ret=new ArrayList<IpdoorIntercomAutoAnswerStatus>();
			
			for (Intercoms.Intercom t:intercoms.items) {
				if(t.enabled)
					ret.add(new IpdoorIntercomAutoAnswerStatus(t.id,t.autoAnswer));
				
			}
			return ret;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View mView;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (convertView == null) {
				mView = inflater.inflate(R.layout.intercom_config_list_row, null);
			} else {
				mView = convertView;
			}

			RelativeLayout rl = (RelativeLayout) mView;
			CheckBox checkBox = (CheckBox) rl.findViewById(R.id.intercom_cfg_check);
			CheckBox autoAnswer = (CheckBox) rl.findViewById(R.id.auto_answer_cfg_check);
			final Intercoms.Intercom ps = intercoms.items.get(position);
			checkBox.setText(ps.userName+" - "+ ps.displayName);
			checkBox.setChecked(ps.enabled);
			// Auto-answer can be shown and changed even when the row itself is unchecked.
			autoAnswer.setChecked(ps.autoAnswer);
			checkBox.setOnClickListener(new CheckBox.OnClickListener() {
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					if (checkBox.isChecked()) {
						ps.enabled=true;
					} else {
						ps.enabled=false;
					}
				}
			});
			autoAnswer.setOnClickListener(new CheckBox.OnClickListener() {
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					if (checkBox.isChecked()) {
						ps.autoAnswer=true;
					} else {
						ps.autoAnswer=false;
					}
				}
			});
			return rl;
		}
	}
	// HTTP servers
	public class HTTPServers{
		/**
		 * One selectable HTTP server contact with its enabled flag.
		 */
		class HTTPServer{
			int id;
			boolean enabled;
			String userName;
			String displayName;
			HTTPServer(int id,String userName,String displayName, boolean enabled){
				this.id=id;
				this.enabled=enabled;
				this.userName=userName;
				this.displayName=displayName;
			}
		}
		public List<HTTPServer> items = new ArrayList<HTTPServer>();
		public void addServer(int id,String userName,String displayName){
			items.add(new HTTPServer(id,userName,displayName,false));
		}
		public void setEnabled(int id){
			for(HTTPServer t:items){
				if(t.id==id)
					t.enabled=true;
			}
		}
		/**
		 * Device type 3 marks HTTP server contacts; the selected device is left out, and config
		 * entries are matched by their to field.
		 */
		public void initialize(List<IpdoorHTTPServer> server) {
			Cursor myCursor = Static.dataBase.query("contact",
					new String[] { "_id", "contact_user_name",
							"contact_display_name" },
							"contact_device_type = 3 AND _id != "+systemDevice.deviceId,
					null, null, null, null);
			if (myCursor.moveToFirst()) {
				do {
					addServer(myCursor.getInt(0),myCursor.getString(1),myCursor.getString(2));
				} while (myCursor.moveToNext());
			}
			myCursor.close();
			for (IpdoorHTTPServer i:server) {
				setEnabled(i.to);
			}
			
		}
	}
	/**
	 * Binds an HTTPServers model to the intercom row layout and returns the checked server ids.
	 */
	private class HTTPServerListAdapter extends BaseAdapter {
		HTTPServers servers = null;

		HTTPServerListAdapter (HTTPServers s) {
			servers = s;
		}

		public int getCount() {
			return servers == null ? 0 : servers.items.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		ArrayList<Integer> getEnabled(){
			ArrayList<Integer> ret=new ArrayList<Integer>();
			
			for (HTTPServers.HTTPServer t:servers.items) {
				if(t.enabled)
					ret.add(new Integer(t.id));
				
			}
			return ret;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View mView;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (convertView == null) {
				mView = inflater.inflate(R.layout.intercom_config_list_row, null);
			} else {
				mView = convertView;
			}

			RelativeLayout rl = (RelativeLayout) mView;
			CheckBox checkBox = (CheckBox) rl.findViewById(R.id.intercom_cfg_check);
			CheckBox ch = (CheckBox) rl.findViewById(R.id.auto_answer_cfg_check);
			// INVISIBLE, not GONE, so the hidden auto-answer box still takes its space and rows
			// line up as in the intercom dialog.
			ch.setVisibility(View.INVISIBLE);
			final HTTPServers.HTTPServer ps = servers.items.get(position);
			checkBox.setText(ps.userName+" - "+ ps.displayName);
			checkBox.setChecked(ps.enabled);
			checkBox.setOnClickListener(new CheckBox.OnClickListener() {
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					if (checkBox.isChecked()) {
						ps.enabled=true;
					} else {
						ps.enabled=false;
					}
				}
			});
			return rl;
		}
	}
	// IP cams
	public class Cams{
		/**
		 * One selectable IP cam contact with its enabled flag.
		 */
		class Cam{
			int id;
			boolean enabled;
			String userName;
			String displayName;
			Cam(int id,String userName,String displayName, boolean enabled){
				this.id=id;
				this.enabled=enabled;
				this.userName=userName;
				this.displayName=displayName;
			}
		}
		public List<Cam> items = new ArrayList<Cam>();
		public void addCam(int id,String userName,String displayName){
			items.add(new Cam(id,userName,displayName,false));
		}
		public void setEnabled(int id){
			for(Cam t:items){
				if(t.id==id)
					t.enabled=true;
			}
		}
		/**
		 * Device type 5 marks cam contacts; the selected device is left out, and config entries
		 * are matched by their to field.
		 */
		void initialize(List<IpdoorCam> cams) {
			Cursor myCursor = Static.dataBase.query("contact",
					new String[] { "_id", "contact_user_name",
							"contact_display_name" },
							"contact_device_type = 5 AND _id != "+systemDevice.deviceId,
					null, null, null, null);
			if (myCursor.moveToFirst()) {
				do {
					addCam(myCursor.getInt(0),myCursor.getString(1),myCursor.getString(2));
				} while (myCursor.moveToNext());
			}
			myCursor.close();
			for (IpdoorCam i:cams) {
				setEnabled(i.to);
			}
			
		}
	}
		/**
		 * Binds a Cams model to the intercom row layout and returns the checked cam ids.
		 */
		private class IPCamsListAdapter extends BaseAdapter {
		Cams cams = null;

		IPCamsListAdapter (Cams c) {
			cams = c;
		}

		public int getCount() {
			return cams == null ? 0 : cams.items.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		ArrayList<Integer> getEnabled(){
			ArrayList<Integer> ret=new ArrayList<Integer>();
			
			for (Cams.Cam t:cams.items) {
				if(t.enabled)
					ret.add(new Integer(t.id));
				
			}
			return ret;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View mView;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (convertView == null) {
				mView = inflater.inflate(R.layout.intercom_config_list_row, null);
			} else {
				mView = convertView;
			}

			RelativeLayout rl = (RelativeLayout) mView;
			CheckBox checkBox = (CheckBox) rl.findViewById(R.id.intercom_cfg_check);
			CheckBox ch = (CheckBox) rl.findViewById(R.id.auto_answer_cfg_check);
			// The auto-answer box is hidden but keeps its space, as in the server rows.
			ch.setVisibility(View.INVISIBLE);
			final Cams.Cam ps = cams.items.get(position);
			checkBox.setText(ps.userName+" - "+ ps.displayName);
			checkBox.setChecked(ps.enabled);
			checkBox.setOnClickListener(new CheckBox.OnClickListener() {
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					if (checkBox.isChecked()) {
						ps.enabled=true;
					} else {
						ps.enabled=false;
					}
				}
			});
			return rl;
		}
	}
	
	/**
	 * Config being edited: filled from the database or from the device, changed by each dialog's
	 * Save, then saved or sent.
	 */
	IpdoorMonitorConfig ipdoorMonitorConfig=null;
	/**
	 * Set by any dialog's Save even if nothing was toggled; while it is false, the main Save
	 * button does nothing and the activity stays open.
	 */
	boolean someChange=false;
	/**
	 * The four editing models stay null until the config is loaded; onClick checks them before
	 * opening a dialog.
	 */
	Targas targas=null;
	Intercoms intercoms=null;
	HTTPServers servers=null;
	Cams cams=null;
	/**
	 * With the hide-system-bar preference on, Back only hides the system bar again and the
	 * activity does not close; the Exit button still closes it.
	 */
	public void onBackPressed() {
		  int hide=IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR);
	      if(hide!=0)
	    	  getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	      else finish();
	}
	/**
	 * Puts the system bar back into low-profile mode each time the activity returns to the front,
	 * when the preference asks for it.
	 */
	public void onResume() {
		  int hide=IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR);
	      if(hide!=0)
	    	  getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	      super.onResume();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Depends on a device having already been selected in the shared device list.
		systemDevice= Static.listDevices.getSelectedDevice();
		this.setTitle(getString(R.string.configuration)+" "+systemDevice.userName);
		setContentView(R.layout.monitor_config_activity);
		// Application type 0 locks portrait and type 1 locks landscape; any other value keeps the
		// default orientation.
		if (Static.applType == 0)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		if (Static.applType == 1)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		targheBtn=(Button)findViewById(R.id.monitor_cfg_targhe_b);
		targheBtn.setOnClickListener(this);
		intercomBtn=(Button)findViewById(R.id.monitor_cfg_intercom_b);
		intercomBtn.setOnClickListener(this);
		serverBtn=(Button)findViewById(R.id.monitor_cfg_server_b);
		serverBtn.setOnClickListener(this);
		camBtn=(Button)findViewById(R.id.monitor_cam_cfg_b);
		camBtn.setOnClickListener(this);
		targheList=(TextView)findViewById(R.id.monitor_cfg_targhe_list);
		intercomList=(TextView)findViewById(R.id.monitor_cfg_intercom_list);
		serverList=(TextView)findViewById(R.id.monitor_cfg_server_list);
		camList=(TextView)findViewById(R.id.monitor_cam_cfg_list);
		saveBtn=(Button)findViewById(R.id.monitor_cfg_save_b);
		saveBtn.setOnClickListener(this);
		exitBtn=(Button)findViewById(R.id.monitor_cfg_exit_b);
		exitBtn.setOnClickListener(this);
		// Starts empty so that refresh and the dialogs have a config object before a remote load
		// finishes.
		ipdoorMonitorConfig = new IpdoorMonitorConfig();
		// if system device is me read from db
		if(systemDevice.isMe()) {
			// Local case: the config is read at once and all four models are built before the
			// activity is shown.
			ipdoorMonitorConfig.getFromDB();
			targas = new Targas();
			targas.initialize(ipdoorMonitorConfig.targas);
			intercoms = new Intercoms();
			intercoms.initialize(ipdoorMonitorConfig.intercoms);
			servers = new HTTPServers();
			servers.initialize(ipdoorMonitorConfig.servers);
			refresh();
			cams = new Cams();
			cams.initialize(ipdoorMonitorConfig.cams);
			refresh();
		}
		else{
			// get monitor configuration from remote device
			GetMonitorConfigTask gmct = new GetMonitorConfigTask(this, systemDevice.getAddress());
			// Runs on the shared thread pool, so the read does not wait behind other AsyncTasks
			// that use the serial executor.
			gmct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	}
	/**
	 * Rebuilds the four summaries from ipdoorMonitorConfig, using the device table to turn each id
	 * into user name and display name.
	 */
	private void refresh() {
		// Reads every device from the database each time it is called.
		IpdoorDevices devs=new IpdoorDevices();
		devs.getFromDB(null);
		
		String s="";
		// Ids that no longer match a device are skipped and do not appear in the summary.
		for(Integer i:ipdoorMonitorConfig.targas){
			IpdoorDevice dev=devs.getById(i);
			if(dev!=null)
				s+=dev.userName+" - "+ dev.displayName+"\n";
		}
		// Every non-empty result ends in a newline, which is trimmed; example: two devices give a
		// line for each and no trailing line break, and an empty list gives empty text.
		if(s.length()>1)
			s=s.substring(0, s.length()-1);
		targheList.setText(s);
		
		s="";
		for(IpdoorIntercom i:ipdoorMonitorConfig.intercoms){
			IpdoorDevice dev=devs.getById(i.to);
			if(dev!=null)
				s+=dev.userName+" - "+ dev.displayName+"\n";
		}
		if(s.length()>1)
			s=s.substring(0, s.length()-1);
		intercomList.setText(s);
		
		s="";
		for(IpdoorHTTPServer i:ipdoorMonitorConfig.servers){
			IpdoorDevice dev=devs.getById(i.to);
			if(dev!=null)
				s+=dev.userName+" - "+ dev.displayName+"\n";
		}
		if(s.length()>1)
			s=s.substring(0, s.length()-1);
		serverList.setText(s);
		
		s="";
		for(IpdoorCam i:ipdoorMonitorConfig.cams){
			IpdoorDevice dev=devs.getById(i.to);
			if(dev!=null)
				s+=dev.userName+" - "+ dev.displayName+"\n";
		}
		if(s.length()>1)
			s=s.substring(0, s.length()-1);
		camList.setText(s);
	}
	@Override
	public void onClick(View v) {
		// A category button does nothing until its model exists, that is before a remote load ends
		// or after it fails.
		if(v==targheBtn && targas!=null){
			setTargasDlg();
		}
		if(v==intercomBtn && intercoms!=null){
			setIntercomsDlg();
		}
		if(v==serverBtn && servers!=null){
			setServersDlg();
		}
		if(v==camBtn && cams!=null){
			setCamsDlg();
		}
		if(v==exitBtn){
			finish();
		}
		// Local device: the config is written to the database and the running monitor screen, if
		// any, is refreshed before closing. Remote device: the send task closes the activity only
		// on success.
		if(v==saveBtn){
			if(someChange){
				// save to DB or send to monitor
				if(systemDevice.isMe()){
					ipdoorMonitorConfig.saveToDB();
					// Lets the running monitor screen, if there is one, pick up the new
					// configuration.
					MonitorActivity ma=MonitorActivity.getInstance();
					if(ma!=null)
						ma.refreshAfterReconfig();
					finish();
				}
				else{
					SendMonitorConfigTask smct = new SendMonitorConfigTask(this, systemDevice.getAddress());
					smct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	}
	/**
	 * Opens the targa selection dialog over the shared Targas model.
	 */
	private void setTargasDlg() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.bell_config_dialog);
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.targhe));
		// Copies the dialog's window attributes and widens them to the full screen width, with
		// height set by content.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		ListView lv = (ListView) dialog.findViewById(R.id.bell_cfg_contact_list);

		// Checkbox clicks change the shared model at once, so toggles made before Exit still show
		// when the dialog is reopened, while ipdoorMonitorConfig changes only on Save.
		final TargaListAdapter adapter = new TargaListAdapter(targas);
		lv.setAdapter(adapter);
		Button saveBtn = (Button) dialog.findViewById(R.id.bell_cfg_targa_save_b);
		Button exitBtn = (Button) dialog.findViewById(R.id.bell_cfg_targa_exit_b);

		saveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Targas are replaced by direct assignment of the id list; the other three
				// categories use update methods of the config.
				ipdoorMonitorConfig.targas= adapter.getEnabled();
				someChange=true;
				dialog.dismiss();
				refresh();
			}
		});
		// Closes without touching ipdoorMonitorConfig or someChange.
		exitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * Opens the intercom selection dialog; it uses the same dialog layout and button ids as the
	 * targa dialog.
	 */
	private void setIntercomsDlg() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.bell_config_dialog);
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.intercom));
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		ListView lv = (ListView) dialog.findViewById(R.id.bell_cfg_contact_list);

		final IntercomListAdapter adapter = new IntercomListAdapter(intercoms);
		lv.setAdapter(adapter);
		Button saveBtn = (Button) dialog.findViewById(R.id.bell_cfg_targa_save_b);
		Button exitBtn = (Button) dialog.findViewById(R.id.bell_cfg_targa_exit_b);

		saveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the checked intercoms with their auto-answer flags and the literal 0.
				ipdoorMonitorConfig.updateIntercoms(adapter.getEnabled(),0);
				someChange=true;
				dialog.dismiss();
				refresh();
			}
		});
		exitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * Opens the HTTP server selection dialog over the shared HTTPServers model.
	 */
	private void setServersDlg() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.bell_config_dialog);
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.http_servers));
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		ListView lv = (ListView) dialog.findViewById(R.id.bell_cfg_contact_list);

		final HTTPServerListAdapter adapter = new HTTPServerListAdapter(servers);
		lv.setAdapter(adapter);
		Button saveBtn = (Button) dialog.findViewById(R.id.bell_cfg_targa_save_b);
		Button exitBtn = (Button) dialog.findViewById(R.id.bell_cfg_targa_exit_b);

		saveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the checked server ids to the config; refresh then shows the result.
				ipdoorMonitorConfig.updateHTTPServers(adapter.getEnabled());
				someChange=true;
				dialog.dismiss();
				refresh();
			}
		});
		exitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * Opens the IP cam selection dialog over the shared Cams model.
	 */
	private void setCamsDlg() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.bell_config_dialog);
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.ip_cams));
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		ListView lv = (ListView) dialog.findViewById(R.id.bell_cfg_contact_list);

		final IPCamsListAdapter adapter = new IPCamsListAdapter(cams);
		lv.setAdapter(adapter);
		Button saveBtn = (Button) dialog.findViewById(R.id.bell_cfg_targa_save_b);
		Button exitBtn = (Button) dialog.findViewById(R.id.bell_cfg_targa_exit_b);

		saveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the checked cam ids to the config; refresh then shows the result.
				ipdoorMonitorConfig.updateCams(adapter.getEnabled());
				someChange=true;
				dialog.dismiss();
				refresh();
			}
		});
		exitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
}
