package com.zentaria.ipdoor.ui;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.hardware.IpdoorPeer;
import com.zentaria.ipdoor.services.ConfigImportExport;
import com.zentaria.ipdoor.services.DeviceDiscoverer;
import com.zentaria.ipdoor.services.Multicaster;
import com.zentaria.ipdoor.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The device's network and system configuration: the rows of the 'ipdoor' preference group, how
 * they are applied to the interface, the root shell and the automatic addressing of the install.
 */
public class IpdoorConfig {
	private static final String TAG = "IpdoorConfig";
	/** The device's root shell and its property reader; a setting points them elsewhere. */
	private static final String SHELL = System.getProperty("ipdoor.shell", "su");
	private static final String GETPROP = System.getProperty("ipdoor.getprop", "getprop");
	/** The daughter board sits on its own link at this address; a setting points it elsewhere. */
	private static final String PEER_ADDRESS = System.getProperty("ipdoor.peer.address", "192.168.100.2");

	private static IpdoorConfig instance;

	public Context ctx;
	public String myHostName;
	public boolean factoryReset;
	/** 0 ethernet, 1 wifi */
	public int wifiMode;
	/** 1 static, 2 DHCP */
	public int addressMode;
	public String addressEth;
	/** netmask as a prefix length */
	public int addressEthClass;
	public String defaultGateway;
	public String dns1;
	public String dns2;
	public String domainName;

	public boolean autoAddressInProgress;
	public String autoAddressAttempt;
	public AutoDevices autoDevices;
	private boolean provisionalAddress;
	private boolean initiator;
	private Multicaster.MulticastNotifier announcer;

	private IpdoorConfig(Context ctx) {
		this.ctx = ctx;
		myHostName = new IpdoorHostName(ctx).get();
	}

	public static IpdoorConfig create(Context ctx) {
		if (instance == null)
			instance = new IpdoorConfig(ctx);
		return instance;
	}

	public static IpdoorConfig getInstance() {
		return instance;
	}

	public static void destroy() {
		instance = null;
	}

	public void initFromDB() {
		IpdoorPreferences pref = new IpdoorPreferences();
		pref.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
		factoryReset = pref.getInteger("factory_reset") != 0;
		wifiMode = pref.getInteger("wifi_mode");
		addressMode = pref.getInteger("address_mode");
		addressEth = pref.getString("address_eth");
		addressEthClass = pref.getInteger("address_eth_class");
		defaultGateway = pref.getString("default_gateway");
		dns1 = pref.getString("dns1");
		dns2 = pref.getString("dns2");
		domainName = pref.getString("domain_name");
	}

	/** Stores the configuration; the device counts as installed from now on. */
	public void saveToDB() {
		factoryReset = false;
		save();
	}

	/** Stores the configuration and keeps the device in its first-install state. */
	public void saveToDBwithFactoryReset() {
		factoryReset = true;
		save();
	}

	private void save() {
		String g = IpdoorPreferences.PREFERENCE_GROUP_IPDOOR;
		IpdoorPreferences.setInteger_(g, "factory_reset", factoryReset ? 1 : 0);
		IpdoorPreferences.setInteger_(g, "wifi_mode", wifiMode);
		IpdoorPreferences.setInteger_(g, "address_mode", addressMode);
		IpdoorPreferences.setString_(g, "address_eth", addressEth);
		IpdoorPreferences.setInteger_(g, "address_eth_class", addressEthClass);
		IpdoorPreferences.setString_(g, "default_gateway", defaultGateway);
		IpdoorPreferences.setString_(g, "dns1", dns1);
		IpdoorPreferences.setString_(g, "dns2", dns2);
		IpdoorPreferences.setString_(g, "domain_name", domainName);
	}

	/**
	 * Applies the configuration to the ethernet interface. Without force a static address that the
	 * interface already has is left alone; with wifi the system manages the interface.
	 */
	public void configure(boolean force) {
		if (wifiMode == 1)
			return;
		List<String> cmds = new ArrayList<String>();
		if (addressMode == 2) {
			if (force || getNetworkAddressAsString() == null)
				cmds.add("netcfg eth0 dhcp");
		} else if (force || addressEth == null || !addressEth.equals(getNetworkAddressAsString())) {
			cmds.add("busybox ifconfig eth0 " + addressEth + " netmask " + NetworkUtils.netmaskBitsToString(addressEthClass) + " up");
			if (defaultGateway != null && !defaultGateway.equals(""))
				cmds.add("busybox route add default gw " + defaultGateway + " dev eth0");
			if (dns1 != null && !dns1.equals(""))
				cmds.add("setprop net.dns1 " + dns1);
			if (dns2 != null && !dns2.equals(""))
				cmds.add("setprop net.dns2 " + dns2);
		}
		if (!cmds.isEmpty())
			execSystemProc(cmds);
	}

