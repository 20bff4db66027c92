/*
 * Runs one background thread that, except on the mobile monitor, wakes near the start of each hour
 * and reboots the device when periodic reboot is enabled (stored as 1) and the configured hour
 * equals the current hour of day. The static instance lets startIfNotRunning create and start the
 * thread only on its first call.
 */
package com.zentaria.ipdoor.services;

import android.util.Log;

import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.Static;
import com.zentaria.ipdoor.utils.Utils;

import java.util.Calendar;

public class PeriodicRebooter extends Thread {
	public static final String PERIODIC_REBOOT_ENABLED = "periodic_reboot_enabled";
	public static final String PERIODIC_REBOOT_HOUR = "periodic_reboot_hour";

	private static final String TAG = PeriodicRebooter.class.getSimpleName();

	private static PeriodicRebooter instance = null;
	
	public static void startIfNotRunning() {
		if (instance == null) {
			instance = new PeriodicRebooter();
			instance.start();
		}
	}
	private PeriodicRebooter() {
		super("PeriodicRebooter");
	}

	public void run() {
		if (Static.isIpdoorMobileMonitor())
			return;

		while(!isInterrupted()) {
			try {
				// Calculate the time left for the next hour
				Calendar c = Calendar.getInstance();
				int mins = c.get(Calendar.MINUTE);
				// Seconds already past are not subtracted, so at 10:45:30 it sleeps 15 minutes and
				// wakes at 11:00:30, still inside hour 11.
				sleep((60 - mins) * 60 * 1000); // wake up at the beginning of the next hour
				
			} catch (InterruptedException e) {
				// sleep clears the interrupt flag; setting it again makes the loop test end the
				// thread instead of sleeping once more.
				interrupt();
				continue;
			}
			
			boolean enabled = IpdoorPreferences.Pref.getInteger(
					IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY,
					PERIODIC_REBOOT_ENABLED) == 1;
			if (!enabled)
				continue;
			
			int target = IpdoorPreferences.Pref.getInteger(
					IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY,
					PERIODIC_REBOOT_HOUR);
			int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			if (target == now) {
				Log.i(TAG, "Rebooting");
				Utils.rebootDevice();
			}
		}
	}
}
