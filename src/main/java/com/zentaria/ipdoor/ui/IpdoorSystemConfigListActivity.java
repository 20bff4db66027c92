/*
 * Lists the devices of an intercom system, keeps that list current through the shared
 * DeviceDiscoverer, and leads the user to per-device configuration, export, reset, network
 * diagnostics and system-wide settings. onResume calls refresh, whose worker thread reloads the
 * stored system config and starts discovery. Each device the discoverer reports goes through
 * updateDeviceList, which fetches the most up-to-date config on the calling thread and then, on
 * the UI thread through the Handler, merges devices and redraws the list. Every button routed to
 * onClick except refresh stops discovery first, and discoveryGeneration lets a pending reload see
 * that stop and not restart it. Device screens get the selected device and config through static
 * fields on Static, set just before startActivity, and long operations run as DialogAsyncTask
 * subclasses that refresh or open a device screen when done.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.ConfigImportExport;
import com.zentaria.ipdoor.services.DeviceDiscoverer;
import com.zentaria.ipdoor.utils.UiUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpdoorSystemConfigListActivity extends ListActivity implements View.OnClickListener, View.OnLongClickListener, IpdoorSystemConfigExportActivity {

	/**
	 * Reference to the activity, used inside runnables and nested tasks where this would name the
	 * inner object.
	 */
	IpdoorSystemConfigListActivity my;
	public static String CONFIG_UI_ORIENTATION = "config_ui_orientation";
	public static int CONFIG_UI_ORIENTATION_LANDSCAPE = 0;
	public static int CONFIG_UI_ORIENTATION_PORTRAIT = 1;
	static int CONFIG_UI_ORIENTATION_AUTO = 2;

	/**
	 * The adapter reads listDevices on every call, so replacing the list and calling
	 * notifyDataSetChanged is enough to redraw.
	 */
	SystemConfigAdapter adapter = null;
	private Handler handler;
	/**
	 * Replaced as a whole by mergeDevices on the UI thread, and also handed to the device screens
	 * and tasks; its selectedDevice is an index into this list.
	 */
	private DeviceDiscoverer.SystemDevices listDevices = null;
	/**
	 * Reloaded from the database by the refresh thread and after a reset, and replaced in
	 * updateDeviceList by the discoverer's most up-to-date copy.
	 */
	IpdoorSystemConfig ipdoorSystemConfig = null;
	/**
	 * Non-null only while registered with the discoverer; startDeviceDiscovery registers it once
	 * and stopDeviceDiscovery removes it and clears it.
	 */
	private DeviceDiscoverer.Listener discoverDevicesListener = null;

	Button refreshBtn = null;
	LinearLayout exportBtn = null;
	Button exitBtn = null;
	LinearLayout wizardBtn = null;
	Button addBtn = null;
	Button resetBtn = null;
	Button domainBtn = null;

	/**
	 * List position to open once the wizard task finishes, or -1 for none; tapping row 3 and
	 * choosing the wizard sets it to 3, the task then opens row 3 and puts it back to -1 instead
	 * of refreshing.
	 */
	int doDeviceConfigAfterExport = -1;
	/**
	 * True while the background reload thread runs, so repeated refresh calls do not start a
	 * second thread.
	 */
	boolean refreshInitializing = false;
	/**
	 * Counts the calls to stopDeviceDiscovery, so a background load that began before a stop does
	 * not start discovery again.
	 */
	private int discoveryGeneration = 0;

	/**
	 * Only wires the views and loads the stored config; discovery starts later, from onResume
	 * through refresh.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		my = this;

		handler = new Handler();

		setContentView(R.layout.system_config_list);
		adapter = new SystemConfigAdapter();
		setListAdapter(adapter);
		this.setTitle(getString(R.string.global_system_configuration));

		refreshBtn = (Button) findViewById(R.id.refresh_map);
		refreshBtn.setOnClickListener(this);
		refreshBtn.setOnLongClickListener(this);
		exportBtn = (LinearLayout) findViewById(R.id.export_config);
		exportBtn.setOnClickListener(this);
		exitBtn = (Button) findViewById(R.id.sys_cfg_exit);
		exitBtn.setOnClickListener(this);
		wizardBtn = (LinearLayout) findViewById(R.id.wizard_config);
		wizardBtn.setOnClickListener(this);
		addBtn = (Button) findViewById(R.id.new_external);
		addBtn.setOnClickListener(this);
		resetBtn = (Button) findViewById(R.id.reset_config);
		resetBtn.setOnClickListener(this);
		domainBtn = (Button) findViewById(R.id.domain);
		domainBtn.setOnClickListener(this);

		ipdoorSystemConfig = new IpdoorSystemConfig();
		ipdoorSystemConfig.getFromDB();
		// Starts empty so the adapter and click handler have a non-null list before the first
		// merge.
		listDevices = new DeviceDiscoverer.SystemDevices();

		// Captured because inside the anonymous listener this refers to the listener, not the
		// activity.
		final Activity hostActivity = this;
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// status 1: a device is not configured yet
				if (listDevices.anyDeviceHasStatus(1)) {
					// The first Runnable remembers the position and runs the wizard, so the device
					// screen opens only after the new devices are added; the second opens the
					// device screen at once.
					UiUtils.showYesNoDialog(IpdoorSystemConfigListActivity.this, IpdoorSystemConfigListActivity.this.getString(R.string.manual_config_warning),
												IpdoorSystemConfigListActivity.this.getString(R.string.initialize_auto), IpdoorSystemConfigListActivity.this.getString(R.string.initialize_manual),
												IpdoorSystemConfigListActivity.this.getResources().getDrawable(R.drawable.wizard), IpdoorSystemConfigListActivity.this.getResources().getDrawable(R.drawable.by_hand), null, 
												new Runnable() {
													@Override
													public void run() {
														doDeviceConfigAfterExport = position;
														// false is passed through to
														// ConfigImportExport.addNewDevices as
														// setDefaultConfiguration, unlike the wizard button,
														// which passes true.
														IpdoorSystemConfigListActivity.this.systemConfigWizard(false);
													}
												},
												new Runnable() {
													@Override
													public void run() {
														IpdoorSystemConfigListActivity.this.startDeviceConfig(hostActivity, position);
													}
												}
									);
				} else {
					IpdoorSystemConfigListActivity.this.startDeviceConfig(hostActivity, position);
				}
			}
		});

	}

	/**
	 * Picks the screen by sub-type and orientation: sub-types 5 and 6 get the Simple screens, all
	 * others the full ones, and portrait picks the Targa variant, otherwise Monitor; sub-type 5 in
	 * portrait opens DeviceConfigActivitySimpleTarga. The position must be a valid index into
	 * listDevices.
	 */
	void startDeviceConfig(Context context, int position) {
		// Set before publishing the list, because the device screens read the device to edit from
		// Static rather than from intent extras.
		listDevices.selectedDevice = position;
		Static.setSystemConfig(ipdoorSystemConfig);
		Static.listDevices = listDevices;
		Intent intent;
		int subType = listDevices.get(listDevices.selectedDevice).subType;
		if (subType == 5 || subType == 6) {
			if (Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)
				intent = new Intent(context, DeviceConfigActivitySimpleTarga.class);
			else
				intent = new Intent(context, DeviceConfigActivitySimpleMonitor.class);
		} else {
			if (Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)
				intent = new Intent(context, DeviceConfigActivityTarga.class);
			else
				intent = new Intent(context, DeviceConfigActivityMonitor.class);
		}
		startActivity(intent);
	}

	/**
	 * With the hide-system-bar preference set, Back only re-applies low-profile mode and the
	 * activity stays; otherwise it finishes.
	 */
	@Override
	public void onBackPressed() {
		int fullscreen = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR);
		if (fullscreen != 0)
		 	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		else
			finish();
	}

	/**
	 * Runs on first start and on each return from a device screen, so the config is reloaded and
	 * discovery restarted each time the list becomes visible.
	 */
	public void onResume() {
		super.onResume();
		int fullscreen = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR);
		if (fullscreen != 0)
		 	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		refresh();
	}

	/**
	 * Stops discovery and unregisters the listener so the shared discoverer no longer calls back
	 * into this destroyed activity.
	 */
	public void onDestroy() {
		super.onDestroy();
		stopDeviceDiscovery();
	}

	/**
	 * Disables the refresh button for 700 ms, then starts at most one worker thread that reloads
	 * the config from the database and restarts discovery.
	 */
	void refresh() {
		refreshBtn.setEnabled(false);
		handler.postDelayed(new Runnable() {
			public void run() {
				refreshBtn.setEnabled(true);
			}
		}, 700);
		if (!refreshInitializing) {
			refreshInitializing = true;
			// Snapshot of the stop count: with 4 captured, a tap on export calls
			// stopDeviceDiscovery, the count becomes 5, and the thread sees 4 != 5 and leaves
			// discovery stopped.
			final int generation = discoveryGeneration;
			new Thread(new Runnable() {
				public void run() {
					IpdoorSystemConfigListActivity.this.ipdoorSystemConfig.getFromDB();
					// Same lock as the synchronized stopDeviceDiscovery, so a stop cannot slip
					// between the generation check and the start.
					synchronized (IpdoorSystemConfigListActivity.this) {
						if (generation == IpdoorSystemConfigListActivity.this.discoveryGeneration)
							IpdoorSystemConfigListActivity.this.startDeviceDiscovery();
					}
					// Cleared even when the start was skipped, so the next refresh can run again.
					IpdoorSystemConfigListActivity.this.refreshInitializing = false;
				}
			}).start();
		}
	}
	
	/**
	 * Reloads the list and restarts discovery after an export.
	 */
	public void refreshAfterExport() {
		refresh();
	}

	/**
	 * Runs ConfigImportExport.resetSystemConfig behind a wait dialog, then shows a warning when
	 * the inherited status is 1, and reloads and refreshes.
	 */
	class ResetConfigTask extends DialogAsyncTask {
		ResetConfigTask(Activity hostActivity) {
			activity = hostActivity;
			init(IpdoorSystemConfigListActivity.this.getString(R.string.wait), IpdoorSystemConfigListActivity.this.getString(R.string.configuration_reset), 0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			ConfigImportExport.resetSystemConfig(ipdoorSystemConfig);
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			terminate();
			if (status == 1) {
				doWarning();
			}
			// Reloaded here on the UI thread because refresh's own reload is asynchronous and is
			// skipped while another reload is still running.
			ipdoorSystemConfig.getFromDB();
			refresh();
		}
	}

	/**
	 * Only the refresh button has a long-click action; returning true consumes the event so the
	 * plain click does not also fire.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (v == refreshBtn) {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.diagnostic_dialog);
			dialog.setCancelable(true);
			
			TextView text = (TextView) dialog.findViewById(R.id.diagnostic_text);
			// Shown before the task starts so the text posted by setText lands on a visible view.
			dialog.show();
    		DiagnosticTask task = new DiagnosticTask(this, dialog, text);
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			return true;
		}
		return false;
	}
	
	/**
	 * Checks name resolution and reachability first for a fixed server host and then for each
	 * other stored device, appending OK or KO to one growing string that replaces the dialog text
	 * after each step.
	 */
	class DiagnosticTask extends  DialogAsyncTask {
		Dialog dialog;
		TextView textView;
		
		DiagnosticTask(Activity hostActivity, Dialog dialog, TextView textView) {
			activity = hostActivity;
			this.dialog = dialog;
			this.textView = textView;
			init(IpdoorSystemConfigListActivity.this.getString(R.string.wait), IpdoorSystemConfigListActivity.this.getString(R.string.network_tests_running), 0);
		}
		
		/**
		 * doInBackground runs off the UI thread, so the TextView is updated through a Runnable
		 * posted to the activity's Handler.
		 */
		void setText(final String text) {
			IpdoorSystemConfigListActivity.this.handler.post(new Runnable() {
				public void run() {
					textView.setText(text);
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Reads the devices stored in the database, not the discovered listDevices.
			IpdoorDevices devices = new IpdoorDevices();
			devices.getFromDB(null);
			String text = activity.getResources().getString(R.string.ipdoor_server_host_name_resolution);
			text = text + " ";
			setText(text);
			
			try {
				InetAddress address = InetAddress.getByName("sip-relay.example");
				text += "OK\n";
				
				text += activity.getResources().getString(R.string.ipdoor_server_connectivity);
				text = text + " ";
				try {
					// Waits up to 5000 ms, so each reachability test can hold the task that long.
					if (address.isReachable(5000)) {
						text += "OK\n";
					} else {
						text += "KO\n";
					}
				} catch (IOException e) {
					text += "KO\n";
				}
				
			} catch (UnknownHostException e) {
				// A failed lookup skips the connectivity line for the server entirely.
				text += "KO\n";
			}
			setText(text);
			
			for (IpdoorDevice device: devices.devices) {
				// The device running this app and devices without an address are skipped.
				if (!device.isMe()) {
    				if (device.getAddress() != null) {
    					// address type 2: the address is a host name that needs resolving
    					if (device.addressType == 2) {
    						text += device.userName;
    						text = text + " ";
    						text += activity.getResources().getString(R.string.host_name_resolution);
    						text = text + " ";
    					}
						// Only host-name addresses print a resolution line, so for other types a
						// failed lookup adds no text at all.
						try {
							InetAddress address = InetAddress.getByName(device.getAddress());
	    					if (device.addressType == 2) { 
	    						text += "OK\n";
	    					}
	    					
	    					text += device.userName;
	    					text = text + " ";
	    					text += activity.getResources().getString(R.string.connectivity);
	    					text = text + " ";
	    					try {
	    						if (address.isReachable(5000)) {
	    							text += "OK\n";
	    						} else {
	    							text += "KO\n";
	    						}
	    					} catch (IOException e) {
	    						text += "KO\n";
	    					}
	    					
	    					
						} catch (UnknownHostException e) {
	    					if (device.addressType == 2) {
	    						text += "KO\n";
	    					}
						}
						setText(text);
    				}
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// Closes the wait dialog; the results dialog stays open for reading until the user
			// dismisses it.
			terminate();
			dialog.setCancelable(true);
		}
	
	}

	/**
	 * Every button except refresh stops discovery first, so tasks and device screens work on a
	 * listDevices that merges no longer replace; refresh starts discovery again.
	 */
	public void onClick(View v) {
		if (v != refreshBtn) {
			stopDeviceDiscovery();
		}
		if (v == refreshBtn) {
			refresh();
		} else if (v == exportBtn) {
			// The activity is passed as the callback target for the export's success and failure.
			IpdoorSystemConfigExportTask task = new IpdoorSystemConfigExportTask(getString(R.string.wait), getString(R.string.sending_configuration), ipdoorSystemConfig, listDevices, this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (v == exitBtn) {
			finish();
		} else if (v == wizardBtn) {
			// true makes the wizard apply a default configuration to the new devices.
			systemConfigWizard(true);
		} else if (v == addBtn) {
			ChooseDeviceTypeDialog();
		} else if (v == resetBtn) {
			final Activity hostActivity = this;
			// The reset task starts only from the Runnable passed as the last argument.
			UiUtils.showYesNoDialog(this, getString(R.string.delete_configuration_from_all_devices), 
										getString(R.string.delete), getString(R.string.annull), 
										getResources().getDrawable(R.drawable.trash), getResources().getDrawable(R.drawable.badge_delete), 
										null, new Runnable() {
											public void run() {
	    										ResetConfigTask task = new ResetConfigTask(hostActivity);
	    										task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											}
										});
		} else if (v == domainBtn) {
			// Not cancelable, so it closes only through one of its own buttons.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.domain_dialog);
			dialog.setCancelable(false);
			final Button domainUpdate = (Button) dialog.findViewById(R.id.domain_update);
			final Button systemUpdate = (Button) dialog.findViewById(R.id.system_update);
			final Button sipTcpUpdate = (Button) dialog.findViewById(R.id.sip_tcp_btn);
			final Button configurationLockedUpdate = (Button) dialog.findViewById(R.id.configuration_locked_btn);
			final ToggleButton sipTcpSwitch = (ToggleButton) dialog.findViewById(R.id.sip_tcp_switch);
			final ToggleButton confLock = (ToggleButton) dialog.findViewById(R.id.configuration_locked_switch);
			sipTcpSwitch.setChecked(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, IpdoorPreferences.PREFERENCE_USE_SIP_TCP) != 0);
			confLock.setChecked(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "config_locked") != 0);
			// With the configuration lock on, the system id field and its update button are
			// disabled.
			systemUpdate.setEnabled(!confLock.isChecked());
			Button btnAnnull = (Button) dialog.findViewById(R.id.domain_annull);
			final EditText domainText = (EditText) dialog.findViewById(R.id.domain_text);
			final EditText systemText = (EditText) dialog.findViewById(R.id.system_text);
			systemText.setEnabled(!confLock.isChecked());
			IpdoorConfig ic = IpdoorConfig.getInstance();
			if (ic != null) {
				domainText.setText(ic.domainName);
			}
			// The system id is stored as an integer and shown as its decimal text.
			systemText.setText(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id") + "");
			final Activity hostActivity = this;
			domainUpdate.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String tmp = domainText.getText().toString();
					// Keeps only letters, digits, dot, underscore and hyphen; "my home.net!"
					// becomes "myhome.net".
					tmp = tmp.replaceAll("[^A-Za-z0-9._-]","");
					domainText.setText(tmp);
					dialog.cancel();
					// Saved locally first, then UpdateDomainNameTask sends the same name to the
					// devices in listDevices.
					if (ipdoorSystemConfig != null) {
						ipdoorSystemConfig.setDomainName(domainText.getText().toString());
						ipdoorSystemConfig.saveToDB(); // this device's own copy is kept, as the others keep theirs
					}
					UpdateDomainNameTask task = new UpdateDomainNameTask(ipdoorSystemConfig, listDevices, hostActivity);
					task.setDomainName(domainText.getText().toString());
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				
			});
			systemUpdate.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String tmp = systemText.getText().toString();
					// Keeps digits only, so "12a3" becomes "123"; an empty result or a value past
					// the int range, such as "99999999999", fails to parse, restores the stored id
					// and leaves the dialog open.
					tmp = tmp.replaceAll("[^0-9]","");
					try {
						Integer.valueOf(tmp);
						systemText.setText(tmp);
					} catch (NumberFormatException e) {
						systemText.setText(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id") + "");
						return;
					}
					dialog.cancel();
					IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id", Integer.parseInt(systemText.getText().toString()));
					// After the id changes, the stored system_config_version is set to 0 before
					// the list is refreshed.
					IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_config_version", 0);
					refresh();
				}
				
			});
			configurationLockedUpdate.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
					
					UpdateConfigLockTask task = new UpdateConfigLockTask(ipdoorSystemConfig, listDevices, hostActivity);
					// The lock state is read from the toggle at the moment the update button is
					// pressed.
					task.setConfLocked(confLock.isChecked());
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				
			});
			sipTcpUpdate.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
					
					UpdateTransportProtocolTask task = new UpdateTransportProtocolTask(ipdoorSystemConfig, listDevices, hostActivity);
					task.setUseSipTCP(sipTcpSwitch.isChecked());
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				
			});
			btnAnnull.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
				
			});
			dialog.show();
		}
	}

	/**
	 * Runs on the UI thread: replaces listDevices with the discoverer's merged and sorted view,
	 * shows the wizard button while any device is unconfigured, and otherwise shows export only
	 * when some device is behind the current config version.
	 */
	private void mergeDevices() {
		listDevices = DeviceDiscoverer.getInstance().merge(this, ipdoorSystemConfig);
		listDevices.sortByType();
		exportBtn.setVisibility(View.GONE);
		if (listDevices.anyDeviceHasStatus(1)) {
			wizardBtn.setVisibility(View.VISIBLE);
		} else {
			wizardBtn.setVisibility(View.GONE);
			if (listDevices.anyDeviceIsNotUpToDate(ipdoorSystemConfig.version))
				exportBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Can be reached from a background task, so the toast is posted to the Handler; a non-null
	 * warning is added on a new line.
	 */
	public void exportConfigFailure(final String warning) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(my, getString(R.string.configuration_sending_failed_app_version) + (warning != null ? "\n" + warning : ""), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The config lookup runs on the listener's thread, while the list replacement and redraw are
	 * posted so the adapter only sees listDevices change on the UI thread.
	 */
	private void updateDeviceList() {
		ipdoorSystemConfig = DeviceDiscoverer.getInstance().getMostUpToDateSystemConfig(this, ipdoorSystemConfig);
		handler.post(new Runnable() {
			public void run() {
				mergeDevices();
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Registers the listener only once; later calls only ask the discoverer to refresh.
	 */
	private void startDeviceDiscovery() {
		if (discoverDevicesListener == null) {
			discoverDevicesListener = new DeviceDiscoverer.Listener() {
				public void onDeviceAdded() {
					updateDeviceList();
				}
			};
			DeviceDiscoverer.getInstance().addListener(discoverDevicesListener);
		}
		DeviceDiscoverer.getInstance().refresh();
	}

	/**
	 * Bumps the generation under the activity lock so a pending refresh thread sees the stop;
	 * clearing the listener lets the next start register a new one.
	 */
	private synchronized void stopDeviceDiscovery() {
		discoveryGeneration++;
		DeviceDiscoverer.getInstance().stop();
		DeviceDiscoverer.getInstance().removeListener(discoverDevicesListener);
		discoverDevicesListener = null;
	}

	/**
	 * Uses AsyncTask's default executor, unlike the other tasks here, which run on the thread
	 * pool.
	 */
	private void systemConfigWizard(boolean doADefaultConfig) { 
		new SystemConfigAddNewDevicesTask(ipdoorSystemConfig, listDevices, doADefaultConfig, this).execute();
	}

	/**
	 * Adds the new devices in the background, then either opens the remembered device screen or
	 * refreshes, and finally warns when status is 1.
	 */
	private class SystemConfigAddNewDevicesTask extends DialogAsyncTask {
		IpdoorSystemConfig ipdoorSystemConfig; 
		DeviceDiscoverer.SystemDevices systemDevices;
		boolean setDefaultConfiguration;

		SystemConfigAddNewDevicesTask(IpdoorSystemConfig ipdoorSystemConfig, DeviceDiscoverer.SystemDevices systemDevices, boolean setDefaultConfiguration, Activity hostActivity) {
			activity = hostActivity;
			init(hostActivity.getString(R.string.wait), hostActivity.getString(R.string.sending_configuration), 0);
			this.ipdoorSystemConfig = ipdoorSystemConfig;
			this.systemDevices = systemDevices;
			this.setDefaultConfiguration = setDefaultConfiguration;
		}

		@Override
		protected Void doInBackground(Void... params) {
			ConfigImportExport.addNewDevices(ipdoorSystemConfig, systemDevices, setDefaultConfiguration);
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			terminate();
			if (doDeviceConfigAfterExport >= 0) {
				// After opening, the position goes back to -1 so a later wizard run refreshes
				// instead.
				startDeviceConfig(my, doDeviceConfigAfterExport);
				doDeviceConfigAfterExport = -1;
			} else {
				refresh();
			}
			if (status == 1) {
				doWarning();
			}
		}
	}

	/**
	 * getItem and getItemId return placeholders; clicks are handled by position alone.
	 */
	class SystemConfigAdapter extends BaseAdapter {

		public SystemConfigAdapter() {
		}

		public int getCount() {
			return (listDevices == null ? 0 : listDevices.size());
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout listLayout;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Rows are recycled through convertView, so every view below is set or cleared in each
			// branch to avoid values left from another device.
			DeviceDiscoverer.SystemDevices.SystemDevice device = listDevices.get(position);
			if (convertView == null) {
				listLayout = (LinearLayout) inflater.inflate(R.layout.system_config_list_row, null);
			} else {
				listLayout = (LinearLayout) convertView;
			}

			TextView hostNameField = (TextView) listLayout.findViewById(R.id.config_host_name);
			String s = device.hostName;
			// The version suffix appears only when the software version is known; host door1,
			// version 2.3 and config version 17 give "door1  (2.3 17)".
			if (device.softwareVersion != null) {
				s += "  (" + device.softwareVersion;
				s += " " + device.systemConfigVersion + ")";
			}
			hostNameField.setText(s);
			TextView userNameField = (TextView) listLayout.findViewById(R.id.config_user_name);
			// A stored device with the same host name adds its display name after a hyphen.
			IpdoorDevice d = IpdoorDevices.getByHostname(device.hostName);
			userNameField.setText(device.userName + (d != null ? "-" + d.displayName : ""));
			TextView domainNameField = (TextView) listLayout.findViewById(R.id.config_domain_name);
			if (device.domainName == null || device.domainName.length() == 0) {
				domainNameField.setVisibility(View.GONE);
			} else {
				domainNameField.setVisibility(View.VISIBLE);
				domainNameField.setText(device.domainName);
			}
			TextView addressField = (TextView) listLayout.findViewById(R.id.config_address);
			if (device.address != null) {
				// Address mode 1 shows the first entry of the net_address_type array, any other
				// mode the second.
				addressField.setText(device.address + " "
						+ (device.addressMode == 1 ? "(" + getResources().getStringArray(R.array.net_address_type)[0] + ")"
								: "(" + getResources().getStringArray(R.array.net_address_type)[1] + ")"));
			} else {
				addressField.setText(null);
			}
			ImageView deviceField = (ImageView) listLayout.findViewById(R.id.device_icon);
			// Chosen by type, then sub-type; type 2 with sub-type 3 matches none of the specific
			// cases and gets the SIP phone icon.
			if (device.type == 2 && device.subType == 1) {
				deviceField.setImageDrawable(getResources().getDrawable(R.drawable.monitor));
			} else if (device.type == 2 && device.subType == 5) {
				deviceField.setImageDrawable(getResources().getDrawable(R.drawable.monitor_ios));
			} else if (device.type == 2 && device.subType == 6) {
				deviceField.setImageDrawable(getResources().getDrawable(R.drawable.monitor));
			} else if (device.type == 1) {
				deviceField.setImageDrawable(getResources().getDrawable(R.drawable.doorbell));
			} else if (device.type == 3) {
				deviceField.setImageDrawable(getResources().getDrawable(R.drawable.army_knife));
			} else if (device.type == 5) {
				deviceField.setImageDrawable(getResources().getDrawable(R.drawable.cam));
			} else {
				deviceField.setImageDrawable(getResources().getDrawable(R.drawable.sipphone));
			}

			ImageView statusField = (ImageView) listLayout.findViewById(R.id.device_status_icon);
			// Disconnected (2) and unconfigured (1) come first; otherwise only this system's own
			// devices show an up-to-date or outdated mark, and the rest show none.
			if (device.status == 2) {
				statusField.setImageDrawable(getResources().getDrawable(R.drawable.disconnected));
			} else if (device.status == 1) {
				statusField.setImageDrawable(getResources().getDrawable(R.drawable.not_configured));
			} else if (device.isIpdoorDevice() && !device.isForeignIpdoorDevice()) {
				if (device.isUpToDate(ipdoorSystemConfig.version)) {
					statusField.setImageDrawable(getResources().getDrawable(R.drawable.cfg_ok));
				} else {
					statusField.setImageDrawable(getResources().getDrawable(R.drawable.old_configured));
				}
			} else {
				statusField.setImageDrawable(null);
			}

			ImageView selectorField = (ImageView) listLayout.findViewById(R.id.device_selector_icon);
			if (device.isMe()) {
				selectorField.setImageDrawable(getResources().getDrawable(R.drawable.selector));
			} else {
				selectorField.setImageDrawable(null);
			}

			ImageView netIfField = (ImageView) listLayout.findViewById(R.id.if_status_icon);
			TextView linkSpeedText = (TextView) listLayout.findViewById(R.id.if_link_speed);
			// Hidden by default so a recycled wired or unknown row does not keep a link speed.
			linkSpeedText.setVisibility(View.GONE);
			// interface type -1: unknown, 0: wired, otherwise wifi
			if (device.networkInterfaceType == -1) {
				netIfField.setImageDrawable(null);
			} else if (device.networkInterfaceType == 0) {
				netIfField.setImageDrawable(getResources().getDrawable(R.drawable.ethernet));
			} else {
				linkSpeedText.setVisibility(View.VISIBLE);
				linkSpeedText.setText(device.wifiLinkSpeed + "");
				// Signal levels 0 to 5 map to their icons, and any other value shows level 0.
				switch (device.wifiRSSI) {
				case 0:
					netIfField.setImageDrawable(getResources().getDrawable(R.drawable.level0));
					break;
				case 1:
					netIfField.setImageDrawable(getResources().getDrawable(R.drawable.level1));
					break;
				case 2:
					netIfField.setImageDrawable(getResources().getDrawable(R.drawable.level2));
					break;
				case 3:
					netIfField.setImageDrawable(getResources().getDrawable(R.drawable.level3));
					break;
				case 4:
					netIfField.setImageDrawable(getResources().getDrawable(R.drawable.level4));
					break;
				case 5:
					netIfField.setImageDrawable(getResources().getDrawable(R.drawable.level5));
					break;
				default:
					netIfField.setImageDrawable(getResources().getDrawable(R.drawable.level0));
					break;
				}
			}
			
			// Applied after the plain name is set, so the green Master tag is appended through
			// HTML to the full name text.
			if (device != null && device.isMaster) {
				userNameField.setText(Html.fromHtml(userNameField.getText().toString() + " <font color='#009b00'>[Master]</font>"));
			}

			return listLayout;
		}

	}

	/**
	 * Each device-type button calls addDevice with a fixed type and sub-type and a host name of a
	 * prefix plus the current milliseconds, so taps at least 1 ms apart get distinct names.
	 */
	void ChooseDeviceTypeDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.device_type_dialog);
		dialog.setCancelable(true);
		Button targaBtn = (Button) dialog.findViewById(R.id.device_targa_btn);
		Button monitorBtn = (Button) dialog.findViewById(R.id.device_monitor_btn);
		Button monitorIosBtn = (Button) dialog.findViewById(R.id.device_monitor_ios_btn);
		Button monitorWithLocalProxyBtn = (Button) dialog.findViewById(R.id.device_monitor_with_local_proxy_btn);
		Button sipPhoneBtn = (Button) dialog.findViewById(R.id.device_sipphone_btn);
		Button exitBtn = (Button) dialog.findViewById(R.id.device_exit_btn);
		Button httpServerBtn = (Button) dialog.findViewById(R.id.device_http_server_btn);
		Button camBtn = (Button) dialog.findViewById(R.id.device_cam_btn);

		exitBtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}

		});
		targaBtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				addDevice(1, 0, "ForeignIpdoor" + "-" + System.currentTimeMillis());
			}

		});
		monitorBtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				addDevice(2, 1, "ForeignIpdoor" + "-" + System.currentTimeMillis());
			}

		});
		monitorIosBtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				addDevice(2, 5, "ForeignIpdoor" + "-" + System.currentTimeMillis());
			}

		});
		monitorWithLocalProxyBtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				addDevice(2, 6, "ForeignIpdoor" + "-" + System.currentTimeMillis());
			}

		});
		sipPhoneBtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				addDevice(2, 3, "SipPhone" + "-" + System.currentTimeMillis());
			}

		});
		httpServerBtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				addDevice(3, 4, "HTTPServer" + "-" + System.currentTimeMillis());
			}

		});
		camBtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				addDevice(5, 2, "Cam" + "-" + System.currentTimeMillis());
			}

		});
		dialog.show();
	}

    /**
     * Appends a new entry with fixed default fields, selects the last index as the device to edit,
     * and opens the same screen that startDeviceConfig would choose for that sub-type and
     * orientation.
     */
    void addDevice(int type, int subtype, final String hostname)
    {
    	listDevices.addDevice(type, subtype, 3, hostname, null, "", 2, -1, -1, -1, -1, null, true, -1, null, false);

		Static.setSystemConfig(ipdoorSystemConfig);
		Static.listDevices = listDevices;
		listDevices.selectedDevice = listDevices.size() - 1;
		Intent intent;
		if (subtype == 5 || subtype == 6) {
			if (Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)
				intent = new Intent(this, DeviceConfigActivitySimpleTarga.class);
			else
				intent = new Intent(this, DeviceConfigActivitySimpleMonitor.class);
		} else {
			if (Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)
				intent = new Intent(this, DeviceConfigActivityTarga.class);
			else
				intent = new Intent(this, DeviceConfigActivityMonitor.class);
		}
		startActivity(intent);
    }
}
