/*
 * Hands each GCM broadcast to GCMService by naming it as the intent service class.
 */
package com.zentaria.ipdoor.services;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMService.class.getName();
	}
}
