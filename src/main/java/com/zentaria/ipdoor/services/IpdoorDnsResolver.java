package com.zentaria.ipdoor.services;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Looks a host name up when run; get() gives the address, or null until it is known.
 */
class IpdoorDnsResolver implements Runnable {
	private final String host;
	private InetAddress address;

	IpdoorDnsResolver(String host) {
		this.host = host;
	}

	public void run() {
		try {
			InetAddress a = InetAddress.getByName(host);
			set(a);
		} catch (UnknownHostException e) {
			// stays null
		}
	}

	private synchronized void set(InetAddress a) {
		address = a;
	}

	public synchronized InetAddress get() {
		return address;
	}
}
