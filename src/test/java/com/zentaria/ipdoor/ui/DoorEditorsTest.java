package com.zentaria.ipdoor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.BoardProcess;
import com.zentaria.ipdoor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.IpdoorLauncherActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The door station's own editors, reached as a person reaches them: long tap, menu, configuration, this device. */
@RunWith(RobolectricTestRunner.class)
public class DoorEditorsTest {
	AndroidHost host = new AndroidHost();
	BoardProcess board;
	DeviceConfigActivity device;

	@Before
	public void setUp() throws Exception {
		board = new BoardProcess();
		TestDevice.doorWithMonitor();
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof TargaActivity && board.said("board connected")));
		host.top().findViewById(R.id.ipdoor_menu).performLongClick();
		assertTrue(host.until(5000, () -> host.top() instanceof MenuActivity));
		host.top().findViewById(R.id.menu_sys_config).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof android.app.ListActivity));
		ListView list = ((android.app.ListActivity) host.top()).getListView();
		assertTrue(host.until(5000, () -> list.getAdapter().getCount() == 2));
		list.performItemClick(null, 0, 0);
		assertTrue(host.until(5000, () -> host.top() instanceof DeviceConfigActivity));
		device = (DeviceConfigActivity) host.top();
	}

	@After
	public void tearDown() {
		host.shutdown();
		board.stop();
	}

	private Activity open(int button, Class<? extends Activity> cls) {
		device.findViewById(button).performClick();
		assertTrue(host.until(5000, () -> cls.isInstance(host.top())));
		return host.top();
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown())
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void aBellGetsItsContactAndLabelAndTheStationShowsIt() {
		Activity bells = open(R.id.dev_cfg_bell_b, BellConfigActivity.class);
		bells.findViewById(R.id.bell_cfg_2_contact_b).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView contacts = dialog.findViewById(R.id.bell_cfg_contact_list);
		host.run(300);
		contacts.getChildAt(0).findViewById(0).performClick(); // the monitor Hall
		dialog.findViewById(R.id.bell_cfg_targa_save_b).performClick();
		assertEquals(" Hall", ((EditText) bells.findViewById(R.id.bell_cfg_2_label_text)).getText().toString());
		((EditText) bells.findViewById(R.id.bell_cfg_2_label_text)).setText("Flat 2");
		bells.findViewById(R.id.bell_cfg_save_b).performClick();
		Button bell2 = Static.targa.findViewById(R.id.targa_bell2);
		assertTrue(host.until(5000, () -> bell2.getText().toString().equals("Flat 2")));
		IpdoorBellsConfig saved = new IpdoorBellsConfig();
		saved.getFromDB();
		assertEquals(1, saved.getBellByIndex(2).contacts.size());
	}

	@Test
	public void aContactGetsItsTimeBandAndDelay() {
		Activity bells = open(R.id.dev_cfg_bell_b, BellConfigActivity.class);
		bells.findViewById(R.id.bell_cfg_1_contact_b).performClick();
		Dialog contacts = ShadowDialog.getLatestDialog();
		ListView list = contacts.findViewById(R.id.bell_cfg_contact_list);
		host.run(300);
		ViewGroup hall = (ViewGroup) list.getChildAt(0);
		for (int k = 0; k < hall.getChildCount(); k++)
			if (hall.getChildAt(k) instanceof android.widget.ImageButton)
				hall.getChildAt(k).performClick();
		Dialog bands = ShadowDialog.getLatestDialog();
		bands.findViewById(R.id.time_bands_new_b).performClick();
		((EditText) bands.findViewById(R.id.contact_delay)).setText("15");
		bands.findViewById(R.id.time_bands_save_b).performClick();
		contacts.findViewById(R.id.bell_cfg_targa_save_b).performClick();
		bells.findViewById(R.id.bell_cfg_save_b).performClick();
		assertTrue(host.until(5000, () -> {
			IpdoorBellsConfig saved = new IpdoorBellsConfig();
			saved.getFromDB();
			ContactWithTimeBands c = saved.getBellByIndex(1).contacts.get(0);
			return c.delay == 15 && c.timeBands != null && !c.timeBands.isEmpty();
		}));
	}

	@Test
	public void theBannerTextIsSavedAndShownOnTheStation() {
		Activity text = open(R.id.dev_cfg_targa_b, TargaTextActivity.class);
		((EditText) text.findViewById(R.id.et_text1)).setText("Welcome");
		text.findViewById(R.id.text_save).performClick();
		assertTrue(host.until(5000, () -> {
			IpdoorTargaText saved = new IpdoorTargaText();
			saved.readFromDB();
			return "Welcome".equals(saved.strings[0]);
		}));
		for (int exit : new int[] { R.id.dev_cfg_exit_b, R.id.sys_cfg_exit, R.id.menu_back }) {
			assertTrue(host.until(5000, () -> host.top().findViewById(exit) != null));
			host.top().findViewById(exit).performClick();
		}
		assertTrue(host.until(5000, () -> host.top() == Static.targa && shows(Static.targa.getWindow().getDecorView(), "Welcome")));
	}

	@Test
	public void anEmptyFontSizeKeepsTheLinesSize() {
		Activity text = open(R.id.dev_cfg_targa_b, TargaTextActivity.class);
		EditText font = text.findViewById(R.id.et_font1);
		assertTrue(host.until(5000, () -> font.getText().length() > 0));
		String size = font.getText().toString();
		font.setText("");
		((EditText) text.findViewById(R.id.et_text1)).setText("Welcome");
		text.findViewById(R.id.text_save).performClick();
		assertTrue(host.until(5000, () -> {
			IpdoorTargaText saved = new IpdoorTargaText();
			saved.readFromDB();
			return "Welcome".equals(saved.strings[0]) && size.equals("" + saved.fontSize[0]);
		}));
	}

	@Test
	public void masterBadgeRegistrationStartsAndStopsOnTheBoard() {
		Activity nfc = open(R.id.dev_cfg_nfc_b, NfcConfigActivity.class);
		nfc.findViewById(R.id.nfc_master_start_b).performClick();
		assertTrue(host.until(5000, () -> board.said("master badge registration started")));
		nfc.findViewById(R.id.nfc_master_stop_b).performClick();
		assertTrue(host.until(5000, () -> board.said("master badge registration stopped")));
	}

	@Test
	public void theSpeakerLevelIsSavedAsItsVolumeAndGain() {
		Activity volume = open(R.id.dev_sound_b, VolumeConfigActivity.class);
		SeekBar speaker = volume.findViewById(R.id.pref_speacker_seekbar);
		int level = speaker.getProgress() == 8 ? 3 : 8;
		speaker.setProgress(level);
		shadowOf(speaker).getOnSeekBarChangeListener().onStopTrackingTouch(speaker);
		volume.findViewById(R.id.pref_save).performClick();
		assertTrue(host.until(5000, () -> host.top() == device));
		IpdoorPreferences saved = new IpdoorPreferences();
		saved.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_SOUND);
		assertEquals(level, AdvancedPreferencesActivity.getSpeakerLevel(saved.find("playback_volume").integerVal, saved.find("playback_gain_db").integerVal));
	}

	@Test
	public void anExternalPreviewCameraComesBackToTheDevice() {
		Activity streaming = open(R.id.dev_streaming_b, StreamingConfigActivity.class);
		streaming.findViewById(R.id.radio_external).performClick();
		((EditText) streaming.findViewById(R.id.preview_custom_cam)).setText("rtsp://10.0.0.9/live");
		streaming.findViewById(R.id.pref_save).performClick();
		assertTrue(host.until(5000, () -> host.top() == device));
		assertEquals("rtsp://10.0.0.9/live", ((EditText) device.findViewById(R.id.cam_url_t)).getText().toString());
	}

	@Test
	public void resetBringsThePreferencesBackToTheirDefaults() {
		int usual = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "leave_msg_delay");
		TestDevice.setting(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "leave_msg_delay", usual + 7);
		Activity advanced = open(R.id.dev_cfg_advanced_b, AdvancedPreferencesActivity.class);
		advanced.findViewById(R.id.pref_reset).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ipdoor_dialog_yes).performClick();
		assertTrue(host.until(5000, () -> IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "leave_msg_delay") == usual));
	}

	@Test
	public void anEditedPreferenceIsSaved() {
		Activity advanced = open(R.id.dev_cfg_advanced_b, AdvancedPreferencesActivity.class);
		android.widget.ExpandableListView groups = advanced.findViewById(R.id.lvExp);
		android.widget.ExpandableListAdapter list = groups.getExpandableListAdapter();
		String name = null;
		for (int g = 0; g < list.getGroupCount() && name == null; g++)
			for (int c = 0; c < list.getChildrenCount(g) && name == null; c++) {
				IpdoorPreferences.IpdoorPreference p = (IpdoorPreferences.IpdoorPreference) list.getChild(g, c);
				if (p.type == 1 && !p.name.equals("local_sip_port")) { // a text, not the SIP port that goes back to the device screen
					name = p.name;
					EditText value = list.getChildView(g, c, false, null, groups).findViewById(c);
					value.setText("edited");
					value.getOnFocusChangeListener().onFocusChange(value, false); // the person moves on
				}
			}
		advanced.findViewById(R.id.pref_save).performClick();
		assertTrue(host.until(5000, () -> host.top() == device));
		try (android.database.Cursor c = Static.dataBase.rawQuery("select preference_string from preference where preference_name = ?", new String[] { name })) {
			assertTrue(c.moveToFirst());
			assertEquals("edited", c.getString(0));
		}
	}

	@Test
	public void aLongTapOnAGroupShowsTheWholeAdvancedSet() {
		Activity advanced = open(R.id.dev_cfg_advanced_b, AdvancedPreferencesActivity.class);
		android.widget.ExpandableListView groups = advanced.findViewById(R.id.lvExp);
		int shown = preferencesShown(groups);
		groups.getOnItemLongClickListener().onItemLongClick(groups, groups.getChildAt(0), 0, android.widget.ExpandableListView.getPackedPositionForGroup(0));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.until(5000, () -> preferencesShown(groups) > shown));
	}

	private static int preferencesShown(android.widget.ExpandableListView groups) {
		int n = 0;
		for (int g = 0; g < groups.getExpandableListAdapter().getGroupCount(); g++)
			n += groups.getExpandableListAdapter().getChildrenCount(g);
		return n;
	}

	@Test
	public void aRenamedKeyIsSavedInTheSystemConfiguration() {
		Activity keys = open(R.id.dev_cfg_act_b, ActuatorsConfigActivity.class);
		((EditText) keys.findViewById(R.id.act1_name)).setText("Gate");
		keys.findViewById(R.id.act_cfg_save_b).performClick();
		assertTrue(host.until(5000, () -> host.top() == device));
		assertTrue(host.until(5000, () -> {
			IpdoorSystemConfig saved = new IpdoorSystemConfig();
			saved.getFromDB();
			return "Gate".equals(saved.ipdoorActuatorsConfig.find(saved.devices.get(0).index, 1).name);
		}));
	}
}
