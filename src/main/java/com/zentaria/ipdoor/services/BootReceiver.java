/*
 * Reacts to any broadcast delivered to this receiver by starting the app's entry point for the
 * device type. On a fixed Ipdoor device it opens the launcher activity. On a mobile monitor it
 * starts LinphoneService, but only if the preference is set and the service is not already
 * running.
 */
package com.zentaria.ipdoor.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.Static;

import org.linphone.IpdoorLauncherActivity;
import org.linphone.LinphoneService;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        // Connects to the database first, because the preference lookup below reads from it.
        Static.connectDB(context);
        if (Static.isIpdoorFixedDevice()) {
        	// Launch the Ipdoor launcher activity
            Intent actIntent = new Intent(context, IpdoorLauncherActivity.class);
        	// A receiver's context is not an Activity, so NEW_TASK is needed to start an activity
        	// from here.
        	actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(actIntent);
        } else if (Static.isIpdoorMobileMonitor()) {
        	// A value of 1 opts in. The null instance check avoids a second start when the service
        	// already exists.
        	if (IpdoorPreferences.Pref.getInteger(
        			IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, 
        			"mobile_start_on_bootcomplete") == 1 &&
        			LinphoneService.getInstance() == null) {
    			Intent linphoneServiceIntent = new Intent(Intent.ACTION_MAIN);
        		linphoneServiceIntent.setClass(context, LinphoneService.class);
	            context.startService(linphoneServiceIntent);
        	}
        }
    }
}
