/*
 * Builds a DeviceLocator for the device in the background, then on the UI thread sets up an
 * outgoing call from its results. That step records whether the device is local, chooses a
 * bandwidth profile, sets the early video port from preferences and starts the call. A separate
 * thread sends that port to the device, and nothing orders it against the call start.
 */
package com.zentaria.ipdoor.ui;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.DeviceLocator;
import com.zentaria.ipdoor.services.IpdoorServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.linphone.BandwidthManager;
import org.linphone.LinphoneManager;

public class DeviceCallerTask extends DialogAsyncTask {
	
	IpdoorDevice device;
	String sipUrl = null;
	DeviceLocator deviceLocator = null; 

	DeviceCallerTask(
		MonitorActivity _activity,
		IpdoorDevice _device
	) {
		activity = _activity;
		// 500 is passed to init along with the locating and wait texts.
		init(activity.getString(R.string.locating), activity.getString(R.string.wait), 500);
		device = _device;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Built off the UI thread; onPostExecute reads its sipUrl and isLocalDevice().
		deviceLocator = new DeviceLocator(device, true);
		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		terminate();
		LinphoneManager.getLc();
		((MonitorActivity)activity).myCall.setLocalDevice(device, deviceLocator.isLocalDevice()); 
		
		AddressText address = new AddressText(activity, null);
		address.setContactAddress(deviceLocator.sipUrl, device.displayName);
		// A local device uses the default profile, any other uses profile 2.
		if(deviceLocator.isLocalDevice()) {
			BandwidthManager.getInstance().setDefaultProfile();
		}
		else {
			BandwidthManager.getInstance().setProfile(2);
		}
		
		// Final so the anonymous thread can capture it.
		final int port = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "video_multicast_port");
	    LinphoneManager.getLc().setEarlyVideoPort(port);
	    
	    // tell the device which port to send early video to
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		    	Socket socket = null;
		    	try {
		    		
		    		socket = IpdoorServer.buildSocket(device.getAddress());
					PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				    // E.g. port 5000 sends "SE?5000\r" through IpdoorServer.secure; the single
				    // reply line is read and dropped.
				    out.println( IpdoorServer.secure("SE?"+port+"\r") );
				    in.readLine();
				    in.close();
				    out.close();
				    socket.close();
				    
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (socket != null) {
						try {
							socket.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
		    }
		}).start();
		
		LinphoneManager.getInstance().newOutgoingCall(address, device.isTarga());
	}
}
