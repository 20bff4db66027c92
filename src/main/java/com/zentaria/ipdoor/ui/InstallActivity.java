/*
 * Builds the installation screen for this device's Ethernet addressing, along with maintenance
 * actions: auto install, restore from backup, data wipe, factory reset, the proxy app and
 * text-to-speech setup. Settings live in the shared IpdoorConfig held in ic. onResume copies them
 * into five IpAddressField views, and the spinner maps to ic.addressMode, where position 0 gives 1
 * (static fields) and position 1 gives 2 (fields hidden). Saving runs on a worker thread: save1
 * copies the screen into ic, then save2 stores and applies it and either reads back
 * system-property values or announces the static address. When the watchdog maintenance preference
 * is set, the watchdog is stopped in onCreate and restarted in onDestroy.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.services.Multicaster;
import com.zentaria.ipdoor.utils.NetworkUtils;
import com.zentaria.ipdoor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.linphone.IpdoorLauncherActivity;
import org.linphone.core.Log;

public class InstallActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	WifiManager wifiManager;
	Button autoInstallBtn, doneBtn, saveBtn, restoreConfigBtn, wipeBtn, factoryResetBtn, proxyBtn, ttsBtn;
	IpAddressField ethIPAddressET, ethGatewayET, ethNetmask, ethDNS1ET, ethDNS2ET;
	Spinner spinner;
	TableLayout ethernetConfigLayout, ethernetStaticConfigLayout;
	TableRow ttsRow, ethernetAddressTypeRow;
	Handler mHandler;
	/**
	 * Set in onCreate and read or written by every fill, save and restore path. wifiMode is 0 when
	 * Wi-Fi was disabled at save time and 1 otherwise.
	 */
	IpdoorConfig ic = null;
	
	/**
	 * Runs save1 then save2 behind a wait dialog, then closes the dialog and finishes the activity
	 * on the UI thread.
	 */
	private class SaveConfigTask extends DialogAsyncTask {
		SaveConfigTask(Activity a) {
			activity = a;
			init(getString(R.string.wait), getString(R.string.configuration), 0);
		}
		protected Void doInBackground(Void... params) {
			save1();
			save2();
			return null;
		}

		protected void onPostExecute(Void result) {
			terminate();
			finish();
		}
	};
	
	/**
	 * Same save sequence; onResume starts this one when an auto-address flag is set.
	 */
	private class SaveConfigAndFinishTask extends DialogAsyncTask {
		SaveConfigAndFinishTask(Activity a) {
			activity = a;
			init(getString(R.string.wait), getString(R.string.configuration), 0);
		}
		protected Void doInBackground(Void... params) {
			save1();
			save2();
			return null;
		}

		protected void onPostExecute(Void result) {
			terminate();
			finish();
		}
	};
	
	/**
	 * Reloads and reapplies the stored configuration behind a wait dialog, then finishes the
	 * activity.
	 */
	private class RestoreConfigTask extends DialogAsyncTask {
		RestoreConfigTask(Activity a) {
			activity = a;
			init(getString(R.string.wait), getString(R.string.configuration), 0);
		}
		protected Void doInBackground(Void... params) {
			restore();
			return null;
		}

		protected void onPostExecute(Void result) {
			terminate();
			finish();
		}
	};
	
	/**
	 * Unlike the save tasks, this leaves the activity open; if no speech instance is returned,
	 * nothing is initialized.
	 */
	class InitSpeechTask extends DialogAsyncTask {
		int status = 0;
		InitSpeechTask(Activity a) {
			activity = a;
			init(getString(R.string.wait), getString(R.string.initializing_text_to_speech), 0);
		}

		protected Void doInBackground(Void... params) {
			TargaActivity targa =TargaActivity.getInstance();
			IpdoorSpeech ipdoorSpeech = IpdoorSpeech.getInstance(targa);
			if(ipdoorSpeech != null)
				ipdoorSpeech.initialize( true);
			return null;
		}

		protected void onPostExecute(Void result) {
			terminate();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the UI thread so that save2, running on a worker thread, can post field
		// updates back to it.
		mHandler = new Handler();
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		setContentView(R.layout.install_activity);
		autoInstallBtn = (Button)findViewById(R.id.auto_install_btn);
		autoInstallBtn.setOnClickListener(this);
		doneBtn = (Button)findViewById(R.id.done_btn);
		doneBtn.setOnClickListener(this);
		saveBtn = (Button)findViewById(R.id.save_btn);
		saveBtn.setOnClickListener(this);
		spinner = (Spinner) findViewById(R.id.spinner_address_type);
		spinner.setOnItemSelectedListener(this);
		ethernetConfigLayout = (TableLayout)findViewById(R.id.ethernet_config);
		if(Static.isIpdoorMobileMonitor())
			ethernetConfigLayout.setVisibility(View.GONE);
		ethernetStaticConfigLayout = (TableLayout)findViewById(R.id.ethernet_config_static);
		ethIPAddressET = (IpAddressField) findViewById(R.id.eth_ip_address);
		ethGatewayET = (IpAddressField) findViewById(R.id.eth_gateway);
		ethNetmask = (IpAddressField) findViewById(R.id.eth_netmask);
		ethDNS1ET = (IpAddressField) findViewById(R.id.eth_dns1);
		ethDNS2ET = (IpAddressField) findViewById(R.id.eth_dns2);
		ttsRow = (TableRow)findViewById(R.id.tts_row);
		ethernetAddressTypeRow = (TableRow)findViewById(R.id.ethernet_address_type);
		restoreConfigBtn = (Button)findViewById(R.id.restore_previuosly_saved_config_btn);
		restoreConfigBtn.setOnClickListener(this);
		wipeBtn = (Button)findViewById(R.id.wipe_ipdoor_btn);
		wipeBtn.setOnClickListener(this);
		factoryResetBtn = (Button)findViewById(R.id.factory_reset_btn);
		factoryResetBtn.setOnClickListener(this);
		if(Static.isMonitorHera() == false) {
			factoryResetBtn.setVisibility(View.GONE);
		}

		proxyBtn = (Button)findViewById(R.id.proxy_btn);
		// The proxy button gets a click listener only when that package is installed; otherwise it
		// is hidden and unwired.
		if(Utils.isPackageInstalled(this, "com.ipdoor.proxy") ) {
			proxyBtn.setVisibility(View.VISIBLE);
			proxyBtn.setOnClickListener(this);
		} else {
			proxyBtn.setVisibility(View.GONE);
		}
		
		if(Static.isIpdoorMobileMonitor())
			autoInstallBtn.setVisibility(View.GONE);
		
		ttsBtn = (Button)findViewById(R.id.tts_btn);
		ttsBtn.setOnClickListener(this);
		
		// Only applType 0 makes the row visible; otherwise the layout's own visibility is kept.
		if(Static.applType == 0)
			ttsRow.setVisibility(View.VISIBLE);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.net_address_type, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		ic = IpdoorConfig.getInstance();

		int watchDog = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorMaintenance.IPDOOR_MAINTENANCE_WATCH_DOG_ENABLE );

		// While this screen is open, the watchdog is disabled and no longer kicked; onDestroy
		// undoes this in the reverse order.
		if(watchDog != 0)
		{
			HardwareManager hwMgr = HardwareManager.getInstance();
			if(hwMgr != null)
			{
					hwMgr.disableWatchdog();
					hwMgr.stopKickingWatchdog();
			}
		}
		// The restore option is offered only when a backup can be imported.
		if(!ImportDatabaseBackupTask.canImportDatabase())
			restoreConfigBtn.setVisibility(View.GONE);
		
		// With the factoryReset flag set, auto install starts straight away, without waiting for a
		// tap.
		if(IpdoorConfig.getInstance().factoryReset == true)
			doAutoInstall();
	}

	@Override
	public void onBackPressed() {
		int enabled = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR ); 
		// When system bars are hidden, Back only reapplies low profile and does not leave; Done or
		// a save task then closes the screen.
		if(enabled != 0) 
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		else
		{
			finish();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		int reboot = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorMaintenance.IPDOOR_MAINTENANCE_WATCH_DOG_ENABLE );
		if(reboot != 0)
		{
			HardwareManager hwMgr = HardwareManager.getInstance();
			if(hwMgr != null)
			{
					hwMgr.startKickingWatchdog();
					hwMgr.enableWatchdog();
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Positions other than 0 or 1 leave addressMode as it was; the layout is refreshed either
		// way.
		if(parent == spinner)
		{
			if(pos == 0)
				ic.addressMode = 1;
			else if(pos == 1)
				ic.addressMode = 2;
			handleDHCPStatus();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	
	public static String intToIp(int i) {
	       return ( i >> 24 & 0xFF) +
	               "." + (i >> 16 & 0xFF) + "." +
	               (i >> 8 & 0xFF) + "." +
	               (i & 0xFF);
	}

	@Override
	public void onResume() {
		super.onResume();
		int enabled = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR ); 
		if(enabled != 0)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}

		// Runs on every resume, so edits that were never saved are replaced by the values held in
		// ic.
		ethIPAddressET.set(ic.addressEth);
		ethGatewayET.set(ic.defaultGateway);		
		ethNetmask.set(NetworkUtils.netmaskBitsToString(ic.addressEthClass));		
		ethDNS1ET.set(ic.dns1);
		ethDNS2ET.set(ic.dns2);
		
		handleDHCPStatus();
		
		// Each set flag starts its own save-and-finish task.
		if(Static.autoAddressDoneFromRemote) {
			SaveConfigAndFinishTask task = new SaveConfigAndFinishTask(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		if(Static.autoAddressDoneLocally) {
			SaveConfigAndFinishTask task = new SaveConfigAndFinishTask(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	void handleDHCPStatus() {
		// Static mode shows the static fields only when Wi-Fi is not enabled, otherwise leaving
		// their visibility as it is; any other mode hides them. The spinner is set to match in
		// both cases.
		if(ic.addressMode == 1) {
			if(wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
				ethernetStaticConfigLayout.setVisibility(View.VISIBLE);
			spinner.setSelection(0);
		}
		else {
			ethernetStaticConfigLayout.setVisibility(View.GONE);
			spinner.setSelection(1);
		}
	}

	void save1() {
		// Runs on a worker thread. Only the exact DISABLED state takes the Ethernet fields;
		// enabling, enabled or unknown states set wifiMode 1 and leave the addresses alone. A
		// blank or invalid field arrives here as null.
		int wifiState = wifiManager.getWifiState();
		if(wifiState == WifiManager.WIFI_STATE_DISABLED) {
			ic.wifiMode = 0;
			if(spinner.getSelectedItemPosition() == 0) {
				ic.addressEth = ethIPAddressET.get();
				ic.defaultGateway = ethGatewayET.get();
				ic.addressEthClass = NetworkUtils.netmaskStringToBits(ethNetmask.get());
				ic.dns1 = ethDNS1ET.get();
				ic.dns2 = ethDNS2ET.get();
				ic.addressMode = 1;
			}
			else
				ic.addressMode = 2;
		}
		else {
			ic.wifiMode = 1;
		}
	}

	void save2() {
		// The network change is bracketed by the hardware notifications so both run even when ic
		// changes nothing. The config is saved and applied first; only then are values read back
		// or announced.
		HardwareManager hwMgr = HardwareManager.getInstance();
		
		if(hwMgr != null)
			hwMgr.notifyBeforeNetworkDisconnection();

		ic.saveToDB();
		ic.configure(true);
		
		if(ic.wifiMode == 0 &&
			ic.addressMode == 2 ) {
			// These values are read after configure(true) has applied the settings. The DNS and
			// domain property keys differ on A33 hardware.
			ic.defaultGateway = IpdoorConfig.getProp("dhcp.eth0.gateway", "");
			ic.addressEth = IpdoorConfig.getProp("dhcp.eth0.ipaddress", ""); 
			ic.dns1 = (Static.isA33() == true) ? 
						IpdoorConfig.getProp("dhcp.eth0.dns1", "") :
						IpdoorConfig.getProp("net.dns1", "");
			ic.dns2 = (Static.isA33() == true) ? 
						IpdoorConfig.getProp("dhcp.eth0.dns2", "") : 
						IpdoorConfig.getProp("net.dns2", "");
			ic.domainName = (Static.isA33() == true) ? 
					IpdoorConfig.getProp("dhcp.eth0.domain", "") :
					IpdoorConfig.getProp("dhcp.eth0.domain_name", "");
			String actualNetmask = IpdoorConfig.getProp("dhcp.eth0.mask", "");
			if(actualNetmask != null && !actualNetmask.equals(""))
				ic.addressEthClass = NetworkUtils.netmaskStringToBits(actualNetmask);
			else
				ic.addressEthClass = 24; // setting default netmask class
			// Saved a second time so the values read back are persisted too.
			ic.saveToDB();
			// Posted because this runs on the worker thread, and views must be changed on the UI
			// thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ethIPAddressET.set(ic.addressEth);
					ethGatewayET.set(ic.defaultGateway);		
					ethDNS1ET.set(ic.dns1);
					ethDNS2ET.set(ic.dns2);
				}
			});
		}
		if(ic.wifiMode == 0 &&
			ic.addressMode == 1 ) {
			// The static address is multicast under this device's host and user names. Its own
			// contact row is then updated to that IP with address type 1, and the log records how
			// many rows matched.
			IpdoorDevice myself = IpdoorDevices.getMySelf(this);
			if(myself != null) {
				Multicaster.MulticastNotifier notifier =
					Multicaster.createNotifier(9,
							ic.addressEth,
							myself.hostName,
							myself.userName,
							10, 500);
				if(notifier != null)
					notifier.start();			
				ContentValues cv = new ContentValues();
				cv.put("contact_ip_addr", ic.addressEth);
				cv.put("contact_address_type", Integer.valueOf(1));

				String where = "contact_host_name=? AND contact_user_name=?";
				// String.valueOf turns a null name into the text "null" rather than passing null.
				String[] whereArgs = new String[] { String.valueOf(myself.hostName), String.valueOf(myself.userName) };
				int n = Static.dataBase.update("contact", cv, where, whereArgs);
				Log.i("Ipdoor", "Updating my address " + n + " rows");
			}
		}

			
		if(hwMgr != null)
			hwMgr.notifyAfterNetworkConnection();
	}

	void restore() {
		// Discards in-memory changes by reloading ic from the database before reapplying it.
		ic.initFromDB();
		ic.configure(true);
	}
	
	void doAutoInstall() {
		// Auto install always forces wifiMode 0 and addressMode 1 before applying. It then opens
		// the portrait or landscape variant, leaving this screen beneath it.
		ic.wifiMode = 0;
		ic.addressMode = 1;
		ic.configure(true);
		
		Class<?> cls;
		if(Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)
			cls = AutoInstallActivityTarga.class;
		else
			cls = AutoInstallActivityMonitor.class;

		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		// The checks are independent, but a view matches at most one button.
		if(v == autoInstallBtn) {
			doAutoInstall();
		}

		if(v == doneBtn) {
			finish();
		}
		
		if(v == saveBtn) {
			SaveConfigTask task = new SaveConfigTask(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		if(v == ttsBtn) {
			InitSpeechTask task = new InitSpeechTask(this);
			// Uses the default executor, whereas the save tasks run on the thread pool.
			task.execute();
		}
		
		if(v == restoreConfigBtn) {
			// The backup date is shown in the confirmation text as day/month/year and 24-hour
			// time.
			String backupDate = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(ImportDatabaseBackupTask.getBackupDate());
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.restore_previuosly_saved_config_text, backupDate))
			.setTitle(getString(R.string.warning))
			.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						// This flag file is all that separates restore from wipe, which sends the
						// same broadcast. A failure to create it is printed, and no
						// broadcast is sent.
						new File(IpdoorLauncherActivity.NEED_TO_RESTORE_DATABASE_FLAG_PATH).createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						dialog.dismiss();
						return;
					}
					Intent i = new Intent("com.zentaria.ipdoor.FACTORY_RESET");
					sendBroadcast(i);
					dialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.annull), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		if(v == wipeBtn) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.data_wipe_text))
			.setTitle(getString(R.string.warning))
			.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent i = new Intent("com.zentaria.ipdoor.FACTORY_RESET");
					sendBroadcast(i);
					dialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.annull), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		if(v == factoryResetBtn) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.factory_reset_text))
			.setTitle(getString(R.string.warning))
			.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Kicking is stopped and started again before the master-clear broadcast is
					// run as a shell command.
					if(HardwareManager.getInstance() != null)
					{
						HardwareManager.getInstance().stopKickingWatchdog();
						HardwareManager.getInstance().startKickingWatchdog();
					}
					ArrayList<String> cmds = new ArrayList<String>();
					cmds.add("am broadcast -a android.intent.action.MASTER_CLEAR");
					IpdoorConfig.execSystemProc(cmds); 
					dialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.annull), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		if(v == proxyBtn) {
			// Launches the proxy app by explicit component, so it works without an intent filter.
			ComponentName cn = new ComponentName("com.ipdoor.proxy", "com.ipdoor.proxy.IpDoorProxyActivity");
			Intent intent = new Intent();
			intent.setComponent(cn);
			startActivity(intent);
		}
	}

}
