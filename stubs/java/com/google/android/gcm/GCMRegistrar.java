/*
 * Stand-in for the Google push (GCM) client, a sign-in/push service that can't be had here. It
 * never registers: checkDevice reports that the device has no push support, which is the path
 * the app's own code takes for that.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	public static void checkDevice(Context context) {
		throw new UnsupportedOperationException("no push service on this device");
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
		checkDevice(context);
	}

	public static void unregister(Context context) {
		checkDevice(context);
	}
}
