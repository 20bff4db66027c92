package com.zentaria.ipdoor.ui;

import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.IpdoorLauncherActivity;
import org.robolectric.RobolectricTestRunner;

/** The monitor screen as the launcher opens it after a setup: the mobile drawer menu, other apps. */
@RunWith(RobolectricTestRunner.class)
public class MobileMonitorTest {
	AndroidHost host = new AndroidHost();

	@After
	public void tearDown() {
		host.shutdown();
		TestDevice.as("t");
	}

	@Test
	public void theConfigButtonOpensTheDrawerWhoseItemsOpenTheirScreens() {
		TestDevice.monitorWithDoor();
		TestDevice.as("p");
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof MonitorActivityMobile));
		MonitorActivity monitor = (MonitorActivity) host.top();
		pick(monitor, R.string.about);
		assertTrue(host.until(5000, () -> host.top() instanceof AboutActivity));
		host.top().onBackPressed();
		assertTrue(host.until(5000, () -> host.top() == monitor));
		pick(monitor, R.string.settings);
		assertTrue("the user's own preferences", host.until(5000, () -> host.top() instanceof AdvancedPreferencesActivity
				&& ((android.widget.ExpandableListView) host.top().findViewById(R.id.lvExp)).getExpandableListAdapter().getGroupCount() > 0));
	}

	@Test
	public void theHandsetHookAnswersAndHangsUp() throws Exception {
		String doorUri = "sip:" + TestDevice.monitorWithDoor().userName + "@127.0.0.1:5070";
		TestDevice.as("p");
		com.zentaria.ipdoor.SipPeer door = new com.zentaria.ipdoor.SipPeer(5070);
		try {
			host.launch(IpdoorLauncherActivity.class);
			assertTrue(host.until(30000, () -> host.top() instanceof MonitorActivityMobile));
			MonitorActivity monitor = (MonitorActivity) host.top();
			door.call(org.linphone.LinphoneManager.getLc().getSignalingTransportPorts().udp, doorUri);
			assertTrue("it rings", host.until(15000, () -> monitor.findViewById(R.id.monitor_answer).isShown()));
			host.app.sendBroadcast(new android.content.Intent("com.base.module.phone.HOOKEVENT").putExtra("hookoff", true));
			assertTrue("lifted, it answers", host.until(15000, () -> door.received.stream().anyMatch(m -> m.startsWith("ACCEPT"))));
			host.run(1000);
			android.media.AudioManager audio = (android.media.AudioManager) host.app.getSystemService(android.content.Context.AUDIO_SERVICE);
			boolean speaker = audio.isSpeakerphoneOn();
			monitor.findViewById(R.id.handsfree_button).performClick();
			assertTrue("hands-free switches the speaker", audio.isSpeakerphoneOn() != speaker);
			host.app.sendBroadcast(new android.content.Intent("com.base.module.phone.HOOKEVENT").putExtra("hookoff", false));
			assertTrue("put down, it hangs up", host.until(5000, () -> door.received.stream().anyMatch(m -> m.startsWith("BYE"))));
		} finally {
			door.close();
		}
	}

	@Test
	public void theOtherAppsButtonsOpenTheCameraAndHomeAutomationApps() {
		for (String app : new String[] { "net.biyee.onvifer", "bigadevs.smartdomo" }) {
			android.content.ComponentName main = new android.content.ComponentName(app, app + ".Main");
			org.robolectric.shadows.ShadowPackageManager apps = org.robolectric.Shadows.shadowOf(host.app.getPackageManager());
			android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo();
			installed.packageName = app;
			apps.installPackage(installed);
			apps.addActivityIfNotPresent(main);
			android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
			launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
			apps.addIntentFilterForActivity(main, launcher);
		}
		TestDevice.monitorWithDoor();
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof MonitorActivity));
		MonitorActivity monitor = (MonitorActivity) host.top();
		monitor.findViewById(R.id.external_cam_button).performClick();
		monitor.findViewById(R.id.external_home_automation_button).performClick();
		assertTrue(host.until(3000, () -> host.otherApps.stream().map(i -> i.getComponent().getPackageName())
				.collect(java.util.stream.Collectors.toSet()).equals(java.util.Set.of("net.biyee.onvifer", "bigadevs.smartdomo"))));
	}

	@Test
	public void theDrawersUpdateCheckFetchesTheNewVersionAndItsRotationTurnsTheScreen() throws Exception {
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		String apk = "/" + host.app.getPackageName() + ".2.apk";
		byte[] body = "new version".getBytes();
		server.createContext("/", exchange -> {
			byte[] b = exchange.getRequestURI().getPath().equals(apk) ? body
					: ("{\"updates\":[{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + apk + "\"}]}").getBytes();
			exchange.sendResponseHeaders(200, b.length);
			exchange.getResponseBody().write(b);
			exchange.close();
		});
		server.start();
		try {
			TestDevice.monitorWithDoor();
			TestDevice.as("p");
			IpdoorPreferences.Pref.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorMaintenance.IPDOOR_MAINTENANCE_SERVER_URL,
					"127.0.0.1:" + server.getAddress().getPort() + "/updates");
			host.launch(IpdoorLauncherActivity.class);
			assertTrue(host.until(30000, () -> host.top() instanceof MonitorActivityMobile));
			MonitorActivity monitor = (MonitorActivity) host.top();
			pick(monitor, R.string.updates);
			assertTrue("the installer is offered the download", host.until(10000, () -> host.otherApps.stream().anyMatch(i -> android.content.Intent.ACTION_VIEW.equals(i.getAction())
					&& java.util.Arrays.equals(body, read(i.getData().getPath())))));
			int orientation = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION);
			pick(monitor, R.string.display_rotation);
			assertTrue((orientation + 1) % 3 == IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION));
			assertTrue(monitor.getRequestedOrientation() != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} finally {
			server.stop(0);
		}
	}

	private static byte[] read(String path) {
		try {
			return java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
		} catch (java.io.IOException e) {
			return null;
		}
	}

		private void pick(MonitorActivity monitor, int label) {
		monitor.findViewById(R.id.config_button).performClick();
		DrawerLayout drawer = monitor.findViewById(R.id.drawer_layout);
		assertTrue(host.until(3000, () -> drawer.isDrawerOpen(Gravity.LEFT)));
		ListView items = monitor.findViewById(R.id.drawer);
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((android.widget.TextView) items.getAdapter().getView(i, null, items).findViewById(android.R.id.text1)).getText().toString()
					.equals(monitor.getString(label)))
				items.performItemClick(null, i, i);
	}
}
