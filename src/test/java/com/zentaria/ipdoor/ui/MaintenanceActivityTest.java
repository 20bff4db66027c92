package com.zentaria.ipdoor.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.utils.IpdoorLog;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The maintenance screen: the event log and the device's log sent for support. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceActivityTest {
	AndroidHost host = new AndroidHost();

	@After
	public void tearDown() {
		host.shutdown();
		TestDevice.as("t");
	}

	@Test
	public void theEventLogListsTheLoggedEventsWithTheirLogFiles() {
		TestDevice.monitorWithDoor();
		MenuActivityTest.openMenu(host);
		IpdoorLog.getInstance().add(5, "Gateway not reachable.");
		host.top().findViewById(R.id.menu_maint).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof MaintenanceActivity));
		host.top().findViewById(R.id.btn_ipdoor_log).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof LogActivity));
		ListView events = host.top().findViewById(R.id.ipdoorLogListView);
		assertTrue(host.until(5000, () -> events.getAdapter().getCount() == 1));
		String row = (String) events.getAdapter().getItem(0);
		assertTrue(row, row.contains("Code: 5"));
		String file = row.substring(row.indexOf("ipdoorlog_"));
		assertTrue("its log file is kept", new File(host.app.getFilesDir(), file).exists());
	}

	@Test
	public void aMobileMonitorSendsItsLogByMail() throws Exception {
		TestDevice.monitorWithDoor();
		TestDevice.as("p");
		host.launch(MaintenanceActivityMonitor.class);
		host.top().findViewById(R.id.btn_log).performClick();
		assertTrue(host.until(5000, () -> host.otherApps.stream().anyMatch(i -> Intent.ACTION_CHOOSER.equals(i.getAction()))));
		Intent mail = host.otherApps.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(Intent.ACTION_SEND.equals(mail.getAction()));
		android.net.Uri report = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue("the device's log is attached", new File(report.getPath()).exists());
	}
}
