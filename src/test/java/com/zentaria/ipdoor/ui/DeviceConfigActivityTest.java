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
		assertTrue(host.until(5000, () -> host.top() instanceof IpdoorSystemConfigListActivity));
		ListView list = ((android.app.ListActivity) host.top()).getListView();
		assertTrue(host.until(5000, () -> list.getAdapter().getCount() == 2));
		list.performItemClick(null, 0, 0);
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

	@Test
	public void theRegistrationIsFilledAutomaticallyOrFromTheServersFile() throws Exception {
		device.findViewById(R.id.dev_cfg_reg_auto).performClick();
		assertEquals("000000000000door-0", text(R.id.dev_cfg_sip_user_name_t));
		assertEquals("000000000000door", text(R.id.dev_cfg_sip_passwd_t));
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] b = ("<ipdoorm_command><enable_sip_proxy>true</enable_sip_proxy><sip_proxy>proxy.lan</sip_proxy><sip_domain>sip.lan</sip_domain>"
					+ "<sip_user>Gate</sip_user><sip_password>pw</sip_password><sip_stun_server>stun.lan</sip_stun_server>"
					+ "<enable_sip_route>false</enable_sip_route></ipdoorm_command>").getBytes();
			exchange.sendResponseHeaders(200, b.length);
			exchange.getResponseBody().write(b);
			exchange.close();
		});
		server.start();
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
}