	public String getNetworkAddressAsString() {
		return NetworkUtils.getIPAddress(true, wifiMode == 1 ? "wlan0" : "eth0");
	}

	/** Takes the address, gateway and DNS servers that the wifi's DHCP lease gave. */
	public void getWifiConfig() {
		if (wifiMode != 1)
			return;
		WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo d = wifi.getDhcpInfo();
		if (d == null || d.ipAddress == 0)
			return;
		addressEth = intToAddress(d.ipAddress);
		defaultGateway = intToAddress(d.gateway);
		dns1 = intToAddress(d.dns1);
		dns2 = d.dns2 == 0 ? "" : intToAddress(d.dns2);
		if (d.netmask != 0)
			addressEthClass = Integer.bitCount(d.netmask);
	}

	private static String intToAddress(int a) {
		return (a & 0xff) + "." + ((a >> 8) & 0xff) + "." + ((a >> 16) & 0xff) + "." + ((a >>> 24) & 0xff);
	}

	public static List<String> execSystemProc(String cmd) {
		return execSystemProc(Collections.singletonList(cmd));
	}

	/**
	 * Runs the commands one after the other in one root shell, so that a 'cd' holds for the next
	 * one, and returns what they printed, line by line.
	 */
	public static List<String> execSystemProc(List<String> cmds) {
		List<String> lines = new ArrayList<String>();
		try {
			Process p = new ProcessBuilder(SHELL).redirectErrorStream(true).start();
			Writer w = new OutputStreamWriter(p.getOutputStream());
			for (String cmd : cmds)
				w.write(cmd + "\n");
			w.write("exit\n");
			w.close();
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = r.readLine()) != null)
				lines.add(line);
			p.waitFor();
		} catch (Exception e) {
			Log.e(TAG, "shell: " + e);
		}
		return lines;
	}

	/** A system property of the device, or def when it is unset. */
	public static String getProp(String key, String def) {
		try {
			Process p = new ProcessBuilder(GETPROP, key).start();
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String v = r.readLine();
			p.waitFor();
			if (v != null && !v.trim().equals(""))
				return v.trim();
		} catch (Exception e) {
			Log.e(TAG, "getprop: " + e);
		}
		return def;
	}

	/** Routes multicast through the interface in use. */
	public static void setMulticast(String iface) {
		execSystemProc("busybox route add -net 224.0.0.0 netmask 240.0.0.0 dev " + iface);
	}

	public static void setEthPromiscMode(boolean on) {
		execSystemProc("busybox ifconfig eth0 " + (on ? "" : "-") + "promisc");
	}

	/** Puts a random link-local address on the interface while automatic addressing runs. */
	public static String setRandomProvisionalAddress() {
		Random r = new Random();
		String address = "169.254." + (1 + r.nextInt(254)) + "." + (1 + r.nextInt(254));
		execSystemProc("busybox ifconfig eth0 " + address + " netmask 255.255.0.0 up");
		IpdoorConfig ic = getInstance();
		if (ic != null && ic.autoAddressInProgress) {
			ic.autoAddressAttempt = address;
			ic.provisionalAddress = true;
		}
		return address;
	}

	public static String getEthPeerAddress() {
		return PEER_ADDRESS;
	}

	public boolean havePeer() {
		HardwareManager hm = HardwareManager.getInstance();
		return hm instanceof IpdoorPeer && hm.isInitialized();
	}

	/*
	 * Automatic addressing. Each device taking part announces the address it wants (type 1) until
	 * the install is done; a device that has that address answers with a nack (type 2) and the
	 * announcer tries another. The device where the install is confirmed tells the others (type 3).
	 */

	/** This device starts the install: it announces itself as initiator, so the others join. */
	public void setAutoAddressActivity(AutoInstallActivity activity) {
		autoDevices = new AutoDevices(activity);
		startAutoAddress(true);
	}

	/** This device is configured already: it lists the devices that take part, and only answers. */
	public void setAutoAddressActivityForMonitoringOnly(AutoInstallActivity activity) {
		autoDevices = new AutoDevices(activity);
		autoDevices.add(myHostName, getNetworkAddressAsString(), Static.applType);
	}

	/** An initiator asked every device to announce its address. */
	public void notifyAddress() {
		startAutoAddress(false);
	}

	private synchronized void startAutoAddress(boolean initiator) {
		stopAnnouncer();
		autoAddressInProgress = true;
		autoAddressAttempt = getNetworkAddressAsString();
		provisionalAddress = false;
		if (autoAddressAttempt == null)
			setRandomProvisionalAddress();
		this.initiator = initiator;
		announce();
	}

	private void announce() {
		if (autoDevices != null)
			autoDevices.add(myHostName, autoAddressAttempt, Static.applType);
		announcer = Multicaster.createNotifier(1, autoAddressAttempt, myHostName, initiator, 0, 2000);
		if (announcer != null)
			announcer.start();
	}

	private void stopAnnouncer() {
		if (announcer != null) {
			announcer.stop();
			announcer = null;
		}
	}

	/** Another device has the address this one tried: try a new one. */
	public synchronized void addressNacked() {
		stopAnnouncer();
		setRandomProvisionalAddress();
		announce();
	}

	/** The install was confirmed on another device. */
	public synchronized void autoAddressDone() {
		endAutoAddress();
		Static.autoAddressDoneFromRemote = true;
	}

	/**
	 * The install is confirmed here: the other devices are told, and the devices found are added
	 * to the system configuration with their default configuration.
	 */
	public void autoAddressDoneLocally() {
		String address = autoAddressAttempt;
		endAutoAddress();
		Multicaster.MulticastNotifier done = Multicaster.createNotifier(3, address, myHostName, false, 3, 1000);
		if (done != null)
			done.start();
		DeviceDiscoverer discoverer = DeviceDiscoverer.getInstance();
		discoverer.refresh();
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			Log.w(TAG, "discovery interrupted");
		}
		discoverer.stop();
		IpdoorSystemConfig systemConfig = new IpdoorSystemConfig();
		systemConfig.getFromDB();
		ConfigImportExport.addNewDevices(systemConfig, discoverer.merge(ctx, systemConfig), true);
		Static.autoAddressDoneLocally = true;
	}

	/** Leaves the install without confirming it. */
	public synchronized void autoAddressAbortLocally() {
		stopAnnouncer();
		autoAddressInProgress = false;
		autoDevices = null;
		Static.autoAddressAbort = true;
	}

	/** Stops announcing; a provisional address becomes the device's static address. */
	private synchronized void endAutoAddress() {
		stopAnnouncer();
		if (autoAddressInProgress && provisionalAddress) {
			wifiMode = 0;
			addressMode = 1;
			addressEth = autoAddressAttempt;
			addressEthClass = 16;
		}
		autoAddressInProgress = false;
		autoDevices = null;
		saveToDB();
	}

	public static class AutoDevice {
		public String hostName;
		public String address;
		/** the application type: 1 monitor, 0 door station */
		public int type;

		public boolean isMe() {
			IpdoorConfig ic = getInstance();
			return ic != null && hostName.equals(ic.myHostName);
		}
	}

	/** The devices seen while automatic addressing runs, shown by the install screen. */
	public static class AutoDevices {
		private final List<AutoDevice> devices = new ArrayList<AutoDevice>();
		private final AutoInstallActivity activity;

		AutoDevices(AutoInstallActivity activity) {
			this.activity = activity;
		}

		public synchronized int size() {
			return devices.size();
		}

		public synchronized AutoDevice get(int i) {
			return devices.get(i);
		}

		public void addressPacketReceived(IpdoorConfigPacket pkt) {
			add(pkt.hostName, pkt.address, pkt.applType);
		}

		/** The nacked device gives up that address; it announces another. */
		public void nackPacketReceived(IpdoorConfigPacket pkt) {
			synchronized (this) {
				for (AutoDevice d : devices)
					if (d.hostName.equals(pkt.hostName) && pkt.address.equals(d.address))
						d.address = null;
			}
			changed();
		}

		void add(String hostName, String address, int type) {
			synchronized (this) {
				AutoDevice device = null;
				for (AutoDevice d : devices)
					if (d.hostName.equals(hostName))
						device = d;
				if (device == null) {
					device = new AutoDevice();
					device.hostName = hostName;
					devices.add(device);
				}
				device.address = address;
				device.type = type;
			}
			changed();
		}

		private void changed() {
			if (activity != null)
				activity.updateDeviceList(this);
		}
	}
}
