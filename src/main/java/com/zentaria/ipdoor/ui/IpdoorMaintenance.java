/*
 * Applies device maintenance settings read from the maintenance preference group. The string
 * constants are the keys in that group. The no-argument setters read their key and forward it to
 * the boolean overload. enableWatchDog switches the hardware watchdog on or off.
 * setRestartOnException configures the application's uncaught exception handler. setAdbMode turns
 * adb over TCP on port 5555 on or off through system property commands.
 */
package com.zentaria.ipdoor.ui;

import com.zentaria.ipdoor.hardware.HardwareManager;

import java.util.ArrayList;
import java.util.List;

public class IpdoorMaintenance {
	public static String IPDOOR_MAINTENANCE_ADB_MODE = "adb_mode";
	public static String IPDOOR_MAINTENANCE_RESTART_ON_EXCEPTION = "restart_on_exception";
	public static String IPDOOR_MAINTENANCE_SERVER_URL = "server_url";
	public static String IPDOOR_MAINTENANCE_WATCH_DOG_ENABLE = "watch_dog_enable";
	public static String IPDOOR_MAINTENANCE_FTP_LOG_SERVER = "ftp_log_server";
	public static String IPDOOR_MAINTENANCE_FTP_LOG_USER = "ftp_log_user";
	public static String IPDOOR_MAINTENANCE_FTP_LOG_PASSWORD = "ftp_log_password";
	
	/**
	 * Does nothing when HardwareManager.getInstance() returns null. Otherwise the stored boolean
	 * decides between enabling and disabling the watchdog.
	 */
	public static void enableWatchDog(){
		HardwareManager hardware = HardwareManager.getInstance();
		if(hardware != null){
			boolean wdogEnable = IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IPDOOR_MAINTENANCE_WATCH_DOG_ENABLE);
			if(wdogEnable){
				hardware.enableWatchdog();
			}else{
				hardware.disableWatchdog();
			}
		}
	}
	
	public static void setRestartOnException(){
		setRestartOnException(IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IPDOOR_MAINTENANCE_RESTART_ON_EXCEPTION));
	}
	
	public static void setRestartOnException(boolean val){
		// When no application instance is available, the setting is silently skipped.
		IpdoorApplication application = IpdoorApplication.getInstance();
		if(application != null)
			application.configureUncaughtExceptionHandler(val);
	}
	
	public static void setAdbMode(){
		setAdbMode(IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IPDOOR_MAINTENANCE_ADB_MODE));
	}
	
	/**
	 * Reads the current adb TCP port first and changes it only when it differs from the requested
	 * state. This avoids restarting adbd needlessly.
	 */
	public static void setAdbMode(boolean adbNet){
		List<String> cmds = new ArrayList<String>();

		cmds.add("getprop service.adb.tcp.port");
		boolean adbNetWasOn;
		// Only the first entry of the returned output is examined. Any value other than exactly
		// "5555" counts as off.
		if(IpdoorConfig.execSystemProc(cmds).get(0).equals("5555")){
			adbNetWasOn=true;
		}
		else
			adbNetWasOn=false;
		
		if (adbNet != adbNetWasOn){
			cmds.clear();
			if (adbNet){
				cmds.add("setprop service.adb.tcp.port 5555");
			}
			else{
				cmds.add("setprop service.adb.tcp.port \"\"");
			}
			// adbd is stopped and started after the property change so that it picks up the new
			// port. All commands go to execSystemProc as one list.
			cmds.add("stop adbd");
			cmds.add("start adbd");
			IpdoorConfig.execSystemProc(cmds);
		}
	}
}
