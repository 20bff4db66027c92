/*
 * Lets the user view and edit the Ethernet settings of this device or of a remote one. onCreate
 * builds the form and starts GetNetworkConfigTask, which loads or reads a NetworkConfig in the
 * background and then fills the fields. The spinner switches between static and DHCP modes, and
 * Save runs SetNetworkConfigTask to copy the fields back and then save or send them. For the local
 * device, watchdog kicking is stopped while the screen exists and restarted in onDestroy, both
 * only when the maintenance preference enables the watchdog.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.config.NetworkConfig;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.utils.NetworkUtils;

import java.io.IOException;

public class NetworkConfigActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private IpAddressField ethIPAddressET = null;
    private IpAddressField ethGatewayET = null;
    private IpAddressField ethNetmask = null;
    private IpAddressField ethDNS1ET = null;
    private IpAddressField ethDNS2ET = null;

    private TableLayout ethernetStaticConfigLayout;
    private TableLayout ethernetConfigLayout;
    private NetworkConfig networkConfig;
    private Spinner spinner;
    private Button doneBtn;
    private Button saveBtn;
    private IpdoorDevice device;



    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);


        Bundle extras = getIntent().getExtras();
        // An explicit contactId takes precedence; otherwise the device is built from the entry
        // selected in the shared device list.
        if (extras != null && extras.containsKey("contactId")) {
            device = IpdoorDevices.getDeviceById(extras.getInt("contactId"));
        } else {
            device = new IpdoorDevice(Static.listDevices.getSelectedDevice());
        }

        setContentView(R.layout.network_config_activity);

        doneBtn = (Button) findViewById(R.id.done_btn);
        doneBtn.setOnClickListener(this);

        saveBtn = (Button) findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(this);


        spinner = (Spinner) findViewById(R.id.spinner_address_type);
        spinner.setOnItemSelectedListener(this);

        ethernetConfigLayout = (TableLayout) findViewById(R.id.ethernet_config);
        ethernetStaticConfigLayout = (TableLayout) findViewById(R.id.ethernet_config_static);

        ethIPAddressET = (IpAddressField) findViewById(R.id.eth_ip_address);
        ethGatewayET = (IpAddressField) findViewById(R.id.eth_gateway);
        ethNetmask = (IpAddressField) findViewById(R.id.eth_netmask);
        ethDNS1ET = (IpAddressField) findViewById(R.id.eth_dns1);
        ethDNS2ET = (IpAddressField) findViewById(R.id.eth_dns2);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
            this, R.array.net_address_type, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        // Only the local device touches the watchdog, and only when the maintenance preference
        // enables it; onDestroy reverses this under the same two conditions.
        if (device.isMe()) {
          if(IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE,
                        IpdoorMaintenance.IPDOOR_MAINTENANCE_WATCH_DOG_ENABLE)) {
            HardwareManager hwm = HardwareManager.getInstance();
            if(hwm!=null) {
              hwm.disableWatchdog();
              hwm.stopKickingWatchdog();
            }
          }
        }

        // The thread pool executor keeps the load from queuing behind other AsyncTasks on the
        // default serial executor.
        new GetNetworkConfigTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onBackPressed() {
        // With the system bar hidden, Back only re-applies low-profile mode and leaves the screen
        // open; Done or a successful Save then closes it.
        if(IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
            IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR)) {
            int ui;
            ui = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            getWindow().getDecorView().setSystemUiVisibility(ui);
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (device.isMe()) {
          if(IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE,
                        IpdoorMaintenance.IPDOOR_MAINTENANCE_WATCH_DOG_ENABLE)) {
            HardwareManager hwm = HardwareManager.getInstance();
            if(hwm!=null) {
              hwm.startKickingWatchdog();
              hwm.enableWatchdog();
            }
          }
        }
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
        // Selections made before the config has loaded are ignored, so the spinner's first
        // callback never touches a null config. Position 0 sets mode 1 (static) and position 1
        // sets mode 2 (DHCP).
        if(networkConfig!=null){
    	    if(parent==spinner) {
				if(pos == 0) networkConfig.addressMode = 1;
				else if(pos == 1) networkConfig.addressMode = 2;
                handleDHCPStatus();
    	    }
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onResume() {
        super.onResume();
        if(IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
            IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR)) {
            int ui;
            ui = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            getWindow().getDecorView().setSystemUiVisibility(ui);
        }
    }

    private void refreshUi() {
        this.ethIPAddressET.set(this.networkConfig.deviceAddress);
        this.ethGatewayET.set(this.networkConfig.gatewayAddress);
        // netmaskClass is held as bits and shown as text. SetNetworkConfigTask converts the text
        // back with netmaskStringToBits.
        this.ethNetmask.set(NetworkUtils.netmaskBitsToString(this.networkConfig.netmaskClass));
        this.ethDNS1ET.set(this.networkConfig.dns1Address);
        this.ethDNS2ET.set(this.networkConfig.dns2Address);
        handleDHCPStatus();
    }

    /** 1 = indirizzo statico, altrimenti DHCP */
    private void handleDHCPStatus() {
        // Setting the spinner here keeps it in step with a mode that was read from the config at
        // load time.
        if(this.networkConfig.addressMode == 1) {
            this.ethernetStaticConfigLayout.setVisibility(View.VISIBLE);
            spinner.setSelection(0);
        } else {
            this.ethernetStaticConfigLayout.setVisibility(View.GONE);
            spinner.setSelection(1);
        }
    }

  private class GetNetworkConfigTask extends DialogAsyncTask {
    public GetNetworkConfigTask(Activity activity) {
      super();
      this.activity = activity;
      status = 1;
      init(getString(R.string.wait), getString(R.string.wait), 0);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
      try {
        // The local device loads its config directly, while a remote one is read over the network
        // by address. A missing address or an IOException marks the task as failed.
        if (device.isMe()) {
          networkConfig = NetworkConfig.load();
        } else {
          if (device.address != null) {
            networkConfig = NetworkConfig.read(device.address);
          } else {
            status = 1;
          }
        }
      } catch (IOException e) {
        status = 1;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void arg0) {
      terminate();

      // On failure the whole Ethernet section is hidden and a warning names the device that did
      // not answer.
      if (status == 1) {
          ethernetConfigLayout.setVisibility(View.GONE);
          doWarning(device.userName + " " + getString(R.string.dont_answer));
      } else {
          refreshUi();
      }
    }
  }


  private class SetNetworkConfigTask extends DialogAsyncTask {

      SetNetworkConfigTask(Activity activity) {
          super();
          this.activity = activity;
          init(getString(R.string.wait), getString(R.string.configuration), 0);
      }

      protected Void doInBackground(Void... unused) {
          // Spinner position 0 means static, so all five fields are copied into the config.
          // Otherwise only the mode changes to DHCP and the stored addresses stay as they were.
          if (spinner.getSelectedItemPosition() == 0) {
              networkConfig.deviceAddress = ethIPAddressET.get();
              networkConfig.gatewayAddress = ethGatewayET.get();
              networkConfig.netmaskClass = NetworkUtils.netmaskStringToBits(ethNetmask.get());
              networkConfig.dns1Address = ethDNS1ET.get();
              networkConfig.dns2Address = ethDNS2ET.get();
              networkConfig.addressMode = 1;
          } else {
              networkConfig.addressMode = 2;
          }
          
          try {
            if (device.isMe()) {
              networkConfig.save();
            } else {
              if (device.address != null) {
            	  networkConfig.send(device.address);
            	  try {
            		  // Sleeping 5 s on the background thread keeps the wait dialog up that long
            		  // before onPostExecute closes the screen.
            		  Thread.sleep(5000);
            	  } catch (InterruptedException e) {
            		  e.printStackTrace();
            	  }
              } else {
                status = 1;
              }
            }
          } catch (IOException e) {
              e.printStackTrace();
            status = 1;
          }

          return null;
      }

      protected void onPostExecute(Void unused) {
          terminate();
          // A failed save warns and stays; a save ends with result 3, Done with result 4, which the
          // caller can tell apart.
          if (status == 1) {
              doWarning(device.userName + " " + getString(R.string.dont_answer));
          } else {
              setResult(3);
              finish();
          }
      }

  }
  

    public void onClick(View arg0) {
        // Done and Save are checked separately. Save does nothing until a config has loaded, so
        // nothing is sent after a failed load.
        if (arg0 == doneBtn) {
        	setResult(4);
            finish();
        }
        if (arg0 == saveBtn && networkConfig != null) {
            SetNetworkConfigTask task = new SetNetworkConfigTask(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

}
