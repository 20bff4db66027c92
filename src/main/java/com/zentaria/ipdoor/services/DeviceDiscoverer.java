/*
 * Collects the devices that answer a multicast info request into one shared list, and merges that
 * list with a stored system configuration into a combined list where each device carries a status.
 * refresh empties the list, adds an entry for this device, notifies listeners and starts a
 * notifier. Answer packets then arrive through infoReqAnsPacketReceived, which adds the first
 * answer from each host name until stop is called. merge and getMostUpToDateSystemConfig read the
 * collected list, and merge also writes changed network details back into the configuration it is
 * given. The device list is guarded by the instance monitor, while the listener list is guarded by
 * its own lock.
 */
package com.zentaria.ipdoor.services;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.ui.IpdoorConfig;
import com.zentaria.ipdoor.ui.IpdoorConfigPacket;
import com.zentaria.ipdoor.ui.IpdoorDevice;
import com.zentaria.ipdoor.ui.IpdoorDevices;
import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.IpdoorSystemConfig;
import com.zentaria.ipdoor.ui.Static;
import com.zentaria.ipdoor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.linphone.NetworkManager;

public class DeviceDiscoverer {

	/**
	 * Status codes stored in SystemDevice.status; merge assigns OK, NOT_CONFIGURED or
	 * NOT_CONNECTED.
	 */
	public static final int DEVICE_STATUS_OK = 0;
	public static final int DEVICE_STATUS_NOT_CONFIGURED = 1;
	public static final int DEVICE_STATUS_NOT_CONNECTED = 2;
	public static final int DEVICE_STATUS_EXTERNAL = 3;

	
	/**
	 * Called synchronously, on the thread that runs refresh or delivers a packet, once per refresh
	 * and once per newly added host.
	 */
	public static interface Listener {
		void onDeviceAdded();
	}
	
	/**
	 * Holds one device's answer packet, or the description of this device built in addMe.
	 */
	private class DiscoverDevice {
		public int applicationType;
		public String hostName;
		public String address;
		public int addressMode;
		public int networkInterfaceType;
		public int wifiLinkSpeed;
		public int wifiRSSI;
		public int systemConfigVersion;
		public String softwareVersion;
		public String domainName;
		public boolean isMaster;
		
		
		public DiscoverDevice(int applType, String hostName, String address, int addressMode, int netIfType, int wifiLinkSpeed, int wifiRSSI, int systemConfigVersion, String softwareVersion, String domainName, boolean isMaster) {
			this.applicationType = applType;
			this.hostName = hostName;
			this.address = address;
			this.addressMode = addressMode;
			this.networkInterfaceType = netIfType;
			this.wifiLinkSpeed = wifiLinkSpeed;
			this.wifiRSSI = wifiRSSI;
			this.systemConfigVersion = systemConfigVersion;
			this.softwareVersion = softwareVersion;
			this.domainName = domainName;
			this.isMaster = isMaster;
		}
		
		public DiscoverDevice(IpdoorConfigPacket pkt) {
			this.applicationType = pkt.applType;
			this.hostName = pkt.hostName;
			this.address = pkt.address;
			this.addressMode = pkt.addressMode;
			this.networkInterfaceType = pkt.netIfType;
			this.wifiLinkSpeed = pkt.wifilinkSpeed;
			this.wifiRSSI = pkt.wifiRSSI;
			this.softwareVersion = pkt.softwareVersion;
			this.systemConfigVersion = pkt.systemConfigVersion;
			this.domainName = pkt.domainName;
			// The packet carries isMaster as an int, which is converted here to a boolean.
			this.isMaster = Utils.intToBoolean(pkt.isMaster);
		}
		
		public boolean isMe() {
			// Exact, case-sensitive match against this device's configured host name.
			return IpdoorConfig.getInstance().myHostName.equals(hostName);
		}
		/**
		 * An equal version counts as current: with current 5, versions 5 and 6 return true and 4
		 * returns false.
		 */
		public boolean isUpToDate(int currentSystemConfigVersion) {
			return (systemConfigVersion >= currentSystemConfigVersion);
		}
	}
	
