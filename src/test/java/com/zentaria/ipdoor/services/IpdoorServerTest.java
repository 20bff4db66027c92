package com.zentaria.ipdoor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.BoardProcess;
import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.calllog.IpdoorCallLogs;
import com.zentaria.ipdoor.ui.IpdoorBellsConfig;
import com.zentaria.ipdoor.ui.IpdoorMaintenance;
import com.zentaria.ipdoor.ui.IpdoorMessages;
import com.zentaria.ipdoor.ui.IpdoorMonitorConfig;
import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.IpdoorSystemConfig;
import com.zentaria.ipdoor.ui.IpdoorTargaText;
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
		assertTrue("saved (the server answers before it saves)", host.until(5000, () -> new IpdoorSystemConfig() {{ getFromDB(); }}.devices.get(1).displayName.equals("Kitchen")));
		assertEquals("Kitchen", ((IpdoorSystemConfig) read("GS")).devices.get(1).displayName);
		IpdoorBellsConfig bells = (IpdoorBellsConfig) read("GB");
		bells.bells.get(0).displayName = "Flat 2";
		send("SB", bells);
		Button bell1 = host.top().findViewById(R.id.targa_bell1);
		assertTrue("the door station shows the new label", host.until(5000, () -> bell1.getText().toString().equals("Flat 2")));
	}

	@Test
	public void theTextPreferencesAndSettingsAreWritten() throws Exception {
		IpdoorTargaText text = (IpdoorTargaText) read("GX");
		text.setText(1, "Ring twice");
		send("SX", text);
		assertTrue(host.until(5000, () -> new IpdoorTargaText() {{ readFromDB(); }}.toJson().contains("Ring twice")));
		IpdoorPreferences preferences = (IpdoorPreferences) read("GP");
		preferences.find(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, TargaActivity.LEAVE_MSG_DELAY).setInt(7); // the copy only
		send("SP", preferences);
		assertTrue(host.until(5000, () -> IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, TargaActivity.LEAVE_MSG_DELAY) == 7));
		IpdoorPreferences streaming = (IpdoorPreferences) read("GZ");
		boolean rtsp = streaming.getBoolean("enable_rtsp");
		streaming.find("enable_rtsp").setBoolean(!rtsp);
		send("SZ", streaming);
		assertTrue(host.until(5000, () -> new IpdoorPreferences() {{ getFromDBOR(PREFERENCE_GROUP_IPDOOR_STREAMING, "enable_rtsp", false); }}.getBoolean("enable_rtsp") == !rtsp));
		IpdoorMonitorConfig monitor = (IpdoorMonitorConfig) read("GO");
		monitor.targas.add(1);
		send("SO", monitor);
		assertTrue(host.until(5000, () -> new IpdoorMonitorConfig() {{ getFromDB(); }}.targas.contains(1)));
		com.zentaria.ipdoor.config.NetworkConfig net = (com.zentaria.ipdoor.config.NetworkConfig) offMain(() -> com.zentaria.ipdoor.config.NetworkConfig.read("127.0.0.1"));
		net.addressMode = 1; // static
		net.deviceAddress = "10.1.2.3";
		offMain(() -> {
			net.send("127.0.0.1");
			return null;
		});
		assertTrue("the network settings (GK/SK)", host.until(5000, () -> com.zentaria.ipdoor.ui.IpdoorConfig.getInstance().addressEth.equals("10.1.2.3")));
		send("SR?1", null);
		assertTrue("SIP over TCP", host.until(5000, () -> IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, IpdoorPreferences.PREFERENCE_USE_SIP_TCP) == 1));
		send("SF?9", null);
		assertTrue("the contacts are reset to configuration version 9", host.until(5000, () -> {
			IpdoorSystemConfig system = new IpdoorSystemConfig();
			system.getFromDB();
			return system.devices.isEmpty() && IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_config_version") == 9;
		}));
	}

	@Test
	public void commandsReachTheDoorStation() throws Exception {
		for (int attempt = 0; attempt < 4 && !board.said("output 2 pulse"); attempt++) { // asked again while the board's link is still set up
			send("SU?2,2", null);
			host.until(5000, () -> board.said("output 2 pulse"));
		}
		assertTrue("output 2 pulses", board.said("output 2 pulse"));
		assertEquals("Targa1", read("GU"));
		send("SD?sip.example.com:5062", null);
		assertTrue("a domain with its port", host.until(5000, () -> "sip.example.com:5062".equals(
				com.zentaria.ipdoor.ui.IpdoorPreferences.Pref.getString(com.zentaria.ipdoor.ui.IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "domain_name"))));
		assertTrue("the board's reading of 2048 is 24.9 degrees", host.until(5000, () -> {
			try {
				return ((String) read("GE")).matches("24[.,]9");
			} catch (Exception e) {
				return false;
			}
		}));
		android.graphics.Bitmap logo = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		send("SI", new com.zentaria.ipdoor.ui.IpdoorLogo(com.zentaria.ipdoor.ui.IpdoorLogo.DEST_TARGA, logo, "logo1.png", logo, "logo2.png"));
		assertTrue("the two logos are saved", host.until(5000, () -> new java.io.File(host.app.getFilesDir(), "img/logo2.png").length() > 0));
		Path log = Paths.get(System.getenv("IPDOOR_DEVICE_DIR"), "commands.log");
		Files.deleteIfExists(log);
		send("RE", null);
		assertTrue("it reboots", host.until(5000, () -> Files.exists(log)));
	}

	@Test
	public void theLogIsUploadedByFtpToTheMaintenanceServer() throws Exception {
		Path home = Files.createTempDirectory("ftp");
		Files.createDirectory(home.resolve("logs"));
		org.apache.ftpserver.FtpServerFactory factory = new org.apache.ftpserver.FtpServerFactory();
		org.apache.ftpserver.listener.ListenerFactory listener = new org.apache.ftpserver.listener.ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21); // the port ReportSender uses
		factory.addListener("default", listener.createListener());
		org.apache.ftpserver.usermanager.impl.BaseUser user = new org.apache.ftpserver.usermanager.impl.BaseUser();
		user.setName("ipdoor");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		user.setAuthorities(java.util.Collections.singletonList(new org.apache.ftpserver.usermanager.impl.WritePermission()));
		factory.getUserManager().save(user);
		org.apache.ftpserver.FtpServer ftp = factory.createServer();
		ftp.start();
		try {
			IpdoorPreferences maintenance = new IpdoorPreferences();
			maintenance.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE);
			maintenance.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorMaintenance.IPDOOR_MAINTENANCE_FTP_LOG_SERVER, "127.0.0.1");
			maintenance.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorMaintenance.IPDOOR_MAINTENANCE_FTP_LOG_USER, "ipdoor");
			maintenance.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, IpdoorMaintenance.IPDOOR_MAINTENANCE_FTP_LOG_PASSWORD, "secret");
			send("SA", null);
			assertTrue("the log is uploaded", host.until(10000, () -> home.resolve("logs").toFile().list().length == 1));
			host.run(1000); // the transfer ends
		} finally {
			ftp.stop();
		}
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
		send("SH?0,2", null); // a simulated input
		assertTrue(host.until(5000, () -> {
			try {
				return line(IpdoorServer.secure("EA")).equals("EA:2:0");
			} catch (Exception e) {
				return false;
			}
		}));
	}

	@Test
	public void aLockedConfigurationAnswersItsOwnSystemOnly() throws Exception {
		send("SL?1", null);
		assertTrue(host.until(5000, () -> IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "config_locked") == 1));
		assertEquals(null, line("99:EA"));
		assertEquals("EA:2:0", line(IpdoorServer.secure("EA")));
	}
}
