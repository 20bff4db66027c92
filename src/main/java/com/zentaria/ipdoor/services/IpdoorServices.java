/*
 * Starts, runs and shuts down the app's background services through one process-wide singleton.
 * initialize must run first: it connects the database and builds the configuration that
 * startMulticaster later reads. It then creates the hardware manager in the background, the
 * server, client and HTTP singletons, and either push messaging or the ONVIF server.
 * startNetServices, stopNetServices and restartNetServices act on whichever of these exist, and
 * destroy stops everything, tears down the configuration and clears the singleton.
 */
package com.zentaria.ipdoor.services;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.ui.IpdoorConfig;
import com.zentaria.ipdoor.ui.IpdoorDevices;
import com.zentaria.ipdoor.ui.Static;

import java.io.IOException;

public class IpdoorServices {
	private Context ctx;
	private static IpdoorServices instance;
	
	private IpdoorServices(Context ctx)
	{
		this.ctx = ctx;
	}
	
	/**
	 * The context is used only on first creation. Later calls return the existing instance and
	 * ignore the argument.
	 */
	public static IpdoorServices getInstance(Context ctx)
	{
		if(instance == null)
			instance = new IpdoorServices(ctx);
		return instance;
	}
	
	public static IpdoorServices getInstance()
	{
		// Returns null before the first getInstance(Context) call and after destroy.
		return instance;
	}
	
	public void initialize()
	{
		initializeIpdoorConfigurator();
		
		initializeHardwareManager();
		
		IpdoorServer.getInstance(ctx, IpdoorDevices.getMySelf(ctx));
		
		IpdoorClient.getInstance(ctx);
		
		IpdoorHTTPD.getInstance();

		DatabaseBackupper.startIfNotRunning(ctx);
		
		// Mobile monitors get push messaging and no ONVIF server; every other build gets ONVIF and
		// no push.
		if(Static.isIpdoorMobileMonitor())
		{
			GCMService.init(ctx);
		}

		if(!Static.isIpdoorMobileMonitor())
		{
			OnvifServer.init(ctx);
		}
	}
	
	public void startNetServices()
	{
		// An existing Multicaster instance counts as "connected", so a second call does not start
		// another listener.
		if(!isMulticasterConnected())
			startMulticaster();
		
		IpdoorServer is = IpdoorServer.getInstance();
		if(is != null)
			is.start();
		
		// The client side runs only on monitor builds; stop, restart and destroy apply the same
		// check.
		if(Static.isIpdoorMonitor())
		{
			IpdoorClient ic = IpdoorClient.getInstance();
			if(ic != null)
				ic.start();
		}
		
		//Starting my http server
		try {
			// A failure to start the HTTP server is only logged, so the ONVIF server below still
			// starts.
			IpdoorHTTPD.getInstance().start();
		} catch (IOException e) {
			e.printStackTrace();
		}    		
    			
		if(!Static.isIpdoorMobileMonitor())
		{
			if(OnvifServer.getInstance() != null)
				OnvifServer.getInstance().start();
		}
	}
	
	public void stopNetServices()
	{
		if(isMulticasterConnected())
    		stopMulticaster();

		if(IpdoorServer.getInstance() != null)
		{
			IpdoorServer.getInstance().terminate();
		}
		
		if(Static.isIpdoorMonitor() && IpdoorClient.getInstance() != null)
		{
			IpdoorClient.getInstance().terminate();
		}

		IpdoorHTTPD.getInstance().stop();
		
		if(!Static.isIpdoorMobileMonitor())
		{
			if(OnvifServer.getInstance() != null)
				OnvifServer.getInstance().stop();
		}
	}
	
	public void restartNetServices()
	{
		// Restart touches only services that already exist, so an absent multicaster is not
		// created here.
		if(isMulticasterConnected())
    	{
    		Multicaster.getInstance().restart();
    	}
		
		if(IpdoorServer.getInstance() != null)
			IpdoorServer.getInstance().restart();
		
		if(Static.isIpdoorMonitor() && IpdoorClient.getInstance() != null)
			IpdoorClient.getInstance().restart();

		IpdoorHTTPD.getInstance().restart();
		
		if(!Static.isIpdoorMobileMonitor())
		{
			if(OnvifServer.getInstance() != null)
				OnvifServer.getInstance().restart();
		}
	}
	
