/*
 * Shows the preferences of the selected device, or of this device, as an expandable list grouped
 * by category, lets the user edit each one with a widget chosen by its value type, and then saves
 * them locally or sends them to the remote device. prepareListData sorts the shared
 * IpdoorPreferences object into header and child collections that the inner adapter reads by
 * reference, so every reload rebuilds those collections first and only then calls
 * notifyDataSetChanged. Row listeners write edits straight back into that object, and the save
 * button forces pending edits through by clearing focus. Three background tasks fetch, send or
 * reset a remote device's preferences; the fetch and the reset replace the object with what they
 * read. Two synthetic rows turn a 0..10 level into pairs of real audio preferences through the
 * static mapping methods.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceDiscoverer.SystemDevices.SystemDevice;
import com.zentaria.ipdoor.ui.IpdoorPreferences.IpdoorPreference;
import com.zentaria.ipdoor.utils.UiUtils;
import com.zentaria.ipdoor.utils.Utils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity to set all the preferences.
 */
public class AdvancedPreferencesActivity extends Activity implements OnClickListener {

	/**
	 * False hides a fixed set of advanced preferences and trims the sound group to two entries.
	 * Only the long-click dialog sets it to true, and nothing sets it back once the list has been
	 * expanded.
	 */
	private boolean allPreference = false;
	/**
	 * Set from the MY_PREFS_MESSAGE extra. When true, no device is selected, the local DB is used,
	 * only the general and sound groups are listed, and the long-click dialog is not installed.
	 */
	private boolean onlyUserSubset = false;
	public static final String MY_PREFS_MESSAGE = "com.zentaria.ipdoor.MY_PREFS";
	
	/**
	 * Assigned only when onlyUserSubset is false. Every later use checks the same flag first, so
	 * in user-subset mode it stays null and is never read.
	 */
	SystemDevice systemDevice;

	//UI
    ExpandableListView expListView;
    ExpandableListAdapter listAdapter;
    Button saveBtn = null;
    Button exitBtn = null;
    Button resetBtn = null;
    /**
     * The working set that every row edits in place. The fetch and reset tasks replace this
     * reference, so the listeners look preferences up again by name through find instead of
     * keeping the object they were bound with.
     */
    IpdoorPreferences preferences = null;
    /**
     * Cleared by the save handler just before it drops focus, and set by a text row's focus
     * listener when the entered text cannot be parsed. The save handler aborts while it is true.
     */
    boolean invalidFormat = false;
    
    /**
     * Headers appear in the order their group is first met in the preference list. The adapter
     * holds these three collections by reference, so they must be cleared and refilled, never
     * reassigned.
     */
    List<String> listDataHeader = new ArrayList<String>();
    HashMap<String, List<IpdoorPreference>> listDataChild = new HashMap<String, List<IpdoorPreference>>();
    /**
     * Holds the preferences removed from the working list while the advanced ones are hidden. An
     * entry is null when find matched no name, and such entries are skipped on restore.
     */
    List<IpdoorPreference> hiddenPrefs = new ArrayList<IpdoorPreference>();
    
    //Fields just for local port
    private String localSipPort=null;
	/**
	 * The same key is read from the starting intent and written back into the result intent,
	 * carrying the possibly edited port.
	 */
	public static final String LOCAL_SIP_PORT_MESSAGE = "com.zentaria.ipdoor.LOCAL_SIP_PORT";
	/**
	 * Name of the synthetic network row. getChildView matches it so that edits go to localSipPort
	 * instead of into the preferences object.
	 */
	private static final String LOCAL_SIP_PORT = "local_sip_port";

