/*
 * Android network factory that builds AndroidDatagramConnection instances and looks up a usable
 * local IP address.
 */
package com.zenlador.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class AndroidNetworkFactory extends NetworkFactory {

	/**
	 * Returns the first address, in interface enumeration order, that is neither loopback nor
	 * link-local, whether IPv4 or IPv6. It returns null when no such address exists or when any
	 * exception is thrown.
	 */
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en != null
					&& en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	@Override
	public DatagramConnection createDatagramConnection() {
		return new AndroidDatagramConnection();
	}

}
