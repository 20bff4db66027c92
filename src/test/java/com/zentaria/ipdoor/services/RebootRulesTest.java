package com.zentaria.ipdoor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.MonitorActivity;
import com.zentaria.ipdoor.ui.Static;
import com.zentaria.ipdoor.ui.TestDevice;
import com.zentaria.ipdoor.utils.IpdoorLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.IpdoorLauncherActivity;
import org.robolectric.RobolectricTestRunner;

/** A running monitor's periodic rules: the reboot scheduler's hourly check, the connectivity checker's, the SIP file's update. */
@RunWith(RobolectricTestRunner.class)
public class RebootRulesTest {
	AndroidHost host = new AndroidHost();
	Path commands = Paths.get(System.getenv("IPDOOR_DEVICE_DIR"), "commands.log");

	@Before
	public void setUp() throws Exception {
		Files.deleteIfExists(commands);
		TestDevice.monitorWithDoor();
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof MonitorActivity));
	}

	@After
	public void tearDown() {
		host.shutdown();
		Static.scheduleReboot = false;
		TestDevice.as("t");
	}

	/** What the device shell was told to do. */
	private String shell() {
		try {
			return Files.exists(commands) ? new String(Files.readAllBytes(commands)) : "";
		} catch (java.io.IOException e) {
			return "";
		}
	}

	private boolean rebooted() {
		return shell().contains("android.intent.action.REBOOT");
	}

	/** The periodic task of a checker, which its executor runs every hour or minute. */
	private static Runnable task(Object checker, String name) throws Exception {
		java.lang.reflect.Constructor<?> c = Class.forName(checker.getClass().getName() + "$" + name).getDeclaredConstructor(checker.getClass());
		c.setAccessible(true);
		return (Runnable) c.newInstance(checker);
	}

	@Test
	public void theSchedulerRebootsAnIdleMonitorOnlyWhenAskedTo() throws Exception {
		Runnable hourly = task(new RebootScheduler(), "Run");
		hourly.run();
		assertFalse(rebooted());
		Static.scheduleReboot = true;
		hourly.run();
		assertTrue(rebooted());
		assertFalse("asked once", Static.scheduleReboot);
	}

	@Test
	public void anUnreachableMasterRebootsButNotTwiceWithinAnHour() throws Exception {
		IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY, ConnectivityChecker.MASTER_ADDRESS_TIMEOUT, 1);
		IpdoorPreferences.Pref.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY, ConnectivityChecker.MASTER_ADDRESS, "100::1");
		IpdoorPreferences.Pref.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "default_gateway", "100::1");
		Runnable minute = task(new ConnectivityChecker(host.top()), "CheckConnectivityTask");
		for (int i = 0; i < 5; i++)
			minute.run();
		assertFalse("five misses are borne", rebooted());
		minute.run();
		assertTrue("the sixth, with the gateway gone too, reboots", rebooted());
		Files.delete(commands);
		minute = task(new ConnectivityChecker(host.top()), "CheckConnectivityTask");
		for (int i = 0; i < 6; i++)
			minute.run();
		assertFalse("rebooted minutes ago: the watchdog is left to do it", rebooted());
		assertEquals(2, IpdoorLog.getInstance().getEntries(4).size());
	}

	@Test
	public void aFailedNetworkCheckAppliesTheNetworkSettingsAgainAndReturns() throws Exception {
		Runnable minute = task(new ConnectivityChecker(host.top()), "CheckConnectivityTask");
		java.lang.reflect.Method restore = minute.getClass().getDeclaredMethod("restoreNetwork"); // its first failure's step
		restore.setAccessible(true);
		restore.invoke(minute);
		assertTrue(host.until(5000, () -> host.top() instanceof com.zentaria.ipdoor.ui.RestoreEthActivity));
		assertTrue("applied through the device shell", host.until(10000, () -> shell().contains("eth0")));
		assertTrue("then it closes", host.until(15000, () -> host.top() instanceof MonitorActivity));
	}

	@Test
	public void theSipFileFromTheServerIsTakenOnceItChanges() throws Exception {
		java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
		com.sun.net.httpserver.HttpServer server = com.zentaria.ipdoor.ui.DeviceConfigActivityTest.sipFileServer("hall", asked);
		try {
			IpdoorPreferences.Pref.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_OTHERS, "sip_from_server", "http://127.0.0.1:" + server.getAddress().getPort() + "/sip.xml");
			RemoteSipUpdater updater = new RemoteSipUpdater(host.top());
			updater.start();
			updater.stop(); // its ten minutes are run at once here
			org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			Runnable tenMinutes = task(updater, "Run");
			int version = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_config_version");
			tenMinutes.run();
			assertTrue(host.until(10000, () -> IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_config_version") == version + 1));
			assertEquals("ip=127.0.0.1&hostname=android-hall", asked.get(0));
			assertTrue("its account is saved after the version", host.until(10000, () -> {
				com.zentaria.ipdoor.ui.IpdoorSystemConfig saved = new com.zentaria.ipdoor.ui.IpdoorSystemConfig();
				saved.getFromDB();
				return "hall".equals(saved.devices.stream().filter(d -> d.isMe()).findFirst().get().proxies.get(0).userName);
			}));
			host.run(4000);
			tenMinutes.run();
			assertTrue(host.until(10000, () -> asked.size() == 2));
			host.run(1000);
			assertEquals("the same file again changes nothing", version + 1, IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_config_version"));
		} finally {
			server.stop(0);
		}
	}
}
