/*
 * First-run network setup screen for the device. On create, unless an auto-address outcome is
 * already flagged, it builds the form and may start a background thread that later restores a
 * saved database backup. It then runs ConfigureNetworkTask, which applies DHCP settings, saves
 * what DHCP returned and snapshots it into actualConfig. The Done button validates the name and
 * any static fields and saves ic. If ic now differs from the snapshot, SetNewConfigTask reapplies
 * the network; otherwise the flow goes straight to the auto-install activity picked by
 * orientation. The watchdog is switched off after autoconfiguration and back on in onDestroy.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.utils.NetworkUtils;

import java.text.SimpleDateFormat;

public class WizardActivity extends Activity implements View.OnClickListener
{
	/**
	 * Shared config instance, written by onClick and by both tasks; its fields are what gets saved
	 * to the database and applied to the network.
	 */
	IpdoorConfig ic;
	/**
	 * Snapshot of ic taken when ConfigureNetworkTask finishes; onClick compares ic against it to
	 * decide whether the network must be reconfigured.
	 */
	IpdoorActualConfig actualConfig;

	LinearLayout staticIpLine;
	LinearLayout staticNetmaskLine;
	LinearLayout staticGatewayLine;
	LinearLayout staticDnsLine;
	RadioButton staticRadio;
	RadioButton dhcpRadio;
	Button doneBtn;
	TextView restorePreviuslySavedConfigLink;
	EditText defaultDisplayName;
	Handler mHandler;
	/**
	 * Stays null when a backup cannot be imported; otherwise it is interrupted by Done and by
	 * onDestroy to cancel the automatic restore.
	 */
	DelayedSavedConfigRestoreTask delayedSavedConfigRestoreTask;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if(Static.autoAddressDoneFromRemote || Static.autoAddressAbort ||Static.autoAddressDoneLocally)
		{
			//In case of autoaddress activity is restarted several time, to prevent it show again wizard activity simply cancel opening it
			finish();
			// Returning matters: without it the layout, listeners, restore thread and network task
			// below would still be set up on an activity that is finishing.
			return;
		}
		
		setContentView(R.layout.wizard_activity);
		
		staticIpLine = (LinearLayout) findViewById(R.id.static_ip_line);
		staticNetmaskLine = (LinearLayout) findViewById(R.id.static_ip_netmask_line);
		staticGatewayLine = (LinearLayout) findViewById(R.id.static_ip_gateway_line);
		staticDnsLine = (LinearLayout) findViewById(R.id.static_ip_dns_line);
		dhcpRadio = (RadioButton) findViewById(R.id.radio_dinamic);
		staticRadio = (RadioButton) findViewById(R.id.radio_static);
		doneBtn = (Button)findViewById(R.id.wizard_done);
		restorePreviuslySavedConfigLink = (TextView)findViewById(R.id.restore_previuosly_saved_config_link);
		defaultDisplayName = (EditText)findViewById(R.id.default_display_name);
		
		dhcpRadio.setOnClickListener(this);
		staticRadio.setOnClickListener(this);
		doneBtn.setOnClickListener(this);
		restorePreviuslySavedConfigLink.setOnClickListener(this);
		
		SpannableString content = new SpannableString(getString(R.string.restore_previuosly_saved_config));
		// The span only gives the text link styling; the click is handled through the
		// OnClickListener registered above.
		content.setSpan(new URLSpan("#"), 0, content.length(), 0);
		restorePreviuslySavedConfigLink.setText(content);
		restorePreviuslySavedConfigLink.setTextSize(18);
		/*set Invisible restore previously saved configuration if not supported*/
		if(ImportDatabaseBackupTask.canImportDatabase() == true)
		{
			// The thread sleeps, then imports the backup on its own unless Done or onDestroy
			// interrupts it first.
			delayedSavedConfigRestoreTask = new DelayedSavedConfigRestoreTask();
			delayedSavedConfigRestoreTask.start();
		}
		else
			restorePreviuslySavedConfigLink.setVisibility(View.GONE);

		ic = IpdoorConfig.getInstance();
		mHandler = new Handler();
		// actualConfig stays unset until this task's onPostExecute runs.
		new ConfigureNetworkTask(this).execute();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The flags are checked again on each resume, so the wizard closes if any auto-address
		// outcome was flagged while it was paused.
		if(Static.autoAddressDoneFromRemote || Static.autoAddressAbort ||Static.autoAddressDoneLocally)
		finish();
		else if(IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR))
			 	 getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Interrupting here stops a pending automatic restore from firing after the screen is
		// gone.
		if(delayedSavedConfigRestoreTask != null)
			delayedSavedConfigRestoreTask.interrupt();
		//Enabling watchdog
		if(IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorMaintenance.IPDOOR_MAINTENANCE_WATCH_DOG_ENABLE))
		{
			// Kicking is started before the watchdog is enabled, the reverse of the order
			// ConfigureNetworkTask uses when turning it off.
			HardwareManager hardwareManager = HardwareManager.getInstance();
			
			if(hardwareManager != null)
			{
				hardwareManager.startKickingWatchdog();
				hardwareManager.enableWatchdog();
			}
		}
	}
	
	/**
	 * Portrait orientation goes to AutoInstallActivityTarga, any other to
	 * AutoInstallActivityMonitor; this activity is not finished here.
	 */
	private void doAutoInstall()
	{
		Class<?> clazz;
		
		if(Static.getIpdoorConfigOrientation() == Static.IPDOOR_PORTRAIT)
			clazz = AutoInstallActivityTarga.class;
		else
			clazz = AutoInstallActivityMonitor.class;
		
		Intent i = new Intent(this, clazz);
		startActivity(i);
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v == doneBtn)
		{
			/*set INTERRUPTED delayedSavedConfigRestoreTask scheduled if it is not null*/
			if(delayedSavedConfigRestoreTask != null)
				delayedSavedConfigRestoreTask.interrupt();

			// An empty name shows a toast and saves nothing; a name made only of spaces is not
			// empty and passes.
			if(defaultDisplayName.getText().toString().equals(""))
			{
				Log.e("Ipdoor", "Error, defaultDisplayName is empty!");
				Toast.makeText(this, "Inserire un nome al dispositivo", Toast.LENGTH_LONG).show();
			}
			else
			{
				// The name is stored before the static fields are checked, so it stays saved even
				// if that check then fails.
				IpdoorPreferences.Pref.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_OTHERS, "my_default_display_name", defaultDisplayName.getText().toString());
			
				if(dhcpRadio.isChecked())
				{			
					// Same DHCP codes the autoconfiguration uses (wifiMode 0, addressMode 2). If
					// neither radio is checked, ic keeps the values left by ConfigureNetworkTask.
					ic.wifiMode = 0;
					ic.addressMode = 2;
				}
				else if(staticRadio.isChecked())
				{
					String ip1 = ((EditText)findViewById(R.id.ip1)).getText().toString();
					String ip2 = ((EditText)findViewById(R.id.ip2)).getText().toString();
					String ip3 = ((EditText)findViewById(R.id.ip3)).getText().toString();
					String ip4 = ((EditText)findViewById(R.id.ip4)).getText().toString();
					String netm1 = ((EditText)findViewById(R.id.netm1)).getText().toString();
					String netm2 = ((EditText)findViewById(R.id.netm2)).getText().toString();
					String netm3 = ((EditText)findViewById(R.id.netm3)).getText().toString();
					String netm4 = ((EditText)findViewById(R.id.netm4)).getText().toString();
					String gate1 = ((EditText)findViewById(R.id.gate1)).getText().toString();
					String gate2 = ((EditText)findViewById(R.id.gate2)).getText().toString();
					String gate3 = ((EditText)findViewById(R.id.gate3)).getText().toString();
					String gate4 = ((EditText)findViewById(R.id.gate4)).getText().toString();
					String dns1 = ((EditText)findViewById(R.id.dns1)).getText().toString();
					String dns2 = ((EditText)findViewById(R.id.dns2)).getText().toString();
					String dns3 = ((EditText)findViewById(R.id.dns3)).getText().toString();
					String dns4 = ((EditText)findViewById(R.id.dns4)).getText().toString();
					
					String ipAddress;
					String netmask;
					String gateway;
					String dns;

					// Each of the sixteen octet fields must be non-empty; their contents are not
					// parsed or range-checked here.
					if(ip1.equals("") || ip2.equals("") || ip3.equals("") || ip4.equals("") || netm1.equals("") || netm2.equals("") || netm3.equals("") || netm4.equals("") 
							 || gate1.equals("") || gate2.equals("") || gate3.equals("") || gate4.equals("") || dns1.equals("") || dns2.equals("") || dns3.equals("") || dns4.equals(""))
					{
						Log.e("Ipdoor", "Error, a field is empty!");
						Toast.makeText(this, "Riempire tutti i campi relativi agli ip", Toast.LENGTH_LONG).show();
						return; // cancel saveToDB
					}
					else
					{
						ipAddress = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
						netmask = netm1 + "." + netm2 + "." + netm3 + "." + netm4;
						gateway = gate1 + "." + gate2 + "." + gate3 + "." + gate4;
						dns = dns1 + "." + dns2 + "." + dns3 + "." + dns4;

						ic.wifiMode = 0;
						// addressMode 1 marks static addressing. The netmask is stored as the
						// value netmaskStringToBits returns, which the pre-fill switch below reads
						// back as a prefix length such as 24.
						ic.addressMode = 1;						
						ic.defaultGateway = gateway;
						ic.addressEth = ipAddress;
						ic.dns1 = dns;
						ic.addressEthClass = NetworkUtils.netmaskStringToBits(netmask);
					}
				}
	
				
				// ic is saved first and then compared with the autoconfig snapshot, so the network
				// is reconfigured only when something changed.
				ic.saveToDB();
				if(!actualConfig.isEqual(ic))
					new SetNewConfigTask(this).execute();
				else
					doAutoInstall();
			}
		}
		else if(v == dhcpRadio)
		{
			// Hiding the static rows leaves their text in place; the DHCP branch of Done ignores
			// it.
			if(dhcpRadio.isChecked())
			{
				staticIpLine.setVisibility(View.GONE);
				staticNetmaskLine.setVisibility(View.GONE);
				staticGatewayLine.setVisibility(View.GONE);
				staticDnsLine.setVisibility(View.GONE);
			}
		}
		else if(v == staticRadio)
		{
			if(staticRadio.isChecked())
			{
				staticIpLine.setVisibility(View.VISIBLE);
				staticNetmaskLine.setVisibility(View.VISIBLE);
				staticGatewayLine.setVisibility(View.VISIBLE);
				staticDnsLine.setVisibility(View.VISIBLE);

				// The dot is escaped because split takes a regex. Fields are pre-filled only when
				// the stored string has exactly four parts; otherwise they keep whatever text they
				// had.
				String[] ips = ic.addressEth.split("\\.");
				if(ips.length == 4)
				{
					((EditText)findViewById(R.id.ip1)).setText(ips[0]);
					((EditText)findViewById(R.id.ip2)).setText(ips[1]);
					((EditText)findViewById(R.id.ip3)).setText(ips[2]);
					((EditText)findViewById(R.id.ip4)).setText(ips[3]);
				}

				switch(ic.addressEthClass)
				{
					case 8:
						((EditText)findViewById(R.id.netm1)).setText("255");
						((EditText)findViewById(R.id.netm2)).setText("0");
						((EditText)findViewById(R.id.netm3)).setText("0");
						((EditText)findViewById(R.id.netm4)).setText("0");
						break;
	
					case 16:
						((EditText)findViewById(R.id.netm1)).setText("255");
						((EditText)findViewById(R.id.netm2)).setText("255");
						((EditText)findViewById(R.id.netm3)).setText("0");
						((EditText)findViewById(R.id.netm4)).setText("0");
						break;
	
					case 24:
						((EditText)findViewById(R.id.netm1)).setText("255");
						((EditText)findViewById(R.id.netm2)).setText("255");
						((EditText)findViewById(R.id.netm3)).setText("255");
						((EditText)findViewById(R.id.netm4)).setText("0");
						break;
					
					default:
						((EditText)findViewById(R.id.netm1)).setText("255");
						((EditText)findViewById(R.id.netm2)).setText("255");
						((EditText)findViewById(R.id.netm3)).setText("255");
						((EditText)findViewById(R.id.netm4)).setText("0");				
						break;
				}
	
				// Gateway and DNS are pre-filled under the same four-part rule as the address.
				String[] gateways = ic.defaultGateway.split("\\.");
				if(gateways.length == 4)
				{
					((EditText)findViewById(R.id.gate1)).setText(gateways[0]);
					((EditText)findViewById(R.id.gate2)).setText(gateways[1]);
					((EditText)findViewById(R.id.gate3)).setText(gateways[2]);
					((EditText)findViewById(R.id.gate4)).setText(gateways[3]);
				}

	
				String[] dnss = ic.dns1.split("\\.");
				if(dnss.length == 4)
				{
					((EditText)findViewById(R.id.dns1)).setText(dnss[0]);
					((EditText)findViewById(R.id.dns2)).setText(dnss[1]);
					((EditText)findViewById(R.id.dns3)).setText(dnss[2]);
					((EditText)findViewById(R.id.dns4)).setText(dnss[3]);
				}
			}
		}
		else if(v == restorePreviuslySavedConfigLink)
		{
			// A confirmation dialog shows the backup's date before importing. On confirm, the
			// import runs on the thread-pool executor, so it is not queued behind other
			// AsyncTasks.
			String formattedDate = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(ImportDatabaseBackupTask.getBackupDate());
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.restore_previuosly_saved_config_text, formattedDate)).setTitle(getString(R.string.warning))
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							ImportDatabaseBackupTask importDatabaseBackupTask = new ImportDatabaseBackupTask(WizardActivity.this);
							importDatabaseBackupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							dialog.dismiss();
						}
					})
					.setNegativeButton(getString(R.string.annull), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.dismiss();
						}
					});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
		
	@Override
	public void onBackPressed()
	{
		// super is not called, so back never leaves the wizard; it only reapplies the low-profile
		// system bar when that preference is set.
		if(IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR))
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
	
	/**
	 * Holds copies of ic's network fields, because ic is a shared mutable instance that onClick
	 * overwrites. isEqual compares field by field; dns2 is not part of the comparison.
	 */
	private class IpdoorActualConfig
	{
		int wifiMode;
		int addressMode;
		String defaultGateway;
		String addressEth;
		String dns1;
		String domainName;
		int addressEthClass;
		
		public IpdoorActualConfig(IpdoorConfig ic)
		{
			this.wifiMode = ic.wifiMode;
			this.addressMode = ic.addressMode;
			this.defaultGateway = ic.defaultGateway;
			this.addressEth = ic.addressEth;
			this.dns1 = ic.dns1;
			this.domainName = ic.domainName;
			this.addressEthClass = ic.addressEthClass;
		}
		
		public boolean isEqual(IpdoorConfig ic)
		{
			return (wifiMode == ic.wifiMode && addressMode == ic.addressMode && defaultGateway.equals(ic.defaultGateway) && addressEth.equals(ic.addressEth)
					&& dns1.equals(ic.dns1) && domainName.equals(ic.domainName) && addressEthClass == ic.addressEthClass);
		}
	}
	
	/**
	 * Autoconfigures the network in DHCP mode behind a spinner dialog, records the resulting
	 * values in ic and the database, and warns when DHCP returned nothing usable.
	 */
	private class ConfigureNetworkTask extends DialogAsyncTask
	{
		public ConfigureNetworkTask(Activity activity) 
		{
			this.activity = activity;
			init(getString(R.string.wait), getString(R.string.system_not_configured), ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected Void doInBackground(Void... p) 
		{
			try {
				// Waits 5 seconds before configuring; an interruption is only logged and
				// configuration still goes ahead.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			//Autoconfiguration actually ALWAYS use DHCP mode!
			
			ic.wifiMode = 0;
			ic.addressMode = 2;
			
			// After applying the settings, the addresses DHCP actually assigned are read back from
			// system properties.
			ic.configure(true);

			/* For autoconfig we only need gateway, eth address and dns so no problem */
			if(ic.wifiMode == 0)
			{
				if(ic.addressMode == 2)
				{
					ic.defaultGateway = IpdoorConfig.getProp("dhcp.eth0.gateway", "");
					ic.addressEth = IpdoorConfig.getProp("dhcp.eth0.ipaddress", "");
					// Property names differ between A33 hardware and the rest.
					ic.dns1 = Static.isA33() ? IpdoorConfig.getProp("dhcp.eth0.dns1", "") : IpdoorConfig.getProp("net.dns1", "");
					ic.dns2 = Static.isA33() ? IpdoorConfig.getProp("dhcp.eth0.dns2", "") : IpdoorConfig.getProp("net.dns2", "");
					ic.domainName = Static.isA33() ? IpdoorConfig.getProp("dhcp.eth0.domain", "") : IpdoorConfig.getProp("dhcp.eth0.domain_name", "");
					String netmask = IpdoorConfig.getProp("dhcp.eth0.mask", "");
					
					// With no mask reported, the prefix defaults to 24.
					if(netmask != null && !netmask.equals(""))
						ic.addressEthClass = NetworkUtils.netmaskStringToBits(netmask);
					else
						ic.addressEthClass = 24;

					/* Save configuration If something strange happens show warning */
					ic.saveToDBwithFactoryReset();
					// The warning needs an empty gateway, an empty address, and a DNS that is
					// empty or equal to the listed literal. It is posted through mHandler because
					// this code runs off the UI thread.
					if((ic.defaultGateway == null || ic.defaultGateway.equals("")) && (ic.dns1 == null || ic.dns1.equals("192.168.88.1") || ic.dns1.equals("")) && (ic.addressEth == null || ic.addressEth.equals("")))
					{
						mHandler.post(new Runnable() 
						{
							@Override
							public void run()
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(WizardActivity.this);
								builder.setMessage("Impossibile recuperare i parametri di rete dal dhcp. Collegare il cavo Ethernet al router, e premi 'Riprova'.\nAltrimenti configura un ip statico premendo 'Conf. Manuale'.");
								builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										// Retry creates a new task instance, because an AsyncTask
										// can be executed only once.
										new ConfigureNetworkTask(WizardActivity.this).execute();
										dialog.dismiss();
									}
								});
								builder.setNegativeButton("Conf. Manuale", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id) 
									{
										// Manual setup locks both radios on static, so the user
										// cannot switch back to DHCP on this screen.
										staticRadio.setChecked(true);
										staticRadio.setEnabled(false);
										dhcpRadio.setEnabled(false);
										staticIpLine.setVisibility(View.VISIBLE);
										staticNetmaskLine.setVisibility(View.VISIBLE);
										staticGatewayLine.setVisibility(View.VISIBLE);
										staticDnsLine.setVisibility(View.VISIBLE);
										dialog.dismiss();
									}
								});
								AlertDialog dialog = builder.create();
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								// Not cancelable, so the user must pick Retry or manual setup.
								dialog.setCancelable(false);	
								dialog.show();
							}
						});	
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param)
		{
			//Disabling watchdog
			if(IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorMaintenance.IPDOOR_MAINTENANCE_WATCH_DOG_ENABLE))
			{
				// Runs on the UI thread once autoconfiguration returns. Kicking stops only after
				// the watchdog is disabled.
				HardwareManager hardwareManager = HardwareManager.getInstance();
				
				if(hardwareManager != null)
				{
					hardwareManager.disableWatchdog();
					hardwareManager.stopKickingWatchdog();
				}
			}
			// The snapshot is taken only here, after ic holds the DHCP values, and onClick relies
			// on it.
			actualConfig = new IpdoorActualConfig(ic);
			terminate();
		}
	}
	
	/**
	 * Reapplies the saved ic to the network behind a spinner, then moves on to auto-install.
	 */
	private class SetNewConfigTask extends DialogAsyncTask
	{
		public SetNewConfigTask(Activity activity) 
		{
			this.activity = activity;
			init(getString(R.string.wait), "Settando la rete...", ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected Void doInBackground(Void... p) 
		{
			ic.configure(true);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param)
		{
			// Auto-install is started only after configure has returned in the background.
			terminate();
			doAutoInstall();
		}
	}
	
	/**
	 * Waits a fixed delay and then imports the saved backup without user action, unless
	 * interrupted first.
	 */
	private class DelayedSavedConfigRestoreTask extends Thread
	{
		public void run()
		{
			int delay;
			
			// 5 minutes when isMonitorHera is true, 1 hour otherwise.
			if(Static.isMonitorHera())
				delay = 5 * 60 * 1000;//5 minutes 
			else
				delay = 60 * 60 * 1000;//1 hour
			
			try 
			{
				sleep(delay);
			} 
			catch(InterruptedException e) 
			{
				// Catching the exception clears the interrupt flag, so it is set again; returning
				// skips the import.
				interrupt();
				return;
			}

			// The import task is started from the UI thread, posted here from this background
			// thread.
			runOnUiThread(new Runnable() 
			{
				public void run()
				{
					ImportDatabaseBackupTask importDatabaseBackupTask = new ImportDatabaseBackupTask(WizardActivity.this);
					importDatabaseBackupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});				
		}
	}	
}
