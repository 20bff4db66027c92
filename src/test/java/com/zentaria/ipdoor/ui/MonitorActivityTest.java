package com.zentaria.ipdoor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.SipPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.IpdoorLauncherActivity;
import org.linphone.LinphoneManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The monitor's jobs, through its screen as the launcher opens it, with a door station on SIP. */
@RunWith(RobolectricTestRunner.class)
public class MonitorActivityTest {
	AndroidHost host = new AndroidHost();
	SipPeer door;
	String doorUri;
	IpdoorSystemConfig.SystemConfigDevice station;
	MonitorActivity monitor;

	@Before
	public void setUp() throws Exception {
		door = new SipPeer(5070);
		station = TestDevice.monitorWithDoor();
		doorUri = "sip:" + station.userName + "@127.0.0.1:5070";
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof MonitorActivity));
		monitor = (MonitorActivity) host.top();
	}

	@After
	public void tearDown() {
		host.shutdown();
		door.close();
		TestDevice.as("t");
	}

	private boolean doorGot(String verb) {
		return door.received.stream().anyMatch(m -> m.startsWith(verb));
	}

	private boolean shown(int id) {
		return monitor.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String dtmf() {
		return door.received.stream().filter(m -> m.startsWith("DTMF")).map(m -> m.substring(m.length() - 1)).reduce("", String::concat);
	}

	/** The door station's server on TCP 8000 in place of this monitor's own: it answers a command by its first two letters, else with a line. */
	private java.util.List<String> doorServer(java.net.ServerSocket server, java.util.Map<String, Object> answers) throws Exception {
		com.zentaria.ipdoor.services.IpdoorServer.getInstance().terminate();
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress("127.0.0.1", 8000));
		java.util.List<String> got = new java.util.concurrent.CopyOnWriteArrayList<>();
		new Thread(() -> {
			while (!server.isClosed())
				try (java.net.Socket s = server.accept()) {
					String cmd = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine().split(":", 2)[1].trim();
					got.add(cmd);
					if (!answers.containsKey(cmd.substring(0, 2)))
						s.getOutputStream().write("\r\n".getBytes());
					else
						new java.io.ObjectOutputStream(s.getOutputStream()).writeObject(answers.get(cmd.substring(0, 2)));
				} catch (java.io.IOException e) {
					// closed
				}
		}).start();
		return got;
	}

	/** Another device of the system (type 1 door station, 2 monitor) with its SIP port on 127.0.0.1, which this monitor's configuration uses as the step says. */
	private IpdoorSystemConfig.SystemConfigDevice another(int type, String name, int port, java.util.function.BiConsumer<IpdoorMonitorConfig, Integer> use) {
		IpdoorSystemConfig system = new IpdoorSystemConfig();
		system.getFromDB();
		IpdoorSystemConfig.SystemConfigDevice other = system.addDevice(host.app, type, type - 1, "android-" + port, "127.0.0.1", 1, 0, "ipdoor", "", port, "", "", "", 0);
		other.displayName = name;
		system.saveToDB();
		IpdoorMonitorConfig config = new IpdoorMonitorConfig();
		config.getFromDB();
		use.accept(config, other.index);
		config.saveToDB();
		return other;
	}

	private void doorCalls() throws Exception {
		door.call(LinphoneManager.getLc().getSignalingTransportPorts().udp, doorUri);
		assertTrue("it rings", host.until(15000, () -> shown(R.id.monitor_answer)));
		host.run(1500); // a while
	}

	@Test
	public void theMonitorCallsTheDoorStationOpensTheDoorAndHangsUp() throws Exception {
		assertTrue("the door station is shown", shown(R.id.targa_button));
		monitor.findViewById(R.id.targa_button).performClick();
		assertTrue("the door station is called", host.until(10000, door::invited));
		door.answer();
		assertTrue(host.until(5000, () -> shown(R.id.monitor_terminate)));
		host.run(1000); // the answer has reached the screen, as a person sees
		monitor.findViewById(R.id.key1_button).performClick();
		assertTrue("key 1 sends 1* to the door station", host.until(5000, () -> dtmf().equals("1*")));
		monitor.findViewById(R.id.monitor_terminate).performClick();
		assertTrue(host.until(5000, () -> doorGot("BYE")));
		assertTrue(host.until(5000, () -> LinphoneManager.getLc().getCallsNb() == 0 && !shown(R.id.monitor_terminate)));
	}

	@Test
	public void aLongTapChoosesAnotherDoorStation() throws Exception {
		IpdoorSystemConfig.SystemConfigDevice back = another(1, "Back door", 5073, (config, index) -> config.targas.add(index));
		monitor.refreshAfterReconfig();
		host.run(1000);
		monitor.findViewById(R.id.targa_button).performLongClick();
		assertTrue(host.until(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.device_list) != null));
		android.widget.ListView doors = ShadowDialog.getLatestDialog().findViewById(R.id.device_list);
		assertEquals(2, doors.getAdapter().getCount());
		doors.performItemClick(null, 1, 0);
		assertEquals("Back door", ((android.widget.TextView) monitor.findViewById(R.id.targa_button)).getText().toString());
		assertEquals("the button calls it", back.index, monitor.selectedTarga.id);
	}

	@Test
	public void anIncomingCallIsAnsweredByButton() throws Exception {
		doorCalls();
		assertTrue(monitor.findViewById(R.id.calling_button) instanceof android.widget.Button);
		monitor.findViewById(R.id.monitor_answer).performClick();
		assertTrue(host.until(15000, () -> doorGot("ACCEPT")));
		assertTrue(host.until(5000, () -> shown(R.id.monitor_terminate)));
		door.hangUp();
		assertTrue(host.until(5000, () -> !shown(R.id.monitor_terminate)));
	}

	@Test
	public void anIncomingCallIsRejectedByButton() throws Exception {
		doorCalls();
		monitor.findViewById(R.id.monitor_reject).performClick();
		assertTrue(host.until(15000, () -> doorGot("DECLINE") || doorGot("BYE")));
		assertTrue(host.until(5000, () -> LinphoneManager.getLc().getCallsNb() == 0));
	}

	@Test
	public void doNotDisturbRefusesCallsAndSoDoUnknownCallers() throws Exception {
		SipPeer stranger = new SipPeer(5071);
		try {
			stranger.call(LinphoneManager.getLc().getSignalingTransportPorts().udp, "sip:stranger@127.0.0.1:5071");
			assertTrue("an unknown caller is refused", host.until(5000, () -> stranger.received.stream().anyMatch(m -> m.startsWith("DECLINE") || m.startsWith("BYE"))));
		} finally {
			stranger.close();
		}
		monitor.findViewById(R.id.do_not_disturb_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ipdoor_dialog_yes).performClick();
		assertTrue(IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "do_not_disturb"));
		door.call(LinphoneManager.getLc().getSignalingTransportPorts().udp, doorUri);
		assertTrue("the door station's call is refused", host.until(15000, () -> doorGot("DECLINE") || doorGot("BYE")));
		assertTrue(!shown(R.id.monitor_answer));
	}

	@Test
	public void theConfigButtonOpensTheMenuAndTheMirrorShowsTheCamera() throws Exception {
		monitor.findViewById(R.id.mirror_button).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof MirrorActivity));
		host.top().onBackPressed();
		assertTrue(host.until(5000, () -> host.top() == monitor));
		monitor.findViewById(R.id.config_button).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof MenuActivity));
	}

	@Test
	public void theDoorStationsNotificationsReachTheMonitor() throws Exception {
		java.util.List<Integer> events = new java.util.concurrent.CopyOnWriteArrayList<>();
		LinphoneManager.addListener((org.linphone.LinphoneSimpleListener.LinphoneOnIpdoorListener) events::add);
		try (java.net.DatagramSocket s = new java.net.DatagramSocket()) {
			for (String n : new String[] { "NN", "NA" })
				s.send(new java.net.DatagramPacket(n.getBytes(), 2, java.net.InetAddress.getLoopbackAddress(), 8002));
		}
		assertTrue(host.until(5000, () -> events.equals(java.util.Arrays.asList(
				com.zentaria.ipdoor.services.IpdoorClient.IPDOOR_EVENT_NEW_MESSAGE, com.zentaria.ipdoor.services.IpdoorClient.IPDOOR_EVENT_ALARM))));
	}

	@Test
	public void theDoorStationsKeyAlarmCallLogAndMessagesAreSentShownDeletedAndPlayed() throws Exception {
		IpdoorMessages messages = new IpdoorMessages();
		messages.unread.add(messages.new IpdoorMessage(7, IpdoorMessages.STATUS_UNREAD, 1000, 1, "/m7", station.index, new byte[0]));
		messages.read.add(messages.new IpdoorMessage(8, IpdoorMessages.STATUS_READ, 900, 1, "/m8", station.index, new byte[0]));
		IpdoorTargaInfo info = new IpdoorTargaInfo();
		info.alarm = true;
		info.messages = messages.getInfo();
		com.zentaria.ipdoor.calllog.IpdoorCallLogs calls = new com.zentaria.ipdoor.calllog.IpdoorCallLogs();
		calls.callLogs.add(new com.zentaria.ipdoor.calllog.IpdoorCallLog(1, 0, "/c1", 1000, 0, 0, station.index, new byte[0]));
		java.util.Map<String, Object> answers = new java.util.HashMap<>();
		answers.put("GI", info);
		answers.put("GM", messages);
		answers.put("GC", calls);
		answers.put("GU", station.userName);
		try (java.net.ServerSocket server = new java.net.ServerSocket()) {
			java.util.List<String> got = doorServer(server, answers);
			try (java.net.DatagramSocket s = new java.net.DatagramSocket()) {
				s.send(new java.net.DatagramPacket("NA".getBytes(), 2, java.net.InetAddress.getLoopbackAddress(), 8002));
			}
			assertTrue("an unread message and an alarm", host.until(10000, () -> shown(R.id.messages_global_button) && shown(R.id.alarms_global_button)));
			monitor.findViewById(R.id.key1_button).performClick();
			assertTrue("out of a call key 1 is sent over TCP", host.until(10000, () -> got.contains("SU?1,2")));
			monitor.findViewById(R.id.alarms_global_button).performClick();
			android.widget.ListView alarms = ShadowDialog.getLatestDialog().findViewById(R.id.device_list);
			assertTrue(alarms.getAdapter().getCount() == 1);
			ShadowDialog.getLatestDialog().findViewById(R.id.device_dialog_close).performClick();
			IpdoorTargaInfo calm = new IpdoorTargaInfo();
			calm.messages = info.messages;
			answers.put("GI", calm);
			((Runnable) ((java.util.concurrent.ScheduledThreadPoolExecutor) monitor.refreshTargaInfoExecutor).getQueue().peek()).run(); // its ten minutes are up
			assertTrue("the periodic poll sees the alarm gone", host.until(10000, () -> !shown(R.id.alarms_global_button)));
			monitor.findViewById(R.id.logcall_button).performClick();
			assertTrue("the call log", host.until(10000, () -> shown(R.id.call_log_layout)));
			assertTrue(((android.widget.ListView) monitor.findViewById(R.id.call_log_list)).getAdapter().getCount() == 1);
			monitor.findViewById(R.id.call_log_exit).performClick();
			monitor.findViewById(R.id.messages_global_button).performClick();
			assertTrue("the messages", host.until(10000, () -> shown(R.id.messages_layout)));
			android.widget.ListView list = monitor.findViewById(R.id.message_list);
			assertTrue(list.getAdapter().getCount() == 2);
			list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
			ShadowDialog.getLatestDialog().findViewById(R.id.ipdoor_dialog_yes).performClick();
			assertTrue("the read one is deleted", host.until(10000, () -> got.contains("DM?8")));
			list.performItemClick(null, 0, 0);
			assertTrue("the door station is called", host.until(10000, door::invited));
			door.answer();
			assertTrue("to play the first unread message", host.until(10000, () -> dtmf().equals("1A")));
			monitor.findViewById(R.id.back_to_live).performClick();
			assertTrue("and back to live", host.until(5000, () -> dtmf().equals("1AC")));
		}
	}

	@Test
	public void anHttpCommandButtonSendsItsCommands() throws Exception {
		com.sun.net.httpserver.HttpServer relay = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		java.util.List<String> got = new java.util.concurrent.CopyOnWriteArrayList<>();
		relay.createContext("/", exchange -> {
			got.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		relay.start();
		try {
			IpdoorSystemConfig system = new IpdoorSystemConfig();
			system.getFromDB();
			int gate = system.addDevice(host.app, IpdoorDevices.DEVICE_SERVER, 0, "gate-relay", "127.0.0.1", 1, 0, "ipdoor",
					"/relay?on\nw 100\n/relay?off", relay.getAddress().getPort(), "", "", "", 0).index;
			system.saveToDB();
			IpdoorMonitorConfig config = new IpdoorMonitorConfig();
			config.getFromDB();
			config.servers.add(new IpdoorMonitorConfig.IpdoorHTTPServer(1, gate));
			config.saveToDB();
			monitor.refreshAfterReconfig();
			assertTrue(host.until(5000, () -> shown(R.id.HTTPServer1)));
			monitor.findViewById(R.id.HTTPServer1).performClick();
			assertTrue(host.until(10000, () -> got.equals(java.util.Arrays.asList("/relay?on", "/relay?off"))));
		} finally {
			relay.stop(0);
		}
	}

	/** The door station's first call answered, then its second line's: the held list's first row is the held first call. */
	private View heldFirstCall(SipPeer second) throws Exception {
		doorCalls();
		monitor.findViewById(R.id.monitor_answer).performClick();
		assertTrue(host.until(15000, () -> shown(R.id.monitor_terminate)));
		second.call(LinphoneManager.getLc().getSignalingTransportPorts().udp, doorUri.replace("5070", "5071"));
		assertTrue("the second call waits", host.until(15000, () -> shown(R.id.monitor_answer)));
		monitor.findViewById(R.id.monitor_answer).performClick();
		assertTrue("the first is held", host.until(10000, () -> doorGot("PAUSE") && shown(R.id.monitor_held)));
		monitor.findViewById(R.id.monitor_held).performClick();
		android.widget.ListView held = ShadowDialog.getLatestDialog().findViewById(R.id.call_held_dialog_list);
		host.run(300);
		assertTrue(held.getAdapter().getCount() == 2);
		return held.getAdapter().getView(0, null, held);
	}

	@Test
	public void aSecondCallPutsTheFirstOnHoldAndTheHeldListResumesIt() throws Exception {
		SipPeer second = new SipPeer(5071); // the door station's second line
		try {
			heldFirstCall(second).findViewById(R.id.resume_pause_others_button).performClick();
			assertTrue("it resumes", host.until(10000, () -> doorGot("RESUME")));
		} finally {
			second.close();
		}
	}

	@Test
	public void theHeldListTransfersTheHeldCallToTheCurrentOne() throws Exception {
		SipPeer second = new SipPeer(5071);
		try {
			heldFirstCall(second).findViewById(R.id.forward_button).performClick();
			assertTrue("the held caller is referred to the current one", host.until(10000,
					() -> door.received.stream().anyMatch(m -> m.startsWith("REFER") && m.endsWith("@127.0.0.1:5071"))));
			assertTrue(host.until(5000, () -> LinphoneManager.getLc().getCallsNb() == 0));
		} finally {
			second.close();
		}
	}

	@Test
	public void anIntercomButtonCallsAnotherMonitorAndForwardsAWaitingCallToIt() throws Exception {
		SipPeer kitchen = new SipPeer(5072);
		try {
			IpdoorSystemConfig.SystemConfigDevice other = another(2, "Kitchen", 5072, (config, index) -> config.intercoms.add(new IpdoorMonitorConfig.IpdoorIntercom(1, index, false)));
			monitor.refreshAfterReconfig();
			assertTrue(host.until(5000, () -> shown(R.id.intercom1)));
			monitor.findViewById(R.id.intercom1).performClick();
			assertTrue("the other monitor is called", host.until(20000, kitchen::invited));
			kitchen.answer();
			assertTrue(host.until(5000, () -> shown(R.id.monitor_terminate)));
			kitchen.hangUp();
			assertTrue(host.until(5000, () -> LinphoneManager.getLc().getCallsNb() == 0 && !shown(R.id.monitor_terminate)));
			// Here the locator's probe of 127.0.0.1:8000 meets this monitor, so the kitchen is reached through its SIP account.
			Static.dataBase.execSQL("insert into reg (reg_id, reg_domain, reg_user_name, reg_default_proxy, reg_contact_id) values (1, ?, ?, 1, ?)",
					new Object[] { "127.0.0.1:5072", "kitchen", other.index });
			IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_RING_TIMEOUT, 8);
			doorCalls();
			monitor.findViewById(R.id.intercom1).performClick();
			android.app.Dialog forward = ShadowDialog.getLatestDialog();
			assertTrue(((android.widget.TextView) forward.findViewById(R.id.forward_dialog_header)).getText().toString().endsWith("Inoltro a: Kitchen"));
			forward.findViewById(R.id.forward_button).performClick();
			assertTrue("the door station's call goes on to the kitchen", host.until(15000, () -> door.received.stream().anyMatch(m -> m.startsWith("REFER") && m.endsWith("sip:kitchen@127.0.0.1:5072"))));
			assertTrue(host.until(5000, () -> LinphoneManager.getLc().getCallsNb() == 0));
			host.run(1500); // a while, as a person
			monitor.findViewById(R.id.targa_button).performClick();
			assertTrue(host.until(10000, () -> doorGot("INVITE")));
			door.answer();
			host.run(8000);
			assertFalse("the forwarded call's ring timer is gone with it: a later call lasts", doorGot("BYE"));
		} finally {
			kitchen.close();
		}
	}

	@Test
	public void aGestureAnswersAndTheMaximumCallTimeEndsTheCall() throws Exception {
		IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_CALL_TIMEOUT, 2);
		doorCalls();
		monitor.onGesturePerformed(null, null);
		assertTrue(host.until(15000, () -> doorGot("ACCEPT")));
		assertTrue(host.until(5000, () -> shown(R.id.monitor_terminate)));
		assertTrue("2 s later the call is ended", host.until(8000, () -> doorGot("BYE")));
	}

	@Test
	public void theScreenSaverShowsTheTimeAfterItsTimeoutAndATapWakesTheScreen() throws Exception {
		IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_SHOW_TEMPERATURE, 1);
		IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_SCREEN_SAVER_TIMEOUT, 2);
		assertTrue(host.until(10000, () -> monitor.findViewById(R.id.screen_saver).isShown()));
		assertTrue("the time", host.until(5000, () -> ((android.widget.TextView) monitor.findViewById(R.id.screen_saver_time)).getText().toString().matches("\\d\\d:\\d\\d")));
		assertTrue("the door station's temperature", shown(R.id.screen_saver_temp));
		monitor.findViewById(R.id.screen_saver).performClick();
		host.run(300);
		assertTrue(!monitor.findViewById(R.id.screen_saver).isShown());
	}

	@Test
	public void inACallTheMicMutesAndTheBandwidthAndAudioLevelsAreSet() throws Exception {
		doorCalls();
		monitor.findViewById(R.id.monitor_answer).performClick();
		assertTrue(host.until(15000, () -> shown(R.id.monitor_terminate)));
		boolean muted = LinphoneManager.getLc().isMicMuted();
		monitor.findViewById(R.id.mic_enable_button).performClick();
		assertTrue(LinphoneManager.getLc().isMicMuted() != muted);
		monitor.findViewById(R.id.level_button).performClick();
		android.app.Dialog bandwidth = ShadowDialog.getLatestDialog();
		android.widget.TextView quality = monitor.findViewById(R.id.level_button);
		String before = quality.getText().toString();
		for (int profile = 3; profile > 0; profile--)
			bandwidth.findViewById(R.id.decrement_button).performClick();
		assertTrue("the lowest bandwidth", host.until(2000, () -> !quality.getText().toString().equals(before)));
		bandwidth.findViewById(R.id.bandwidth_dialog_close).performClick();
		monitor.findViewById(R.id.level_button).performLongClick();
		assertTrue("both devices' levels", host.until(10000, () -> ShadowDialog.getLatestDialog().findViewById(R.id.dev2_microphone) != null));
		android.app.Dialog levels = ShadowDialog.getLatestDialog();
		android.widget.NumberPicker mic = levels.findViewById(R.id.dev1_microphone);
		int level = mic.getValue() == mic.getMaxValue() ? mic.getValue() - 1 : mic.getValue() + 1;
		mic.setValue(level);
		levels.findViewById(R.id.audio_level_save_b).performClick();
		IpdoorPreferences sound = new IpdoorPreferences();
		sound.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_SOUND);
		assertTrue(sound.find(IpdoorPreferences.PREFERENCE_GROUP_SOUND, "amixer_capture").integerVal == level);
	}
}
