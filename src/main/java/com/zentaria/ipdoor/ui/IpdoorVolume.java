/*
 * Converts between percentages and the platform's integer stream volume steps.
 */
package com.zentaria.ipdoor.ui;

import android.content.Context;
import android.media.AudioManager;

import org.linphone.LinphoneService;

public class IpdoorVolume {

	public static AudioManager getAm() {
		// Returns null until the Linphone service instance exists; after that it returns the
		// application's AudioManager.
		Context context = (Context)LinphoneService.getInstance();
		if (context == null)
			return null;
		return IpdoorApplication.getInstance().getAM();
	}

	static public void setVolumePerc(int type,int perc) {
		AudioManager am = getAm();
		if (am != null) {
			int v = am.getStreamMaxVolume(type);
			double vd = ((double) perc) / 100;
			double h = (1) / (double) (v + 1);
			// h adds a fraction of one step before truncation. With max 15 and 50%,
			// 15*0.5+1/16=7.5625 gives step 7; 100% gives 15.
			am.setStreamVolume(type, (int) (v * vd + h), 0);
			am.setStreamMute(type,false);
		}
	}
	
	static public void mute(int type) {
		AudioManager am = getAm();
		if (am != null) {
			am.setStreamVolume(type, 0, 0);
		}
	}
	
	
	public static int getVolumePerc(int type) {
		AudioManager am = getAm();
		if (am != null) {
			int v = am.getStreamMaxVolume(type);
			// Integer division rounds down, e.g. step 7 of 15 reports 46.
			return am.getStreamVolume(type) * 100 / v;
		}
		return -1;
	}
	
}
