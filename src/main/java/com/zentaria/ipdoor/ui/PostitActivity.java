/*
 * Lets the user view, edit and save the post-it messages of one device. onCreate picks the device,
 * wires the list and buttons, then starts GetPostitsTask. That task merges the post-its read from
 * each targa linked to the device and hands them to the shared postits field on the UI thread.
 * PostitAdapter draws one row per item, and the row widgets write edits straight back into those
 * items, using row positions stored as view ids. Save clears list focus so a pending message edit
 * is stored, then SetPostitsTask pushes postits back to the same targas.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceDiscoverer;

import java.io.IOException;

public class PostitActivity extends ListActivity implements View.OnClickListener {
    
    Button saveBtn, exitBtn, addBtn;
    Activity me;
    PostitAdapter adapter;
    /**
     * Null until GetPostitsTask succeeds; the adapter reports zero rows while it is null.
     */
    IpdoorPostits postits;
    IpdoorDevice device;

    @Override    
    public void onDestroy () {
        super.onDestroy();
    }
    
    public void onBackPressed() {
        // When hiding the system bar is enabled, back does not close the screen; it only
        // re-applies the system UI visibility flag.
        if(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR )!=0) {
            getWindow().getDecorView().setSystemUiVisibility(1);
        } else {
            finish();
        }
    }

    public void onResume() {
        // hide navigation and status bar again when configured
        if(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR )!=0) {
            getWindow().getDecorView().setSystemUiVisibility(1);
        }
        super.onResume();
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        Bundle extras = getIntent().getExtras();
        // The device comes from the "contactId" extra when present; otherwise the currently
        // selected system device is wrapped in a new IpdoorDevice.
        if(extras!=null && extras.containsKey("contactId")) {
            int contactId = extras.getInt("contactId");
            device = IpdoorDevices.getDeviceById(contactId);
        } else {
            DeviceDiscoverer.SystemDevices.SystemDevice systemDevice = Static.listDevices.getSelectedDevice();
            device = new IpdoorDevice(systemDevice);
        }
    	setTitle(getString(R.string.postits_configuration)+" "+device.userName);
    	setContentView(R.layout.postit_activity);
    	adapter = new PostitAdapter();
    	setListAdapter(adapter);
    	saveBtn = (Button) findViewById(R.id.postit_save);
    	saveBtn.setOnClickListener(this);
    	exitBtn = (Button) findViewById(R.id.postit_exit);
    	exitBtn.setOnClickListener(this);
    	addBtn = (Button) findViewById(R.id.postit_add);
    	addBtn.setOnClickListener(this);
        // Loading starts after the adapter is attached, so the list shows no rows until
        // onPostExecute assigns postits and notifies the adapter.
        GetPostitsTask task = new GetPostitsTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * status 1 marks a failure that closes the screen, while errorString gathers the names of
     * unreachable targas. For example, if targas A and B fail, errorString becomes " A B". The
     * task's own postits field shadows the activity's, so the visible list is replaced only in
     * onPostExecute on the UI thread.
     */
    class GetPostitsTask extends DialogAsyncTask {

        int status=0;
        IpdoorPostits postits;
        
        GetPostitsTask(Activity activity) {
            this.activity = activity;
            init(getString(R.string.wait), getString(R.string.getting_postits),0);
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                postits = new IpdoorPostits();
                postits.setContactId(device.id);
                errorString = "";
                // For this device, the targas come from the local DB and foreign ones are skipped.
                // A failing targa only adds its displayName to errorString, and the loop goes on.
                if(device.isMe()) {
                    // get the targas of this monitor from DB and read their postits
                    IpdoorDevices myTargas;
                    myTargas =new IpdoorDevices();
                    myTargas.getFromDBTargaByMonitor(device.id);
                    for(IpdoorDevice targa: myTargas.devices) {
                        if(targa.isForeignIpdoorDevice()) continue;
                        try {
                            postits.readMerging(targa.getAddress(),device.id);
                        } catch (IOException e) {
                            errorString += " "+targa.displayName;
                        }
                    }
                    return null;
                }
                String addr= device.getAddress();
                // With no address, status 1 is set with an empty message, so onPostExecute shows
                // an empty warning and finishes.
                if(addr==null){
                    errorString = "";
                    status = 1;
                    return null;
                }
                // monitor        
                IpdoorMonitorConfig dpc = IpdoorMonitorConfig.read(addr);
                for(int targaId:dpc.targas) {
                    IpdoorDevice targa = IpdoorDevices.getByIndex(targaId);
                    if(targa.isForeignIpdoorDevice()) continue;
                    // A targa that is this device is merged from the local DB instead of over the
                    // network.
                    if(targa.isMe()) {
                        postits.getFromDBMerging(device.id);
                        continue;
                    }
                    try {
                        postits.readMerging(targa.getAddress(),device.id);
                    } catch (IOException e) {
                         errorString += " " +targa.displayName;   
                    }
                }
            } catch (IOException e) {
                errorString = e.getMessage();
                status = 1;
                return null;
            } catch (ClassNotFoundException e) {
                errorString = e.getMessage();
                status = 1;
                return null;
            }
           return null;
        }
        
        /**
         * The dialog is closed first. Partial failures only warn and still show the merged
         * post-its, with the not_reachable text appended, e.g. " A B " followed by that text.
         */
        protected void onPostExecute(Void param) {
            terminate();
            if(status == 1) {
                doWarning(errorString);
                finish();
            } else {
                if(errorString.length()>0 ) {
                    errorString += " "+activity.getResources().getString(R.string.not_reachable);
                    doWarning(errorString);
                }
                PostitActivity.this.postits = postits;
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Picks targas as GetPostitsTask does, but a targa that is this device is saved to the DB
     * rather than sent to. Unlike reading, the first IOException from any send aborts the
     * remaining targas and sets status 1. onPostExecute only warns, because onClick has already
     * finished the activity.
     */
    class SetPostitsTask extends DialogAsyncTask {

        int status=0;
        
        SetPostitsTask(Activity activity) {
            this.activity = activity;
            init(getString(R.string.wait), getString(R.string.sending_postits),0);
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if(device.isMe()) {
                    IpdoorDevices myTargas;
                    myTargas =new IpdoorDevices();
                    myTargas.getFromDBTargaByMonitor(device.id);
                    for(IpdoorDevice targa: myTargas.devices) {
                        if(targa.isForeignIpdoorDevice()) continue;
                        postits.send(targa.getAddress());
                    }
                    return null;
                }
                IpdoorMonitorConfig dpc=null;
                try {
                    dpc = IpdoorMonitorConfig.read(device.getAddress());
                    for(int targaId:dpc.targas) {
                        IpdoorDevice targa = IpdoorDevices.getByIndex(targaId);
                        if(targa.isForeignIpdoorDevice()) continue;
                        if(targa.isMe()) {
                            postits.saveToDB();
                            continue;
                        }
                        postits.send(targa.getAddress());
                    }
                } catch (ClassNotFoundException e) {
                    errorString = e.getMessage();
                    status = 1;
                    return null;
                }
            } catch (IOException e) {
                errorString = e.getMessage();
                status = 1;
                return null;
            }
            return null;
        }
        
        protected void onPostExecute(Void param) {
            terminate();
            if(status == 1) {
                doWarning(errorString);
            }
        }
    }
    
    /**
     * getItem and getItemId return placeholders; getView indexes postits.items directly by
     * position. Every call inflates a fresh row and ignores convertView.
     */
    class PostitAdapter  extends BaseAdapter {
        PostitAdapter my = this;
        
        @Override
        public int getCount() {
            return postits==null?0:postits.items.size();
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
        public View getView(int position, View convertView, ViewGroup arg2) {
            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout myView = (LinearLayout)vi.inflate(R.layout.postit_list_row, null);
            CheckBox postitSpokenSensor = (CheckBox) myView.findViewById(R.id.postit_spoken_sensor);
            CheckBox postitSpokenBell = (CheckBox) myView.findViewById(R.id.postit_spoken_bell);
            CheckBox postitWritten = (CheckBox) myView.findViewById(R.id.postit_written);
            CheckBox postitIntro = (CheckBox) myView.findViewById(R.id.postit_intro);
            final EditText postitMessage = (EditText) myView.findViewById(R.id.postit_message);
            Button postitDelete = (Button) myView.findViewById(R.id.postit_delete);
            Button postitTimeBands = (Button) myView.findViewById(R.id.postit_time_bands);
            IpdoorPostits.IpdoorPostit postit = postits.items.get(position);
            // type is a bit set: 1 written, 2 spoken bell, 4 spoken sensor, 0x10 intro. For
            // example, type 0x13 checks written, bell and intro and leaves sensor unchecked.
            postitSpokenBell.setChecked((postit.type & 2)!=0);
            postitSpokenSensor.setChecked((postit.type & 4)!=0);
            postitWritten.setChecked((postit.type & 1)!=0);
            postitIntro.setChecked((postit.type & 0x10)!=0);
            postitMessage.setText(postit.message);
            // Every widget's id is replaced by the row position so the shared listeners can find
            // their item through getId(). The layout ids no longer match these views after this.
            postitSpokenBell.setId(position);
            postitSpokenSensor.setId(position);
            postitIntro.setId(position);
            postitWritten.setId(position);
            postitMessage.setId(position);
            postitDelete.setId(position);
            postitTimeBands.setId(position);
            // time bands
            if(postits.items.get(position).timeBands!=null && postits.items.get(position).timeBands.length()>0) {
                postitTimeBands.setCompoundDrawablesWithIntrinsicBounds(me.getResources().getDrawable(R.drawable.time_bands_yes), null, null, null);
            } else {
                postitTimeBands.setCompoundDrawablesWithIntrinsicBounds(me.getResources().getDrawable(R.drawable.time_bands_no), null, null, null);
            }
            // store the edited message when the field loses focus
            postitMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange( View v, boolean hasFocus ) {
                    // Skips the write when the stored position is no longer inside items, e.g.
                    // after rows were removed.
                    if ( !hasFocus && v.getId() <postits.items.size()) {
                        postits.items.get(v.getId()).message = ((EditText)v).getText().toString();
                    }
                }
            });
            // Listeners are attached after setChecked, so filling the row does not fire them.
            postitSpokenBell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                    // Bell and sensor exclude each other. Checking bell on type 5 gives 5|2=7,
                    // then 7&~4=3. The adapter is then refreshed so the sensor box redraws
                    // unchecked.
                    int type = postits.items.get(buttonView.getId()).type;
                    if(isChecked) {
                        type |= 2;
                        type &= ~4;
                        my.notifyDataSetChanged();
                    } else {
                        type &= ~2;
                    }
                    postits.items.get(buttonView.getId()).type = type;
                }
            });
            postitSpokenSensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                    // Mirror of the bell listener. Checking sensor on type 3 gives 3|4=7, then
                    // 7&~2=5.
                    int type = postits.items.get(buttonView.getId()).type;
                    if(isChecked) {
                        type |= 4;
                        type &= ~2;
                        my.notifyDataSetChanged();
                    } else {
                        type &= ~4;
                    }
                    postits.items.get(buttonView.getId()).type = type;
                }
            });
            postitDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg) {
                    // Focus is cleared first so a focused message field stores its text before the
                    // item is removed and positions shift. The refresh rebuilds the rows so their
                    // ids match the new positions.
                    getListView().clearFocus();
                    postits.items.remove(arg.getId());
                    notifyDataSetChanged();
                }
            });
            postitTimeBands.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg) {
                    // The item's current timeBands string seeds the dialog. The setter carries the
                    // row position, so the result goes back to the same item.
                    IpdoorTimeBands tb = new IpdoorTimeBands();
                    tb.fromStr(postits.items.get(arg.getId()).timeBands);
                    PostitTimeBandsSetter otb = new PostitTimeBandsSetter();
                    otb.setId(arg.getId());
                    tb.timeBandsDlg(me, me.getResources().getString(R.string.time_bands), otb,false);
                }
            });
            postitWritten.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                    int type = postits.items.get(buttonView.getId()).type;
                    if(isChecked) {
                        type |= 1;
                    } else {
                        type &= ~1;
                    }
                    postits.items.get(buttonView.getId()).type = type;
                }
            });
            postitIntro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                    int type = postits.items.get(buttonView.getId()).type;
                    if(isChecked) {
                        type |= 0x10;
                    } else {
                        type &= ~0x10;
                    }
                    postits.items.get(buttonView.getId()).type = type;
                }
            });
            return myView;
        }
    }
    
    
    /**
     * Callback for the time-bands dialog. After super.setTimeBands(s), it copies the inherited
     * ipdoorTimeBands value into the item at id and refreshes the list so the icon updates.
     */
    class PostitTimeBandsSetter extends ObjectWithTimeBands {
     int id;
        
        public void  setId(int i) {
            id = i;
        }
        public int getId() {
            return id;
        }
        
        void setTimeBands(String s) {
            super.setTimeBands(s);
            postits.items.get(id).timeBands = ipdoorTimeBands;
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * The source is matched by reference against the three buttons. Save clears focus to commit
     * any edit, starts SetPostitsTask, and finishes at once while the task keeps running.
     */
    public void onClick(View arg) {
        if(arg == saveBtn) {
            getListView().clearFocus();
            SetPostitsTask task = new SetPostitsTask(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            finish();
        } else if(arg == exitBtn) {
            finish();
        } else if(arg == addBtn) {
            // Adds an item through postits.addNew and refreshes so the new row appears.
            postits.addNew();
            adapter.notifyDataSetChanged();
        }
    }

}
