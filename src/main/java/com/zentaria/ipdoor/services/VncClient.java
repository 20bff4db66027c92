package com.zentaria.ipdoor.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the VNC viewer app on the VNC server of a device.
 */
public class VncClient {
	private static final int VNC_PORT = 5901;
	private static VncClient instance;

	public static VncClient getInstance() {
		if (instance == null)
			instance = new VncClient();
		return instance;
	}

	public void connect(Activity activity, String address) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnc://" + address + ":" + VNC_PORT));
		intent.setComponent(new ComponentName("android.androidVNC", "android.androidVNC.VncCanvasActivity"));
		activity.startActivity(intent);
	}
}
