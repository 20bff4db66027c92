package com.zentaria.ipdoor.distconfig.zeroconf.model;

import java.util.Arrays;

/**
 * A service seen on the local network through mDNS.
 */
public class ZeroConfRecord {
	/** identifies the service: its name and type */
	public String key;
	public String name;
	public String type;
	/** the IPv4 addresses of the host that offers it */
	public String[] addresses;

	@Override
	public String toString() {
		return "ZeroConfRecord[key=" + key + " name=" + name + " type=" + type + " addresses=" + Arrays.toString(addresses) + "]";
	}
}
