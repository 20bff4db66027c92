package com.zentaria.ipdoor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.IpdoorLauncherActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The network installation screen, opened from the monitor's menu. */
@RunWith(RobolectricTestRunner.class)
public class InstallActivityTest {
	AndroidHost host = new AndroidHost();
	Path commands = Paths.get(System.getenv("IPDOOR_DEVICE_DIR"), "commands.log");

	@Before
	public void setUp() throws Exception {
		Files.deleteIfExists(commands);
		TestDevice.monitorWithDoor();
		IpdoorPreferences.Pref.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorPreferences.PREFERENCE_PASSWORD_INSTALL, "");
	}

	@After
	public void tearDown() {
		host.shutdown();
		TestDevice.as("t");
		new File(ImportDatabaseBackupTask.BACKUP_DATABASE_PATH).delete();
	}

	private InstallActivity openInstall() {
		MenuActivityTest.openMenu(host);
		host.top().findViewById(R.id.menu_net_install).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof InstallActivity));
		return (InstallActivity) host.top();
	}

	/** Taps the install screen's button and confirms its dialog. */
	private void confirm(InstallActivity install, int button) {
		install.findViewById(button).performClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private boolean appDataWipeAsked() {
		host.run(300);
		return org.robolectric.Shadows.shadowOf(host.app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.zentaria.ipdoor.FACTORY_RESET".equals(i.getAction()));
	}

	private String commands() {
		try {
			return new String(Files.readAllBytes(commands));
		} catch (java.io.IOException e) {
			return "";
		}
	}

	@Test
	public void aStaticAddressIsSavedAndAppliedThroughTheDeviceShell() throws Exception {
		InstallActivity install = openInstall();
		((android.net.wifi.WifiManager) host.app.getSystemService(android.content.Context.WIFI_SERVICE)).setWifiEnabled(false); // a wired monitor
		install.spinner.setSelection(0);
		((IpAddressField) install.findViewById(R.id.eth_ip_address)).set("10.1.2.3");
		((IpAddressField) install.findViewById(R.id.eth_netmask)).set("255.255.255.0");
		((IpAddressField) install.findViewById(R.id.eth_gateway)).set("10.1.2.1");
		((IpAddressField) install.findViewById(R.id.eth_dns1)).set("10.1.2.1");
		install.findViewById(R.id.save_btn).performClick();
		assertTrue(host.until(15000, () -> host.top() instanceof MenuActivity));
		IpdoorConfig saved = IpdoorConfig.getInstance();
		saved.initFromDB();
		assertEquals(1, saved.addressMode);
		assertEquals("10.1.2.3", saved.addressEth);
		assertTrue(commands().contains("10.1.2.3"));
	}

	@Test
	public void theSavedConfigurationComesBackAfterTheResetThatRestoreAsksFor() throws Exception {
		int systemId = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id");
		Static.disconnectDB(); // the daily copy, as DatabaseBackupper makes it
		com.zentaria.ipdoor.utils.Utils.fileCopy(host.app.getDatabasePath("ipdoor.db"), new File(ImportDatabaseBackupTask.BACKUP_DATABASE_PATH));
		Files.write(Paths.get(ImportDatabaseBackupTask.BACKUP_HOSTNAME_PATH), new IpdoorHostName(host.app).get().getBytes());
		Static.connectDB(host.app);
		IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id", systemId + 1); // changed since
		InstallActivity install = openInstall();
		confirm(install, R.id.restore_previuosly_saved_config_btn);
		assertTrue("the device is asked to wipe the app's data", appDataWipeAsked());
		host.shutdown(); // the device wipes the app and starts it again
		TestDevice.freshProcess();
		host = new AndroidHost();
		host.launch(IpdoorLauncherActivity.class);
		assertTrue("restored, then the device reboots", host.until(15000, () -> commands().contains("android.intent.action.REBOOT")));
		assertEquals(systemId, IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id"));
	}

	@Test
	public void theAutomaticInstallListsThisMonitorAndItsAbortLeadsToTheSystemConfiguration() {
		openInstall().findViewById(R.id.auto_install_btn).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof AutoInstallActivity));
		AutoInstallActivity auto = (AutoInstallActivity) host.top();
		assertEquals("a configured device takes part as itself", 1, auto.getListView().getAdapter().getCount());
		auto.findViewById(R.id.auto_install_abort).performClick();
		assertTrue("the install closes and the menu opens the system configuration", host.until(15000, () -> host.top() instanceof IpdoorSystemConfigListActivity));
		assertTrue(Static.autoAddressAbort && !IpdoorConfig.getInstance().autoAddressInProgress);
	}

	@Test
	public void wipeAndFactoryResetAreLeftToTheDevice() {
		InstallActivity install = openInstall();
		confirm(install, R.id.wipe_ipdoor_btn);
		assertTrue("the app's data", appDataWipeAsked());
		confirm(install, R.id.factory_reset_btn);
		assertTrue("the whole device", host.until(5000, () -> commands().contains("android.intent.action.MASTER_CLEAR")));
	}

	@Test
	public void theProxyAppOpensWhenItIsInstalled() {
		android.content.pm.PackageInfo proxy = new android.content.pm.PackageInfo();
		proxy.packageName = "com.ipdoor.proxy";
		org.robolectric.Shadows.shadowOf(host.app.getPackageManager()).installPackage(proxy);
		openInstall().findViewById(R.id.proxy_btn).performClick();
		assertTrue(host.until(3000, () -> host.otherApps.stream().anyMatch(i -> i.getComponent().getClassName().equals("com.ipdoor.proxy.IpDoorProxyActivity"))));
	}
}
