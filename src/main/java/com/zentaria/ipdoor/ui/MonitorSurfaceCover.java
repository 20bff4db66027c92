/*
 * Drives a FrameLayout that covers the monitor area during a call. It can show a cover image or a
 * cover video, both read from external storage, or an MJPEG preview built from a URI given earlier
 * through setMjpegViewUri. The video is played through the application's streaming service.
 * setVisibility is the single entry point: it takes View.VISIBLE and View.GONE plus the extra
 * codes MULTICAST_PREVIEW and VISIBLE_FROM_USER. Across calls the class tracks whether the video
 * is playing and whether the camera preview is active.
 */
package com.zentaria.ipdoor.ui;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.obnenix.mjpegview.MjpegGStreamerView;

import java.io.File;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;

public class MonitorSurfaceCover {

	private static final long TIME_GUARD = 1500;
	private LinphoneCall lastCall;
	/**
	 * Time in ms of the last hide. It is only used to log how long ago that was when a VISIBLE
	 * request is ignored.
	 */
	private long timestamp;

	public static final int MULTICAST_PREVIEW = 5;
	public static final int VISIBLE_FROM_USER = 6; /* simuliamo una nuova chiamata */
	public static final int VISIBLE = View.VISIBLE;
	public static final int GONE = View.GONE;
	public static final String COVER_MONITOR = "ipdoor/monitor_cover.png";
	public static final String COVER_MONITOR_VIDEO = "ipdoor/monitor_cover.3gp";
	private String mjpeguri;

	private MjpegGStreamerView mCustomPreview;
	private FrameLayout view;
	private boolean useImg;
	private boolean useVideo;
	private boolean isVideoPlaying;

	private boolean camStatus;

	public MonitorSurfaceCover(FrameLayout v) {
		view = v;

		timestamp = 0;
		// The cover files are checked once, here, so files added or removed later are not seen by
		// this instance.
		File external = Environment.getExternalStorageDirectory();
		File fil = new File(external, COVER_MONITOR);
		if (fil.exists()) {
			view.setBackgroundDrawable(Drawable.createFromPath(fil.getAbsolutePath()));
			useImg = true;
		} else {
			useImg = false;
		}

		File vid = new File(external, COVER_MONITOR_VIDEO);
		if (vid.exists()) {
			useVideo = true;
		} else {
			useVideo = false;
		}
		isVideoPlaying = false;
		camStatus = false;
	}

	public void setVisibility(int vis) {
		switch (vis) {
			case View.VISIBLE:
				// VISIBLE acts only once per call. It proceeds when no call was recorded yet or
				// when the current call object differs from the recorded one. Repeated requests
				// during the same call are logged and ignored.
				if (lastCall == null || lastCall != LinphoneManager.getLc().getCurrentCall()) {
					lastCall = LinphoneManager.getLc().getCurrentCall();
					view.setVisibility(View.VISIBLE);
					if (mjpeguri != null) {
						view.removeAllViews();
						mCustomPreview = new MjpegGStreamerView(mjpeguri, view.getContext());
						view.addView(mCustomPreview);
						Log.i("Ipdoor", "monitor surface visible 1");
						camStatus = true;
					}
					// When a cover video exists, removeAllViews drops the MJPEG view added just
					// above, and the video surface takes the frame instead.
					if (useVideo && !isVideoPlaying) {
						view.removeAllViews();
						SurfaceView sv = IpdoorApplication.getInstance().getStreamingService().getVideoPlayerSurface();
						// Media overlay Z-order makes the video surface draw above other surfaces
						// in the same window.
						sv.setZOrderMediaOverlay(true);
						view.addView(IpdoorApplication.getInstance().getStreamingService().getVideoPlayerSurface());
						IpdoorApplication.getInstance().getStreamingService().startVideoPlayer("file://" + new File(Environment.getExternalStorageDirectory(), COVER_MONITOR_VIDEO).getAbsolutePath(), 0, 0);
						isVideoPlaying = true;
					}
				} else {
					Log.w("Ipdoor", "Monitor cover Visibility not changed: " + (System.currentTimeMillis() - timestamp));
				}
				break;
			// MULTICAST_PREVIEW hides the cover. With only an image, the frame is just hidden and
			// its children are kept.
			case MULTICAST_PREVIEW:
				if (useVideo && isVideoPlaying) {
					timestamp = System.currentTimeMillis();
					view.removeView(IpdoorApplication.getInstance().getStreamingService().getVideoPlayerSurface());
					isVideoPlaying = false;
					view.setVisibility(View.GONE);
					camStatus = false;
				} else if (useImg) {
					timestamp = System.currentTimeMillis();
					view.setVisibility(View.GONE);
				}
				if (mjpeguri != null) {
					clearPreview();
				}

				break;
			// GONE tears things down in priority order: a playing video first, then an MJPEG
			// preview, then a plain image. camStatus is cleared in every branch.
			case View.GONE:
				if (useVideo && isVideoPlaying) {
					timestamp = System.currentTimeMillis();
					view.removeView(IpdoorApplication.getInstance().getStreamingService().getVideoPlayerSurface());
					isVideoPlaying = false;
					view.setVisibility(View.GONE);
					if (mjpeguri != null) {
						clearPreview();
					}
				} else if (mjpeguri != null) {
					timestamp = System.currentTimeMillis();
					view.removeAllViews();
					view.setVisibility(View.GONE);
					clearPreview();
				} else if (useImg) {
					timestamp = System.currentTimeMillis();
					view.setVisibility(View.GONE);
				}
				camStatus = false;

				break;
			// VISIBLE_FROM_USER skips the once-per-call check but still records the current call,
			// so a later VISIBLE during that same call is ignored. The previous preview's
			// GStreamer pipeline is cleared before a new view is built.
			case VISIBLE_FROM_USER:
				lastCall = LinphoneManager.getLc().getCurrentCall();
				view.setVisibility(View.VISIBLE);
				if (mjpeguri != null) {
					clearPreview();
					view.removeAllViews();
					mCustomPreview = new MjpegGStreamerView(mjpeguri, view.getContext());
					view.addView(mCustomPreview);
					Log.i("Ipdoor", "monitor surface visible 1");
					camStatus = true;
				}

				if (useVideo && !isVideoPlaying) {
					view.removeAllViews();
					SurfaceView sv = IpdoorApplication.getInstance().getStreamingService().getVideoPlayerSurface();
					sv.setZOrderMediaOverlay(true);
					view.addView(IpdoorApplication.getInstance().getStreamingService().getVideoPlayerSurface());
					IpdoorApplication.getInstance().getStreamingService().startVideoPlayer("file://" + new File(Environment.getExternalStorageDirectory(), COVER_MONITOR_VIDEO).getAbsolutePath(), 0, 0);
					isVideoPlaying = true;
				}

				break;
			default:
				// Any other value goes straight to View.setVisibility, for example View.INVISIBLE.
				view.setVisibility(vis);
				break;
		}
	}

	public void setMjpegViewUri(String s) {
		this.mjpeguri = s;
	}

	/**
	 * Clears only the pipeline of the last preview built; the view stays in the frame and the
	 * field keeps its reference.
	 */
	public void clearPreview() {
		if (mCustomPreview != null) {
			mCustomPreview.clearGstreamer();
		}
	}

	/**
	 * Returns null until a VISIBLE or VISIBLE_FROM_USER request has built an MJPEG preview.
	 */
	public SurfaceView getSurfaceView() {
		return mCustomPreview;
	}
	public boolean getCamStatus() {
		return camStatus;
	}
}
