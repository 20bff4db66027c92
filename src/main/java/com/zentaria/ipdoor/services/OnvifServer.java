/*
 * Binds to a separately installed ONVIF camera service and hands it this device's host address and
 * stream URI. start binds only when that package is installed, and the binding completes
 * asynchronously. When it does, the connection callback stores the remote interface and calls
 * initService to configure and start the service. stop asks the remote service to stop and then
 * unbinds, and restart is stop followed by start.
 */
package com.zentaria.ipdoor.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zentaria.ipdoor.ui.IpdoorConfig;
import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.utils.Utils;

import it.this1.onvif_ipcam.IOnvifIPCam;
import it.this1.onvif_ipcam.OnvifIPCamConf;

import java.util.Locale;

public class OnvifServer
{
	private static final String TAG = OnvifServer.class.getSimpleName();
	private  static final String ONVIF_SERVER_PACKAGE_NAME = "it.this1.onvif_ipcam";
	private Context context;
	private static OnvifServer instance;
	private IOnvifIPCam mService;
	/**
	 * Holds bindService's result. stop uses it to decide whether to unbind, so stop does nothing
	 * when start never bound.
	 */
	private boolean mIsBound;

	private OnvifServer(Context context)
	{
		this.context = context;
		this.mIsBound = false;
	}
	
	public static void init(Context context)
	{
		// Each call replaces the previous instance without stopping or unbinding it.
		instance = new OnvifServer(context);
	}
	
	public static OnvifServer getInstance()
	{
		return instance;
	}
	
	public void start()
	{
		if(Utils.isPackageInstalled(context, ONVIF_SERVER_PACKAGE_NAME))
		{
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(ONVIF_SERVER_PACKAGE_NAME, ONVIF_SERVER_PACKAGE_NAME + ".OnvifIPCamService"));
			intent.setAction(IOnvifIPCam.class.getName());
			// bindService returns before the connection exists, so mService stays null until
			// onServiceConnected runs.
			mIsBound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	public void stop()
	{
		if(mIsBound)
		{
			try {
				// If the remote call throws, the service is still unbound below.
				if(mService != null)
					mService.stop();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			context.unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	public void restart()
	{
		stop();
		start();
	}
	
	private void initService()
	{
		String thisDeviceAddress = IpdoorConfig.getInstance().getNetworkAddressAsString();
		IpdoorPreferences preferences = new IpdoorPreferences();
		preferences.getFromDBOR(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING, "enable_rtsp", false);
		String streamingProtocol = preferences.getString("streaming_protocol");
		// The port key follows the protocol: "http" reads the HTTP port, and any other value reads
		// the RTSP port.
		int streamingPort = preferences.getInteger(streamingProtocol.equals("http") ? "streaming_port_http" : "streaming_port_rtsp");
		String streamUri = String.format(Locale.US, "%s://%s:%d/%s", streamingProtocol, thisDeviceAddress, streamingPort, preferences.getString("streaming_service_name"));
		try {
			OnvifIPCamConf conf = new OnvifIPCamConf();
			conf.setHostName(thisDeviceAddress);
			conf.setStreamURI(streamUri);
			mService.setConfiguration(conf);
			mService.start();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been established, giving us
			// the service object we can use to interact with the service.
			mService = IOnvifIPCam.Stub.asInterface(service);
			Log.d(TAG, "Service connected");
			// Configuration and start happen here rather than in start, because only now is the
			// remote interface available.
			initService();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been unexpectedly disconnected
			// -- that is, its process crashed.
			if(mService != null) {
				try {
					mService.stop();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Clearing the reference makes a later stop skip the remote call while still
				// unbinding.
				mService = null;
			}
			Log.d(TAG, "Service disconnected");
		}
	};
}