	/**
	 * Millisecond value passed to the notifier that refresh creates.
	 */
	private static final int RESEND_INFO_REQ_TOUT_MS = 1000;
	private static DeviceDiscoverer instance = null;
	/**
	 * Guarded by this; holds at most one entry per host name, and after refresh its first entry is
	 * this device.
	 */
	private ArrayList<DiscoverDevice> devices = new ArrayList<DiscoverDevice>();
	/**
	 * Set by stop and cleared by refresh; infoReqAnsPacketReceived reads it before taking the
	 * lock, so late packets are dropped cheaply.
	 */
	private boolean stopDiscovery = false;
	private Multicaster.MulticastNotifier notifier = null;
	private List<Listener> listeners = new ArrayList<Listener>();
	
	private DeviceDiscoverer() {
	}
	
	public static DeviceDiscoverer getInstance() {
		if (instance == null) {
			instance = new DeviceDiscoverer();
		}
		return instance;
	}
	
	/**
	 * These helpers lock this, and Java monitors are reentrant, so they can also be called from
	 * inside the synchronized merge.
	 */
	private int size() { synchronized (this) { return devices.size(); } }
	private DiscoverDevice get(int pos) { synchronized (this) { return devices.get(pos); } }
	/**
	 * Linear scan that returns the first entry whose host name matches, or null; entries must have
	 * a non-null hostName.
	 */
	private DiscoverDevice findByHostName(String hostName) {
		synchronized (this) {
			for (DiscoverDevice device : devices) {					
				if (device.hostName.equals(hostName)) {
					return device;
				}
			}
			return null;
		}
	}
	
