/*
 * Runs once per process. onCreate stores a static instance, derives the device type and version
 * from the package version name into Static, and installs a process-wide uncaught exception
 * handler. Fixed devices get a handler that schedules a relaunch after a crash; other devices get
 * one that ends active calls and exits. restart and quit end the process with System.exit. The
 * streaming service reference is set from outside and read by both handlers so they can release
 * the camera.
 */
package com.zentaria.ipdoor.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import com.zentaria.ipdoor.utils.IpdoorLog;
import com.zenlador.streamingserver.StreamingService;

import org.linphone.IpdoorLauncherActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCore;

public class IpdoorApplication extends Application {
	public static final String TAG = "Ipdoor";

	private StreamingService mStreamingServiceBinder = null;
	
	/**
	 * Set in onCreate. getAppContext dereferences it, so it must be called only after onCreate has
	 * run.
	 */
	static IpdoorApplication instance;
	
	Context ctx = this;
	
	private AudioManager am;

	public static IpdoorApplication getInstance() {
        return instance;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		instance= this;
		
		// Left empty when the package info lookup fails.
		String ver_string = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			ver_string = pInfo.versionName;
			Log.i(TAG, "==== Application version " + ver_string + " ====");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The first character of the version name encodes the device type
		String devType = ver_string.substring(0, 1);
		Static.devType = devType;
		
		// A first letter not listed here leaves applType and applSubType unchanged.
		if (devType.equals("m") || devType.equals("n")) {
			Static.applType = 1;
			Static.applSubType = 1;
		} else if (devType.equals("p")) {
			Static.applType = 1;
			Static.applSubType = 2;		
		} else if (devType.equals("t") || devType.equals("u")) {
			Static.applType = 0;
			Static.applSubType = 0;
		}
				
		// Skips the type letter and the character after it; for example "m.4.0" gives VER "4.0".
		Static.VER = ver_string.substring(2);
		
		if (Static.isIpdoorFixedDevice())
			configureUncaughtExceptionHandler(true);
		else
			configureUncaughtExceptionHandler(false);
		
		if (Static.isIpdoorFixedDevice())
			IpdoorLog.getInstance().setContext(this);
		
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	public void restart() {
		Intent intent = new Intent(ctx, IpdoorLauncherActivity.class);
		// Carries the crash time into the relaunched launcher activity as an extra.
		intent.putExtra("com.zentaria.ipdoor.LAST_UNCAUGHT_EXCEPTION_TIME", System.currentTimeMillis());
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Relaunch the app one second after the process exits
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
		// Exits with code 2 after scheduling the relaunch. The relaunch is handled by
		// AlarmManager, outside this process.
		System.exit(2);

	}

	public void quit() {
		stopService(new Intent(Intent.ACTION_MAIN).setClass(ctx, LinphoneService.class));
		System.exit(0);
	}

	public void configureUncaughtExceptionHandler(boolean restartOnException) {
		if (restartOnException)
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// Releases the camera before the process dies, if a streaming service has been
				// set.
				if (getStreamingService() != null)
					getStreamingService().releaseCamera(true);
				
				Log.e(TAG, "UNCAUGHT EXCEPTION ERROR");
				ex.printStackTrace();
				// If the last recorded crash was less than 20000 ms ago, the handler exits without
				// scheduling a relaunch, so repeated crashes do not loop. For example, a crash
				// 5000 ms after the recorded time only exits.
				long minTimeDeltaBetweenExceptions = 20000; 
				if (System.currentTimeMillis() - Static.lastUncaughtExceptionTime > minTimeDeltaBetweenExceptions) {
					restart();
				} else
					System.exit(2);
			}
		});
		else
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				if (getStreamingService() != null)
					getStreamingService().releaseCamera(true);
				
				// Only builds that are not the mobile monitor hang up active calls before exiting.
				if (Static.isIpdoorMobileMonitor() == false) {
					LinphoneCore lc = LinphoneManager.getLc();
					if (lc != null)
						if (lc.getCallsNb() > 0)
							lc.terminateAllCalls();
						else;
					else;
				} else;
				
				Log.e(TAG, "UNCAUGHT EXCEPTION ERROR");
				ex.printStackTrace();
				System.exit(2);
			}
		});

	}

	public StreamingService getStreamingService() {
		return mStreamingServiceBinder;
	}

	public void setStreamingService(StreamingService streamingService) {
		mStreamingServiceBinder = streamingService;
	}
	
	public AudioManager getAM() {
		return am;
	}
	
	public static Context getAppContext() {
		return instance.getApplicationContext();

	}
}
