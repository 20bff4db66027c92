/*
 * Switches the NFC badge reader's master mode on or off for the device selected in the shared
 * device list. For this device the start and stop buttons call Static.targa.nfcMasterConf
 * directly. For a remote device, SendMasterRegistrationActivateTask opens a socket to the address
 * taken from the system config. It sends an SM? command carrying 1 to start or 0 to stop and waits
 * for one reply line.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceDiscoverer;
import com.zentaria.ipdoor.services.IpdoorServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/** Activity per la configurazione del lettore badge nfc. */
public class NfcConfigActivity extends Activity implements View.OnClickListener {

	Button exitBtn;
	Button startMasterBtn;
	Button stopMasterBtn;
	Button startBtn;
	Button stopBtn;
	DeviceDiscoverer.SystemDevices.SystemDevice systemDevice;
	IpdoorSystemConfig.SystemConfigDevice device;

	@Override
	public void onBackPressed() {
		// Here the hide-system-bar preference is read as an integer, and any nonzero value keeps
		// Back from closing the screen.
		if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0) {
			int ui;
			ui = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			getWindow().getDecorView().setSystemUiVisibility(ui);
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		systemDevice = Static.listDevices.getSelectedDevice();

		setTitle(this.getString(R.string.badges) + "  " + systemDevice.userName);

		// The config entry is looked up by host name first, with the device id as a fallback.
		device = Static.getSystemConfig().getByHostName(systemDevice.hostName);
		if (device == null) {
			device = Static.getSystemConfig().getById(systemDevice.deviceId);
		}

		setContentView(R.layout.nfc_config_dialog);

		// applType 0 locks the screen to sensor portrait and 1 to landscape; other values leave
		// the orientation unchanged.
		if (Static.applType == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		if (Static.applType == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		exitBtn = (Button) findViewById(R.id.nfc_cfg_exit_b);
		exitBtn.setOnClickListener(this);

		startBtn = (Button) findViewById(R.id.nfc_master_start_b);
		startBtn.setOnClickListener(this);
		stopBtn = (Button) findViewById(R.id.nfc_master_stop_b);
		stopBtn.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == exitBtn) {
			finish();
		} else if (v == startBtn) {
			// When no local targa object exists, the button does nothing.
			if (systemDevice.isMe()) {
				if (Static.targa != null) {
					Static.targa.nfcMasterConf(true);
				}
			} else {
				SendMasterRegistrationActivateTask task = new SendMasterRegistrationActivateTask(this, device.getAddress(),1);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else if (v == stopBtn) {
			if (systemDevice.isMe()) {
				if (Static.targa != null) {
					Static.targa.nfcMasterConf(false);
				}
			} else {	
				SendMasterRegistrationActivateTask task = new SendMasterRegistrationActivateTask(this, device.getAddress(),0);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	/** task asincrono per trasmettere al monitor remoto un comando legato alla modalita' master del lettore badge nfc */
	class SendMasterRegistrationActivateTask extends DialogAsyncTask {

		String address;
		int val;
		
		/**
		 * This task keeps its own status, which becomes 1 on a missing address or on any
		 * IOException.
		 */
		int status = 0;

		SendMasterRegistrationActivateTask(Activity activity, String address, int val) {
			super();
			this.val=val;
			this.activity = activity;
			this.address = address;
			init(getString(R.string.wait), getString(R.string.sending_master_activation_request), 0);
		}

		protected Void doInBackground(Void... unused) {
			try {
				if (address == null) {
					status = 1;
				} else {
					Socket socket = IpdoorServer.buildSocket(address);
					try {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
					// The command passes through IpdoorServer.secure before sending. The reply
					// line is read only to wait for the peer and is then discarded.
					out.println(IpdoorServer.secure("SM?" + val + "\r"));
					in.readLine();
					in.close();
					out.close();
					} finally {
					// The finally block closes the socket even when stream setup or the exchange
					// throws.
					socket.close();
					}
				}
			} catch (IOException e) {
				status = 1;
			}
			return null;
		}

		protected void onPostExecute(Void unused) {
			terminate();
			if (status == 1) {
				// Only a failure shows a message; on success the wait dialog simply closes.
				doWarning(errorString + " " + getString(R.string.dont_answer));
			}
		}
	}
}
