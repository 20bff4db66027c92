/*
 * Edits one discovered device from Static.listDevices in a short form. onCreate finds the matching
 * entry in the shared system config by host name, then by id, or adds a new entry and sets
 * newDevice. doSave cleans the user name, display name and address fields through checkInput,
 * copies changes into the entry and its proxies, increments the config version and starts an
 * IpdoorSystemConfigExportTask with this activity. refreshAfterExport and exportConfigFailure are
 * the IpdoorSystemConfigExportActivity methods handed to that task; they re-sync newDevice and
 * proxy with the config or report a failure. Exit drops an entry still marked new; delete removes
 * the entry and exports again.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceDiscoverer;
import com.zentaria.ipdoor.utils.UiUtils;

public class DeviceConfigActivitySimple extends Activity implements View.OnClickListener, IpdoorSystemConfigExportActivity {
	
	/**
	 * Created in onCreate on the UI thread; used to post the master selection dialog, the delayed
	 * exit button re-enable and failure toasts.
	 */
	Handler 					mHandler;
	/**
	 * Same object as this, kept so anonymous listeners and Runnables can pass the activity as a
	 * Context.
	 */
	Activity					my;		
	Button						deleteBtn;
	/**
	 * Entry of the shared system config being edited; set in onCreate and replaced in
	 * refreshAfterExport when the scanned device is absent from the config.
	 */
	IpdoorSystemConfig.SystemConfigDevice		device;
	DeviceDiscoverer.SystemDevices.SystemDevice	systemDevice;		// devices filled in scansion
	/**
	 * First proxy of device, or null when it has none; whether it is null sets the registration
	 * checkbox and selects the add, remove or update branch in doSave.
	 */
	IpdoorSystemConfig.SystemConfigDevice.SystemConfigProxy	proxy;
	Button						saveBtn;
	Button						exitBtn;
	EditText					userNameField;
	EditText					displayNameField;
	EditText					externalDeviceAddressField;
	CheckBox					regEnableField;
	
	// request and result codes for the actuators configuration
	static final int			ACTUATORS_REQUEST = 0;
	static final int			ACTUATORS_RESULT_CONFIG_NOT_CHANGED = 1;
	/**
	 * Only ACTUATORS_RESULT_CONFIG_CHANGED leads to a save in onActivityResult.
	 */
	static final int			ACTUATORS_RESULT_CONFIG_CHANGED = 2;

	// domain names
	static final String SIP_DOMAIN_DEFAULT 	= "proxi.ipdoor.com";

	// NAT types
	static final int NAT_CONE = 0;
	static final int NAT_SYMMETRICAL = 1;
	static final int NAT_ERROR = -1;
	static final int NAT_NO_SERVER = -2;
	static final int NAT_TIMEOUT = -3;
	/**
	 * While true, doSave treats every field as changed and Exit removes the entry by host name.
	 */
	boolean						newDevice;	// true if device was not inside Ipdoor system config
	
	/**
	 * super is not called, so Back does not close the activity; it only re-applies low-profile
	 * system UI when the hide-system-bar preference is nonzero.
	 */
	@Override
	public void onBackPressed(){
        if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0){
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no discovered-device list there is nothing to edit; the else branch keeps the rest
		// of setup from running after finish.
		if (Static.listDevices == null){
			finish();
		}
		else{
			systemDevice = Static.listDevices.getSelectedDevice();
			my = this;
			mHandler = new Handler();
			newDevice = false;
			
			// Host name lookup comes first, falling back to the device id when the host name is
			// null or not found.
			if (systemDevice != null && Static.getSystemConfig() != null){
				if (systemDevice.hostName != null)
					device = Static.getSystemConfig().getByHostName(systemDevice.hostName);
				if (device == null){
					device = Static.getSystemConfig().getById(systemDevice.deviceId);
				}
			}
			
			// Adding an entry needs both a selected device and a config; without either the
			// activity finishes and returns before any view is set.
			if (device == null){
				if (systemDevice == null || Static.getSystemConfig() == null){
					finish();
					return;
				}
				// new device or config file not present
				device = Static.getSystemConfig().addDevice(this, 
					systemDevice.type, systemDevice.subType,
				systemDevice.hostName, systemDevice.address, systemDevice.addressMode, 
				(systemDevice.networkInterfaceType == 0 || systemDevice.networkInterfaceType == -1) ? 0 : 1,
					systemDevice.domainName, "", 0, "", "", "", 0);
				// The interface type argument passed above is 0 when networkInterfaceType is 0 or
				// -1 and 1 otherwise.
				newDevice = true;
			}

			setTitle(getString(R.string.configuration) + " " + device.displayName);

			// Only the first proxy is tracked; a non-empty proxy list shows as registration
			// enabled.
			if (device != null && device.proxies != null && device.proxies.size() > 0)
				proxy = device.proxies.get(0);
			else
				proxy = null;
            
            setContentView(R.layout.device_config_simple_activity);
            saveBtn = (Button) findViewById(R.id.dev_cfg_save_b);
            saveBtn.setOnClickListener(this);
            exitBtn = (Button) findViewById(R.id.dev_cfg_exit_b);
            exitBtn.setOnClickListener(this);
            deleteBtn = (Button) findViewById(R.id.dev_cfg_delete_b);
            deleteBtn.setOnClickListener(this);

            userNameField = (EditText) findViewById(R.id.dev_cfg_ios_user_name_t);
            userNameField.setText(device != null ? device.userName : "");
            displayNameField = (EditText) findViewById(R.id.dev_cfg_ios_display_name_t);
            displayNameField.setText(device != null ? device.displayName : "");
            regEnableField = (CheckBox) findViewById(R.id.dev_cfg_ios_reg_enable);
            externalDeviceAddressField = (EditText) findViewById(R.id.dev_cfg_ios_master);
            // The address field starts read-only and is enabled below only when no stored devices
            // exist to choose from.
            externalDeviceAddressField.setEnabled(false);

            if (proxy != null){
                regEnableField.setChecked(true);
            }
            else{
                regEnableField.setChecked(false);
            }

            // With no address in the entry, the field is filled from the first scanned device
            // flagged isMaster, then from the first stored device with isMaster == 1; otherwise
            // the entry's own address is shown.
            if (device.addr == null || device.addr.equals("")){
                for (DeviceDiscoverer.SystemDevices.SystemDevice scd : Static.listDevices.devices){
                	if (scd.isMaster){
                		externalDeviceAddressField.setText(scd.address);
                		break;
                	}
                }
                if (externalDeviceAddressField.getText().toString().equals("")){
					IpdoorDevices targas = new IpdoorDevices();
                    targas.getFromDB(1);
	                for (IpdoorDevice id : targas.devices){
	                	if (id.isMaster == 1){
                			externalDeviceAddressField.setText(id.address);
	                		break;
	                	}
	                }
	                
	                // No stored devices means nothing to pick, so the user types the address by
	                // hand.
	                if (targas.devices == null ||targas.devices.isEmpty()){
                        externalDeviceAddressField.setEnabled(true);
                    }
	                else{
	        	        // Stored devices exist but none is master, so a non-cancelable dialog
	        	        // lists them and the choice fills the address.
	        	        if (externalDeviceAddressField.getText().toString().equals("")){
	        	        	// let the user choose the master targa
	        	        	mHandler.post(new Runnable() {
							public void run() {
								final Dialog dialog = new Dialog(my);
								dialog.setContentView(R.layout.select_master_targa_dialog);
								dialog.setCancelable(false);
								dialog.setTitle(getString(R.string.select_targa_master));

					    		// Copies the dialog window's attributes and widens it to the full
					    		// parent width.
					    		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					    		Window window = dialog.getWindow();
					    		lp.copyFrom(window.getAttributes());
					    		lp.width = WindowManager.LayoutParams.FILL_PARENT;
					    		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					    		window.setAttributes(lp);

					    		ListView ll = (ListView) dialog.findViewById(R.id.bell_cfg_contact_list);
					    		IosTargaListAdapter adapter = new IosTargaListAdapter(targas);
					    		ll.setAdapter(adapter);
					    		ll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					    			@Override
									public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
					    				// Sets the field, then gives isMaster = 1 to each config
					    				// entry whose address, display name and user name all
					    				// match the chosen row and 0 to every other entry; e.g.
					    				// with three entries where the second matches, the result
					    				// is 0, 1, 0.
					    				externalDeviceAddressField.setText(targas.devices.get(position).address);
					    				for (IpdoorSystemConfig.SystemConfigDevice scd : Static.getSystemConfig().devices){
					    					if (scd.addr != null && scd.addr.equals(targas.devices.get(position).address) &&
					    							scd.displayName.equals(targas.devices.get(position).displayName) && 
					    							scd.userName.equals(targas.devices.get(position).userName)){
					    						scd.isMaster = 1;
					    					}
					    					else{
					    						scd.isMaster = 0;
					    					}
					    				}
					    				dialog.dismiss();
					                }
					        	}); 
								dialog.show();

							}
			            });

	        	    }
	                }
                }
            }
            else{
            	externalDeviceAddressField.setText(device.addr);
            }
            

	        ((Button)findViewById(R.id.switch_classic_view_ios)).setOnClickListener(this);
		}
	}
	
	/**
	 * Applies the same low-profile system UI rule as onBackPressed each time the activity resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
        if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0){
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
	}
	
	/**
	 * Cleans the fields in place, so doSave compares and stores the cleaned text. The user name
	 * keeps only ASCII letters, digits and '-', e.g. "door #1" becomes "door1".
	 */
	void checkInput(){
		String tmp;
		StringBuilder sb;
		
		tmp = userNameField.getText().toString().replaceAll("[^A-Za-z0-9-]","");
		userNameField.setText(tmp);
		
		// The display name also keeps whitespace; the loops then strip leading and trailing ' '
		// one character at a time, e.g. "  Main gate " becomes "Main gate". Only the space
		// character is stripped, so a leading tab stays.
		tmp = displayNameField.getText().toString().replaceAll("[^A-Za-z0-9\\s-]","");
		while (tmp != null && tmp.length() != 0 && tmp.charAt(0) == ' '){
			 sb = new StringBuilder(tmp);
			 sb.deleteCharAt(0);
			 tmp = sb.toString();
		}
		while (tmp != null && tmp.length() != 0 && tmp.charAt(tmp.length()-1) == ' '){
			 sb = new StringBuilder(tmp);
			 sb.deleteCharAt(tmp.length()-1);
			 tmp = sb.toString();
		}
		displayNameField.setText(tmp);
		
		// The address is cleaned only for type 2 with subType 3, type 3, or foreign devices, the
		// same condition under which doSave stores it; it keeps letters, digits and '.', '_', ':',
		// '/', '?', '%', '=', '-'.
		if ((device.type == 2 && device.subType == 3) ||
				device.isForeignIpdoorDevice() || device.type == 3){
			tmp = externalDeviceAddressField.getText().toString().replaceAll("[^A-Za-z0-9._:/?%=-]","");
			externalDeviceAddressField.setText(tmp);
		}
	}

	/**
	 * Copies field edits into device and exports only when something changed. A true argument
	 * forces the export, as onActivityResult does; a new device has every field copied.
	 */
	void doSave(boolean someChange){
		String tmpStr;
		
		checkInput();
		
		if (newDevice)
			someChange = true;
		if (newDevice || !userNameField.getText().toString().equals(device.userName)){
			someChange = true;
			tmpStr = userNameField.getText().toString();
			device.userName = tmpStr;
		}
		if (newDevice || !displayNameField.getText().toString().equals(device.displayName)){
			someChange = true;
			tmpStr = displayNameField.getText().toString();
			device.displayName = tmpStr;
			// A rename also renames every proxy of the device.
			for (IpdoorSystemConfig.SystemConfigDevice.SystemConfigProxy proxy : device.proxies)
				proxy.displayName = device.displayName;
		}
        
		// The address is written back only for the device kinds that checkInput cleans.
		if ((device.type == 2 && device.subType == 3) ||
				device.isForeignIpdoorDevice() || device.type == 3){
			if (newDevice || !externalDeviceAddressField.getText().toString().equals(device.addr)){
				if (externalDeviceAddressField.getText().toString() == null)
					externalDeviceAddressField.setText("");

				someChange = true;
				device.addr = externalDeviceAddressField.getText().toString();
			}
		}

		
		// is SIP present?
		if (proxy == null && regEnableField.isChecked()){
			// Checkbox on with no proxy: a proxy on SIP_DOMAIN_DEFAULT is added, using the current
			// user name.
			someChange = true;
			proxy = device.new SystemConfigProxy("", 
					SIP_DOMAIN_DEFAULT, userNameField.getText().toString(), true, false, "", "", "");
			device.addProxy(proxy);
		}
		else if (proxy != null && !regEnableField.isChecked()){
			// Checkbox off with a proxy: all proxies are removed; the proxy field keeps its old
			// value until refreshAfterExport re-reads it.
			someChange = true;
			device.removeProxies();
		}
		else{
			// proxy is re-read from device in refreshAfterExport, and set here when registration
			// is enabled.
			if (proxy != null && !userNameField.getText().toString().equals(proxy.userName)){
				// Registration state unchanged: the proxy's user name is kept in step with the
				// device user name.
				someChange = true;
				proxy.userName = userNameField.getText().toString();
			}
		}
		
		// The version is incremented before the export starts, so the config handed to the task
		// already carries the new number.
		if (someChange){
			// save and activate config
			Static.getSystemConfig().version++;
			
			IpdoorSystemConfigExportTask task = new IpdoorSystemConfigExportTask(getString(R.string.wait),
					getString(R.string.sending_configuration), Static.getSystemConfig(), Static.listDevices, this);
            // Uses the thread-pool executor, so the export does not queue behind other AsyncTasks
            // on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // keep the exit button disabled for a while after starting the export
            exitBtn.setEnabled(false);
            // Exit is enabled again 5000 ms later, whether or not the export has finished.
            mHandler.postDelayed(new Runnable() {
				public void run() {
					exitBtn.setEnabled(true);
	            }
            }, 5000);
		}

	}
	
	/**
	 * Each branch compares v with one button; Save passes false, so an export happens only if
	 * doSave detects an edit.
	 */
	@Override
    public void onClick(View v) {
		Intent intent;
		Class nextActivity;
		
		if (v == saveBtn){
			doSave(false);
		}
		
		if (v == exitBtn){
			 // Leaving without saving a new device removes the entry that onCreate added, matched
			 // by host name.
			 if (newDevice)
				 Static.getSystemConfig().removeByHostName(device.hostName);
			 finish();
		}
		
		if (v == deleteBtn){
			UiUtils.showYesNoDialog (this, getString(R.string.delete_device_configuration), 
					getString(R.string.delete), getString(R.string.annull), 
					getResources().getDrawable(R.drawable.trash), 
					getResources().getDrawable(R.drawable.badge_delete),
					null,
					new Runnable(){
	            		public void run(){
	            			// On confirmation the entry is removed by its index, the version is
	            			// incremented and the export runs with the extra true argument; this
	            			// activity is not finished here.
	            			Static.getSystemConfig().removeById(device.index);
	        				Static.getSystemConfig().version++;
			    		
	        				IpdoorSystemConfigExportTask task = new IpdoorSystemConfigExportTask(getString(R.string.wait),
	        						getString(R.string.sending_configuration), Static.getSystemConfig(), Static.listDevices, my, true);
	        	            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        			}
	        		});
		}
		
		if (v == findViewById(R.id.switch_classic_view_ios)){
			// Opens DeviceConfigActivityTarga in portrait configuration and
			// DeviceConfigActivityMonitor otherwise; this activity stays on the back stack.
			nextActivity = Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT ? 
	        		DeviceConfigActivityTarga.class : DeviceConfigActivityMonitor.class;
	        intent = new Intent(this, nextActivity);
	        startActivity(intent);
		}
	}

	/**
	 * If the scanned device is now in the config, it is no longer new; otherwise a fresh entry is
	 * added as in onCreate and marked new again. proxy is then re-read from whichever entry device
	 * points at.
	 */
	@Override
	public void refreshAfterExport() {
		if (systemDevice.isInSystemConfig(Static.getSystemConfig())){
			newDevice = false;
		}
		else{
			// new device or config file not present
			device = Static.getSystemConfig().addDevice(this,
					systemDevice.type, systemDevice.subType,
					systemDevice.hostName, systemDevice.address, systemDevice.addressMode,
					(systemDevice.networkInterfaceType == 0 || systemDevice.networkInterfaceType == -1) ? 0 : 1,
					systemDevice.domainName, "", 0, "", "", "", 0);
			newDevice = true;
		}
		if (device != null && device.proxies != null && device.proxies.size() > 0)
			proxy = device.proxies.get(0);
		else
			proxy = null;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passing true forces an export even when no field on this screen was edited.
        if (requestCode == ACTUATORS_REQUEST && resultCode == ACTUATORS_RESULT_CONFIG_CHANGED) {
            doSave(true);
        }
    }
    
    /**
     * Shows each stored device as "userName - displayName address"; row positions index
     * devices.devices directly, and the dialog's click handler relies on the same index.
     */
    class IosTargaListAdapter extends BaseAdapter {
                
        IpdoorDevices	devices = null;
        
        IosTargaListAdapter(IpdoorDevices devices) {
            super();
            this.devices = devices;
        }
                
        public int getCount() {
            // A null list counts as zero rows.
            return devices == null ? 0 : devices.devices.size();
        }
        public Object getItem(int position) {
            return null;
        }
        public long getItemId(int position) {
            return 0;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            LayoutInflater inflater;
            TextView name;
            
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // Reuses convertView when the list supplies one and inflates the row layout only
            // otherwise.
            if(convertView == null){
                row = inflater.inflate(R.layout.select_master_targa_dialog_row, null);
            }else{
                row = convertView;
            }
            
            name = (TextView) row.findViewById(R.id.targa_name);
            name.setText(devices.devices.get(position).userName + " - " +
                    devices.devices.get(position).displayName + " " + 
                    devices.devices.get(position).address);
            
            return row;
        }
    }


	@Override
	public void exportConfigFailure(final String warning) {
        // The toast is posted through mHandler, so it appears on the thread that created the
        // handler, whichever thread calls this; a non-null warning is added on its own line.
        mHandler.post(new Runnable(){
        	public void run(){
        		Toast.makeText(my, getString(R.string.configuration_sending_failed) + (warning != null ? ("\n" + warning) : ""), Toast.LENGTH_LONG).show();
        	}
        });
	}

}