	public void addListener(Listener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * The order of steps matters: the list is cleared, then this device is added before the
	 * notifier starts, so listeners see at least one device even if no remote device answers. If
	 * createNotifier returns null, no discovery runs and the list holds only this device.
	 */
	public void refresh() {
		synchronized (this) {
			stopDiscovery = false;
			
			devices.clear();
	    	addMe();
			notifyListeners();
			
			notifier = Multicaster.createNotifier(4, IpdoorConfig.getInstance().myHostName, 10, RESEND_INFO_REQ_TOUT_MS);
			if (notifier != null) {
				notifier.start();
			}
		}
	}
	
	/**
	 * Packets arriving after stop are ignored, and repeated host names are dropped in add.
	 */
	public void infoReqAnsPacketReceived(IpdoorConfigPacket pkt) {
		if (stopDiscovery) { return; }
		synchronized (this) {
			add(pkt);
		}
	}
	
	/**
	 * Does nothing when no notifier exists, so calling it before refresh or a second time leaves
	 * stopDiscovery unchanged.
	 */
	public void stop() {
		if (notifier != null) {
			stopDiscovery = true;
			notifier.stop();
			notifier = null;
		}
	}
	
	/**
	 * Returns the entry with the highest config version; on a tie, this device replaces an earlier
	 * entry. For example, with A=3, me=3 and B=2, A is taken first, me ties and wins, and B is
	 * lower, so the result is me. Because the count starts at 0, an entry with version 0 is picked
	 * only if it is this device, so the result can be null.
	 */
	public DiscoverDevice getMostUpdated() {
		synchronized (this) {
			int systemConfigVersion = 0;
			DiscoverDevice device = null;
			for (DiscoverDevice dev: devices) {
				if ((dev.systemConfigVersion > systemConfigVersion) || (dev.systemConfigVersion == systemConfigVersion && dev.isMe())) {
					systemConfigVersion = dev.systemConfigVersion;
					device = dev;
				}
			}
			return device;
		}
	}
	
	/**
	 * Works in two passes. The first pass turns every discovered device into a connected entry
	 * with deviceId -1. The second pass walks the configured devices, works out their status,
	 * syncs network fields into the configuration, and appends the configured devices that were
	 * not discovered.
	 */
	public synchronized SystemDevices merge(Context context, IpdoorSystemConfig ipdoorSystemConfig) {
		int status;
		int type;
		int subType;
		SystemDevices sysDevices = new SystemDevices();
		
		for (DiscoverDevice device : devices) {
			if (device == null) { continue; }
			IpdoorSystemConfig.SystemConfigDevice ipdoorDevice = ipdoorSystemConfig.getByHostName(device.hostName);
			// For a discovered host that is not in the configuration, applicationType 0 maps to
			// type 1, subtype 0, and any other value maps to type 2, subtype 1; both of these pass
			// isIpdoorDevice.
			if (ipdoorDevice == null) {
				status = DEVICE_STATUS_NOT_CONFIGURED;
				if (device.applicationType == 0) {
					type = 1;
					subType = 0;
				}
				else {
					type = 2;
					subType = 1;
				}
			}
			else {
				status = DEVICE_STATUS_OK;
				type = ipdoorDevice.type;
				subType = ipdoorDevice.subType;
			}
						
			sysDevices.addDevice(type, subType, status, device.hostName, null, device.address, device.addressMode, device.networkInterfaceType, 
					device.wifiLinkSpeed, device.wifiRSSI, device.systemConfigVersion, device.softwareVersion, true, -1, device.domainName, device.isMaster);
		}
		
		for (IpdoorSystemConfig.SystemConfigDevice systemConfigDevice : ipdoorSystemConfig.devices) {
			int systemConfigVersion = 0;
			String softwareVersion = null;
			// Devices that are not ipdoor devices, and foreign ones, keep status 0, which equals
			// DEVICE_STATUS_OK.
			status = 0;
			if (systemConfigDevice.isIpdoorDevice() && !systemConfigDevice.isForeignIpdoorDevice()) {
				status = DEVICE_STATUS_NOT_CONNECTED;
				DiscoverDevice discoverDevice = findByHostName(systemConfigDevice.hostName);
				
				// A configured device that was discovered takes its live config and software
				// versions; otherwise it stays NOT_CONNECTED with version 0 and a null software
				// version.
				if (discoverDevice != null) {
					status = DEVICE_STATUS_OK;
					systemConfigVersion = discoverDevice.systemConfigVersion;
					softwareVersion = discoverDevice.softwareVersion;
				}
			}
			
			SystemDevices.SystemDevice sysDevice = sysDevices.findByHostName(systemConfigDevice.hostName);
			
			// On the mobile monitor, when this device has no active network or is on mobile data,
			// the sync below is skipped, so the address it reports does not overwrite its
			// configured local address.
			boolean deviceIsConnectedToLocalNetwork = true;
			if (Static.isIpdoorMobileMonitor() && sysDevice != null && sysDevice.isMe()) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		        if (activeNetwork == null || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
		        	deviceIsConnectedToLocalNetwork = false;
		        }
			}
			
			if (sysDevice != null && deviceIsConnectedToLocalNetwork) {
				boolean addressModified = false;
				
				// The configured address is always replaced. In mode 1 the configuration is marked
				// modified; in mode 2 the matching contact row is updated instead, and that change
				// alone does not raise the version.
				if (sysDevice.address != null && !sysDevice.address.equals(systemConfigDevice.addr)) {
					systemConfigDevice.addr = sysDevice.address;
					if (sysDevice.addressMode == 1)
						addressModified = true;		
					else if (sysDevice.addressMode == 2)
					{
						ContentValues values = new ContentValues();
						values.put("contact_ip_addr", sysDevice.address);
						values.put("contact_address_type", 2);
						
						String whereClause = "contact_host_name=? AND contact_user_name=?";
						String[] whereArgs = new String[] { sysDevice.hostName, String.valueOf(systemConfigDevice.userName) };
						Static.dataBase.update("contact", values, whereClause, whereArgs);
					}
				}
				if (systemConfigDevice.addrMode != sysDevice.addressMode) {
					systemConfigDevice.addrMode = sysDevice.addressMode;
					addressModified = true;
				}
				// Any interface type other than TYPE_MOBILE counts as Wi-Fi, so Ethernet gives 1
				// and mobile gives 0.
				int wifi = (sysDevice.networkInterfaceType == ConnectivityManager.TYPE_MOBILE ? 0 : 1);		
				if (wifi != systemConfigDevice.wifiOn) {
					systemConfigDevice.wifiOn = wifi;
					addressModified = true;
				}    			
				// Together these three checks copy the discovered domain whenever it differs from
				// the configured one, including clearing it to null; when both are null nothing
				// changes.
				if (systemConfigDevice.domainName != null && sysDevice.domainName != null && !systemConfigDevice.domainName.equals(sysDevice.domainName)) {
					systemConfigDevice.domainName = sysDevice.domainName;
					addressModified = true;
				}
				if (systemConfigDevice.domainName == null && sysDevice.domainName != null) {
					systemConfigDevice.domainName = sysDevice.domainName;
					addressModified = true;
				}
				if (systemConfigDevice.domainName != null && sysDevice.domainName == null) {
					systemConfigDevice.domainName = sysDevice.domainName;
					addressModified = true;
				}
				
				// The caller's configuration object is changed in place, and its version rises by
				// at most one per device, however many fields changed.
				if (addressModified) {
					ipdoorSystemConfig.version++;
				}
			}
			
			// A discovered device gains its userName and deviceId from the configuration's index;
			// an undiscovered one is appended as disconnected.
			sysDevices.updateOrAddDevice(systemConfigDevice.type, systemConfigDevice.subType, status, systemConfigDevice.hostName, 
					systemConfigDevice.userName, systemConfigVersion, softwareVersion, systemConfigDevice.index, systemConfigDevice.domainName, Utils.intToBoolean(systemConfigDevice.isMaster));
		}
		
		return sysDevices;
	}
	
