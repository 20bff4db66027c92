package com.zentaria.ipdoor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zentaria.ipdoor.utils.NetworkUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IpdoorConfigTest {
	IpdoorConfig ic;

	@Before
	public void setUp() {
		Static.connectDB(RuntimeEnvironment.getApplication());
		ic = IpdoorConfig.create(RuntimeEnvironment.getApplication());
		ic.initFromDB();
	}

	@After
	public void tearDown() {
		IpdoorConfig.destroy();
		Static.disconnectDB();
		Static.autoAddressDoneFromRemote = false;
	}

	@Test
	public void configurationIsSavedAndReadBack() {
		assertTrue("a new device starts in its first-install state", ic.factoryReset);
		ic.addressMode = 1;
		ic.addressEth = "10.1.2.3";
		ic.addressEthClass = 16;
		ic.defaultGateway = "10.1.0.1";
		ic.saveToDB();
		ic.addressEth = "";
		ic.initFromDB();
		assertEquals("10.1.2.3", ic.addressEth);
		assertEquals(16, ic.addressEthClass);
		assertEquals("10.1.0.1", ic.defaultGateway);
		assertFalse("saving installs the device", ic.factoryReset);
		ic.saveToDBwithFactoryReset();
		ic.initFromDB();
		assertTrue(ic.factoryReset);
	}

	@Test
	public void staticAddressIsAppliedThroughTheDeviceShell() throws Exception {
		File log = new File(System.getenv("IPDOOR_DEVICE_DIR"), "commands.log");
		log.delete();
		ic.wifiMode = 0;
		ic.addressMode = 1;
		ic.addressEth = "10.1.2.3";
		ic.addressEthClass = 24;
		ic.defaultGateway = "10.1.2.1";
		ic.configure(true);
		List<String> cmds = Files.readAllLines(log.toPath());
		assertEquals("busybox ifconfig eth0 10.1.2.3 netmask 255.255.255.0 up", cmds.get(0));
		assertEquals("busybox route add default gw 10.1.2.1 dev eth0", cmds.get(1));
		IpdoorConfig.execSystemProc("setprop dhcp.eth0.mask 255.255.0.0");
		assertEquals("255.255.0.0", IpdoorConfig.getProp("dhcp.eth0.mask", ""));
		assertEquals("none", IpdoorConfig.getProp("no.such.prop", "none"));
	}

	@Test
	public void autoAddressingSettlesOnAFreeAddress() {
		ic.notifyAddress();
		assertTrue(ic.autoAddressInProgress);
		String first = ic.autoAddressAttempt;
		if (ic.getNetworkAddressAsString() != null)
			assertEquals(ic.getNetworkAddressAsString(), first);
		ic.addressNacked();
		String provisional = ic.autoAddressAttempt;
		assertNotEquals(first, provisional);
		assertTrue(provisional.startsWith("169.254."));
		ic.autoAddressDone();
		assertFalse(ic.autoAddressInProgress);
		assertTrue(Static.autoAddressDoneFromRemote);
		ic.initFromDB();
		assertEquals("the provisional address becomes the device's own", provisional, ic.addressEth);
		assertEquals(1, ic.addressMode);
	}

	@Test
	public void autoDevicesFollowTheirPackets() {
		ic.setAutoAddressActivityForMonitoringOnly(null);
		IpdoorConfigPacket p = new IpdoorConfigPacket();
		p.hostName = "android-other";
		p.address = "10.0.0.9";
		p.applType = 1;
		ic.autoDevices.addressPacketReceived(p);
		ic.autoDevices.addressPacketReceived(p);
		assertEquals(2, ic.autoDevices.size());
		IpdoorConfig.AutoDevice other = ic.autoDevices.get(1);
		assertEquals("10.0.0.9", other.address);
		assertFalse(other.isMe());
		assertTrue(ic.autoDevices.get(0).isMe());
		ic.autoDevices.nackPacketReceived(p);
		assertEquals(null, other.address);
	}
}
