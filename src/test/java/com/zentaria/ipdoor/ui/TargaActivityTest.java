package com.zentaria.ipdoor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.BoardProcess;
import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.SipPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.IpdoorLauncherActivity;
import org.linphone.LinphoneManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The door station's jobs, through TargaActivity as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TargaActivityTest {
	AndroidHost host = new AndroidHost();
	BoardProcess board;
	SipPeer monitor;
	TargaActivity targa;

	IpdoorSystemConfig.SystemConfigDevice monitorDevice;
	String monitorUser;

	@Before
	public void setUp() throws Exception {
		board = new BoardProcess();
		monitor = new SipPeer(5070);
		monitorDevice = TestDevice.doorWithMonitor();
		monitorUser = monitorDevice.userName;
		TestDevice.setting("ipdoor", "leave_msg_delay", 1);
		TestDevice.setting("ipdoor", "rec_msg_duration", 2);
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof TargaActivity && board.said("board connected")));
		targa = (TargaActivity) host.top();
		assertTrue("the board is configured", host.until(20000, () -> board.said.stream().anyMatch(l -> l.startsWith("watchdog"))));
	}

	@After
	public void tearDown() {
		host.shutdown();
		board.stop();
		monitor.close();
	}

	private void visitorPressesBell1() throws Exception {
		board.type("presence on");
		host.run(500);
		board.type("key 1");
	}

	@Test
	public void aBellCallsItsMonitorWhoOpensTheDoorAndTheCallIsLogged() throws Exception {
		assertEquals("Hall", ((Button) targa.findViewById(R.id.targa_bell1)).getText().toString());
		visitorPressesBell1();
		assertTrue("the monitor is called", host.until(10000, monitor::invited));
		host.run(1500); // it rings a while
		monitor.answer();
		assertTrue(host.until(5000, () -> LinphoneManager.getLc().getCurrentCall() != null));
		monitor.dtmf('1');
		monitor.dtmf('*');
		assertTrue("DTMF 1* opens door 1", host.until(10000, () -> board.said("output 1 pulse")));
		monitor.hangUp();
		assertTrue(host.until(5000, () -> LinphoneManager.getLc().getCallsNb() == 0));
		assertTrue("the call is in the door station's call log", host.until(10000, () -> callLogSize() == 1));
	}

	@Test
	public void whenNobodyAnswersTheVisitorLeavesAMessage() throws Exception {
		java.net.DatagramSocket notifications = new java.net.DatagramSocket(8002, java.net.InetAddress.getLoopbackAddress());
		notifications.setSoTimeout(200);
		try {
			visitorPressesBell1();
			Button bell = (Button) targa.findViewById(R.id.targa_bell1);
			assertTrue(host.until(15000, () -> bell.getText().toString().contains(targa.getString(R.string.press_to_leave_a_message))));
			host.run(1500);
			board.type("key 1");
			assertTrue("the monitor hears of the new message", host.until(20000, () -> received(notifications).startsWith("NN")));
			IpdoorMessages messages = (IpdoorMessages) com.zentaria.ipdoor.services.ConfigImportExport.makeIpdoorReadRequest("127.0.0.1", "GM?" + monitorUser);
			assertEquals(1, messages.getUnreadNumber());
		} finally {
			notifications.close();
		}
	}

	@Test
	public void aDeclinedCallEndsAndTheBellIsIdleAgain() throws Exception {
		visitorPressesBell1();
		assertTrue(host.until(10000, monitor::invited));
		monitor.decline();
		assertTrue(host.until(5000, () -> LinphoneManager.getLc().getCallsNb() == 0));
		assertTrue(host.until(5000, () -> org.robolectric.shadows.ShadowToast.showedToast(targa.getString(R.string.call_failed))));
	}

	/** A SIP phone of the system (user name phoneUser, on 127.0.0.1:5071) whose call the door station answered. */
	private SipPeer sipPhoneInACall() throws Exception {
		IpdoorSystemConfig system = new IpdoorSystemConfig();
		system.getFromDB();
		phoneUser = system.addDevice(host.app, 2, 3, "phone", "127.0.0.1", 1, 0, "ipdoor", "", 5071, "", "", "", 0).userName;
		system.saveToDB();
		targa.reloadSystemConfig();
		SipPeer caller = new SipPeer(5071);
		caller.call(LinphoneManager.getLc().getSignalingTransportPorts().udp, "sip:" + phoneUser + "@127.0.0.1:5071");
		assertTrue("the door station answers", host.until(5000, () -> caller.received.stream().anyMatch(m -> m.startsWith("ACCEPT"))));
		host.run(1000); // the station takes the call in hand, as a caller waits for its voice
		return caller;
	}

	private String phoneUser;

	@Test
	public void aSipPhoneCallerOpensTheDoorThroughTheVoiceMenu() throws Exception {
		SipPeer caller = sipPhoneInACall();
		try {
			caller.dtmf('4');
			host.run(1000);
			caller.dtmf('1');
			assertTrue("4 then 1 opens door 1", host.until(10000, () -> board.said("output 1 pulse")));
		} finally {
			caller.close();
		}
	}

	@Test
	public void aCallerAsksForItsMessagesInfoBySipMessage() throws Exception {
		SipPeer caller = sipPhoneInACall();
		try {
			caller.send("MESSAGE " + caller.received.stream().filter(m -> m.startsWith("ACCEPT")).findFirst().get().split(" ")[1] + " text/plain\n42,GI?" + phoneUser);
			assertTrue(host.until(5000, () -> caller.received.stream().anyMatch(m -> m.startsWith("MESSAGE"))));
			String message = caller.received.stream().filter(m -> m.startsWith("MESSAGE")).findFirst().get();
			String body = message.substring(message.indexOf('\n') + 1);
			assertTrue(body.startsWith("42,"));
			Object info = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(
					android.util.Base64.decode(body.substring(3), android.util.Base64.DEFAULT))).readObject();
			assertTrue(info instanceof IpdoorMessagesInfo);
		} finally {
			caller.close();
		}
	}

	@Test
	public void input2RaisesTheAlarmOnTheMonitors() throws Exception {
		java.net.DatagramSocket notifications = new java.net.DatagramSocket(8002, java.net.InetAddress.getLoopbackAddress());
		notifications.setSoTimeout(200);
		try {
			board.type("input 2 1");
			assertTrue(host.until(10000, () -> received(notifications).startsWith("NA")));
		} finally {
			notifications.close();
		}
	}

	@Test
	public void aMasterBadgeIsRegisteredThroughTheBoard() throws Exception {
		// asked again while the board's link is still being set up after the start, as a person would
		for (int i = 0; i < 4 && !board.said("master badge registration started"); i++) {
			com.zentaria.ipdoor.services.ConfigImportExport.makeIpdoorSendRequest("127.0.0.1", "SM?1");
			host.until(5000, () -> board.said("master badge registration started"));
		}
		assertTrue(board.said("master badge registration started"));
		board.type("badge 0A1B2C");
		assertTrue(host.until(20000, () -> board.said.stream().anyMatch(l -> l.contains("0A1B2C (master)"))));
	}

	@Test
	public void presenceShowsAndSpeaksThePostitsAndTheMenusInstallScreenRemakesTheSpeech() throws Exception {
		IpdoorPostits postits = new IpdoorPostits();
		postits.setContactId(monitorDevice.index);
		postits.add(new IpdoorPostits.IpdoorPostit("Back at five", 0, IpdoorPostits.VALIDITY_FOREVER,
				IpdoorPostits.TYPE_TEXT | IpdoorPostits.TYPE_AUDIO_SENSOR, monitorDevice.index, ""));
		postits.saveToDB();
		board.type("presence on");
		android.widget.TextView text1 = targa.findViewById(R.id.msg_text1);
		assertTrue(host.until(5000, () -> text1.getText().toString().equals("Back at five")));
		assertTrue(org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance())
				.getSpokenTextList().contains("Back at five"));
		targa.findViewById(R.id.ipdoor_menu).performLongClick();
		assertTrue(host.until(3000, () -> host.top() instanceof MenuActivityTarga));
		java.io.File mainMenu = new java.io.File(host.app.getFilesDir(), "speech/main_menu.wav");
		mainMenu.delete();
		host.top().findViewById(R.id.menu_net_install).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof InstallActivity));
		host.top().findViewById(R.id.tts_btn).performClick();
		assertTrue("the install screen speaks the voice menu's files again", host.until(15000, () -> mainMenu.length() > 0));
	}

	@Test
	public void theMenusRotationTurnsTheDoorStationsScreensToLandscape() {
		targa.findViewById(R.id.ipdoor_menu).performLongClick();
		assertTrue(host.until(3000, () -> host.top() instanceof MenuActivityTarga));
		host.top().findViewById(R.id.menu_rotate).performClick();
		assertEquals(IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_LANDSCAPE,
				IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION));
		host.run(500);
		host.top().findViewById(R.id.menu_sys_config).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof IpdoorSystemConfigListActivityMonitor));
	}

	private int callLogSize() {
		try {
			return ((com.zentaria.ipdoor.calllog.IpdoorCallLogs) com.zentaria.ipdoor.services.ConfigImportExport
					.makeIpdoorReadRequest("127.0.0.1", "GC?" + monitorUser)).callLogs.size();
		} catch (Exception e) {
			return -1;
		}
	}

	private static String received(java.net.DatagramSocket s) {
		try {
			java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[100], 100);
			s.receive(p);
			return new String(p.getData(), 0, p.getLength());
		} catch (Exception e) {
			return "";
		}
	}
}
