/*
 * Stand-in for the media streamer's video window: it tells its listener when the two surfaces
 * (remote video and local preview) are ready or gone. No video is drawn.
 */
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidVideoWindowImpl {
	public interface VideoWindowListener {
		void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
		void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);
		void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
		void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
	}

	private final SurfaceView rendering;
	private final SurfaceView preview;
	private VideoWindowListener listener;

	public AndroidVideoWindowImpl(SurfaceView rendering, SurfaceView preview) {
		this.rendering = rendering;
		this.preview = preview;
	}

	public void setListener(VideoWindowListener listener) {
		this.listener = listener;
	}

	public void init() {
		rendering.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				if (listener != null)
					listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, rendering);
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				if (listener != null)
					listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
			}
		});
		if (preview != null)
			preview.getHolder().addCallback(new SurfaceHolder.Callback() {
				public void surfaceCreated(SurfaceHolder holder) {
				}

				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					if (listener != null)
						listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, preview);
				}

				public void surfaceDestroyed(SurfaceHolder holder) {
					if (listener != null)
						listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
				}
			});
	}

	public void release() {
	}

	public void clear() {
	}
}