	public void destroy()
	{
		if(isMulticasterConnected())
    	{
    		stopMulticaster();
    		// The multicaster's listener and service are stopped before its instance is discarded.
    		Multicaster.destroy();
    	}
		
		if(IpdoorServer.getInstance() != null)
		{
			IpdoorServer.getInstance().terminate();
			IpdoorServer.getInstance().destroy();
		}
		
		if(Static.isIpdoorMonitor() && IpdoorClient.getInstance() != null)
		{
			IpdoorClient.getInstance().terminate();
			IpdoorClient.getInstance().destroy();			
		}

		IpdoorHTTPD.getInstance().stop();

		if(!Static.isIpdoorMobileMonitor())
		{
			if(OnvifServer.getInstance() != null)
				OnvifServer.getInstance().stop();
		}
		
		// Hardware shutdown runs as a background task, so it may still be running when destroy
		// returns.
		finalizeHardwareManager();

		finalizeIpdoorConfigurator();
		
		// Clearing the instance lets the next getInstance(Context) build a fresh one with a new
		// context.
		instance = null;
	}
	
	public void initializeHardwareManager()
	{
		// Hardware management runs only for standard-monitor and Targa builds; all others skip
		// both initialize and finalize.
		if(Static.isIpdoorStandardMonitor() || Static.isIpdoorTarga())
		{
			InitializeHardwareManagerTask task = new InitializeHardwareManagerTask(ctx);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	public void finalizeHardwareManager()
	{
		if(Static.isIpdoorStandardMonitor() || Static.isIpdoorTarga())
		{
			FinalizeHardwareManagerTask task = new FinalizeHardwareManagerTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private void startMulticaster()
	{
		if(!isMulticasterConnected())
		{
			// wifiMode 1 selects the wireless interface. Any other value uses Ethernet and also
			// turns on promiscuous mode.
			if(IpdoorConfig.getInstance().wifiMode == 1) //WIFI
				IpdoorConfig.setMulticast("wlan0");
			else
			{	//ETH
				IpdoorConfig.setMulticast("eth0");
				IpdoorConfig.setEthPromiscMode(true);
			}
	        Multicaster mc = Multicaster.create(ctx);
	        mc.startListener();
	        mc.startService();
    	}
	}
	
	private void stopMulticaster()
	{
		// Promiscuous mode is turned off even when it was never enabled, for example after a Wi-Fi
		// start.
		IpdoorConfig.setEthPromiscMode(false);
		Multicaster mc = Multicaster.getInstance();
		if(mc != null)
		{
			mc.stopListener();
			mc.stopService();
		}
	}	
	
	private boolean isMulticasterConnected()
	{
		return Multicaster.getInstance() != null;
	}
	
	private void initializeIpdoorConfigurator()
	{
		Static.connectDB(ctx);
        IpdoorConfig ic = IpdoorConfig.create(ctx);
        ic.initFromDB();
        ic.configure(false);
	}
	
	private void finalizeIpdoorConfigurator()
	{
        Static.disconnectDB();
        IpdoorConfig.destroy();
	}
	
	private static class FinalizeHardwareManagerTask extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			HardwareManager hardwareManager = HardwareManager.getInstance();
    		if(hardwareManager != null)
    		{
    			// A manager that never finished initializing is destroyed without the
    			// pre-disconnection notice.
    			if(hardwareManager.isInitialized())
    				hardwareManager.notifyBeforeNetworkDisconnection();
    			HardwareManager.destroy();
        	}
			return null;
		}
	}
	
	private static class InitializeHardwareManagerTask extends AsyncTask<Void, Void, Void> 
	{
		boolean ok;
		Context context;

		public InitializeHardwareManagerTask(Context context)
		{
			this.context = context;
		}
		@Override
		protected Void doInBackground(Void... params) 
		{
			HardwareManager hardwareManager = HardwareManager.create();
			// The result is kept in a field because it is produced on the worker thread and read
			// in onPostExecute, which AsyncTask runs only after doInBackground finishes.
			ok = hardwareManager.initialize();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param)    //runs on the UI thread
    	{
			if(!ok)
			{
				// A failed manager is destroyed, so later HardwareManager lookups find none. The
				// warning toast appears only on non-monitor builds.
				HardwareManager.destroy();
				if(!Static.isIpdoorMonitor())
				Toast.makeText(context, context.getString(R.string.daugther_board_not_connected), Toast.LENGTH_LONG).show();		        		        		
			}
    	}
	}
}
