package com.zentaria.ipdoor.distconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.IpdoorSystemConfig;
import com.zentaria.ipdoor.ui.TargaActivity;
import com.zentaria.ipdoor.ui.TestDevice;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.IpdoorLauncherActivity;
import org.robolectric.RobolectricTestRunner;

/** The distributed configuration over MQTT: the door station's broker and client on loopback, another device's messages. */
@RunWith(RobolectricTestRunner.class)
public class DistConfigTest {
	AndroidHost host = new AndroidHost();
	MqttClient other;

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

	/** Another device publishes its system configuration with this version and monitor name. */
	private void otherPublishes(int version, String name) throws Exception {
		IpdoorSystemConfig system = new IpdoorSystemConfig();
		system.getFromDB();
		system.version = version;
		system.devices.get(1).displayName = name;
		other.publish("config/other/other/new/0", system.toJson().getBytes("UTF-8"), 0, false);
	}

	@Test
	public void aNewerConfigurationFromTheBrokerIsSavedAndAnOlderOneIsNot() throws Exception {
		TestDevice.doorWithMonitor();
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
		int version = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_config_version");
		assertTrue("its own client is on the broker", host.until(20000, () -> {
			try {
				otherPublishes(version + 1, "Kitchen");
			} catch (Exception e) {
				return false;
			}
			host.run(500);
			return "Kitchen".equals(displayName());
		}));
		otherPublishes(version, "Cellar");
		host.run(2000);
		assertEquals("an older configuration is not saved", "Kitchen", displayName());
	}
}