	/**
	 * Result list built by merge; selection, status queries and sorting operate on it.
	 */
	public static class SystemDevices {
		public class SystemDevice {
			public int type;
			public int subType;
			public int status;
			public String hostName;
			public String userName;
			public String address;
			public int addressMode;
			public int networkInterfaceType;
			public int wifiLinkSpeed;
			public int wifiRSSI;
			public int systemConfigVersion;
			public String softwareVersion;
			public boolean isConnected;
			public int deviceId;
			public String domainName;
			public boolean isMaster;
			
			public boolean isMe() {
				return IpdoorConfig.getInstance().myHostName.equals(hostName);
			}
			
			public boolean isIpdoorDevice() {
		    	// True for type 1 with any subtype, or for type 2 with subtype 1.
		    	return (this.type == 2 && this.subType == 1) || (this.type == 1);
		    }
						
			public boolean isForeignIpdoorDevice() {
		    	// Requires a non-null hostName.
		    	return this.hostName.startsWith("ForeignIpdoor");
		    }    			
			
			public boolean isInSystemConfig(IpdoorSystemConfig ipdoorSystemConfig) {
				// A null configuration counts as not containing the device; configured entries
				// with a null host name are skipped.
				if (ipdoorSystemConfig == null) { return false; }
				
				for (IpdoorSystemConfig.SystemConfigDevice systemConfigDevice : ipdoorSystemConfig.devices) {
					if (systemConfigDevice.hostName != null) {
						if (systemConfigDevice.hostName.equals(hostName)) {
							return true;
						}
					}
				}
				return false;
			}
			
			public boolean isUpToDate(int currentSystemConfigVersion) {
				return (systemConfigVersion >= currentSystemConfigVersion);
			}
			
			/**
			 * Mode 1 returns the stored address. Otherwise, when the use_names preference is 1, a
			 * name is built: the host name on Wi-Fi, or the host name plus "e" on other
			 * interfaces, followed by the first non-empty domain taken from this entry, then this
			 * device, then the domain_name preference. For example, host door1 on Ethernet with
			 * domain home gives door1e.home. With any other preference value, the stored address
			 * is returned.
			 */
			public String getAddress() {
				if (addressMode == 1) { return this.address; }
				int pref = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "use_names");
				if (pref == 1) {
					String addr = (networkInterfaceType == ConnectivityManager.TYPE_WIFI ? hostName : hostName + "e");
					String deviceDomainName = this.domainName;
					if (deviceDomainName != null && deviceDomainName.length() > 0) {
						addr += "." + deviceDomainName;
					}
					else {
						IpdoorDevice myDevice = IpdoorDevices.getMySelf();
						if (myDevice != null) deviceDomainName = myDevice.domainName;
						if (deviceDomainName != null && deviceDomainName.length() > 0) {
							addr += "." + deviceDomainName;
						}
						else {
							IpdoorPreferences Pref = new IpdoorPreferences();
							Pref.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
							String domainName = Pref.getString("domain_name");
							addr += "." + domainName;
						}
					}
					return addr;
				}
				return this.address;
			}
			/**
			 * A non-null domain is used as given, even when it is empty; null falls back to the
			 * lookup chain in getAddress().
			 */
			public String getAddress(String domainName) {
				if (domainName == null) { return getAddress(); }
				
				if (addressMode == 1) { return this.address; }
				int pref = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "use_names");
				if (pref == 1) {
					String addr = (networkInterfaceType == ConnectivityManager.TYPE_WIFI ? hostName : hostName + "e");
					return addr + "." + domainName;
				}
				return this.address;
			}
			
