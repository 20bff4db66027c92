package com.zentaria.ipdoor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A device's configuration screen, opened from the monitor's system configuration list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigActivityTest {
	AndroidHost host = new AndroidHost();
	DeviceConfigActivity device;

	@Before
	public void setUp() {
		TestDevice.monitorWithDoor();
		MenuActivityTest.openMenu(host);
		host.top().findViewById(R.id.menu_sys_config).performClick();
		open(0); // the door station
	}

	/** The configuration of the list's device at this position. */
	private void open(int position) {
		assertTrue(host.until(5000, () -> host.top() instanceof IpdoorSystemConfigListActivity));
		ListView list = ((android.app.ListActivity) host.top()).getListView();
		assertTrue(host.until(5000, () -> list.getAdapter().getCount() == 2));
		list.performItemClick(null, position, 0);
		assertTrue(host.until(5000, () -> host.top() instanceof DeviceConfigActivity));
		device = (DeviceConfigActivity) host.top();
	}

	@After
	public void tearDown() {
		host.shutdown();
		TestDevice.as("t");
	}

	private String text(int id) {
		return ((TextView) device.findViewById(id)).getText().toString();
	}

	/** A server's SIP file for this user on 127.0.0.1 (any path); the queries it is asked with go to the list. */
	public static com.sun.net.httpserver.HttpServer sipFileServer(String user, java.util.List<String> asked) throws java.io.IOException {
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getQuery());
			byte[] b = ("<ipdoorm_command><enable_sip_proxy>true</enable_sip_proxy><sip_proxy>proxy.lan</sip_proxy><sip_domain>sip.lan</sip_domain>"
					+ "<sip_user>" + user + "</sip_user><sip_password>pw</sip_password><sip_stun_server>stun.lan</sip_stun_server>"
					+ "<enable_sip_route>false</enable_sip_route></ipdoorm_command>").getBytes();
			exchange.sendResponseHeaders(200, b.length);
			exchange.getResponseBody().write(b);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void theRegistrationIsFilledAutomaticallyOrFromTheServersFile() throws Exception {
		device.findViewById(R.id.dev_cfg_reg_auto).performClick();
		assertEquals("000000000000door-0", text(R.id.dev_cfg_sip_user_name_t));
		assertEquals("000000000000door", text(R.id.dev_cfg_sip_passwd_t));
		com.sun.net.httpserver.HttpServer server = sipFileServer("Gate", new java.util.ArrayList<>());
		try {
			((TextView) device.findViewById(R.id.dev_cfg_sip_from_server_t)).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/sip.xml");
			// the app's serial task queue is the test JVM's, shared with earlier tests' leftovers: this one gets its own threads
			org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			device.findViewById(R.id.sip_from_server).performClick();
			assertTrue(host.until(10000, () -> text(R.id.dev_cfg_sip_user_name_t).equals("Gate")));
			assertEquals("sip.lan", text(R.id.dev_cfg_sip_domain_t));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void theNatTestAsksTheStunServerWhichAnswersOrNot() throws Exception {
		device.finish();
		open(1); // this monitor
		try (java.net.DatagramSocket stun = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				byte[] b = new byte[512];
				java.net.DatagramPacket request = new java.net.DatagramPacket(b, b.length);
				try {
					stun.receive(request);
					b[0] = 1; // a binding success
					stun.send(new java.net.DatagramPacket(b, request.getLength(), request.getSocketAddress()));
				} catch (java.io.IOException e) {
					// closed
				}
			}).start();
			((TextView) device.findViewById(R.id.dev_cfg_sip_stun_server_t)).setText("127.0.0.1:" + stun.getLocalPort());
			device.findViewById(R.id.stun_test).performClick();
			assertTrue(host.until(10000, () -> text(R.id.nat_type_text).equals(device.getString(R.string.cone_nat))));
		}
		device.findViewById(R.id.stun_test).performClick();
		assertTrue("the server gone", host.until(10000, () -> text(R.id.nat_type_text).equals(device.getString(R.string.stun_server_not_responding))));
	}

	private static IpdoorSystemConfig saved() {
		IpdoorSystemConfig system = new IpdoorSystemConfig();
		system.getFromDB();
		return system;
	}

	@Test
	public void theDoorStationIsMadeTheMasterAndThenDeleted() {
		((android.widget.CheckBox) device.findViewById(R.id.dev_cfg_master)).setChecked(true);
		device.findViewById(R.id.dev_cfg_save_b).performClick();
		assertTrue(host.until(10000, () -> saved().devices.stream().filter(d -> d.isMaster == 1).map(d -> d.userName)
				.collect(java.util.stream.Collectors.toList()).equals(java.util.Arrays.asList("Targa1"))));
		open(0);
		assertTrue("the master stays the master", !device.findViewById(R.id.dev_cfg_master).isEnabled());
		device.findViewById(R.id.dev_cfg_delete_b).performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ipdoor_dialog_yes).performClick();
		assertTrue(host.until(10000, () -> saved().devices.stream().noneMatch(d -> d.userName.equals("Targa1"))));
	}

	@Test
	public void thisMonitorsNetworkScreenSetsAStaticAddressThroughTheDeviceShell() throws Exception {
		java.nio.file.Path commands = java.nio.file.Paths.get(System.getenv("IPDOOR_DEVICE_DIR"), "commands.log");
		java.nio.file.Files.deleteIfExists(commands);
		device.finish();
		open(1); // this monitor
		device.findViewById(R.id.dev_cfg_network_b).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof NetworkConfigActivity));
		android.app.Activity network = host.top();
		host.run(1000); // its settings are read
		((android.widget.Spinner) network.findViewById(R.id.spinner_address_type)).setSelection(0);
		((IpAddressField) network.findViewById(R.id.eth_ip_address)).set("10.1.2.4");
		((IpAddressField) network.findViewById(R.id.eth_netmask)).set("255.255.255.0");
		((IpAddressField) network.findViewById(R.id.eth_gateway)).set("10.1.2.1");
		((IpAddressField) network.findViewById(R.id.eth_dns1)).set("10.1.2.1");
		network.findViewById(R.id.save_btn).performClick();
		assertTrue(host.until(10000, () -> {
			try {
				return new String(java.nio.file.Files.readAllBytes(commands)).contains("busybox ifconfig eth0 10.1.2.4 netmask 255.255.255.0 up");
			} catch (java.io.IOException e) {
				return false;
			}
		}));
		assertEquals("10.1.2.4", IpdoorConfig.getInstance().addressEth);
	}

	private boolean warned(android.app.Activity screen) {
		String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
		return toast != null && toast.endsWith(" " + screen.getString(R.string.dont_answer));
	}

	@Test
	public void theTextScreenOfAStationThatDoesNotAnswerWarnsAndStaysOpen() {
		device.findViewById(R.id.dev_cfg_targa_b).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof TargaTextActivity));
		android.app.Activity text = host.top();
		assertTrue(host.until(10000, () -> warned(text)));
		text.findViewById(R.id.text_apply).performClick();
		text.findViewById(R.id.text_save).performClick();
		assertTrue(!text.isFinishing());
	}

	@Test
	public void aNetworkSaveThatTheStationDoesNotTakeWarnsAndStaysOpen() throws Exception {
		device.finish();
		assertTrue(host.until(5000, () -> host.top() instanceof IpdoorSystemConfigListActivity));
		host.top().findViewById(R.id.refresh_map).performClick();
		ListView list = ((android.app.ListActivity) host.top()).getListView();
		// the door station answers at this monitor's own address, so this monitor's server plays it
		assertTrue(SystemConfigListTest.answerOnTheMulticastGroup(host, "android-door", "127.0.0.1",
				() -> list.getChildCount() > 0 && ((TextView) list.getChildAt(0).findViewById(R.id.config_address)).getText().toString().startsWith("127.0.0.1")));
		open(0);
		device.findViewById(R.id.dev_cfg_network_b).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof NetworkConfigActivity));
		android.app.Activity network = host.top();
		assertTrue(host.until(5000, () -> ((IpAddressField) network.findViewById(R.id.eth_ip_address)).get() != null)); // its settings are read
		com.zentaria.ipdoor.services.IpdoorServer.getInstance().terminate(); // and then it stops answering
		network.findViewById(R.id.save_btn).performClick();
		assertTrue(host.until(15000, () -> warned(network)));
		assertTrue(!network.isFinishing());
	}
}
