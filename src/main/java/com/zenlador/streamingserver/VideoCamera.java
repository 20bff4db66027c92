package com.zenlador.streamingserver;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenlador.streamingserver.StreamingServer.CameraPosition;
import com.zenlador.streamingserver.StreamingServer.StreamingServerPlayer;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * The camera that the streaming service streams: its preview frames go to the native pipeline
 * and, for the HTTP player, as JPEG datagrams to the MJPEG HTTP server. The preview shows in a
 * surface view when one is used, else in this texture.
 */
public class VideoCamera extends VideoControlSurfaceTexture implements Camera.PreviewCallback {
	private static final String TAG = "VideoCamera";
	/** where MjpegHttpServer takes its frames */
	private static final int MJPEG_FRAME_PORT = 10042;

	private final CameraPosition position;
	private Camera camera;
	private Camera.Size size;
	private SurfaceView surfaceView;
	private boolean useSurfaceView;
	private DatagramSocket frameSocket;

	public VideoCamera(Context context, CameraPosition position) {
		super(context);
		this.position = position;
	}

	@Override
	public boolean initStreaming() {
		return open();
	}

	private synchronized boolean open() {
		if (camera != null)
			return true;
		int facing = position == CameraPosition.front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		int id = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
				id = i;
		}
		try {
			camera = Camera.open(id);
			size = camera.getParameters().getPreviewSize();
			camera.setPreviewCallback(this);
			if (useSurfaceView && surfaceView != null && surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid())
				camera.setPreviewDisplay(surfaceView.getHolder());
			else
				camera.setPreviewTexture(this);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "camera " + id + ": " + e);
			if (camera != null)
				camera.release();
			camera = null;
			return false;
		}
	}

	@Override
	public synchronized void startViewing() {
		if (open())
			camera.startPreview();
	}

	/** Gives the camera back, e.g. to a call; with blackAndWhite the viewers get a grey frame meanwhile. */
	@Override
	public synchronized void stopViewing(boolean blackAndWhite) {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (blackAndWhite && mShouldStream && size != null) {
			byte[] grey = new byte[size.width * size.height * 3 / 2];
			java.util.Arrays.fill(grey, (byte) 128);
			stream(grey);
		}
	}

	@Override
	public synchronized boolean stopStreaming() {
		stopViewing(false);
		if (frameSocket != null)
			frameSocket.close();
		frameSocket = null;
		return true;
	}

	public Camera.Size getSize() {
		open();
		return size;
	}

	/** A frame from another source, in the camera's format. */
	public void putImage(byte[] data) {
		stream(data);
	}

	public void putImage(ByteBuffer data) {
		StreamingServer.write(data);
	}

	public synchronized SurfaceView getSurfaceView() {
		if (surfaceView == null) {
			surfaceView = new SurfaceView(getContext());
			surfaceView.getHolder().addCallback(this);
		}
		return surfaceView;
	}

	public void useSurfaceView(boolean use) {
		useSurfaceView = use;
	}

	public Camera getCameraInstance() {
		return camera;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera c) {
		if (mShouldStream)
			stream(data);
	}

	private void stream(byte[] nv21) {
		StreamingServer.write(nv21);
		if (size == null || ((StreamingService) getContext()).getPlayerType() != StreamingServerPlayer.HTTP)
			return;
		try {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			new YuvImage(nv21, ImageFormat.NV21, size.width, size.height, null).compressToJpeg(new Rect(0, 0, size.width, size.height), 80, jpeg);
			byte[] b = jpeg.toByteArray();
			synchronized (this) {
				if (frameSocket == null)
					frameSocket = new DatagramSocket();
				frameSocket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), MJPEG_FRAME_PORT));
			}
		} catch (Exception e) {
			Log.w(TAG, "frame not sent: " + e);
		}
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		if (camera != null && useSurfaceView) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (Exception e) {
				Log.w(TAG, "preview display: " + e);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
