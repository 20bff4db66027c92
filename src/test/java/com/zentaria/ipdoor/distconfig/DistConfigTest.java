package com.zentaria.ipdoor.distconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.ui.IpdoorConfigPacket;
import com.zentaria.ipdoor.ui.IpdoorSystemConfigListActivity;
import com.zentaria.ipdoor.ui.MenuActivity;
import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.IpdoorSystemConfig;
import com.zentaria.ipdoor.ui.TargaActivity;
import com.zentaria.ipdoor.ui.TestDevice;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.IpdoorLauncherActivity;
import org.robolectric.RobolectricTestRunner;

/** The distributed configuration over MQTT: the door station's broker and client on loopback, another device's messages. */
@RunWith(RobolectricTestRunner.class)
public class DistConfigTest {
	AndroidHost host = new AndroidHost();
	MqttClient other;
	IpdoorSystemConfig.SystemConfigDevice hall;

	@After
	public void tearDown() throws Exception {
		if (other != null && other.isConnected())
			other.disconnect();
		host.shutdown();
	}

	private String displayName() {
		IpdoorSystemConfig system = new IpdoorSystemConfig();
		system.getFromDB();
		return system.devices.get(1).displayName;
	}

	/** Another device publishes its system configuration with this version and monitor name, relayed hop times. */
	private void otherPublishes(int version, String name, int hop) throws Exception {
		IpdoorSystemConfig system = new IpdoorSystemConfig();
		system.getFromDB();
		system.version = version;
		system.devices.get(1).displayName = name;
		other.publish("config/other/other/new/" + hop, system.toJson().getBytes("UTF-8"), 0, false);
	}

	/** A door station with use_mqtt on and its client pointed at its own broker; another device's client on that broker. */
	@Before
	public void setUp() throws Exception {
		hall = TestDevice.doorWithMonitor();
		TestDevice.setting(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "use_mqtt", 1);
		IpdoorPreferences network = new IpdoorPreferences();
		network.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		network.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "mqtt_broker_address", "127.0.0.1");
		host.launch(IpdoorLauncherActivity.class);
		assertTrue(host.until(30000, () -> host.top() instanceof TargaActivity));
		other = new MqttClient("tcp://127.0.0.1:1883", "other", new MemoryPersistence());
		assertTrue("the door station runs the broker", host.until(20000, () -> {
			try {
				other.connect();
				return true;
			} catch (Exception e) {
				return false;
			}
		}));
	}

	@Test
	public void aNewerConfigurationFromTheBrokerIsSavedAndAnOlderOneIsNot() throws Exception {
		int version = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_config_version");
		assertTrue("its own client is on the broker", host.until(20000, () -> {
			try {
				otherPublishes(version + 1, "Kitchen", 0);
			} catch (Exception e) {
				return false;
			}
			host.run(500);
			return "Kitchen".equals(displayName());
		}));
		otherPublishes(version, "Cellar", 0);
		otherPublishes(version + 2, "Attic", 2);
		host.run(2000);
		assertEquals("an older configuration, or one relayed twice, is not saved", "Kitchen", displayName());
	}

	/** The system configuration list, as the door station's menu opens it, with its two devices. */
	private ListView openSystemConfigList() {
		host.top().findViewById(R.id.ipdoor_menu).performLongClick();
		assertTrue(host.until(5000, () -> host.top() instanceof MenuActivity));
		host.top().findViewById(R.id.menu_sys_config).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof IpdoorSystemConfigListActivity));
		ListView list = ((android.app.ListActivity) host.top()).getListView();
		assertTrue(host.until(5000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		return list;
	}

	/** Another device sends this packet on the status topic, as a new one each time. */
	private void otherSends(IpdoorConfigPacket packet) throws Exception {
		packet.unique = (int) System.nanoTime();
		other.publish("status/other/other/new/0", packet.toJson().getBytes("UTF-8"), 0, false);
	}

	/** ... again every half second until the door station has done what the condition checks. */
	private boolean otherSendsUntil(IpdoorConfigPacket packet, java.util.function.BooleanSupplier done) {
		return host.until(20000, () -> {
			try {
				otherSends(packet);
			} catch (Exception e) {
				return false;
			}
			host.run(500);
			return done.getAsBoolean();
		});
	}

	@Test
	public void theExportedConfigurationIsPublished() throws Exception {
		java.util.List<String> configs = new java.util.concurrent.CopyOnWriteArrayList<>();
		other.subscribe("config/#", (topic, message) -> configs.add(new String(message.getPayload(), "UTF-8")));
		openSystemConfigList();
		host.top().findViewById(R.id.export_config).performClick();
		assertTrue("the saved configuration goes to the other devices", host.until(10000, () -> configs.stream().anyMatch(c ->
				IpdoorSystemConfig.fromJson(c).version == IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_config_version")
				&& IpdoorSystemConfig.fromJson(c).devices.size() == 2)));
	}

	@Test
	public void aNewDomainReachesTheDevicesOnLine() throws Exception {
		openSystemConfigList();
		IpdoorConfigPacket status = new IpdoorConfigPacket(); // the monitor is on line; its server on 127.0.0.1:8000 is this device's own
		status.type = 5;
		status.hostName = hall.hostName;
		status.address = "127.0.0.1";
		status.applType = 1;
		status.softwareVersion = "m-1.0";
		status.systemId = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id");
		for (int i = 0; i < 4; i++) {
			otherSends(status);
			host.run(500);
		}
		host.top().findViewById(R.id.domain).performClick();
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) d.findViewById(R.id.domain_text)).setText("myhome.lan");
		d.findViewById(R.id.domain_update).performClick();
		assertTrue("the monitor's server takes the command", host.until(10000, () -> org.robolectric.shadows.ShadowLog.getLogsForTag("IpdoorServer")
				.stream().anyMatch(l -> l.msg.equals("SD,myhome.lan"))));
	}

	@Test
	public void discoveryListsTheDeviceThatAnswers() throws Exception {
		ListView list = openSystemConfigList();
		IpdoorConfigPacket answer = new IpdoorConfigPacket(); // a monitor that is not in the configuration yet
		answer.type = 5;
		answer.hostName = "android-kitchen";
		answer.address = "127.0.0.3";
		answer.applType = 1;
		answer.softwareVersion = "m-1.0";
		int system = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id");
		answer.systemId = system + 1; // another system's device is not listed
		otherSends(answer);
		host.run(2000);
		assertEquals(2, list.getAdapter().getCount());
		answer.systemId = system;
		assertTrue("it is listed", otherSendsUntil(answer, () -> list.getAdapter().getCount() == 3));
	}

	@Test
	public void aDeviceThatTakesANewAddressIsUpdated() throws Exception {
		IpdoorConfigPacket update = new IpdoorConfigPacket(); // the monitor's DHCP update
		update.type = 7;
		update.hostName = hall.hostName;
		update.userName = hall.userName;
		update.address = "127.0.0.9";
		assertTrue(otherSendsUntil(update, () -> {
			IpdoorSystemConfig system = new IpdoorSystemConfig();
			system.getFromDB();
			return "127.0.0.9".equals(system.devices.get(1).addr);
		}));
	}
}
