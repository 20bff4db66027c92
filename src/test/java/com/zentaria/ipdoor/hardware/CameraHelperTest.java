package com.zentaria.ipdoor.hardware;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.hardware.Camera.CameraInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

/** The camera the screens give the video engine: the front one, the back one on an A33 board. */
@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {
	@Test
	public void theFrontCameraIsChosenTheBackOneOnAnA33AndNoneWithoutCameras() {
		Activity screen = Robolectric.buildActivity(Activity.class).get();
		assertEquals(-1, new CameraHelper(screen).findFirstFrontCameraIfAny());
		CameraInfo back = new CameraInfo();
		back.facing = CameraInfo.CAMERA_FACING_BACK;
		CameraInfo front = new CameraInfo();
		front.facing = CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		assertEquals(1, new CameraHelper(screen).findFirstFrontCameraIfAny());
		ShadowBuild.setDevice("astar-y3");
		assertEquals(0, new CameraHelper(screen).findFirstFrontCameraIfAny());
	}
}
