/*
 * Shows a GStreamer-driven MJPEG stream on an Android SurfaceView by forwarding surface lifecycle
 * callbacks to native methods. The public constructor stores the stream URI. When the surface is
 * created, the GStreamer runtime is initialised and nativeInit receives the URI. Each surface
 * change hands the current Surface to native code, and surface destruction only releases that
 * surface binding. Native pipeline state is released separately through clearGstreamer.
 */
package com.obnenix.mjpegview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.freedesktop.gstreamer.GStreamer;

public class MjpegGStreamerView extends SurfaceView implements SurfaceHolder.Callback {
	private native void nativeInit(String host);

	private native void nativeFinalize();

	private native void nativeMjpegUri(String uri);

	private native void nativePlay();

	private native void nativePause();

	private native static boolean nativeClassInit();

	private native void nativeSurfaceInit(Object decoder);

	private native void nativeSurfaceFinalize();

	private long native_custom_data;

	private String uri;

	static {
		// Both libraries are loaded before nativeClassInit runs, because a native method can only
		// be called once its library is loaded.
		System.loadLibrary("gstreamer_android");
		System.loadLibrary("mjpeg-view");
		nativeClassInit();
	}

	private MjpegGStreamerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		SurfaceHolder sh = getHolder();
		sh.addCallback(this);
	}

	private MjpegGStreamerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SurfaceHolder sh = getHolder();
		sh.addCallback(this);
	}

	private MjpegGStreamerView(Context context) {
		super(context);
		SurfaceHolder sh = getHolder();
		sh.addCallback(this);
	}

	/**
	 * This is the only constructor that sets uri. The private ones leave it null, which makes
	 * surfaceCreated log an error and pass an empty host.
	 */
	public MjpegGStreamerView(String uri, Context context) {
		super(context);
		SurfaceHolder sh = getHolder();
		sh.addCallback(this);
		this.uri = uri;
	}

	private void setMessage(final String message) {
	}

	private void onGStreamerInitialized() {
		nativePlay();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d("GStreamer", "Surface changed to format " + format + " width "
				+ width + " height " + height);
		// Android calls this after surfaceCreated and again on every format or size change, so
		// native code may receive the same surface more than once.
		nativeSurfaceInit(holder.getSurface());
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("GStreamer", "Surface created: " + holder.getSurface());
		// If the GStreamer runtime fails to initialise, the error is printed and nativeInit is
		// skipped entirely.
		try {
			GStreamer.init(this.getContext());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		if (uri != null && !uri.equals("")) {
			nativeInit(uri);
		} else {
			Log.e("Gstreamer", "not valid URI");
			nativeInit("");

		}

	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("GStreamer", "Surface destroyed");
		nativeSurfaceFinalize();
	}

	/**
	 * The owner must call this to release native state, since surfaceDestroyed only detaches the
	 * surface.
	 */
	public void clearGstreamer() {
		nativeFinalize();
	}
}
