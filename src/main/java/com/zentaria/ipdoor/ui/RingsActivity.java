/*
 * Lets the user see and change which ring sound plays for each calling source on one device,
 * either the local device or a remote one. onCreate picks the device, and GetRingsTask then loads
 * its ring configuration in the background into ipdoorRingsConfig, which RingsConfigAdapter lists.
 * Tapping a row opens ringDlg or ringbackDlg. Each fills RingsAdapter with the matching rings,
 * temporarily sets the ring stream volume and audio mode, and previews sounds through the shared
 * MediaPlayer; cleanupRingDlg restores the volume and mode. Saving copies the chosen ring into the
 * config, and SetRingsTask stores it locally or sends it to the device.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceDiscoverer;

import java.io.IOException;

public class RingsActivity extends Activity implements View.OnClickListener {
	/**
	 * Value 2 is AudioManager.STREAM_RING; every volume read, write, adjustment and preview in
	 * this class uses this stream.
	 */
	static final int AUDIO_STREAM_TYPE = 2; // ring stream
	
	//CONSTANTS
	private static final int TYPE_RING = 0;
	/**
	 * Ring kinds passed to RingsAdapter; the kind selects the database filter and the id offset
	 * used when a row's play button is pressed.
	 */
	private static final int TYPE_RINGBACK = 1;
	
	/**
	 * Main-screen adapter with one row per calling source in ipdoorRingsConfig.
	 */
	RingsConfigAdapter  adapter = null;
	/**
	 * Ring catalogue, replaced each time a RingsAdapter is built; playRing and the dialogs look
	 * ring ids up here, so a dialog's adapter must exist before any preview.
	 */
	IpdoorRings rings = null;
	ListView ringListView;
	Button saveBtn, exitBtn;
	/**
	 * Starts empty and is filled by GetRingsTask; for a remote device the whole object is replaced
	 * by the one read from it.
	 */
	IpdoorRingsConfig ipdoorRingsConfig;
	/**
	 * Adapter of the currently open dialog; its selected ring id is what Save writes back.
	 */
	RingsAdapter ringsAdapter;
	AudioManager am = null;
	/**
	 * Created fresh by each dialog and released in cleanupRingDlg, so playRing is only usable
	 * while a dialog is open.
	 */
	MediaPlayer mp;
	IpdoorDevice device;
	/**
	 * Stays null until the first dialog opens, so onVolumeChanged does nothing before then.
	 */
	TextView volDlg = null;
	ImageView mute;
	private ComponentName remoteControlResponder;
	private RemoteControlReceiver remoteControlReceiver;
	private SettingsContentObserver settingsContentObserver; 
	
	
	@Override
	public void onBackPressed() {
		// When the hide-system-bar preference is set, Back only re-applies low-profile mode and
		// does not close the screen; the Exit button is then the way out.
		if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0 ) {
	        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	    } else { 
	    	finish();
	    }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle xtras = getIntent().getExtras();
		
		// A contactId extra selects a stored device; without it the device currently selected in
		// the discovered list is wrapped instead.
		if (xtras != null && xtras.containsKey("contactId")) {
			int selId = xtras.getInt("contactId");
			device = IpdoorDevices.getDeviceById(selId);
		} else {
			DeviceDiscoverer.SystemDevices.SystemDevice selectedDev = Static.listDevices.getSelectedDevice();
			device = new IpdoorDevice(selectedDev);
		}
	
        this.setTitle(getString(R.string.rings_config)+" "+device.userName);
        am = IpdoorApplication.getInstance().getAM();
		// While this screen is in front, the hardware volume keys change the ring stream.
		this.setVolumeControlStream(AUDIO_STREAM_TYPE);	
		//setup remote control receiver
		remoteControlResponder = new ComponentName(this.getPackageName(), RemoteControlReceiver.class.getName());
		// Replaces the title set just above, so this is the title that is shown.
		this.setTitle(getString(R.string.rings) + device.userName);
	    this.setContentView(R.layout.rings_config_list);	 		
	    adapter = new RingsConfigAdapter();
		ringListView = (ListView) this.findViewById(R.id.ring_listview);
	    ringListView.setAdapter(adapter);
	    saveBtn	= (Button) findViewById(R.id.rings_save);
	    saveBtn.setOnClickListener(this);
	    exitBtn	= (Button) findViewById(R.id.rings_exit);
	    exitBtn.setOnClickListener(this);
	    ipdoorRingsConfig = new IpdoorRingsConfig();
	    mute = (ImageView) findViewById(R.id.mute_icon);
		final Activity activity = this;
		ringListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            	final TextView tmp = (TextView) view.findViewById(R.id.ring_device_text);
            	// The row's own text tells the two dialogs apart; getView writes the ringback_tone
            	// string only for the entry with contactId -2.
            	if ( tmp.getText().equals(getResources().getString(R.string.ringback_tone))) {
            		ringbackDlg(activity,ipdoorRingsConfig.rings.get(position));
            	} else {
                    ringDlg(activity,ipdoorRingsConfig.rings.get(position));
            	}
            }
		});
		// Loading runs off the UI thread; the list is refreshed when the task finishes.
		GetRingsTask ringsTask = new GetRingsTask(this);
    	ringsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
		@Override
    public void onResume() {
		if ( IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0 ) {
	        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);	    	
		} 
        super.onResume();
        
        // Registers the media-button receiver and the settings observer only once across resumes;
        // they stay registered until onDestroy.
        if (remoteControlReceiver == null) {
        remoteControlReceiver = new RemoteControlReceiver();
        registerReceiver(remoteControlReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        am.registerMediaButtonEventReceiver(remoteControlResponder);
        settingsContentObserver = new SettingsContentObserver( new Handler() );
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver );
        }
        adapter.notifyDataSetChanged();
    }
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registrations made in onResume.
		if(am != null) {
			am.unregisterMediaButtonEventReceiver(remoteControlResponder);
			unregisterReceiver(remoteControlReceiver);
			getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
		}
	}
	
	class RingsConfigAdapter extends BaseAdapter {

        @Override
        public int getCount() {
        	// A null config yields an empty list instead of a crash.
        	return (ipdoorRingsConfig == null) ? 0 : ipdoorRingsConfig.rings.size();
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
        	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        	IpdoorRingsConfig.IpdoorRingConfig ring = ipdoorRingsConfig.rings.get(position);
        	LinearLayout ll;
        	// Reuses a recycled row when one is given; every field is rewritten below, so stale
        	// content is overwritten.
        	if (convertView == null) {
        		ll = (LinearLayout) inflater.inflate(R.layout.rings_config_list_row, null);
        	} else {
        		ll = (LinearLayout) convertView;
        	}
        	// ================== DEVICE
        	TextView deviceNameField =  (TextView) ll.findViewById(R.id.ring_device_text);
        	ImageView deviceField =  (ImageView) ll.findViewById(R.id.ring_device_icon);
	        // ================== RING
	        TextView ringNameField =  (TextView) ll.findViewById(R.id.ring_text);
	        String n = "";
	        // An id missing from the catalogue leaves the ring name blank.
	        IpdoorRings.IpdoorRing r = IpdoorRings.getRingById(ring.ringId);
	        if (r != null) {
	        	n = r.name;
	        }         
	        ringNameField.setText(n);
	        // A contactId of -1 means the outdoor unit and -2 the ringback tone; any other value
	        // is looked up as a device.
	        if (ring.contactId == -1) {
	        	deviceNameField.setText(getResources().getString(R.string.out_door));
	            deviceField.setImageDrawable(getResources().getDrawable(R.drawable.home));
	        } else if (ring.contactId == -2) {
	               deviceNameField.setText(getResources().getString(R.string.ringback_tone));
	               deviceField.setImageDrawable(getResources().getDrawable(R.drawable.external_phone));
	        } else {
	        	IpdoorDevice d = IpdoorDevices.getDeviceById(ring.contactId);
	        	if(d != null) {
	        		deviceNameField.setText(d.displayName);
	        		// Icon choice: type 2 with subtype 1 gets the monitor icon, type 1 the
	        		// doorbell icon, and everything else the phone icon.
	        		if(d.type == 2 && d.subtype == 1) {
	        			deviceField.setImageDrawable(getResources().getDrawable(R.drawable.monitor));
	        		} else if (d.type == 1) {
	        			deviceField.setImageDrawable(getResources().getDrawable(R.drawable.doorbell));
	        		} else {
	        			deviceField.setImageDrawable(getResources().getDrawable(R.drawable.sipphone));
	        		}
	        	} else {
	        		// Clears both fields, because a recycled row may still show the previous
	        		// device.
	        		deviceNameField.setText("");
	        		deviceField.setImageDrawable(null);
	        	}
	        }
	        
	   
	        return ll;
        }
	}
	
	
	class RingsAdapter extends BaseAdapter {
		ListView lv;
		int selectedRingId;
		int ringType;

        int getRingId() {
			return selectedRingId;
		}
       /**
        * Loads the catalogue from the database and stores it in the activity-wide rings field. For
        * example, TYPE_RING keeps names containing "ring_" but not "back_", and TYPE_RINGBACK
        * keeps names containing "ringback_".
        */
       RingsAdapter(int sSelectedRingId, int ringType) {
    	   rings = new IpdoorRings();
    	   this.ringType = ringType;
		   switch(ringType) {
		   case TYPE_RING: rings.readFromDB("ring_name LIKE '%ring_%' AND ring_name NOT LIKE '%back_%'");break;
		   case TYPE_RINGBACK: rings.readFromDB("ring_name LIKE '%ringback_%'");break;
		   default:
			   rings.readFromDB(null);
		   }		  		   				
    	   selectedRingId = sSelectedRingId;
       }

        @Override
        public int getCount() {
        	return (rings == null) ? 0 : rings.rings.size();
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
        	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        	IpdoorRings.IpdoorRing ring = rings.rings.get(position);
        	LinearLayout ll = null;
        	// A fresh row is inflated every time, so the ids reassigned below never leak into
        	// reused views.
        	ll = (LinearLayout) inflater.inflate(R.layout.rings_dialog_list_row, null);
        	
        	CheckBox check = (CheckBox) ll.findViewById(R.id.ring_check);
        	// The view id is overwritten with the row position so that both listeners can recover
        	// which ring they belong to.
        	check.setId(position);
	            if (selectedRingId == ring.id) {
	            	check.setChecked(true);
	            } else {
	            	check.setChecked(false);
	            }
        	Button btn = (Button) ll.findViewById(R.id.ring_play);
        	btn.setId(position);
        		btn.setText(ring.name);
        		
        	// Makes the checkboxes behave as a single choice. Unchecking is reverted at once, and
        	// checking records the new id and redraws the list so the previous choice unchecks.
        	check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        		@Override
        		public void onCheckedChanged(CompoundButton check,
        				boolean isChecked) {
        			if (!isChecked) {
        				((CheckBox) check).setChecked(true);
        			} else {
        				selectedRingId = rings.rings.get(check.getId()).id;
        				ringsAdapter.notifyDataSetChanged();
        			}
        		}
			});
        	btn.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
                	switch(ringType) {
                	// The button's row position goes to playRing as the ring id, with 15 added for
                	// ringback lists.
                	case TYPE_RING:playRing(((Button)v).getId());break;
                	case TYPE_RINGBACK:	playRing(((Button)v).getId()+15);break;
                	}
				}
				});
        	return ll;
        }
	}
		
		
	void ringDlg(Activity activity, final IpdoorRingsConfig.IpdoorRingConfig ring) {
		// The audio mode and volume changed here stay in effect until cleanupRingDlg restores
		// them.
		am.setMode(AudioManager.MODE_RINGTONE);
		mp = new MediaPlayer();
		// The current volume is captured so that Save, Exit and Cancel can all restore it.
		final int storedVol = am.getStreamVolume(AUDIO_STREAM_TYPE);
		// Converts the stored percentage to a stream step, with 1/(M+1) added before truncation.
		// With M=7 and 50%, vol=(int)(3.5+0.125)=3; 100% gives 7 and 0% gives 0.
		double perc = ((double)ipdoorRingsConfig.volumePerc)/100.0;
    	    int M =  am.getStreamMaxVolume(AUDIO_STREAM_TYPE);
    	    double n = 1.0/((double)(M+1));
			int vol = (int)(M*perc+n);
    	    am.setStreamVolume(AUDIO_STREAM_TYPE,vol,0);
		
		
		int selectedRingId = ring.ringId;
		final Dialog dialog = new Dialog(this); 
		dialog.setOwnerActivity(activity);
		dialog.setContentView(R.layout.rings_config_dialog);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				cleanupRingDlg(storedVol);
			}
		});
        IpdoorDevice callingDevice = IpdoorDevices.getDeviceById(ring.contactId);
        // No stored device for the contact id, as with the outdoor entry, gives a title that names
        // the outdoor unit.
        if ( callingDevice == null ) {
	    	dialog.setTitle(getString(R.string.ring_for_call_from) + " " + getResources().getString(R.string.out_door) + " " + getString(R.string.to) + " " + device.userName );
	    } else {
	    	dialog.setTitle(getString(R.string.ring_for_call_from) + " " + callingDevice.displayName + " " + getString(R.string.to) + " " + device.userName);
	    }		
		ListView lv = (ListView) dialog.findViewById(R.id.rings_list);
		ringsAdapter =  new RingsAdapter(selectedRingId,TYPE_RING);
    	lv.setAdapter(ringsAdapter);
    	// Scrolls the list so the currently configured ring is visible.
    	int position = rings.getPositionbyId(selectedRingId);
    	lv.setSelection(position);
		Button saveBtn = (Button) dialog.findViewById(R.id.rings_save);;
	    Button exitBtn = (Button) dialog.findViewById(R.id.rings_exit);;
	    Button ringmBtn = (Button) dialog.findViewById(R.id.rings_vol_meno);;
	    Button ringpBtn = (Button) dialog.findViewById(R.id.rings_vol_piu);;
	    volDlg = (TextView) dialog.findViewById(R.id.rings_vol);
	    volDlg.setText(ipdoorRingsConfig.volumePerc+"%");
	    saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	int vol =  am.getStreamVolume(AUDIO_STREAM_TYPE);
        		int M =  am.getStreamMaxVolume(AUDIO_STREAM_TYPE);
            	// Converts the stream step back to a percentage with integer division; step 3 of 7
            	// becomes 300/7=42, so the stored value may drift from what was loaded.
            	ipdoorRingsConfig.volumePerc = vol*100/M;
            	// Writes into the config entry object itself, so the main list shows the change
            	// after the refresh below and SetRingsTask sends it.
            	ring.ringId = ringsAdapter.getRingId();
        		cleanupRingDlg(storedVol);
					dialog.dismiss();
        		adapter.notifyDataSetChanged();	    	
				SetRingsTask ringsTask = new SetRingsTask(activity);
				ringsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	    	
            }
          });
		    exitBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	        		cleanupRingDlg(storedVol);
					dialog.dismiss();
	            }
	          });
   
		    // The plus and minus buttons change the real stream volume; the settings observer then
		    // updates the percentage label through onVolumeChanged.
		    ringpBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	        		am.adjustStreamVolume(AUDIO_STREAM_TYPE,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
	            }
	          });
		    ringmBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	        		am.adjustStreamVolume(AUDIO_STREAM_TYPE,AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
	            }
	          });
		    dialog.show();
    	// The preview starts after the dialog is shown, using the catalogue that was just loaded.
    	playRing(selectedRingId);
	}
    	
	/**
	 * Same flow as ringDlg, but it uses the ringback catalogue, a fixed title and no volume
	 * controls; Save still records the current stream volume as the percentage.
	 */
	void ringbackDlg(Activity activity, final IpdoorRingsConfig.IpdoorRingConfig ring) {
		am.setMode(AudioManager.MODE_RINGTONE);
		mp = new MediaPlayer();
		final int storedVol = am.getStreamVolume(AUDIO_STREAM_TYPE);
		double perc = ((double)ipdoorRingsConfig.volumePerc)/100.0;
    	    int M =  am.getStreamMaxVolume(AUDIO_STREAM_TYPE);
    	    double n = 1.0/((double)(M+1));
			int vol = (int)(M*perc+n);
    	    am.setStreamVolume(AUDIO_STREAM_TYPE,vol,0);
		
		
		int selectedRingId = ring.ringId;
		final Dialog dialog = new Dialog(this); 
		dialog.setOwnerActivity(activity);
		dialog.setContentView(R.layout.rings_config_dialog);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				cleanupRingDlg(storedVol);
			}
		});
		dialog.setTitle(getString(R.string.ringback_tone));
		ListView lv = (ListView) dialog.findViewById(R.id.rings_list);
		ringsAdapter =  new RingsAdapter(selectedRingId,TYPE_RINGBACK);
    	lv.setAdapter(ringsAdapter);
    	int position = rings.getPositionbyId(selectedRingId);
    	lv.setSelection(position);
		Button saveBtn = (Button) dialog.findViewById(R.id.rings_save);;
	    Button exitBtn = (Button) dialog.findViewById(R.id.rings_exit);;
	    Button ringmBtn = (Button) dialog.findViewById(R.id.rings_vol_meno);;
	    Button ringpBtn = (Button) dialog.findViewById(R.id.rings_vol_piu);;
	    volDlg = (TextView) dialog.findViewById(R.id.rings_vol);
	    // Hides the volume controls; volDlg still points at this dialog's hidden label.
	    ringmBtn.setVisibility(View.GONE);
	    ringpBtn.setVisibility(View.GONE);
	    volDlg.setVisibility(View.GONE);
	    saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	int vol =  am.getStreamVolume(AUDIO_STREAM_TYPE);
        		int M =  am.getStreamMaxVolume(AUDIO_STREAM_TYPE);
            	ipdoorRingsConfig.volumePerc = vol*100/M;
            	ring.ringId = ringsAdapter.getRingId();
        		cleanupRingDlg(storedVol);
					dialog.dismiss();
        		adapter.notifyDataSetChanged();	    	
				SetRingsTask ringsTask = new SetRingsTask(activity);
				ringsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	    	
            }
          });
		    exitBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	        		cleanupRingDlg(storedVol);
					dialog.dismiss();
	            }
	          });  
		    dialog.show();
    	playRing(selectedRingId);
	}
    
	void cleanupRingDlg(int vol)
	{
		// Stops and releases the player, which cannot be reused after this; the next dialog
		// creates a new one. The saved volume and the default audio mode are then restored.
		if(mp.isPlaying())
			mp.stop();
    	mp.reset();
    	mp.release();
    	am.setStreamVolume(AUDIO_STREAM_TYPE,vol,0);
    	am.setMode(Static.getDefaultAudioMode());
	}
	
	void playRingback(int index) {
		// Ringback ids are taken as 15 above the given index.
		playRing(index + 15);
	}
	
	void playRing(int index) {
		if(mp.isPlaying())
			mp.stop();
    	mp.reset();
    	try {
    		Log.d("Ipdoor","play ring: "+index);
    		Log.d("Ipdoor","Open ring file "+this.getApplicationContext().getFilesDir().getAbsolutePath()+"/rings/"+rings.getById(index).file);
    		mp.setDataSource(this.getApplicationContext().getFilesDir().getAbsolutePath()+"/rings/"+rings.getById(index).file);
			mp.setAudioStreamType(AUDIO_STREAM_TYPE);
        	mp.prepare();
			mp.start();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	// ======================================================================================================== TASKS
	class GetRingsTask extends DialogAsyncTask {
		/**
		 * Set to 1 when the configuration could not be obtained; onPostExecute reads it to choose
		 * between a warning and a refresh.
		 */
		int status = 0;
		GetRingsTask(Activity a) {
			this.activity = a;
			// Sets up the wait dialog shown while the task runs.
			init(getString(R.string.wait),getString(R.string.getting_rings), 0);
		}

        @Override
        protected Void doInBackground(Void... params) {
        	try {
				// The local device reads from its own database; any other device is queried over
				// the network at its address.
				if (device.isMe()) {
					ipdoorRingsConfig.readFromDB();
				} else {
                    String addr = device.getAddress();
                    if (addr != null) {
                        // Replaces the config object, so the adapter reads the new instance after
                        // the refresh.
                        ipdoorRingsConfig = IpdoorRingsConfig.read(addr);
                    } else {
                        // A device with no address is reported as not answering.
                        status = 1;
                    }
				}
			} catch (IOException | ClassNotFoundException e) {
                status = 1;
			}
        	
            return null;
        }

         @Override
         protected void onPostExecute(Void param) {
        	 terminate();
        	 if (status == 1) {
        		 doWarning(errorString+" "+ getString(R.string.dont_answer));
        	 } else {
        		 adapter.notifyDataSetChanged();
        		 // A stored volume of 0 shows the mute icon.
        		 if (ipdoorRingsConfig.volumePerc == 0) {
        			 mute.setVisibility(View.VISIBLE);
        		 } else {
        			 mute.setVisibility(View.GONE);
        		 }
	        }
         }        	 
	}
	
	class SetRingsTask extends DialogAsyncTask {
		int status = 0;
		SetRingsTask(Activity a) {
			this.activity = a;
			init(getString(R.string.wait), getString(R.string.sending_rings), 0);
		}

        @Override
        protected Void doInBackground(Void... params) {
        	// Reset so that a reused status value cannot carry an earlier failure.
        	status = 0;
        	if( device.isMe()) {
        		ipdoorRingsConfig.saveToDB();
        		// For the local device, the saved percentage is also applied to the ring stream
        		// right away.
        		IpdoorVolume.setVolumePerc(AUDIO_STREAM_TYPE, ipdoorRingsConfig.volumePerc);
        		
        	} else {
	        	try {
					// A remote device receives the whole configuration; only an IOException is
					// reported as not answering.
					ipdoorRingsConfig.send(device.getAddress());
				} catch (IOException e) {
					status = 1;
				}
        	}
        	
            return null;
        }

         @Override
         protected void onPostExecute(Void param) {
        	 terminate();
        	 if (status == 1) {
        		 doWarning(errorString+" "+getString(R.string.dont_answer));
        	 }
        	 return;
         }        	 
	}
	
	   class RemoteControlReceiver extends BroadcastReceiver {
		   
	      @Override
	      public void onReceive(Context context, Intent intent) {
	         String intentAction = intent.getAction();
	         // Ignores anything other than media-button broadcasts.
	         if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
	             return;
	         }
	         onVolumeChanged();
	      }
	   }
	   
	   /**
	    * Because it is registered on all of Settings.System with descendants included, it also
	    * fires on volume changes, and each change refreshes the dialog's label.
	    */
	   public class SettingsContentObserver extends ContentObserver {
		   RingsActivity activity;
		   public SettingsContentObserver(Handler handler) {
			   super(handler);

		   }

		   @Override
		   public void onChange(boolean selfChange) {
		       super.onChange(selfChange);
		       onVolumeChanged();
		   }
	   }
	   
	   @Override
		public void onClick(View v) {
			// Save on the main screen sends the configuration as it stands, without opening a
			// dialog.
			if ( v == exitBtn ) {
				finish();
			} else if ( v == saveBtn ) { 
	        	SetRingsTask ringsTask = new SetRingsTask(this);
	        	ringsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} 
		}
	   
	void onVolumeChanged() {
		   // Shows the current ring volume as a percentage, such as 3 of 7 giving 42%, and shows
		   // the mute icon only when the step is 0.
		   if (volDlg != null) {
			   int vol =  am.getStreamVolume(AUDIO_STREAM_TYPE);
			   int M =  am.getStreamMaxVolume(AUDIO_STREAM_TYPE);
			   volDlg.setText(""+vol*100/M+"%");
			   if (vol == 0) {
				   mute.setVisibility(View.VISIBLE);
			   } else {
				   mute.setVisibility(View.GONE);
			   }
		   }
	}
}