	/**
	 * On the back button close the activity, unless the system bar has to stay hidden.
	 */
	@Override
	public void onBackPressed() {
		// While the stored preference asks for a hidden system bar, back only re-dims the bars and
		// the activity stays open. Otherwise the activity closes with RESULT_CANCELED.
		if(IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR)) {
			View decorView = getWindow().getDecorView();
			// Dim the system bars.
			decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE);			
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	
	}
	
	
	@Override
	public void onResume() {
		// Re-applies the low-profile flag on every resume while the stored preference asks for it,
		// so the bars are dimmed again after returning to the activity.
		if(IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR)) {
			View decorView = getWindow().getDecorView();
			// Dim the system bars.
			decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE);			
		}
		super.onResume();
	}

	/**
	 * The creation call.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call the parent class.
		super.onCreate(savedInstanceState);
		//Get the intent that started this activity
		Intent intent = getIntent();
		// Only an explicit true value switches to the user subset. A missing extra or a false
		// value keeps the full device view.
		if(intent.hasExtra(MY_PREFS_MESSAGE)) {
			if(intent.getBooleanExtra(MY_PREFS_MESSAGE, false))
				onlyUserSubset = true;
		}
		if(intent.hasExtra(LOCAL_SIP_PORT_MESSAGE))
			localSipPort=intent.getStringExtra(LOCAL_SIP_PORT_MESSAGE);
		// The device-specific title needs systemDevice, which is fetched only outside user-subset
		// mode.
		if(!onlyUserSubset) {
			// Get the selected device.
			systemDevice=Static.listDevices.getSelectedDevice();
			setTitle(getString(R.string.parameters)+" "+systemDevice.userName);
		} else {
			setTitle("Parametri dispositivo");
		}
		setContentView(R.layout.preferences_list2);
		
		// get the listview
        expListView = (ExpandableListView) findViewById(R.id.lvExp);
 
        // create the adapter on the list data
        listAdapter=new ExpandableListAdapter(this, listDataHeader, listDataChild);

        
        // setting list adapter
        expListView.setAdapter(listAdapter);
		
        // Setup the OK button.
		saveBtn = (Button) findViewById(R.id.pref_save);
		saveBtn.setOnClickListener(this);
		// Setup the exit button.
		exitBtn = (Button) findViewById(R.id.pref_exit);
		exitBtn.setOnClickListener(this);
		// Setup the reset button.
		resetBtn = (Button)findViewById(R.id.pref_reset);
		resetBtn.setOnClickListener(this);
		
        // Starts from an empty object. The remote branch fills it later through
        // GetPreferencesTask, and the local branch fills it immediately. Both branches then build
        // the list data before refreshing the adapter.
        preferences = new IpdoorPreferences();
        if(!onlyUserSubset && !systemDevice.isMe()) {
        	//Get the preferences from the selected device (if it is not me)
        	GetPreferencesTask getPreferencesTask = new GetPreferencesTask(this, systemDevice.getAddress());
        	// THREAD_POOL_EXECUTOR lets this task run in parallel instead of queueing behind other
        	// AsyncTasks on the default serial executor.
        	getPreferencesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	//Get the preferences from local DB
        	preferences.getModifiableFromDB();
        	// preparing list data
    		prepareListData();
    		// reload the UI
    		listAdapter.notifyDataSetChanged();
        }
        // The option to reveal hidden preferences is offered only in the full device view.
        if(!onlyUserSubset) {
	        // A long click on a group offers to show all the preferences
	        expListView.setOnItemLongClickListener(new OnItemLongClickListener(){
	        	
				@Override
	    		public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					boolean consumed = false;

					// The packed type of the id tells whether a group header or a child row was
					// long-pressed.
					int type = ExpandableListView.getPackedPositionType(id);
		
					if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				        // Long presses on child rows are consumed without any action, so nothing
				        // else handles them.
				        consumed = true;
				    } 
					else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
						// yes, this is a group
						AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedPreferencesActivity.this);
						//        Add the buttons
						builder.setMessage(R.string.show_all_advanced_preferences).setTitle(R.string.advanced_configuration)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
			    				// Rebuilding with allPreference set to true puts the hidden
			    				// entries back. Removing the listener afterwards means the dialog
			    				// can be accepted only once.
			    				allPreference=true;
			    				// preparing list data
			    				prepareListData();
			    				// reload the UI
			    				listAdapter.notifyDataSetChanged();
			    				expListView.setOnItemLongClickListener(null);
							}
						}).setNegativeButton(R.string.annull, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   // Cancelling leaves the advanced preferences hidden.
							   allPreference=false;
						   }
						});
						//        Create the AlertDialog
						AlertDialog dialog = builder.create();
						dialog.setCancelable(true);
						dialog.show();
						consumed = true;
					}
					return consumed;
				}
	        });
        }
	}

	/**
	 * Handle all the clicks on components of this view.
	 */
	public void onClick(View v) {
		// The checks below are not else-branches, but each button matches only one of them.
		if(v==exitBtn) {
			setResult(RESULT_CANCELED);
			finish();
		}
		if (v==saveBtn) {
			//Make sure that all the modified fields are correctly saved
			invalidFormat=false;
			// Clearing focus makes the focused row's focus-change listener run. That listener
			// writes the last edit into preferences and may set invalidFormat, which is tested on
			// the next line.
			expListView.clearFocus();
			if(invalidFormat)
				return;
			// A remote device receives the preferences through SetPreferencesTask, which finishes
			// the activity only on success. The local path saves to the DB, applies the
			// configuration, and returns the SIP port if one was given.
			if(!onlyUserSubset && !systemDevice.isMe()){
				SetPreferencesTask setPreferencesTask = new SetPreferencesTask(this, systemDevice.getAddress());
				setPreferencesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				preferences.saveToDB();
				preferences.setConf();
				Intent resultIntent = new Intent();
				if(localSipPort!=null)
					resultIntent.putExtra(LOCAL_SIP_PORT_MESSAGE, localSipPort);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		}
		// The Runnable given last performs the reset, either remotely through ResetPreferencesTask
		// or on the local database.
		if (v==resetBtn) {
			UiUtils.showYesNoDialog(this, getResources().getString(R.string.factory_reset), 
				getString(R.string.reset),
				getString(R.string.annull),
				getResources().getDrawable(R.drawable.badge_change),
				getResources().getDrawable(R.drawable.badge_delete), 
				null, new Runnable() {
					@Override
					public void run() {
						if(!onlyUserSubset && !systemDevice.isMe()){
							ResetPreferencesTask resetPreferencesTask = new ResetPreferencesTask(AdvancedPreferencesActivity.this, systemDevice.getAddress());
							resetPreferencesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							// A local reset rewrites the DB, reloads the modifiable preferences,
							// and rebuilds the list. Unless allPreference is true, that rebuild
							// hides the advanced entries again. setConf runs last so that it
							// applies the reset values.
							DBData.resetPreferences(Static.dataBase, true);
			            	preferences.getModifiableFromDB();
			            	// preparing list data
			            	prepareListData();
			        		// reload the UI
			        		listAdapter.notifyDataSetChanged();
			            	preferences.setConf();
						}
					}
				});
		}
	}
	
	/* Prepare the list data. Separate the preferences into groups.
	 */
	private void prepareListData() {
		// Clear the lists
		listDataHeader.clear();
		// Both collections are emptied because the adapter shares them. Rebuilding without
		// clearing would duplicate headers and rows.
		listDataChild.clear();
        
		// Instantiate temporary lists to store the preferences
		List<IpdoorPreference> GroupIpdoor = new ArrayList<IpdoorPreference>();
		List<IpdoorPreference> GroupMaintanance = new ArrayList<IpdoorPreference>();
		List<IpdoorPreference> GroupReliability = new ArrayList<IpdoorPreference>();
		List<IpdoorPreference> GroupPeer = new ArrayList<IpdoorPreference>();
		List<IpdoorPreference> GroupSound = new ArrayList<IpdoorPreference>();
		List<IpdoorPreference> GroupNetwork = new ArrayList<IpdoorPreference>();
		List<IpdoorPreference> GroupBandwidth = new ArrayList<IpdoorPreference>();
		// Each listed name is looked up, remembered in hiddenPrefs, and removed from the working
		// list itself, so the grouping loop below never sees it.
		if(!allPreference) {
			String[] hiddenPreferencesNames=new String[]{
					IpdoorMaintenance.IPDOOR_MAINTENANCE_ADB_MODE, 
					IpdoorMaintenance.IPDOOR_MAINTENANCE_RESTART_ON_EXCEPTION, 
					IpdoorMaintenance.IPDOOR_MAINTENANCE_WATCH_DOG_ENABLE, 
					IpdoorMaintenance.IPDOOR_MAINTENANCE_FTP_LOG_PASSWORD, 
					"ftp_log_server", 
					IpdoorMaintenance.IPDOOR_MAINTENANCE_FTP_LOG_USER, 
					IpdoorPreferences.PREFERENCE_ENABLE_DTMF_MESSAGES, 
					"wifi_supplicant_hack", 
					IpdoorPreferences.PREFERENCE_ENABLE_DOUBLE_REGISTRATION,
					IpdoorPreferences.PREFERENCE_USE_SIP_MESSAGES,
					"enable_rtsp",
					"bandwidth_q_monitor",
					"three_g_signal_strenght_low_thres",
					"three_g_signal_strenght_high_thres",
					"always_duplex_video_for_non_ipdoor_devices",
					"video_send_only_for_external_devices",
					"cpu_load_control",
					IpdoorPreferences.PREFERENCE_DHCP_RENEWAL_SEC, 
					IpdoorPreferences.PREFERENCE_USE_SIP_TCP, 
					"domain_name", 
					IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR,
					"periodic_reboot_enabled",
					"periodic_reboot_hour"
					};
			IpdoorPreference hiddenPreference;
			// Cleared before refilling, so repeated rebuilds such as after a reset do not pile up
			// stale entries.
			hiddenPrefs.clear();
			for(String s:hiddenPreferencesNames) {
				hiddenPreference=preferences.find(s);
				hiddenPrefs.add(hiddenPreference);
				preferences.preferences.remove(hiddenPreference);
			}
		}
		else {
			// Restores the hidden entries to the end of the working list, which places them after
			// the entries of their groups.
			for(IpdoorPreference p:hiddenPrefs) 
				if(p!=null)
					preferences.preferences.add(p);
			hiddenPrefs.clear();
		}
			
		// Add preferences to temporary lists
		for(IpdoorPreference pref:preferences.preferences) {
			// A header is added the first time a group is met. This scan keeps each group from
			// getting a second header.
			String prefGroup=pref.group;
			boolean containIt=false;
			// Temporary headers list search
			for(String dh:listDataHeader) {
				if(dh.equals(prefGroup)) {
					containIt=true;
					break;
				}
			}
			// No header found
			if(!containIt) {
				// In user-subset mode only the general and sound groups get headers, so no other
				// group can be shown even though its list is still filled.
				if(!onlyUserSubset || prefGroup.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR) || prefGroup.equals(IpdoorPreferences.PREFERENCE_GROUP_SOUND)) {
					listDataHeader.add(prefGroup);
				}
			}
			
			// Add preference to suitable list (by group)
			if(prefGroup.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR)) {
				GroupIpdoor.add(pref);
			} else if(prefGroup.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE)) {
				GroupMaintanance.add(pref);
			} else if(prefGroup.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY)) {
				GroupReliability.add(pref);
			} else if(prefGroup.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER)) {
				GroupPeer.add(pref);
			} else if(prefGroup.equals(IpdoorPreferences.PREFERENCE_GROUP_SOUND)) {
				// Unless everything is shown, the sound group keeps only the two loop settings.
				// The mic and speaker level rows added below replace the raw gain values.
				if(allPreference || pref.name.equals("ring_loop") || pref.name.equals("ringback_loop"))
					GroupSound.add(pref);
			} else if(prefGroup.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK)) {
				GroupNetwork.add(pref);
			} else if(prefGroup.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH)) {
				GroupBandwidth.add(pref);
			}
		}
		// Add the gross value parameters
		if(!allPreference) {
			// Synthetic level rows that getChildView recognises by name and draws as seek bars.
			// Their value is not read from these objects but derived from the stored audio
			// preferences.
			GroupSound.add(new IpdoorPreference(99, IpdoorPreferences.PREFERENCE_GROUP_SOUND, 
					getResources().getString(R.string.mic_value), 5, 0, 10));
			GroupSound.add(new IpdoorPreference(100, IpdoorPreferences.PREFERENCE_GROUP_SOUND, 
					getResources().getString(R.string.speaker_value), 5, 0, 10));
		}
		// Add the local sip port to the Network category if provided through an intent
		if(localSipPort!=null) {
			// Appears only when the starting intent carried a port. Its edits are kept in
			// localSipPort and returned in the result intent.
			GroupNetwork.add(new IpdoorPreference(101, IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "local_sip_port", localSipPort));
		}
		
		// Set the proper position of each temporary list
		// General parameters 
        if(GroupIpdoor.size()>0) {
	        // Each group's list is attached under the header equal to its first entry's group. All
	        // entries in a list share that group, so the first entry stands for all of them. If no
	        // header exists, as in user-subset mode, the list is dropped.
	        for(int i=0;i<listDataHeader.size();i++){
	        	if(listDataHeader.get(i).equals(GroupIpdoor.get(0).group)) {
	  				listDataChild.put(listDataHeader.get(i), GroupIpdoor);
	        	}
	        }
        }
        // Dependability & security parameters
        if(!onlyUserSubset && GroupMaintanance.size()>0) {
	        for(int i=0;i<listDataHeader.size();i++){
	        	if(listDataHeader.get(i).equals(GroupMaintanance.get(0).group)) {
	  				listDataChild.put(listDataHeader.get(i), GroupMaintanance);
	        	}
	        }
        }
        // Reliability parameters
        if(!onlyUserSubset && GroupReliability.size()>0) {
	        for(int i=0;i<listDataHeader.size();i++){
	        	if(listDataHeader.get(i).equals(GroupReliability.get(0).group)) {
	  				listDataChild.put(listDataHeader.get(i), GroupReliability);
	        	}
	        }
        }
        // Peers list parameters
        if(!onlyUserSubset && GroupPeer.size()>0) {
	        for(int i=0;i<listDataHeader.size();i++){
	        	if(listDataHeader.get(i).equals(GroupPeer.get(0).group)) {
	  				listDataChild.put(listDataHeader.get(i), GroupPeer);
	        	}
	        }
        }
        // Audio parameters
        if(GroupSound.size()>0) {
	        for(int i=0;i<listDataHeader.size();i++){
	        	if(listDataHeader.get(i).equals(GroupSound.get(0).group)) {
	  				listDataChild.put(listDataHeader.get(i), GroupSound);
	        	}
	        }
        }
        // Network parameters
        if(!onlyUserSubset && GroupNetwork.size()>0) {
	        for(int i=0;i<listDataHeader.size();i++){
	        	if(listDataHeader.get(i).equals(GroupNetwork.get(0).group)) {
	  				listDataChild.put(listDataHeader.get(i), GroupNetwork);
	        	}
	        }
        }
        // Bandwidth parameters
        if(!onlyUserSubset && GroupBandwidth.size()>0) {
	        for(int i=0;i<listDataHeader.size();i++){
	        	if(listDataHeader.get(i).equals(GroupBandwidth.get(0).group)) {
	  				listDataChild.put(listDataHeader.get(i), GroupBandwidth);
	        	}
	        }
        }
	}

	// ExpandableListAdapter to show in the UI
	private class ExpandableListAdapter extends BaseExpandableListAdapter {
	     
	    /**
	     * These references point at the activity's own collections, so prepareListData followed by
	     * notifyDataSetChanged is enough to refresh the list.
	     */
	    private Context context;
	    private List<String> listDataHeaders; // header titles
	    // child data in format of header title, child title
	    private HashMap<String, List<IpdoorPreference>> listDataChildren;
	     
	    public ExpandableListAdapter(Context context, List<String> listDataHeaders,HashMap<String, List<IpdoorPreference>> listDataChildren) {
	        this.context = context;
	        this.listDataHeaders = listDataHeaders;
	        this.listDataChildren = listDataChildren;
	    }
	 
	    @Override
	    public Object getChild(int groupPosition, int childPosititon) {
	        // Looks up the group's list by its header title and returns the entry at the child
	        // position.
	        return this.listDataChildren.get(this.listDataHeaders.get(groupPosition))
	                .get(childPosititon);
	    }
	 
	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        // Ids are plain positions, and hasStableIds returns false to match.
	        return childPosition;
	    }
	 
	    @Override
	    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	        // Every call inflates a new row and ignores convertView, so no listener from an
	        // earlier binding stays attached to a reused view.
	        LayoutInflater infalInflater = (LayoutInflater) AdvancedPreferencesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final LinearLayout preference = (LinearLayout) infalInflater.inflate(R.layout.preferences_list_row, null);
	        
	        final IpdoorPreference pref = (IpdoorPreference)getChild(groupPosition, childPosition);

	        // Setup the proper icon group
	        ImageView img = (ImageView) preference.findViewById(R.id.pref_group);
        	// The reliability group has no branch here, so its rows fall through to the invisible
        	// icon.
        	if(pref.group.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR)) {
        		img.setImageResource(R.drawable.status_offline);
        	}else if(pref.group.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE)) {
        		img.setImageResource(R.drawable.maint);
        	} else if(pref.group.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER)) {
        		img.setImageResource(R.drawable.pcb);
        	} else if(pref.group.equals(IpdoorPreferences.PREFERENCE_GROUP_SOUND)) {
        		img.setImageResource(R.drawable.note);
        	} else if(pref.group.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH)) {
        		img.setImageResource(R.drawable.bandwidth);
        	} else if(pref.group.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK)) {
        		img.setImageResource(R.drawable.ethernet);
        	} else
        		img.setVisibility(View.INVISIBLE);

	        
	        // Setup the name of preference
        	TextView groupView = (TextView) preference.findViewById(R.id.pref_name);
	        groupView.setText(Utils.getString(AdvancedPreferencesActivity.this, pref.name));
	        
	        // Setup the value format. There are different formats: 1 string, 2 integer, 3 float.
	        if(pref.type==1) {
	        	// Type 1 values are edited as text. The text is committed only when the field
	        	// loses focus, which is why the save handler clears focus first.
	        	EditText valFieldText = (EditText) preference.findViewById(R.id.pref_val_text);
	        	valFieldText.setText(pref.getValAsString());
	        	valFieldText.setId(childPosition);
	        	valFieldText.setVisibility(View.VISIBLE);
	        	// The SIP port row stores its text in the activity field instead of in any
	        	// preference.
	        	if(pref.name.equals(AdvancedPreferencesActivity.LOCAL_SIP_PORT)) {
	        		valFieldText.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
			        		if(!hasFocus) {
			        			localSipPort=((EditText)v).getText().toString();
			        		}
						}
					});
	        	} else {
		        	valFieldText.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
			        		if(!hasFocus) {
			        			// setValAsString can throw NumberFormatException. Catching it sets
			        			// invalidFormat, which makes the next save click return without
			        			// saving, and shows a toast.
			        			try {
			        				preferences.find(pref.name).setValAsString(((EditText)v).getText().toString());
			        			} catch (NumberFormatException e) {
			        				invalidFormat=true;
			        				Toast.makeText(AdvancedPreferencesActivity.this, getString(R.string.invalid_format) , Toast.LENGTH_LONG).show();
			        			}
			        		}
						}
					});
	        	}
			} else if(pref.type==2) {
	        	// An integer limited to 0..1 is shown as a toggle. A checked toggle stores 1 and
	        	// an unchecked one stores 0.
	        	if(pref.integerRangeMin==0 && pref.integerRangeMax==1) {
	        		ToggleButton valFieldOnOff = (ToggleButton) preference.findViewById(R.id.pref_val_on_off);
	        		valFieldOnOff.setChecked(pref.getInt()!=0);
	        		valFieldOnOff.setId(childPosition);
	        		valFieldOnOff.setVisibility(View.VISIBLE);

		        	valFieldOnOff.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
			        		if(!hasFocus) {
			        			preferences.find(pref.name).setInt(((ToggleButton)v).isChecked()?1:0);
			        		}
						}
					});
		        	// This listener writes each change immediately, while the focus listener above
		        	// writes the same value again on focus loss.
		        	valFieldOnOff.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton v, boolean isChecked) {
	        				preferences.find(pref.name).setInt(isChecked?1:0);
						}
					});
				} else if(pref.name.equals(getResources().getString(R.string.mic_value)) || pref.name.equals(getResources().getString(R.string.speaker_value))) {
					// The mic and speaker level rows use a seek bar instead of a picker, with a
					// text label that shows the current level.
					final LinearLayout valFieldSeekbarContainer = (LinearLayout)preference.findViewById(R.id.pref_val_seekbar_container);
					final SeekBar valFieldSeekbar = (SeekBar)preference.findViewById(R.id.pref_val_seekbar);
					final TextView valFieldSeekbarText = (TextView)preference.findViewById(R.id.pref_val_seekbar_text);
					if(pref.name.equals(getResources().getString(R.string.mic_value))) {
						// The level is derived from two stored values. For example, a mic_gain of
						// 0.8 with an amixer_capture of 10 gives level 6.
						int micLevel=getMicLevel(preferences.find("mic_gain").floatVal, preferences.find("amixer_capture").integerVal);
						valFieldSeekbar.setProgress(micLevel);
						valFieldSeekbarText.setText(Integer.toString((int)(micLevel)));
					} else if(pref.name.equals(getResources().getString(R.string.speaker_value))) {
						// The level is derived from two stored values. For example, a
						// playback_volume of 100 with a playback_gain_db of 8 gives level 8, and a
						// volume of 80 gives level 3 whatever the gain.
						int speakerLevel= getSpeakerLevel(preferences.find("playback_volume").integerVal, preferences.find("playback_gain_db").integerVal);
						valFieldSeekbar.setProgress(speakerLevel);
						valFieldSeekbarText.setText(Integer.toString((int)(speakerLevel)));
					}
					valFieldSeekbar.incrementProgressBy(1);
					// The maximum comes from the row's integer range, and the label shows the
					// level directly.
					valFieldSeekbar.setMax(pref.integerRangeMax);

			        valFieldSeekbarContainer.setVisibility(View.VISIBLE);
	        		valFieldSeekbar.setVisibility(View.VISIBLE);
	        		valFieldSeekbarText.setVisibility(View.VISIBLE);

	        		// The label follows the thumb as it moves, but the stored preferences change
	        		// only when the thumb is released.
	        		valFieldSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
				         int progress = 0;  
		                  
				          @Override
							public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {  
				                 progress = progressValue;  
				                 valFieldSeekbarText.setText(Integer.toString(progress));
				          }  
		                  
				          @Override
							public void onStartTrackingTouch(SeekBar seekBar) {  
				          }  
		                  
				          @Override
							public void onStopTrackingTouch(SeekBar seekBar) {
		        			  // On release the level is split back into two real preferences. Mic
		        			  // level 7 becomes capture 17 and gain 0.9. Speaker level 7 becomes
		        			  // gain 6 dB and volume 100. The user then sees a toast with the
		        			  // level.
		        			  valFieldSeekbarText.setText(Integer.toString(progress));
							// n = 0..10
		        			  if(pref.name.equals(getResources().getString(R.string.mic_value))) {
		        				  // Update the Advanced Preferences structure
		        				  preferences.find("amixer_capture").integerVal=getAmixerCapture(progress);
		        				  preferences.find("mic_gain").floatVal=getMicGain(progress);
		        			  } else if(pref.name.equals(getResources().getString(R.string.speaker_value))) {
		        				  // Update the Advanced Preferences structure
		        				  preferences.find("playback_gain_db").integerVal=getPlayBackGainDb(progress);
		        				  preferences.find("playback_volume").integerVal=getPlayBackVolume(progress);
		        			  }
							Toast.makeText(AdvancedPreferencesActivity.this, "Level: "+progress , Toast.LENGTH_SHORT).show();
				         }
				   });
	        	} else {
	        		// Any other integer uses a picker limited to the preference's min and max.
	        		// Both the value-change and focus-loss listeners store the picked value.
	        		NumberPicker valFieldNumeric = (NumberPicker)preference.findViewById(R.id.pref_val_numeric);
	        		valFieldNumeric.setMinValue(pref.integerRangeMin);
	        		valFieldNumeric.setMaxValue(pref.integerRangeMax);
	        		valFieldNumeric.setValue(pref.integerVal);
		        	valFieldNumeric.setId(childPosition);
		        	valFieldNumeric.setVisibility(View.VISIBLE);
		        	valFieldNumeric.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
			        		if(!hasFocus) {
			        			preferences.find(pref.name).setInt(((NumberPicker)v).getValue());
			        		}
						}
					});
			        valFieldNumeric.setOnValueChangedListener(new OnValueChangeListener() {
						@Override
						public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
							preferences.find(pref.name).setInt(newVal);
						}
					});
				}
	        } else if(pref.type==3) {
        		// Float values are shown on an integer picker scaled by 100, with formatted labels
        		// placed over each integer step.
        		NumberPicker valFieldNumeric = (NumberPicker)preference.findViewById(R.id.pref_val_numeric);
        		DecimalFormat numberFormat = new DecimalFormat("0.00");
        		// One label is made per hundredth. For a range of 0.50 to 2.00 the array holds 200
        		// - 50 + 1 = 151 labels, from "0.50" to "2.00". The picker bounds 50 and 200 give
        		// the same count, which setDisplayedValues requires.
        		String[] nums = new String[(int)(pref.floatRangeMax*100)-(int)(pref.floatRangeMin*100)+1];

        		for(int i=0; i<nums.length; i++) {
        		   nums[i] = numberFormat.format(pref.floatRangeMin+0.01*i);
        		}
        		valFieldNumeric.setMinValue((int)(pref.floatRangeMin*100));
        		valFieldNumeric.setMaxValue((int)(pref.floatRangeMax*100));
        		valFieldNumeric.setDisplayedValues(nums);
        		// Rounding maps a stored 1.25 to step 125 even when the float product is slightly
        		// off, for example 124.99.
        		valFieldNumeric.setValue(Math.round(pref.floatVal*100));
	        	valFieldNumeric.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
		        		if(!hasFocus) {
		        			// Dividing the step by 100f turns it back into the float value, so
		        			// step 125 becomes 1.25.
		        			preferences.find(pref.name).setFloat(((NumberPicker)v).getValue()/100f);
		        		}
					}
				});
		        valFieldNumeric.setOnValueChangedListener(new OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						preferences.find(pref.name).setFloat(newVal/100f);
					}
				});
	        	valFieldNumeric.setId(childPosition);
	        	valFieldNumeric.setVisibility(View.VISIBLE);
	        } 
	        return preference;
	    }
	 
	    @Override
	    public int getChildrenCount(int groupPosition) {
	        // Counts the rows in the list mapped to the group's header title.
	        return this.listDataChildren.get(this.listDataHeaders.get(groupPosition)).size();
	    }
	 
	    @Override
	    public Object getGroup(int groupPosition) {
	        return this.listDataHeaders.get(groupPosition);
	    }
	 
	    @Override
	    public int getGroupCount() {
	        return this.listDataHeaders.size();
	    }
	 
	    @Override
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }
	 
	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	        // Internal group keys are replaced by localized titles. A key without a match is shown
	        // as it is.
	        String headerTitle = (String) getGroup(groupPosition);
	        if(headerTitle.equals(IpdoorPreferences.PREFERENCE_GROUP_SOUND))
	        	headerTitle=getString(R.string.config_audio);
	        if(headerTitle.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER))
	        	headerTitle=getString(R.string.config_peer);
	        if(headerTitle.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR))
	        	headerTitle=getString(R.string.config_ipdoor);
	        if(headerTitle.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE))
	        	headerTitle=getString(R.string.config_security);
	        if(headerTitle.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY))
	        	headerTitle=getString(R.string.config_reliability);
	        if(headerTitle.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK))
	        	headerTitle=getString(R.string.config_network);
	        if(headerTitle.equals(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH))
	        	headerTitle=getString(R.string.config_call);
	 
	        // Unlike child rows, group headers hold no listeners, so a recycled view is reused.
	        if (convertView == null) {
	            LayoutInflater infalInflater = (LayoutInflater) this.context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = infalInflater.inflate(R.layout.preferences_list_group, null);
	        }
	 
	        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
	        lblListHeader.setTypeface(null, Typeface.BOLD);
	        lblListHeader.setText(headerTitle);
	 
	        return convertView;
	    }
	 
	    @Override
	    public boolean hasStableIds() {
	        return false;
	    }
	 
	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }

	}

	/**
	 * Converts a level into the capture value paired with it. Levels 5..10 map to 3, 10, 17, 24,
	 * 28 and 31. Levels 0..4, and any value outside 0..10, give 0.
	 */
	public static int getAmixerCapture(int progress) {
		int res=0;
		switch(progress) {
		// 3, 10, 17, 24, 28, 31
			case 5: res=3; break;
			case 6: res=10; break;
			case 7: res=17; break;
			case 8: res=24; break;
			case 9: res=28; break;
			case 10: res=31; break;
		}
		return res;
	}

	/**
	 * Converts a level into the gain value paired with it. Levels 8..10 all give 1.0, so those
	 * three differ only by their capture value. Level 0, and any value outside 0..10, give 0.
	 */
	public static float getMicGain(int progress) {
		float res=0;
		switch(progress) {
		case 1: res=0.1f; break;
		case 2: res=0.2f; break;
		case 3: res=0.4f; break;
		case 4: res=0.5f; break;
		case 5: res=0.6f; break;
		case 6: res=0.8f; break;
		case 7: res=0.9f; break;
		case 8: res=1.0f; break;
		case 9: res=1.0f; break;
		case 10: res=1.0f; break;
		}

		return res;
	}
	
	/**
	 * Reverses getMicGain and getAmixerCapture. Gains up to 0.5 decide levels 0..4, and the bounds
	 * sit slightly above each stored gain, so 0.1f falls in level 1. Above 0.5 the capture value
	 * decides: gain 0.9 with capture 17 gives 7, the same level that produced them. A capture
	 * above 31 keeps the default level 5.
	 */
	public static int getMicLevel(float micGain, int amixerCapture) {
		// 0..10
		int res=5;//standard is 5
		if(micGain<0.01f)
			res=0;
		else if(micGain<0.101f)
			res=1;
		else if(micGain<0.201f)
			res=2;
		else if(micGain<0.401f)
			res=3;
		else if(micGain<0.501f)
			res=4;
		else {
				if(amixerCapture<=3)
					res=5;
				else if(amixerCapture<=10)
					res=6;
				else if(amixerCapture<=17)
					res=7;
				else if(amixerCapture<=24)
					res=8;
				else if(amixerCapture<=28)
					res=9;
				else if(amixerCapture<=31)
					res=10;
			}
		
		return res;
	}
	
	/**
	 * Reverses getPlayBackVolume and getPlayBackGainDb. A volume of 30..90 alone gives levels
	 * 0..4. Any other volume goes to the gain check, where volume 100 with gain 4 gives 5, gains
	 * 5..12 give 6..10, and any unlisted gain gives 5.
	 */
	public static int getSpeakerLevel(int playBackVolume, int playBackGainDb) {
		int res=0;
		// 0..10
		// playback volume 30 60 70 80 90 100, gain 0 4 5 6 8 10 12
		switch(playBackVolume) {
			case 30: res=0; break;
			case 60: res=1; break;
			case 70: res=2; break;
			case 80: res=3; break;
			case 90: res=4; break;
			default:
				{
					if(playBackVolume==100 && playBackGainDb==4)
						res=5;
					else
						switch(playBackGainDb) {
						case 5: res=6; break;
						case 6: res=7; break;
						case 8: res=8; break;
						case 10: res=9; break;
						case 12: res=10; break;
						default: res=5;
						}
				}
		}
		return res;
	}
	
	/**
	 * Levels 0..4 get rising volumes. Level 5 and above, and any negative value, get 100, so the
	 * gain alone separates levels 5..10.
	 */
	public static int getPlayBackVolume(int progress) {
		// n= 0..10
		int res;
		if(progress==0)
			res=30;
		else if(progress==1)
			res=60;
		else if(progress==2)
			res=70;
		else if(progress==3)
			res=80;
		else if(progress==4)
			res=90;
		else
			res=100;	
		return res;
	}
	
	/**
	 * The gains for levels 0..4 are written but not read back, because getSpeakerLevel decides
	 * those levels by volume. Values outside 0..10 give 5.
	 */
	public static int getPlayBackGainDb(int progress) {
		// n = 0..10
		int res;
		switch (progress) {
			case 0: res=0; break;
			case 1: res=1; break;
			case 2: res=1; break;
			case 3: res=2; break;
			case 4: res=3; break;
			case 5: res=4; break;
			case 6: res=5; break;
			case 7: res=6; break;
			case 8: res=8; break;
			case 9: res=10; break;
			case 10: res=12; break;
			default: res=5;
		}
		return res;
	}
	
	/**
	 * The internal private class to get preferences asynchronously.
	 */
	private class GetPreferencesTask extends DialogAsyncTask {
		/**
		 * 0 means success and 1 means failure. The field is written on the background thread and
		 * read in onPostExecute.
		 */
		int status = 0;
		String address;

		public GetPreferencesTask(Activity owner,String address) {
			this.activity = owner;
			this.address = address;
			this.init(getString(R.string.wait), 
					getString(R.string.getting_parameters), 
					500);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The read replaces the shared preferences object off the UI thread. The list itself
			// is rebuilt only in onPostExecute. A null address or a read or deserialisation error
			// marks the task as failed.
			try {
				if(address!=null) {
					preferences = IpdoorPreferences.read(address);
				} else
					status = 1;
			} catch (IOException | ClassNotFoundException e) {
				status = 1;
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// On failure the list is not rebuilt, so on the first load it stays empty and only the
			// warning is shown.
			this.terminate();
			if(status == 1)
				this.doWarning(this.errorString+" "+getString(R.string.dont_answer));
			else {
	    		// preparing list data
	    		prepareListData();
	    		// reload the UI
	    		listAdapter.notifyDataSetChanged();
			}
		}	
	}
	
	/**
	 * The internal private class to set preferences  asynchronously.
	 */
	private class SetPreferencesTask extends DialogAsyncTask {
		int status = 0;
		String address;

		public SetPreferencesTask(Activity owner, String address) {
			this.activity = owner;
			this.address = address;
			this.init(getString(R.string.wait), 
					getString(R.string.sending_parameters), 
					0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Sends the working set as it stands, including every edit the save handler
				// committed by clearing focus.
				preferences.send(address);
			} catch (IOException e) {
				status = 1;
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// Only a successful send finishes the activity with RESULT_OK and the possibly edited
			// SIP port. On failure the activity stays open with the edits intact.
			this.terminate();
			if(status == 1)
				this.doWarning(this.errorString+" "+getString(R.string.dont_answer));
			else {
				Intent resultIntent = new Intent();
				if(localSipPort!=null)
					resultIntent.putExtra(LOCAL_SIP_PORT_MESSAGE, localSipPort);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		}	
	}
	
	/**
	 * Resets the remote device's preferences and reads back the resulting values into the shared
	 * object, so the list can show them.
	 */
	private class ResetPreferencesTask extends DialogAsyncTask {
		int status = 0;
		String address;

		public ResetPreferencesTask(Activity owner,String address) {
			this.activity = owner;
			this.address = address;
			this.init(getString(R.string.wait), 
					getString(R.string.configuration_reset), 
					0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Replaces the working set with the values the device reports after the reset. Any
				// I/O or deserialisation error marks the task as failed.
				preferences = IpdoorPreferences.resetAndRead(address);
			} catch (IOException e) {
				status = 1;
				
			} catch (ClassNotFoundException e) {
				status = 1;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// On success the list is rebuilt from the values read back. Unless allPreference is
			// true, the advanced entries are hidden again.
			this.terminate();
			if(status == 1)
				this.doWarning(this.errorString+" "+getString(R.string.dont_answer));
			else {
				// preparing list data
    			prepareListData();
    			// reload the UI
    			listAdapter.notifyDataSetChanged();
			}
		}	
	}
}
