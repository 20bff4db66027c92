/*
 * Holds one intercom device's data, built either from a discovered SystemDevice or from stored
 * column values, and derives the network address and SIP URL used to reach it. getAddress chooses
 * between the stored address and a host name plus domain, depending on type, subtype, addressType
 * and the use_names preference; matchesConnectionData and getSipUrl both build on it. The setBtn
 * methods write a button number into the intercom, server or cam table for the rows whose
 * intercom_to equals id.
 */
package com.zentaria.ipdoor.ui;

import android.content.ContentValues;

import com.zentaria.ipdoor.services.DeviceDiscoverer;
import com.zentaria.ipdoor.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpdoorDevice {

	static final int LOCAL_PROXY_SIP_PORT = 5062;

	public IpdoorDevice(DeviceDiscoverer.SystemDevices.SystemDevice systemDevice) {
		this.id = systemDevice.deviceId;
		this.type = systemDevice.type;
		this.address = systemDevice.address;
		this.userName = systemDevice.userName;
		this.hostName = systemDevice.hostName;
		this.domainName = systemDevice.domainName;
		this.subtype = systemDevice.subType;
		this.addressType = systemDevice.addressMode;
		// Only interface type 0 gives wifiOn 0; every other type counts as Wi-Fi, which later
		// picks the plain host name in getAddress.
		this.wifiOn = systemDevice.networkInterfaceType == 0 ? 0 : 1;
		this.isMaster = Utils.booleanToInt(systemDevice.isMaster);
	}

	public IpdoorDevice(int id, int type, String address, String userName, String hostName, String domainName, String displayName,
			int selectedTarga, int subtype, int btn, int addressType, int wifiOn, String serverUserName, String password, String httpCmds, int port,
			String camUrl, int isMaster) {
		this.id = id;
		this.type = type;
		this.address = address;
		this.userName = userName;
		this.hostName = hostName;
		this.domainName = domainName;
		this.displayName = displayName;
		this.selectedTarga = selectedTarga;
		this.subtype = subtype;
		this.btn =  btn;
		this.addressType = addressType;
		this.wifiOn = wifiOn;
		this.serverUserName = serverUserName;
		this.password = password;
		this.httpCmds = httpCmds;
		this.port = port;
		this.camUrl = camUrl;
		this.isMaster = isMaster;
	}
	
	public int id;
	public int type;
	public String address;
	public String userName;
	public String hostName;
	public String domainName;
	public String displayName;
	public int selectedTarga;
	public int subtype;
	public int btn;
	public int addressType;
	public int wifiOn;
	public String serverUserName;
	public String password;
	public String httpCmds;
	public int port;
	public String camUrl;
	public int isMaster;
	
	public int nRead;
	public int nUnread;
	/**
	 * Set through IpdoorCalls.setLocalDevice and read by IpdoorCalls.isLocalCall.
	 */
	public boolean isLocal;

	public boolean isMe() {
		return IpdoorConfig.getInstance().myHostName.equals(hostName);
	}

	/**
	 * Splitting on ':' or '@' turns "sip:101@host" into sip, 101, host, which matches userName
	 * "101"; a URL with a port, "sip:101@host:5060", gives four tokens and never matches.
	 */
	private boolean matchContact(String url) {
		String[] token = url.split("[:@]");
		if ((token.length == 3) && userName.equals(token[1]))
				return true;
		return false;
	}

	/**
	 * The id is appended straight into the where clause, so every row with that intercom_to gets
	 * the new button.
	 */
	public void setBtnToDb(int _btn) {
		ContentValues cv = new ContentValues();
		cv.put("intercom_btn", _btn);
		Static.dataBase.update("intercom", cv, "intercom_to" + " = " + id, null);
		cv.clear();
	}

	public void setHTTPServerBtnToDb(int _btn) {
		ContentValues cv = new ContentValues();
		cv.put("intercom_btn", _btn);
		Static.dataBase.update("server", cv, "intercom_to" + " = " + id, null);
		cv.clear();
	}
	
	public void setCamBtnToDb(int _btn) {
		ContentValues cv = new ContentValues();
		cv.put("intercom_btn", _btn);
		Static.dataBase.update("cam", cv, "intercom_to" + " = " + id, null);
		cv.clear();
	}

	public boolean isIpdoorDevice() {
		// monitor of subtype 1, or targa
		return (((type == 2) && (subtype == 1))
				|| (type == 1));
	}

    public boolean isIosMonitor() {
    	return ((type == 2) && (subtype == 5));
    }
	
	public boolean isMonitorWithLocalProxy() {
		return ((type == 2) && (subtype == 6));
	}

	public boolean isForeignIpdoorDevice() {
		return (hostName.startsWith("ForeignIpdoor"));
	}

	public boolean isTarga() {
		return (type == 1);
	}
	
	/**
	 * The Ethernet name is the host name plus "e": with hostName "door1", wifiOn 0, use_names 1
	 * and domain "lan" the result is "door1e.lan". An empty domainName falls back to the stored
	 * domain_name preference.
	 */
	public String getAddress() {
		String netAddress;
		if (wifiOn == 1)
			netAddress = hostName;
		else {
			netAddress = hostName + "e";
		}
		
		String addressDomainName = domainName;
		if ((addressDomainName == null) || (addressDomainName.length() == 0)) {
			IpdoorPreferences pref = new IpdoorPreferences();
		    pref.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
		    addressDomainName = pref.getString("domain_name");
		} 
		String useAddress;
		if (((type == 2) && (subtype == 3)) ||
				(type == 3) || isForeignIpdoorDevice()) {
			// Addressed by the stored address
			if ((address == null) || (address.length() == 0)) 
				useAddress = null;
			else if (address.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+"))	// IP address
				useAddress = address;
			else	{
				if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK,
						"use_names") == 1)
					useAddress = address + "." + addressDomainName;			
				else
					useAddress = address;
			}    		
		} else {
			// Addressed by host name when names are in use
			if (addressType == 1)	// EADDR_IP_ADDRESS
				useAddress = address;
			else {
				if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK,
						"use_names") == 1)	// USE_NAMES		1
					useAddress = netAddress + "." + addressDomainName; 
				else
					useAddress = address;
			} 		
		}
		return useAddress;
	}
	
	/**
	 * Resolves the address, which may need a DNS lookup, and compares its text form with the first
	 * three entries; null or empty entries are skipped, so an array of three empty entries matches
	 * any resolvable device. The array needs at least three entries.
	 */
	public boolean matchesConnectionData(String[] addressArray) {
		String addressText = getAddress();
		if (addressText == null)  
			return false;
		InetAddress ia;
		try {
			ia = InetAddress.getByName(addressText);
			if (ia == null)
				return false;
		} catch (UnknownHostException e1) {
			return false;
		}
		String addr = ia.getHostAddress();
		for (int i = 0; i < 3; i++) 
			if ((addressArray[i] != null) && (addressArray[i].length() != 0))
				// Not null and has length - compare with addr
				if (!addr.equals(addressArray[i]))
					return false;
		return true;
	}
	
	/**
	 * Loads this device's proxies from the database on each call and returns the first whose
	 * userName matches, or null.
	 */
	public IpdoorProxies.IpdoorProxy getProxyWithUsername(String proxyUserName) {
    	IpdoorProxies proxies = new IpdoorProxies();
    	proxies.getFromDB(this.id);
    	for (IpdoorProxies.IpdoorProxy proxy : proxies.items) {
			if (proxy.userName.equals(proxyUserName))
				return proxy;
    	}
    	return null;
	}
	
	public String getSipUrl() {
		String ret = "sip:" + userName + "@" + getAddress();
		if (isIosMonitor() || isMonitorWithLocalProxy())
			ret += ":" + LOCAL_PROXY_SIP_PORT;
		else if (((type == 2) && (subtype == 1)) ||
				 (type == 1))
			ret += ":" + ((port <= 1024) ? 5060 : port);
		return ret;
    }
}
