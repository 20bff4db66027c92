package com.zentaria.ipdoor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.BoardProcess;
import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.calllog.IpdoorCallLogs;
import com.zentaria.ipdoor.ui.IpdoorBellsConfig;
import com.zentaria.ipdoor.ui.IpdoorMessages;
import com.zentaria.ipdoor.ui.IpdoorSystemConfig;
import com.zentaria.ipdoor.ui.TargaActivity;
import com.zentaria.ipdoor.ui.TestDevice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.IpdoorLauncherActivity;
import org.robolectric.RobolectricTestRunner;

/** The device-to-device protocol on TCP 8000, against the running door station, through the app's client. */
@RunWith(RobolectricTestRunner.class)
public class IpdoorServerTest {
	AndroidHost host = new AndroidHost();
	BoardProcess board;
	String monitorUser;

	@Before
	public void setUp() throws Exception {
		board = new BoardProcess();
		monitorUser = TestDevice.doorWithMonitor().userName;
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof TargaActivity && board.said("board connected")));
		assertTrue("the board is configured", host.until(20000, () -> board.said.stream().anyMatch(l -> l.startsWith("watchdog"))));
	}

	@After
	public void tearDown() {
		host.shutdown();
		board.stop();
	}

	/** A request as the app's client makes it, run off the main thread while the app runs. */
	private Object offMain(java.util.concurrent.Callable<Object> request) throws Exception {
		Object[] answer = new Object[1];
		Exception[] failure = new Exception[1];
		Thread t = new Thread(() -> {
			try {
				answer[0] = request.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		t.start();
		host.until(10000, () -> !t.isAlive());
		if (failure[0] != null)
			throw failure[0];
		return answer[0];
	}

	private Object read(String command) throws Exception {
		return offMain(() -> ConfigImportExport.makeIpdoorReadRequest("127.0.0.1", command));
	}

	private void send(String command, Object data) throws Exception {
		offMain(() -> {
			ConfigImportExport.makeIpdoorSendRequest("127.0.0.1", command, data);
			return null;
		});
	}

	/** One line, framed with the system id given, and the line it answers (null for none). */
	private String line(String framed) throws Exception {
		try (Socket s = IpdoorServer.buildSocket("127.0.0.1")) {
			new PrintWriter(s.getOutputStream(), true).println(framed + "\r");
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	@Test
	public void theConfigurationsAreReadAndWritten() throws Exception {
		IpdoorSystemConfig system = (IpdoorSystemConfig) read("GS");
		system.devices.get(1).displayName = "Kitchen";
		send("SS", system);
		assertEquals("Kitchen", ((IpdoorSystemConfig) read("GS")).devices.get(1).displayName);
		IpdoorBellsConfig bells = (IpdoorBellsConfig) read("GB");
		bells.bells.get(0).displayName = "Flat 2";
		send("SB", bells);
		Button bell1 = host.top().findViewById(R.id.targa_bell1);
		assertTrue("the door station shows the new label", host.until(5000, () -> bell1.getText().toString().equals("Flat 2")));
	}

	@Test
	public void commandsReachTheDoorStation() throws Exception {
		send("SU?2,2", null);
		assertTrue("output 2 pulses", host.until(5000, () -> board.said("output 2 pulse")));
		assertEquals("Targa1", read("GU"));
		send("SD?sip.example.com:5062", null);
		assertTrue("a domain with its port", host.until(5000, () -> "sip.example.com:5062".equals(
				com.zentaria.ipdoor.ui.IpdoorPreferences.Pref.getString(com.zentaria.ipdoor.ui.IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "domain_name"))));
		assertTrue("the board's temperature", ((String) read("GE")).matches("-?[0-9]+([.,][0-9])?"));
		Path log = Paths.get(System.getenv("IPDOOR_DEVICE_DIR"), "commands.log");
		Files.deleteIfExists(log);
		send("RE", null);
		assertTrue("it reboots", host.until(5000, () -> Files.exists(log)));
	}

	@Test
	public void theDoorStationAnswersWithItsMessagesCallLogAndAlarm() throws Exception {
		assertTrue(read("GM?" + monitorUser) instanceof IpdoorMessages);
		assertEquals(0, ((IpdoorCallLogs) read("GC?" + monitorUser)).callLogs.size());
		assertEquals("EA:2:0", line(IpdoorServer.secure("EA")));
		board.type("input 2 1");
		assertTrue(host.until(5000, () -> {
			try {
				return line(IpdoorServer.secure("EA")).equals("EA:2:1");
			} catch (Exception e) {
				return false;
			}
		}));
	}

	@Test
	public void aLockedConfigurationAnswersItsOwnSystemOnly() throws Exception {
		send("SL?1", null);
		host.run(500);
		assertEquals(null, line("99:EA"));
		assertEquals("EA:2:0", line(IpdoorServer.secure("EA")));
	}
}
