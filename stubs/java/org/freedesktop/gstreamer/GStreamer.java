/*
 * Stand-in for the GStreamer Android SDK's Java entry point. The media pipeline itself is native
 * code that is not rebuilt here: init only makes sure that its library (the stand-in built from
 * stubs/native) is loaded.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

public class GStreamer {
	public static void init(Context context) throws Exception {
		System.loadLibrary("gstreamer_android");
	}
}
