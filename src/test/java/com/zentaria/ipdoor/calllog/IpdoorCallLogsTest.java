package com.zentaria.ipdoor.calllog;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;

import com.zentaria.ipdoor.ui.Static;
import com.zentaria.ipdoor.ui.TestDevice;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The door station's call log keeps its newest entries. */
@RunWith(RobolectricTestRunner.class)
public class IpdoorCallLogsTest {
	private long logCalls(int n) throws Exception {
		long last = 0;
		for (int i = 0; i < n; i++) {
			IpdoorCallLog log = new IpdoorCallLog(RuntimeEnvironment.getApplication(), 1, IpdoorCallLog.NO_NFC);
			ByteArrayOutputStream snapshot = new ByteArrayOutputStream();
			snapshot.write(1);
			log.setImageData(snapshot);
			log.save2DB();
			last = log.timestamp;
			Thread.sleep(2); // a call a millisecond
		}
		return last;
	}

	private long kept() {
		return DatabaseUtils.queryNumEntries(Static.dataBase, "call_log");
	}

	@Test
	public void twentyFiveCallLogsAreTrimmedToTheTenNewest() throws Exception {
		TestDevice.installed();
		logCalls(24);
		new IpdoorCallLogs().removeOldCallLogs();
		assertEquals("24 are kept", 24, kept());
		long newest = logCalls(1);
		new IpdoorCallLogs().removeOldCallLogs();
		assertEquals(10, kept());
		assertEquals(1, DatabaseUtils.queryNumEntries(Static.dataBase, "call_log", "call_log_time=?", new String[] { String.valueOf(newest) }));
	}
}
