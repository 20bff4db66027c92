package com.zentaria.ipdoor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.IpdoorLauncherActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The menu and the screens it opens, reached from the monitor as a person reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
	AndroidHost host = new AndroidHost();

	@After
	public void tearDown() {
		host.shutdown();
		TestDevice.as("t");
	}

	private MenuActivity openMenu() {
		return openMenu(host);
	}

	/** The monitor as the launcher opens it, then its menu. */
	static MenuActivity openMenu(AndroidHost host) {
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof MonitorActivity));
		host.top().findViewById(R.id.config_button).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof MenuActivity));
		return (MenuActivity) host.top();
	}

	private void enterPassword(String password) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.passwd)).setText(password);
		d.findViewById(R.id.ok_btn).performClick();
		host.run(300);
	}

	@Test
	public void thePasswordGuardsTheSystemConfigurationWhichListsAndOpensTheDevices() {
		TestDevice.monitorWithDoor();
		IpdoorPreferences.Pref.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorPreferences.PREFERENCE_PASSWORD_CONFIG, "1234");
		MenuActivity menu = openMenu();
		menu.findViewById(R.id.menu_sys_config).performClick();
		enterPassword("4321");
		assertTrue("a wrong password opens nothing", host.top() == menu);
		menu.findViewById(R.id.menu_sys_config).performClick();
		enterPassword("1234");
		assertTrue(host.until(5000, () -> host.top() instanceof IpdoorSystemConfigListActivityMonitor));
		ListView list = ((android.app.ListActivity) host.top()).getListView();
		assertTrue(host.until(5000, () -> list.getAdapter().getCount() == 2));
		list.performItemClick(null, 0, 0);
		assertTrue(host.until(5000, () -> host.top() instanceof DeviceConfigActivity));
		assertEquals("Targa1", ((TextView) host.top().findViewById(R.id.dev_cfg_user_name_t)).getText().toString());
	}

	@Test
	public void rebootAsksAndThenRebootsTheDevice() throws Exception {
		Path log = Paths.get(System.getenv("IPDOOR_DEVICE_DIR"), "commands.log");
		Files.deleteIfExists(log);
		TestDevice.monitorWithDoor();
		openMenu().findViewById(R.id.menu_reboot).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ipdoor_dialog_yes).performClick();
		assertTrue(host.until(5000, () -> Files.exists(log)));
		assertTrue(new String(Files.readAllBytes(log)).contains("android.intent.action.REBOOT"));
	}

	@Test
	public void theThemeButtonRecoloursTheMenuAndThenTheMonitor() {
		TestDevice.monitorWithDoor();
		openMenu().findViewById(R.id.menu_theme).performClick();
		int theme = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_THEME);
		Class<?>[] menus = { MenuActivityBlu.class, MenuActivityRed.class, MenuActivityGreen.class, MenuActivityYellow.class };
		Class<?>[] monitors = { MonitorActivityBlu.class, MonitorActivityRed.class, MonitorActivityGreen.class, MonitorActivityYellow.class };
		assertTrue(host.until(5000, () -> host.top().getClass() == menus[theme - 1]));
		host.top().findViewById(R.id.menu_back).performClick();
		assertTrue(host.until(10000, () -> host.top().getClass() == monitors[theme - 1]));
	}

	@Test
	public void theFirstStartsWizardNamesTheDeviceWhoseAutomaticInstallAddsItToTheSystem() {
		TestDevice.freshProcess();
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof WizardActivity));
		WizardActivity wizard = (WizardActivity) host.top();
		assertTrue("its network is set up first", host.until(30000, () -> wizard.actualConfig != null));
		((EditText) wizard.findViewById(R.id.default_display_name)).setText("Hall");
		wizard.findViewById(R.id.radio_dinamic).performClick();
		wizard.findViewById(R.id.wizard_done).performClick();
		assertTrue(host.until(20000, () -> host.top() instanceof AutoInstallActivity));
		AutoInstallActivity auto = (AutoInstallActivity) host.top();
		assertTrue("it takes part itself", host.until(10000, () -> auto.getListView().getAdapter().getCount() == 1));
		auto.findViewById(R.id.auto_install_done).performClick();
		assertTrue(host.until(20000, () -> IpdoorDevices.getMySelf(host.app) != null));
		assertEquals("Hall", IpdoorDevices.getMySelf(host.app).displayName);
	}
}
