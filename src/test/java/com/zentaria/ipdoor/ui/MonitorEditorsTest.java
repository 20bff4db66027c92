package com.zentaria.ipdoor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.IpdoorLauncherActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The monitor's own editors, reached from its screen: menu, configuration, this monitor. */
@RunWith(RobolectricTestRunner.class)
public class MonitorEditorsTest {
	AndroidHost host = new AndroidHost();
	DeviceConfigActivity device;

	@Before
	public void setUp() {
		TestDevice.monitorWithDoor();
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof MonitorActivity));
		host.top().findViewById(R.id.config_button).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof MenuActivity));
		host.top().findViewById(R.id.menu_sys_config).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof android.app.ListActivity));
		ListView list = ((android.app.ListActivity) host.top()).getListView();
		assertTrue(host.until(5000, () -> list.getAdapter().getCount() == 2));
		list.performItemClick(null, 1, 1); // Hall, this monitor
		assertTrue(host.until(5000, () -> host.top() instanceof DeviceConfigActivity));
		device = (DeviceConfigActivity) host.top();
	}

	@After
	public void tearDown() {
		host.shutdown();
		TestDevice.as("t");
	}

	@Test
	public void resetLeavesOnePreferencePerName() {
		device.findViewById(R.id.dev_cfg_advanced_b).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof AdvancedPreferencesActivity));
		host.top().findViewById(R.id.pref_reset).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ipdoor_dialog_yes).performClick();
		assertEquals("names with more than one row", 0, android.database.DatabaseUtils.longForQuery(Static.dataBase,
				"SELECT COUNT(*) FROM (SELECT preference_name FROM preference GROUP BY preference_group, preference_name HAVING COUNT(*) > 1)", null));
	}

	@Test
	public void eachCallerGetsItsOwnRingTone() {
		device.findViewById(R.id.dev_cfg_rings_b).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof RingsActivity));
		ListView callers = host.top().findViewById(R.id.ring_listview);
		assertTrue(host.until(5000, () -> callers.getChildCount() > 0));
		String before = IpdoorRingsConfig.getRingForUserName("Targa1");
		callers.performItemClick(callers.getChildAt(1), 1, 1); // the door station Targa 1, after the door button
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView rings = dialog.findViewById(R.id.rings_list);
		host.run(300);
		int i = 0; // a ring other than the one it has; each row's check box has the row's position as id
		while (((android.widget.CheckBox) rings.getChildAt(i).findViewById(i)).isChecked())
			i++;
		android.widget.CheckBox other = rings.getChildAt(i).findViewById(i);
		other.setChecked(true);
		dialog.findViewById(R.id.rings_save).performClick();
		assertTrue(host.until(5000, () -> !IpdoorRingsConfig.getRingForUserName("Targa1").equals(before)));
	}

	@Test
	public void backOnTheRingDialogStopsTheToneAndPutsTheAudioBack() {
		device.findViewById(R.id.dev_cfg_rings_b).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof RingsActivity));
		ListView callers = host.top().findViewById(R.id.ring_listview);
		assertTrue(host.until(5000, () -> callers.getChildCount() > 0));
		android.media.AudioManager audio = (android.media.AudioManager) host.top().getSystemService(android.content.Context.AUDIO_SERVICE);
		callers.performItemClick(callers.getChildAt(1), 1, 1);
		assertEquals(android.media.AudioManager.MODE_RINGTONE, audio.getMode());
		ShadowDialog.getLatestDialog().cancel();
		assertTrue(host.until(5000, () -> audio.getMode() == Static.getDefaultAudioMode()));
	}

	@Test
	public void aWrittenPostitIsSentToTheDoorStation() {
		device.findViewById(R.id.dev_cfg_postit_b).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof PostitActivity));
		PostitActivity postits = (PostitActivity) host.top();
		postits.findViewById(R.id.postit_add).performClick();
		host.run(300);
		android.view.ViewGroup row = (android.view.ViewGroup) postits.getListView().getChildAt(0);
		android.widget.EditText message = null;
		for (int k = 0; k < row.getChildCount(); k++)
			if (row.getChildAt(k) instanceof android.widget.EditText)
				message = (android.widget.EditText) row.getChildAt(k);
		message.requestFocus();
		message.setText("Back at 5");
		postits.findViewById(R.id.postit_save).performClick();
		assertTrue("the door station (here at this address too) stores it", host.until(5000, () -> {
			try (android.database.Cursor c = Static.dataBase.rawQuery("select count(*) from postit where postit_message = ?", new String[] { "Back at 5" })) {
				return c.moveToFirst() && c.getInt(0) == 1;
			}
		}));
	}

	@Test
	public void anotherMonitorBecomesAnIntercomThatAnswersByItself() {
		IpdoorSystemConfig system = new IpdoorSystemConfig();
		system.getFromDB();
		int kitchen = system.addDevice(host.app, 2, 1, "android-kitchen", "127.0.0.1", 1, 0, "ipdoor", "", 5072, "", "", "", 0).index;
		system.saveToDB();
		device.findViewById(R.id.dev_cfg_monitor_b).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof MonitorConfigActivity));
		Activity config = host.top();
		config.findViewById(R.id.monitor_cfg_intercom_b).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView intercoms = dialog.findViewById(R.id.bell_cfg_contact_list);
		host.run(300);
		assertEquals(1, intercoms.getChildCount());
		intercoms.getChildAt(0).findViewById(R.id.intercom_cfg_check).performClick();
		intercoms.getChildAt(0).findViewById(R.id.auto_answer_cfg_check).performClick();
		dialog.findViewById(R.id.bell_cfg_targa_save_b).performClick();
		config.findViewById(R.id.monitor_cfg_save_b).performClick();
		IpdoorMonitorConfig saved = new IpdoorMonitorConfig();
		saved.getFromDB();
		assertEquals(1, saved.intercoms.size());
		assertTrue(saved.intercoms.get(0).to == kitchen && saved.intercoms.get(0).autoAnswer);
	}

	@Test
	public void aChosenCameraGetsAButtonThatShowsItFullScreen() {
		IpdoorSystemConfig system = new IpdoorSystemConfig();
		system.getFromDB();
		system.addDevice(host.app, 5, 0, "cam-gate", "127.0.0.1", 1, 0, "ipdoor", "", 8080, "", "", "", 0).displayName = "Gate cam";
		system.saveToDB();
		device.findViewById(R.id.dev_cfg_monitor_b).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof MonitorConfigActivity));
		Activity config = host.top();
		config.findViewById(R.id.monitor_cam_cfg_b).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView cams = dialog.findViewById(R.id.bell_cfg_contact_list);
		host.run(300);
		cams.getChildAt(0).findViewById(R.id.intercom_cfg_check).performClick();
		dialog.findViewById(R.id.bell_cfg_targa_save_b).performClick();
		config.findViewById(R.id.monitor_cfg_save_b).performClick();
		MonitorActivity monitor = MonitorActivity.getInstance();
		android.widget.Button cam1 = monitor.findViewById(R.id.cam1);
		assertTrue(host.until(5000, () -> cam1.getVisibility() == android.view.View.VISIBLE && cam1.getText().toString().equals("Gate cam")));
		for (int exit : new int[] { R.id.dev_cfg_exit_b, R.id.sys_cfg_exit, R.id.menu_back }) {
			assertTrue(host.until(5000, () -> host.top().findViewById(exit) != null));
			host.top().findViewById(exit).performClick();
		}
		assertTrue(host.until(5000, () -> host.top() == monitor));
		cam1.performClick();
		assertTrue("the camera's stream, full screen in the monitor's theme", host.until(5000, () -> host.top() instanceof CamActivityGstreamerBlu));
	}
}
