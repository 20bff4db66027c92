/*
 * Picks a camera index once, at construction, and hands it to the Linphone core as the video
 * device, together with a device rotation in degrees. On a mobile-monitor build the rotation comes
 * from the display's current rotation. On other builds it is a fixed 0 or 90. If a call is active
 * when set() runs, the current call is updated after the new settings are applied.
 */
package com.zentaria.ipdoor.hardware;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.Surface;

import com.zentaria.ipdoor.ui.Static;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class CameraHelper {
	/**
	 * Stays -1 when the device reports no camera; getOrientation then returns -1 instead of
	 * querying camera info.
	 */
	int cameraId = -1;
	Activity activity;
	
	public CameraHelper(Activity activity){
		this.activity = activity;
		cameraId = findFirstFrontCameraIfAny();
	}

	public int getOrientation(){
		int orientation = -1;
		if (cameraId != -1){
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			orientation = info.orientation;
		}
		return orientation;
	}
	
	/**
	 * Converts a Surface rotation constant to degrees, so ROTATION_270 gives 270; ROTATION_0 and
	 * any unmatched value fall through to 0.
	 */
	private static int rotationToAngle(int rotation){
		int angle = 0;
		switch (rotation){
			case Surface.ROTATION_90:
				angle = 90;
				break;
			case Surface.ROTATION_180:
				angle = 180;
				break;
			case Surface.ROTATION_270:
				angle = 270;
				break;
		}
		return angle;
	}
	
	public void set(){
		LinphoneCore lc = LinphoneManager.getLc();
		if (Static.isIpdoorMobileMonitor()){
			lc.setDeviceRotation(rotationToAngle(activity.getWindowManager().getDefaultDisplay().getRotation()));
		}
		else{
			// Fixed rotation for non-monitor builds: 0 on first-series A33, 90 on every other
			// build.
			if(Static.isFirstSeriesA33())
				lc.setDeviceRotation(0);
			else
				lc.setDeviceRotation(90);
		}
		lc.setVideoDevice(cameraId);
		// The device and rotation are set first, so the call update runs with them already in
		// place.
		if (lc.isIncall()){
			LinphoneCall call = lc.getCurrentCall();
			lc.updateCall(call, null);
		}
	}
	
	/**
	 * Returns -1 only when there are no cameras. Otherwise it scans indices in order and returns
	 * the first whose facing matches: back-facing on A33 builds, front-facing on all others. If
	 * nothing matches it falls back to index 0.
	 */
	public int findFirstFrontCameraIfAny(){
		int ret = -1;
		int numberOfCameras = Camera.getNumberOfCameras();
		if (numberOfCameras != 0){
			CameraInfo cameraInfo = new CameraInfo();
			ret = 0;
			for (int i = 0; i < numberOfCameras; i++){
				Camera.getCameraInfo(i, cameraInfo);
				boolean backCameraFound = false;
				if (Static.isA33()){
					backCameraFound = (cameraInfo != null && cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK);
				}
				else{
					backCameraFound = (cameraInfo != null && cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT);
				}
				if (backCameraFound){
					ret = i;
					break;
				}
			}
		}
		return ret;
	}
}
