package com.zentaria.ipdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.zentaria.ipdoor.ui.IpdoorApplication;
import com.zentaria.ipdoor.ui.Static;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PipelineTest {
	/** The manifest's versionName gives the role, and resources keep the first commit's ids. */
	@Test
	public void applicationTakesItsRoleAndResources() {
		IpdoorApplication app = (IpdoorApplication) RuntimeEnvironment.getApplication();
		assertTrue(Static.isIpdoorTarga());
		assertEquals("1.0", Static.VER);
		View v = LayoutInflater.from(app).inflate(R.layout.yes_no_dialog, null);
		assertTrue(v.findViewById(R.id.ipdoor_dialog_yes) != null);
		assertEquals(0x7f030029, R.layout.monitor);
	}
}
