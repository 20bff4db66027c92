package com.zentaria.ipdoor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zentaria.ipdoor.AndroidHost;
import com.zentaria.ipdoor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The system configuration list's own actions, opened from the monitor's menu. */
@RunWith(RobolectricTestRunner.class)
public class SystemConfigListTest {
	AndroidHost host = new AndroidHost();
	IpdoorSystemConfigListActivity list;
	IpdoorSystemConfig.SystemConfigDevice door;

	@Before
	public void setUp() {
		door = TestDevice.monitorWithDoor();
		MenuActivityTest.openMenu(host);
		host.top().findViewById(R.id.menu_sys_config).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof IpdoorSystemConfigListActivity));
		list = (IpdoorSystemConfigListActivity) host.top();
	}

	@After
	public void tearDown() {
		host.shutdown();
		TestDevice.as("t");
	}

	private Dialog domainDialog() {
		list.findViewById(R.id.domain).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void theDomainDialogCleansTheDomainAndTheSystemIdSwitchesSipToTcpAndLocksTheConfiguration() {
		Dialog d = domainDialog();
		((EditText) d.findViewById(R.id.system_text)).setText("12a3");
		d.findViewById(R.id.system_update).performClick();
		assertEquals(123, IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id"));
		assertEquals(0, IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_config_version"));
		host.run(1000); // the list is read again
		d = domainDialog();
		((EditText) d.findViewById(R.id.domain_text)).setText("my home.lan!");
		d.findViewById(R.id.domain_update).performClick();
		assertEquals("myhome.lan", IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "domain_name"));
		IpdoorSystemConfig saved = new IpdoorSystemConfig();
		saved.getFromDB();
		assertTrue(saved.devices.stream().allMatch(device -> "myhome.lan".equals(device.domainName)));
		host.run(4000); // the other devices are told, then the list is read again
		d = domainDialog();
		((ToggleButton) d.findViewById(R.id.sip_tcp_switch)).setChecked(true);
		d.findViewById(R.id.sip_tcp_btn).performClick();
		org.linphone.core.LinphoneCore.Transports sip = org.linphone.LinphoneManager.getLc().getSignalingTransportPorts();
		assertTrue("SIP over TCP only", sip.tcp != 0 && sip.udp == 0);
		host.run(4000);
		d = domainDialog();
		((ToggleButton) d.findViewById(R.id.configuration_locked_switch)).setChecked(true);
		d.findViewById(R.id.configuration_locked_btn).performClick();
		assertTrue(host.until(20000, () -> IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "config_locked") == 1));
		assertFalse("a locked configuration keeps its system id", domainDialog().findViewById(R.id.system_update).isEnabled());
	}

	@Test
	public void externalDevicesAreAddedAndResetEmptiesTheConfiguration() {
		list.findViewById(R.id.new_external).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.device_sipphone_btn).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof DeviceConfigActivity));
		((TextView) host.top().findViewById(R.id.dev_cfg_display_name_t)).setText("Porter");
		host.top().findViewById(R.id.dev_cfg_save_b).performClick();
		assertTrue(host.until(10000, () -> {
			IpdoorSystemConfig saved = new IpdoorSystemConfig();
			saved.getFromDB();
			return saved.devices.stream().anyMatch(device -> "Porter".equals(device.displayName));
		}));
		host.top().findViewById(R.id.dev_cfg_exit_b).performClick();
		assertTrue(host.until(5000, () -> host.top() == list));
		list.findViewById(R.id.new_external).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.device_monitor_ios_btn).performClick();
		assertTrue("a phone app's monitor gets the simple screen", host.until(5000, () -> host.top() instanceof DeviceConfigActivitySimple));
		((TextView) host.top().findViewById(R.id.dev_cfg_ios_user_name_t)).setText("tablet");
		((TextView) host.top().findViewById(R.id.dev_cfg_ios_display_name_t)).setText("Tablet");
		((android.widget.CheckBox) host.top().findViewById(R.id.dev_cfg_ios_reg_enable)).setChecked(true);
		host.top().findViewById(R.id.dev_cfg_save_b).performClick();
		assertTrue("registered on the SIP domain", host.until(10000, () -> {
			IpdoorSystemConfig saved = new IpdoorSystemConfig();
			saved.getFromDB();
			return saved.devices.stream().anyMatch(device -> "Tablet".equals(device.displayName) && device.proxies.get(0).userName.equals("tablet"));
		}));
		host.run(5000); // its exit waits for the export
		host.top().findViewById(R.id.dev_cfg_exit_b).performClick();
		assertTrue(host.until(5000, () -> host.top() == list));
		list.findViewById(R.id.reset_config).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ipdoor_dialog_yes).performClick();
		assertTrue(host.until(10000, () -> {
			IpdoorSystemConfig saved = new IpdoorSystemConfig();
			saved.getFromDB();
			return saved.devices.isEmpty();
		}));
	}

	@Test
	public void aSavedHttpServerOpensAgainWithItsModel() {
		list.findViewById(R.id.new_external).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.device_http_server_btn).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof DeviceConfigActivity));
		((TextView) host.top().findViewById(R.id.extenal_device_address_address_t)).setText("127.0.0.1");
		host.top().findViewById(R.id.dev_cfg_save_b).performClick();
		assertTrue("saved and sent, the list shows again", host.until(15000, () -> host.top() == list));
		android.widget.ListView rows = list.getListView();
		assertTrue(host.until(5000, () -> rows.getAdapter().getCount() == 3));
		rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
		host.run(500);
		if (!(host.top() instanceof DeviceConfigActivity)) // a device of the system is not configured yet
			ShadowDialog.getLatestDialog().findViewById(R.id.ipdoor_dialog_no).performClick();
		assertTrue(host.until(5000, () -> host.top() instanceof DeviceConfigActivity));
		assertEquals("a saved server's commands are its own", "Custom",
				((android.widget.Spinner) host.top().findViewById(R.id.external_device_model_spinner)).getSelectedItem());
	}

	@Test
	public void aDeviceThatAnswersOnTheMulticastGroupIsListed() throws Exception {
		android.widget.ListView devices = list.getListView();
		assertTrue(host.until(5000, () -> devices.getAdapter() != null && devices.getAdapter().getCount() == 2));
		assertTrue("it is listed", answerOnTheMulticastGroup(host, "android-kitchen", "127.0.0.3", () -> devices.getAdapter().getCount() == 3));
	}

	/** Sends a monitor's answer on the multicast group, as its notifier does, until the app has taken it. */
	static boolean answerOnTheMulticastGroup(AndroidHost host, String hostName, String address, java.util.function.BooleanSupplier taken) throws Exception {
		IpdoorConfigPacket answer = new IpdoorConfigPacket();
		answer.type = 5;
		answer.hostName = hostName;
		answer.address = address;
		answer.applType = 1;
		answer.softwareVersion = "m-1.0";
		answer.systemId = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id");
		answer.unique = 7; // as a notifier sets it
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
			out.writeObject(answer);
		}
		java.net.DatagramPacket datagram = new java.net.DatagramPacket(bytes.toByteArray(), bytes.size(),
				java.net.InetAddress.getByName(IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "config_multicast_address")),
				IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "config_multicast_port"));
		try (java.net.MulticastSocket socket = new java.net.MulticastSocket()) {
			return host.until(10000, () -> {
				try {
					socket.send(datagram);
				} catch (java.io.IOException e) {
					return false;
				}
				host.run(500);
				return taken.getAsBoolean();
			});
		}
	}

	@Test
	public void aLongTapOnRefreshRunsTheNetworkDiagnostics() {
		list.findViewById(R.id.refresh_map).performLongClick();
		TextView report = ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(R.id.diagnostic_text))
				.filter(t -> t != null).findFirst().get();
		assertTrue(host.until(30000, () -> report.getText().toString().contains(door.userName + " " + list.getString(R.string.connectivity) + " OK")));
	}
}
