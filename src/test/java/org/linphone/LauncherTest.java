package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.SipPeer;
import com.zentaria.ipdoor.services.ConfigImportExport;
import com.zentaria.ipdoor.ui.IpdoorSystemConfig;
import com.zentaria.ipdoor.ui.MonitorActivity;
import com.zentaria.ipdoor.ui.TargaActivity;
import com.zentaria.ipdoor.ui.TestDevice;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	AndroidHost host = new AndroidHost();

	@After
	public void stop() {
		host.shutdown();
		TestDevice.as("t");
	}

	@Test
	public void launcherOpensTheDoorStationAndItsServicesAnswer() throws Exception {
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.find(TargaActivity.class) != null));
		Object config = ConfigImportExport.makeIpdoorReadRequest("127.0.0.1", "GS");
		assertTrue(config instanceof IpdoorSystemConfig);
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8001/api/config/system").openConnection();
		assertEquals(401, c.getResponseCode());
	}

	@Test
	public void dtmfReachesTheDoorStation() throws Exception {
		TestDevice.installed();
		TestDevice.setting("ipdoor_maintenance", "allow_unknow_calls", 1);
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof TargaActivity));
		SipPeer visitor = new SipPeer(0);
		visitor.call(LinphoneManager.getLc().getSignalingTransportPorts().udp, "sip:visitor@127.0.0.1");
		assertTrue("the door station answers", host.until(20000, () -> visitor.received.stream().anyMatch(m -> m.startsWith("ACCEPT"))));
		visitor.dtmf('1');
		assertTrue(host.until(10000, () -> ShadowLog.getLogsForTag("Ipdoor").stream().anyMatch(l -> l.msg.equals("dtmf 49"))));
		visitor.close();
	}

	@Test
	public void launcherOpensTheMonitorAndAnIncomingCallReachesIt() throws Exception {
		TestDevice.as("m");
		TestDevice.installed();
		TestDevice.setting("ipdoor_maintenance", "allow_unknow_calls", 1); // the visitor is no device of the system
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof MonitorActivity));
		MonitorActivity monitor = (MonitorActivity) host.top();
		SipPeer visitor = new SipPeer(0);
		visitor.call(LinphoneManager.getLc().getSignalingTransportPorts().udp, "sip:visitor@127.0.0.1");
		assertTrue(host.until(20000, () -> LinphoneManager.getLc().getCallsNb() == 1
				&& monitor.findViewById(R.id.monitor_answer).getVisibility() == View.VISIBLE));
		assertTrue(host.until(2000, () -> visitor.received.stream().anyMatch(m -> m.startsWith("RINGING"))));
		visitor.close();
	}

	@Test
	public void bootOpensTheLauncherOfAFixedDevice() {
		TestDevice.installed();
		host.app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED));
		assertTrue(host.until(30000, () -> host.top() instanceof TargaActivity));
	}

	@Test
	public void bootStartsAMobileMonitorsServiceWhenItsPreferenceSays() {
		TestDevice.as("p");
		TestDevice.installed();
		TestDevice.setting("ipdoor", "mobile_start_on_bootcomplete", 1);
		host.app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED));
		assertTrue(host.until(30000, LinphoneService::isReady));
		assertTrue("no screen opens", host.top() == null);
	}

	@Test
	public void aPushMessageStartsAMobileMonitorsService() {
		TestDevice.as("p");
		TestDevice.installed();
		try {
			host.app.sendBroadcast(new android.content.Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.zentaria.ipdoor"));
			assertTrue(host.until(30000, LinphoneService::isReady));
			assertTrue("it says so", com.zentaria.ipdoor.ui.Static.startedByPushNotification);
		} finally {
			com.zentaria.ipdoor.ui.Static.startedByPushNotification = false;
		}
	}

	@Test
	public void anA33MonitorKeepsItsAudioAwake() {
		org.robolectric.shadows.ShadowBuild.setDevice("astar-uarmmid");
		TestDevice.as("m");
		TestDevice.installed();
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof MonitorActivity));
		assertTrue("the audio watchdog's first silence", host.until(10000, () -> ShadowLog.getLogsForTag("Ipdoor").stream().anyMatch(l -> l.msg.equals("WatchDog beep"))));
	}

	@Test
	public void aCrashRelaunchesTheLauncherButASecondOneWithinTwentySecondsOnlyEndsTheProcess() {
		TestDevice.installed();
		host.launch(IpdoorLauncherActivity.class);
		Thread.UncaughtExceptionHandler tests = Thread.getDefaultUncaughtExceptionHandler();
		((com.zentaria.ipdoor.ui.IpdoorApplication) host.app).configureUncaughtExceptionHandler(true); // as its start does on a fixed device
		Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
		java.util.List<Integer> exits = new java.util.ArrayList<>();
		System.setSecurityManager(new SecurityManager() { // the process's exit is recorded, not done
			public void checkPermission(java.security.Permission p) {
			}

			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		try {
			org.robolectric.shadows.ShadowAlarmManager alarms = org.robolectric.Shadows.shadowOf(
					(android.app.AlarmManager) host.app.getSystemService(android.content.Context.ALARM_SERVICE));
			try {
				app.uncaughtException(Thread.currentThread(), new IllegalStateException("a fault"));
			} catch (SecurityException exit) {
			}
			android.content.Intent relaunch = org.robolectric.Shadows.shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
			assertEquals(IpdoorLauncherActivity.class.getName(), relaunch.getComponent().getClassName());
			org.robolectric.Robolectric.buildActivity(IpdoorLauncherActivity.class, relaunch).create(); // the device's alarm, in a new process
			try {
				app.uncaughtException(Thread.currentThread(), new IllegalStateException("the same fault"));
			} catch (SecurityException exit) {
			}
			assertEquals("no relaunch", null, alarms.getNextScheduledAlarm());
			assertEquals(java.util.Arrays.asList(2, 2), exits);
		} finally {
			System.setSecurityManager(null);
			Thread.setDefaultUncaughtExceptionHandler(tests);
		}
	}
}