			public SystemDevice(int type, int subType, int status, String hostName, String userName, String address, 
					int addressMode, int netIfType, int wifiLinkSpeed, int wifiRSSI, int systemConfigVersion, String softwareVersion,
					boolean isConnected, int deviceId, String domainName, boolean isMaster) {
				this.type = type;
				this.subType = subType;
				this.status = status;
				this.hostName = hostName;
				this.userName = userName;
				this.address = address;
				this.addressMode = addressMode;
				this.networkInterfaceType = netIfType;
				this.wifiLinkSpeed = wifiLinkSpeed;
				this.wifiRSSI = wifiRSSI;
				this.systemConfigVersion = systemConfigVersion;
				this.softwareVersion = softwareVersion;
				this.isConnected = isConnected;
				this.deviceId = deviceId;
				this.domainName = domainName;
				this.isMaster = isMaster;
			}
		}
		
		/**
		 * Index into devices that getSelectedDevice reads; a negative value means no selection,
		 * and the field defaults to 0.
		 */
		public int selectedDevice;    	
		public ArrayList<SystemDevice> devices = new ArrayList<SystemDevice>();
		
		/**
		 * Counts only ipdoor devices marked connected, which merge sets only for discovered
		 * devices.
		 */
		public boolean anyDeviceHasStatus(int status) {
			for (SystemDevice device : devices) {
				if (device.isIpdoorDevice())
					if (device.isConnected && device.status == status)
						return true;
			}
			return false;
		}
		
		/**
		 * Same filter as anyDeviceHasStatus, testing instead whether the device's config version
		 * is behind the given one.
		 */
		public boolean anyDeviceIsNotUpToDate(int currentSystemConfigVersion) {
			for (SystemDevice device : devices) {
				if (device.isIpdoorDevice())
					if (device.isConnected && !device.isUpToDate(currentSystemConfigVersion))
						return true;
			}
			return false;
		}
		
		public SystemDevice getSelectedDevice() { return (selectedDevice < 0) ? null : get(selectedDevice); }
		public SystemDevice get(int pos) { return devices.get(pos); }
		public int size() { return devices.size(); }
		public void clear() { devices.clear(); }
		public SystemDevice findByHostName(String hostName) {
			for (SystemDevice device : devices) {
				if (device.hostName == null) { continue; }
				if (device.hostName.equals(hostName)) {
					return device;
				}
			}
			return null;
		}
		
		private boolean isNotConfigured() {
	    	for (SystemDevice device : devices) {
	    		if (device.deviceId != -1) {
	    			return false;
	    		}
	    	}
	    	
	    	return true;
	    }
		
	    public void addDevice(int type, int subType, int status, String hostName, String userName, String address, 
	    		int addressMode, int netIfType, int wifiLinkSpeed, int wifiRSSI, int systemConfigVersion, String softwareVersion,
				boolean isConnected, int deviceId, String domainName, boolean isMaster) {
	    	SystemDevice device = new SystemDevice(type, subType, status, hostName, userName, address, 
	    			addressMode, netIfType, wifiLinkSpeed, wifiRSSI, systemConfigVersion, softwareVersion,
					isConnected, deviceId, domainName, isMaster);
	    	devices.add(device);    	
	    }

	    private SystemDevice findDeviceAddressModified(String hostName, String address, int addressMode, int wifi) {
	    	SystemDevice sysDevice = findByHostName(hostName);
	    	if (sysDevice == null) { return null; }
	    	
			int wifiOn = (sysDevice.networkInterfaceType == ConnectivityManager.TYPE_MOBILE ? 0 : 1);
			if (sysDevice.address.equals(address) && sysDevice.addressMode == addressMode && wifiOn == wifi) { 
				return null;
			}
			return sysDevice;
	    }

	    /**
	     * Entries with a null host name are always appended and never matched; new entries are
	     * marked disconnected, with -1 for every network field.
	     */
	    private void updateOrAddDevice(int type, int subType, int status, String hostName, String userName, int systemConfigVersion, String softwareVersion, int deviceId, String domainName, boolean isMaster) {
			if (hostName == null) {
				addDevice(type, subType, status, hostName, userName, null, -1, -1, -1, -1, systemConfigVersion, softwareVersion, false, deviceId, null, isMaster);
			}
			else {
		    	SystemDevice sysDevice = findByHostName(hostName);
		    	if (sysDevice == null) {
		    		addDevice(type, subType, status, hostName, userName, null, -1, -1, -1, -1, systemConfigVersion, softwareVersion, false, deviceId, domainName, isMaster);    			    		
		    	}
		    	else {
		    		sysDevice.userName = userName;
		    		sysDevice.deviceId = deviceId;
		    	}
	    	}	    	
	    }
	    
	    /**
	     * Orders by type, then by subtype, both ascending.
	     */
	    final int deviceTypeCompare(SystemDevice arg0, SystemDevice arg1) {
	    	if (arg0.type == arg1.type) {
	    		return (arg0.subType == arg1.subType) ? 0 : (arg0.subType > arg1.subType) ? 1 : -1;
	    	}
	    	return (arg0.type > arg1.type) ? 1 : -1;
	    }
	    
	    public void sortByType() {
	    	// Collections.sort is stable, so devices of equal type and subtype keep the order
	    	// merge produced.
	    	Collections.sort(this.devices, new Comparator<SystemDevice>() {
	    		@Override
	    		public int compare(SystemDevice arg0, SystemDevice arg1) {
	    			return deviceTypeCompare(arg0, arg1);
	    		}
	    	});
	    }	
	}
	
	/**
	 * When the newest discovered version is higher than the current one and the use_mqtt
	 * preference is off, the configuration is read from that device's address. If the read fails,
	 * a toast is shown and the current configuration is returned unchanged.
	 */
	public synchronized IpdoorSystemConfig getMostUpToDateSystemConfig(Context context, IpdoorSystemConfig currentIpdoorSystemConfig) {
		DiscoverDevice updatedDevice = getMostUpdated();

		if (updatedDevice.systemConfigVersion > currentIpdoorSystemConfig.version
				&& !IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "use_mqtt")) {
			IpdoorSystemConfig ipdoorSystemConfig = IpdoorSystemConfig.read(updatedDevice.address);
			if (ipdoorSystemConfig != null) {
				currentIpdoorSystemConfig = ipdoorSystemConfig;
			}
			else {
				Toast.makeText(context, context.getString(R.string.configuration_sending_failed_app_version), Toast.LENGTH_LONG).show();
			}
		}
		return currentIpdoorSystemConfig;
	}
	
	/**
	 * Called with this locked. Only the first answer from each host is kept, so later answers with
	 * new values are ignored until the next refresh.
	 */
	private void add(IpdoorConfigPacket pkt) {
		if (findByHostName(pkt.hostName) == null) {
			DiscoverDevice device = new DiscoverDevice(pkt);
			devices.add(device);
			notifyListeners();
		}
	}
	
	/**
	 * Called with this locked from refresh. Link speed and signal level are filled in only when
	 * the active interface is Wi-Fi; otherwise they stay -1.
	 */
	private void addMe() {
		IpdoorPreferences pref;
		DiscoverDevice me;
		int netIfType = NetworkManager.getActiveInterfaceType(IpdoorConfig.getInstance().ctx);
		String address = IpdoorConfig.getInstance().getNetworkAddressAsString();
		int wifiLinkSpeed = -1;
		int wifiRSSI = -1;
		if (netIfType == ConnectivityManager.TYPE_WIFI) {
			WifiManager wifiMgr = (WifiManager)IpdoorConfig.getInstance().ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			wifiLinkSpeed = wifiInfo.getLinkSpeed();
			// RSSI is converted to a signal level from 0 to 4.
			wifiRSSI = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
		}
		
		pref = new IpdoorPreferences();
		pref.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
		String versionName = Static.VER;
		
		HardwareManager hardwareManager = HardwareManager.getInstance();
        if (hardwareManager != null) {
        	// The reported version is the app version, followed by the firmware version when a
        	// hardware manager is available.
        	versionName += " " + hardwareManager.getFirmwareVersion();
        }
		
		boolean isMaster = false;
		// Any failure while reading the master flag, such as getMySelf returning null, is logged,
		// and the device is treated as not master.
		try {
			IpdoorDevice myDevice = IpdoorDevices.getMySelf();
			if (myDevice.isMaster == 1) {
				isMaster = true;
			}
		}
		catch (Exception exc) {
			Log.e("Ipdoor", "Can't read if this device is master");
		}
		
		// The config version comes from the system_config_version preference, which getMostUpdated
		// compares against the remote devices.
		me = new DiscoverDevice(Static.applType, IpdoorConfig.getInstance().myHostName, address, IpdoorConfig.getInstance().addressMode, netIfType, wifiLinkSpeed, wifiRSSI, 
				pref.getInteger("system_config_version"), versionName, IpdoorConfig.getInstance().domainName, isMaster);
		devices.add(me);    			
	}
	
	/**
	 * Callbacks run while the listener lock is held; a callback that adds or removes a listener
	 * would change the list during iteration and cause a ConcurrentModificationException.
	 */
	private void notifyListeners() {
		synchronized (listeners) {
			for (Listener listener: listeners) {
				listener.onDeviceAdded();
			}
		}
	}
}
