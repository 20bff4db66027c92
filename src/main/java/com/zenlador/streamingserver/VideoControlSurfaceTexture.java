/*
 * Abstract SurfaceTexture that also receives SurfaceHolder callbacks, leaving streaming setup,
 * viewing and teardown to subclasses. shouldStream stores the requested state and then calls
 * startViewing or stopViewing(true) to match it.
 */
package com.zenlador.streamingserver;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

public abstract class VideoControlSurfaceTexture extends SurfaceTexture implements
SurfaceHolder.Callback 
{
	/**
	 * Protected so subclasses can check the last state passed to shouldStream.
	 */
	protected boolean mShouldStream = false;
	private Context mContext = null;
	
	public VideoControlSurfaceTexture(Context context, int texName) {
		super(texName);
		mContext = context;
	}
	
	// Uses a fixed texture name instead of a generated one
	public VideoControlSurfaceTexture(Context context) {
		super(10);
		mContext = context;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public abstract boolean initStreaming();
	public abstract void startViewing();
	public abstract void stopViewing(boolean oneTime);
	public abstract boolean stopStreaming();
	
	public void shouldStream(boolean streaming_status) {
		// The flag is set before either hook runs, so the hook already sees the new value.
		mShouldStream = streaming_status;
		if (mShouldStream)
			startViewing();
		else
			stopViewing(true);
	}
}
