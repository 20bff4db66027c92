/*
 * Spreads a configuration-lock flag over every device in a device list. The caller builds the
 * task, calls setConfLocked and executes it; while holding the config's monitor, the local device
 * gets its config_locked preference set, and each connected, non-foreign ipdoor device with an
 * address gets an "SL?" command with 1 or 0, after which one reply line is read. After a fixed
 * three-second pause onPostExecute closes the dialog and reports to the host, which must be an
 * IpdoorSystemConfigExportActivity.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;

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

public class UpdateConfigLockTask extends DialogAsyncTask
{
	IpdoorSystemConfig ipdoorSystemConfig;
	DeviceDiscoverer.SystemDevices systemDevices;
	
	String warning = "";
	
	/**
	 * Defaults to false, so a task run without setConfLocked sends 0 (unlocked).
	 */
	boolean confLocked;

	UpdateConfigLockTask(IpdoorSystemConfig ipdoorSystemConfig, DeviceDiscoverer.SystemDevices systemDevices, Activity hostActivity)
	{
		this.activity = hostActivity;
		init(hostActivity.getString(R.string.wait), hostActivity.getString(R.string.updating_configuration_lock), 0);

		this.ipdoorSystemConfig = ipdoorSystemConfig;
		this.systemDevices = systemDevices;
		
		confLocked = false;
	}
	
	public void setConfLocked(boolean val)
	{
		confLocked = val;
	}
	
	@Override
	protected Void doInBackground(Void... paramas) {
		
		// Tasks that lock the same config object cannot run their loops at the same time.
		synchronized(ipdoorSystemConfig)
		{
			for(DeviceDiscoverer.SystemDevices.SystemDevice systemDevice : systemDevices.devices )
			{

				if(systemDevice.isMe())
				{
					// On the local device, update the conf lock preference directly

					IpdoorPreferences ipdoorPreferences = new IpdoorPreferences();
					ipdoorPreferences.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
					
					ipdoorPreferences.setInteger("config_locked", confLocked ? 1 : 0);
					
				}
				else if(systemDevice.isIpdoorDevice() && !systemDevice.isForeignIpdoorDevice())
				{

					if(systemDevice.isConnected)
					{
						try {
							if(systemDevice.getAddress() != null)
							{

								Socket socket;
								socket = IpdoorServer.buildSocket(systemDevice.getAddress());
								try {

								BufferedReader in;
								in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

								PrintWriter out;
								out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);


								// For example confLocked true sends secure("SL?1\r").
								out.println(IpdoorServer.secure("SL?"+(confLocked ? 1 : 0)+"\r"));


								// The reply's content is ignored; reading it waits for the device
								// to answer before closing.
								in.readLine();

								in.close();
								out.close();

								} finally {
									// Closes the socket even when stream setup or the write fails.
									socket.close();
								}
							}

						} catch (IOException e) {
							// A failing device is logged and marked as failed; the loop moves on to the next one.
							e.printStackTrace();
							status = 1;
						}
					}
				}
			}

			try {
				// The dialog and the lock stay held for three more seconds after the last device.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}
		
	}
	
	@Override
	protected void onPostExecute(Void param){
		terminate();
				
		// Any single failed device sets status to 1, so the whole run is reported as failed;
		// warning stays empty here.
		if(status == 1)
		{
				((IpdoorSystemConfigExportActivity)activity).exportConfigFailure(warning);
		}
		else
		{
				((IpdoorSystemConfigExportActivity)activity).refreshAfterExport();
		}
	}
}
