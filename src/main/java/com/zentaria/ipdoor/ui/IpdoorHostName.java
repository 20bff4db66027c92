/*
 * Builds this device's host name as "android-" followed by the ANDROID_ID, which is read once when
 * the object is created.
 */
package com.zentaria.ipdoor.ui;

import android.content.Context;
import android.provider.Settings;

// Hostname устройства
public class IpdoorHostName {
	String id;
	public IpdoorHostName(Context ctx){
		id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	public String get(){
		return "android-" + id;
	}
}
