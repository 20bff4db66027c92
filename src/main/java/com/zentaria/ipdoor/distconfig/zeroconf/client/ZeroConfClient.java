package com.zentaria.ipdoor.distconfig.zeroconf.client;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.zentaria.ipdoor.distconfig.zeroconf.model.ZeroConfRecord;
import com.zentaria.ipdoor.ui.IpdoorConfig;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * The mDNS client of the distributed configuration: it publishes this device's services and
 * tells its listener about the configuration brokers it finds, on JmDNS.
 */
public class ZeroConfClient {
	private static final String TAG = "ZeroConfClient";
	private static final String BROKER_TYPE = "_ipdoor-config._tcp.local.";

	public interface Listener {
		void serviceUpdated(ZeroConfRecord record);
		void serviceRemoved(ZeroConfRecord record);
		void serviceConnect();
	}

	/** The registrations of this client. */
	public class Service {
		public void unregisterAll() throws RemoteException {
			JmDNS j = jmdns;
			if (j != null)
				j.unregisterAllServices();
		}
	}

	private final Context context;
	private final List<Listener> listeners = new ArrayList<Listener>();
	private volatile JmDNS jmdns;
	private Service service;
	private int generation;

	private final ServiceListener serviceListener = new ServiceListener() {
		public void serviceAdded(ServiceEvent event) {
			JmDNS j = jmdns;
			if (j != null)
				j.requestServiceInfo(event.getType(), event.getName());
		}

		public void serviceRemoved(ServiceEvent event) {
			ZeroConfRecord r = record(event.getInfo());
			for (Listener l : listeners())
				l.serviceRemoved(r);
		}

		public void serviceResolved(ServiceEvent event) {
			ZeroConfRecord r = record(event.getInfo());
			for (Listener l : listeners())
				l.serviceUpdated(r);
		}
	};

	public ZeroConfClient(Context context) {
		this.context = context;
	}

	public synchronized void registerListener(Listener listener) {
		listeners.add(listener);
	}

	private synchronized List<Listener> listeners() {
		return new ArrayList<Listener>(listeners);
	}

	/** Starts mDNS on the device's address and browses for brokers; the listener hears serviceConnect. */
	public void connectToService() {
		final int gen;
		synchronized (this) {
			gen = ++generation;
		}
		new Thread(TAG) {
			public void run() {
				try {
					IpdoorConfig ic = IpdoorConfig.getInstance();
					String address = ic == null ? null : ic.getNetworkAddressAsString();
					JmDNS j = address == null ? JmDNS.create() : JmDNS.create(InetAddress.getByName(address));
					JmDNS old;
					synchronized (ZeroConfClient.this) {
						if (gen != generation) {
							old = j;
							j = null;
						} else {
							old = jmdns;
							jmdns = j;
							service = new Service();
						}
					}
					if (old != null)
						closeJmDNS(old);
					if (j == null)
						return;
					j.addServiceListener(BROKER_TYPE, serviceListener);
					for (Listener l : listeners())
						l.serviceConnect();
				} catch (IOException e) {
					Log.e(TAG, "mDNS not started: " + e);
				}
			}
		}.start();
	}

	private static void closeJmDNS(JmDNS j) {
		try {
			j.close();
		} catch (IOException e) {
			Log.w(TAG, "closing mDNS: " + e);
		}
	}

	public void disconnectFromService() {
		JmDNS j;
		synchronized (this) {
			generation++;
			j = jmdns;
			jmdns = null;
			service = null;
		}
		if (j != null)
			closeJmDNS(j);
	}

	public Service getService() {
		return service;
	}

	/** Publishes a service of this device. */
	public void registerType(String type, String name, int port, Map<String, ?> properties) {
		JmDNS j = jmdns;
		if (j == null)
			return;
		try {
			j.registerService(properties == null ? ServiceInfo.create(type, name, port, "") : ServiceInfo.create(type, name, port, 0, 0, properties));
		} catch (IOException e) {
			Log.e(TAG, "registering " + name + ": " + e);
		}
	}

	/** Stops browsing; what this device publishes stays. */
	public void stopDiscovery() {
		JmDNS j = jmdns;
		if (j != null)
			j.removeServiceListener(BROKER_TYPE, serviceListener);
	}

	private static ZeroConfRecord record(ServiceInfo info) {
		ZeroConfRecord r = new ZeroConfRecord();
		r.name = info.getName();
		r.type = info.getType();
		r.key = info.getKey() + "." + r.type;
		List<String> addresses = new ArrayList<String>();
		for (Inet4Address a : info.getInet4Addresses())
			addresses.add(a.getHostAddress());
		r.addresses = addresses.toArray(new String[0]);
		return r;
	}
}
