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
	AndroidHost host;
	BoardProcess board;
	SipPeer monitor;
	TargaActivity targa;

	String monitorUser;

	@Before
	public void setUp() throws Exception {
		board = new BoardProcess();
		monitor = new SipPeer(5070);
		monitorUser = TestDevice.doorWithMonitor();
		TestDevice.setting("ipdoor", "leave_msg_delay", 1);
		TestDevice.setting("ipdoor", "rec_msg_duration", 2);
		host = new AndroidHost();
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
		host.run(1000);
		com.zentaria.ipdoor.calllog.IpdoorCallLogs log = (com.zentaria.ipdoor.calllog.IpdoorCallLogs)
				com.zentaria.ipdoor.services.ConfigImportExport.makeIpdoorReadRequest("127.0.0.1", "GC?" + monitorUser);
		assertEquals("the call is in the door station's call log", 1, log.callLogs.size());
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
