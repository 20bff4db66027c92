/*
 * Pushes a domain name to the other ipdoor devices. setDomainName stores the name in the local
 * preferences and applies it through setConf on the calling thread. The background loop, holding
 * the config's monitor, sends "SD," plus the name to each connected, non-foreign ipdoor device
 * other than the local one, reaches it through getAddress(domainName) and reads one reply line.
 * After a three-second pause the host export activity is told of success or failure.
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

public class UpdateDomainNameTask extends DialogAsyncTask
{
	IpdoorSystemConfig ipdoorSystemConfig;
	DeviceDiscoverer.SystemDevices systemDevices;
	
	String warning = "";
	
	String domainName;

	UpdateDomainNameTask(IpdoorSystemConfig ipdoorSystemConfig, DeviceDiscoverer.SystemDevices systemDevices, Activity hostActivity)
	{
		this.activity = hostActivity;
		init(hostActivity.getString(R.string.wait), hostActivity.getString(R.string.updating_domain_name), 0);

		this.ipdoorSystemConfig = ipdoorSystemConfig;
		this.systemDevices = systemDevices;

		// Stays null unless setDomainName is called, and string concatenation would then send
		// "SD,null".
		domainName = null;
	}
	
	/**
	 * domainName must be set before execute, because doInBackground reads it.
	 */
	public void setDomainName(String domainName){
		this.domainName=domainName;
		
		IpdoorPreferences ipdoorPreferences = new IpdoorPreferences();
		ipdoorPreferences.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
		ipdoorPreferences.setString("domain_name", domainName);
		ipdoorPreferences.setConf();
		
	}
	
	@Override
	protected Void doInBackground(Void... paramas) {
		
		synchronized(ipdoorSystemConfig)
		{
			for(DeviceDiscoverer.SystemDevices.SystemDevice systemDevice : systemDevices.devices )
			{
				
				// The local device is skipped because setDomainName has already updated its
				// preferences.
				if(!systemDevice.isMe() && systemDevice.isIpdoorDevice() && !systemDevice.isForeignIpdoorDevice())
				{

					if(systemDevice.isConnected)
					{
						Socket socket = null;
						try {
							// The address is resolved using the new domain name.
							if(systemDevice.getAddress(domainName) != null)
							{

								socket = IpdoorServer.buildSocket(systemDevice.getAddress(domainName));

									BufferedReader in;
									in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

									PrintWriter out;
									out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

									
									// For example, "example.com" sends secure("SD,example.com\r")
									// and println then appends a line separator.
									out.println(IpdoorServer.secure("SD,"+domainName+"\r"));


									in.readLine();

									in.close();
									out.close();

									// The socket is closed here on success, and the catch block
									// closes it on failure, which is why it is declared outside
									// the try.
									socket.close();
								}
							
						} catch (IOException e) {
							// A failing device is logged and marked as failed; the loop moves on to the next one.
							e.printStackTrace();
							status = 1;
							// Null when buildSocket itself threw, so there is nothing to close.
							if(socket != null)
							{
								try {
									socket.close();
								} catch (IOException closeException) {
									closeException.printStackTrace();
								}
							}
						}
					}
				}
			}

			try {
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
				
		// One failed device is enough to report the whole run as failed.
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
