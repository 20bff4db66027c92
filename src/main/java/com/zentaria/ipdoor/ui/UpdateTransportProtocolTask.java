/*
 * Switches SIP over TCP on or off across the system. setUseSipTCP writes PREFERENCE_USE_SIP_TCP
 * into the local network preferences and applies it through setConf on the calling thread. The
 * background loop, holding the config's monitor, sends "SR?" with 1 or 0 to each connected,
 * non-foreign ipdoor device other than the local one and reads one reply line. After a
 * three-second pause the host export activity hears of success or failure.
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

public class UpdateTransportProtocolTask extends DialogAsyncTask
{
	IpdoorSystemConfig ipdoorSystemConfig;
	DeviceDiscoverer.SystemDevices systemDevices;
	
	String warning = "";
	
	/**
	 * Defaults to false, so a task run without setUseSipTCP sends 0.
	 */
	boolean useSipTCP;

	UpdateTransportProtocolTask(IpdoorSystemConfig ipdoorSystemConfig, DeviceDiscoverer.SystemDevices systemDevices, Activity hostActivity)
	{
		this.activity = hostActivity;
		init(hostActivity.getString(R.string.wait), hostActivity.getString(R.string.updating_transport_protocol), 0);

		this.ipdoorSystemConfig = ipdoorSystemConfig;
		this.systemDevices = systemDevices;
		
		useSipTCP = false;
	}
	
	/**
	 * Call this before execute; the local device is updated here, not in the loop.
	 */
	public void setUseSipTCP(boolean val)
	{
		useSipTCP = val;
		
		IpdoorPreferences ipdoorPreferences = new IpdoorPreferences();
		ipdoorPreferences.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		
		ipdoorPreferences.setInteger(IpdoorPreferences.PREFERENCE_USE_SIP_TCP, useSipTCP ? 1 : 0);
		ipdoorPreferences.setConf();
		
	}
	
	@Override
	protected Void doInBackground(Void... paramas) {
		
		synchronized(ipdoorSystemConfig)
		{
			for(DeviceDiscoverer.SystemDevices.SystemDevice systemDevice : systemDevices.devices )
			{
				
				// The local device is skipped because setUseSipTCP has already changed its
				// preference.
				if(!systemDevice.isMe() && systemDevice.isIpdoorDevice() && !systemDevice.isForeignIpdoorDevice())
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


								// For example useSipTCP true sends secure("SR?1\r").
								out.println(IpdoorServer.secure("SR?"+(useSipTCP ? 1 : 0)+"\r"));


								// The reply's content is ignored; reading it waits for the device
								// to answer.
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
				
		// One failed device is enough to report the whole run as failed; warning stays empty here.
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
