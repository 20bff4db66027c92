/*
 * Runs an Android service that, by a role taken from the start or bind intent, can host an
 * embedded MQTT broker on port 1883, advertise it through ZeroConf and connect MQTTClient
 * instances to each "_ipdoor-config._tcp.local." service it hears about, caching them in
 * BrokerCache by service name. Node, query, status and config messages arriving from those clients
 * go to every bound Connection's callbacks, and in master role they are also republished to the
 * other cached brokers with the hop count raised by one. Bound clients publish through Connection
 * at hop 0. A scheduled task drops brokers that lost their connection; a slave then tries another
 * known record or restarts discovery. configureService must run, through onStartCommand or onBind,
 * before the broker or discovery is active.
 */
package com.zentaria.ipdoor.distconfig.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.zentaria.ipdoor.distconfig.mqtt.MQTTClient;
import com.zentaria.ipdoor.distconfig.zeroconf.client.ZeroConfClient;
import com.zentaria.ipdoor.distconfig.zeroconf.model.ZeroConfRecord;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import io.moquette.broker.Server;

/**
 * Service that discovers configuration brokers via ZeroConf, connects to them over MQTT
 * and relays node, status and config messages between the brokers and the bound clients.
 *
 * @see MQTTClient
 */

public class DistConfigService extends Service implements Runnable {
	public static final String TAG = DistConfigService.class.getName();
	private Thread serviceThread;
	private boolean serviceShutdownRequested = false;
	private MQTTClient local_broker_client = null;
	private ZeroConfClient zc_client=null;
	/**
	 * Every ZeroConf record reported so far, keyed by record key; a newer record replaces the
	 * stored one, and a slave scans this table for a replacement broker.
	 */
	private Hashtable<String, ZeroConfRecord> recordsByKey=new Hashtable<String, ZeroConfRecord>();  
	/**
	 * Embedded broker, started only in master role by startBroker.
	 */
	private Server mqttBroker = new Server(); 
	/**
	 * Stays "master" until an intent with extras arrives; any other role value, or a missing
	 * "role" key, then gives "slave". An intent without extras leaves the current role unchanged.
	 */
	private String service_role = "master"; //master or slave
	private boolean started = false;
	/**
	 * Set only after startServer returns without an IOException; it gates the ZeroConf publication
	 * and stops a second start on later configureService calls.
	 */
	private boolean mqttBrokerRunning = false;
	
	/**
	 * One entry per onBind. Copy-on-write lets the broadcast loops on MQTT callback threads
	 * iterate while binds and unbinds change the list.
	 */
	private List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private int connectionSerialCounter = 0;

	/**
	 * Only STOP and START are handled; manageDeletedBroker posts them so the ZeroConf restart runs
	 * on the handler's thread rather than on the caller's.
	 */
	private static final int STOP_0CONF_CMD = 1;
	private static final int START_0CONF_CMD =2;
	private static final int SERVICE_UPDATE_EVT = 3;
	private static final int SERVICE_REMOVE_EVT = 4;
	private static final int SERVICE_CONNECT_EVT = 5;
	
	/**
	 * Single-thread scheduler created in onCreate that runs CheckNeighborsTask, shut down in
	 * onDestroy.
	 */
	private ScheduledExecutorService checkNeighborsTaskScheduler;
	
	// handler
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOP_0CONF_CMD:
				stopZeroConf();
				break;
			case START_0CONF_CMD:
				startZeroConf();
				break;
			}

		}
	};
	

	/**
	 * 
	 * Listener to receive callback events from the {@link ZeroConfClient}.
	 * 
	 */

	private final ZeroConfClient.Listener clientListener = new ZeroConfClient.Listener() {
		
        @Override
        public void serviceUpdated(ZeroConfRecord serviceDiscovery) {
        	Log.e(TAG, "recordsByKey:"+System.identityHashCode(recordsByKey)+" remote_broker_clients:"+System.identityHashCode(BrokerCache.instance()));
        	
        	// A key seen before only has its record replaced; manageNewBroker runs just the first
        	// time a key appears, so a later update with new addresses does not reconnect.
        	if (recordsByKey.containsKey(serviceDiscovery.key)) {
        		Log.d(TAG, "Updating service key:" + serviceDiscovery.key + " name:"+ serviceDiscovery.name);
        		Log.d(TAG, serviceDiscovery.toString());
        		ZeroConfRecord sd = recordsByKey.get(serviceDiscovery.key);
        		recordsByKey.put(sd.key, serviceDiscovery);
        	}
        	else {
	    		Log.d(TAG, "Adding service key:" + serviceDiscovery.key + " name:"+ serviceDiscovery.name+" type:"+serviceDiscovery.type);
	    		Log.d(TAG, serviceDiscovery.toString());
	    		recordsByKey.put(serviceDiscovery.key, serviceDiscovery);
        		if (serviceDiscovery.type.equals("_ipdoor-config._tcp.local.")) {
        			Log.i(TAG, "New broker " + serviceDiscovery.name);
                    manageNewBroker (serviceDiscovery);
        		}
        	}
        }

        @Override
        public void serviceRemoved(ZeroConfRecord serviceDiscovery) {
            Log.d(TAG, "Removing service key:" + serviceDiscovery.key + " name:"+ serviceDiscovery.name);
            // Unknown keys are ignored. The cached client is then looked up by the record's name,
            // which is the key registerClientOnRemoteBroker used.
            if (recordsByKey.containsKey(serviceDiscovery.key)) {
        		ZeroConfRecord sd = recordsByKey.get(serviceDiscovery.key);
        		recordsByKey.remove(sd.key);
                manageDeletedBroker(serviceDiscovery.name);
            }
        }

		@Override
		public void serviceConnect() {
        	
    		// Once the ZeroConf client connects, a master with a running broker publishes its own
    		// config service as "ipdoor-" plus its IPv4 address. Because it matches the type it
    		// listens for, the master also connects a client to its own broker.
    		if (service_role.equals("master")) {
        		if (mqttBrokerRunning) {
        			zc_client.registerType("_ipdoor-config._tcp.local.", formatMDNSServiceName(), 1883, null);
        			Log.i(TAG, "ZeroConf publish _ipdoor-config._tcp.local. service");
        		}
			}
		}
	};	
	
    /**
     * Asks each bound client to check its connection; CheckNeighborsTask calls this when no remote
     * broker is in use. Clients that never registered callbacks are skipped.
     */
    private void checkConnection() {
    	for (Connection conn : connections) {
			try {
				Log.d(TAG,"No remote broker");
				if (conn.callbacks != null) conn.callbacks.checkConnection();
			} catch (RemoteException e) {
				Log.e(TAG, "onQueryNode", e);
			}
		}
    }
    
	/**
	 * Runs on every start and every bind. Each call restarts ZeroConf, so every new binding resets
	 * discovery.
	 */
	private void configureService(Intent intent) {
		Bundle extras = (intent != null) ? intent.getExtras() : null;
		if (extras != null) {
			String role = (String) extras.get("role");
			if ((role!=null) && (role.equalsIgnoreCase("master"))) {
				service_role = "master";
			}
			else {
				service_role = "slave";
			}
		}
		Log.i(TAG, "Service has " +service_role+ " role");
		// The running flag stops a second broker start on repeated calls; after a failed start,
		// the next call tries again.
		if (service_role.equalsIgnoreCase("master") && !mqttBrokerRunning) {
			startBroker();
		}
		startZeroConf();
		started = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, String.format("onStartCommand() flags %x, startId %d", flags, startId));
        configureService(intent);
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Creating service");
		serviceThread = new Thread(this);
		serviceThread.start();
		
		CheckNeighborsTask checkNeighborsTask = new CheckNeighborsTask();
		checkNeighborsTaskScheduler = Executors.newScheduledThreadPool(1);
		// The first check runs after 10 s, then 60 s after each run ends, so a slow run pushes
		// later ones back.
		checkNeighborsTaskScheduler.scheduleWithFixedDelay(checkNeighborsTask, 10, 60, TimeUnit.SECONDS);
		
	}
	@Override
	public void onDestroy() {
		Log.d(TAG, "Destroying service");
		// Neighbour checks are stopped first so the task does not act on clients that are being
		// disconnected and cleared below.
		checkNeighborsTaskScheduler.shutdownNow();
		
		// Each cached client is disconnected before the shared cache is cleared, so no connection
		// is left without an entry.
		for (MQTTClient client: BrokerCache.instance().values()) {
        	Log.d(TAG, "disconnection broker "+client.getBrokerName());
			client.disconnectFromBroker();
		}
		
		BrokerCache.instance().clear();

        if (local_broker_client != null) {
       		local_broker_client.disconnectFromBroker();
        }
		if (service_role.equals("master")) {
			stopBroker();
		}
		// Also unregisters the ZeroConf services this node published.
		stopZeroConf();
		Log.d(TAG, "Shutting down service thread");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "Binding connection " + intent);
		// Each bind gets its own Connection binder; events reach that client only after it calls
		// registerCallbacks.
		configureService(intent);
		Connection conn = new Connection(intent);
        connections.add(conn);
        return conn;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		for (Connection conn : connections) {
			// filterEquals ignores extras, so every connection bound with an equal intent is
			// removed at once; removal inside the loop is allowed by the copy-on-write list.
			if (conn.connectionIntent.filterEquals(intent)) {
				connections.remove(conn);
			}
		}
		return super.onUnbind(intent);
	}

	@Override
	public void run() {

	}
	
	/**
	 * On an IOException the running flag stays false, so a master neither publishes itself through
	 * ZeroConf nor stops the broker later.
	 */
	private void startBroker() {
		try {
			// in memory only, and no reports sent out
			Properties config = new Properties();
			config.setProperty("port", "1883");
			// Listening on all interfaces lets other nodes reach the broker at the address
			// advertised with port 1883 in serviceConnect.
			config.setProperty("host", "0.0.0.0");
			config.setProperty("persistence_enabled", "false");
			config.setProperty("telemetry_enabled", "false");
			config.setProperty("allow_anonymous", "true");
			mqttBroker.startServer(config);
			mqttBrokerRunning = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false without reconnecting when the name is already cached. The status is read right
	 * after connectToBroker returns; a client not CONNECTED then is not cached and is not retried
	 * here.
	 */
	private boolean registerClientOnRemoteBroker(String address, String name) {
		boolean registered = false;
		
		Log.i(TAG,String.format("registerClientOnRemoteBroker(0x%x). broker name %s, ip4 address %s", Thread.currentThread().getId(), name, address));
		
		dumpBrokers();
		
		if (! BrokerCache.instance().containsKey(name)) {
			Log.i(TAG,String.format("register new remote broker name %s, ip4 address %s", name, address));
			// The client carries this node's own service name, which the callbacks below compare
			// against source and publisher.
			MQTTClient remote_broker_client = new MQTTClient(formatMDNSServiceName());
		    MQTTClient.MQTTClientCB callback = new MQTTClient.MQTTClientCB() {

				@Override
				synchronized public void onNewNode(long hop, String source, String publisher, byte[] data) {
	        		synchronized (service_role) {
		        		
		        		Log.d(TAG,String.format("onNewNode() hop:%d, source:%s, publisher:%s",hop, source, publisher));
		        		
		        		// Loop guard: a master drops messages whose source is itself, which are
		        		// its own republications echoed back. A message published by this node but
		        		// arriving from another source is its own announcement relayed back.
		        		if (service_role.equals("master") && source.equals(formatMDNSServiceName())) {
		        			Log.d(TAG, "This is my publication, ignore it!");
		        		}
		        		else if (publisher.equals(formatMDNSServiceName()) && ! publisher.equals(source)) {
		        			Log.d(TAG, "This is my publication, ignore it!");
		        		}
		        		else {
		        			// Hop limit: a message published at hop 0 is delivered and republished
		        			// at hop 1; at hop 1 it is delivered and republished at hop 2; at hop
		        			// 2 it is neither delivered nor relayed.
		        			if (hop<2) {
			        			for (Connection conn : connections) {
			        				try {
			        					if (conn.callbacks != null) conn.callbacks.newNode(data);
			        				} catch (RemoteException e) {
			        					Log.e(TAG, "onNewNode", e);
			        				}
			        			}
			        			if (service_role.equals("master")) {
			        				for (MQTTClient c : BrokerCache.instance().values()) {
			        					// Skips the broker named as the original publisher and
			        					// this node's own broker; the original publisher name is
			        					// kept on republication.
			        					if (! c.getBrokerName().equals(publisher) && ! c.getBrokerName().equals(formatMDNSServiceName())) {
			        						Log.d(TAG, "republished on broker "+c.getBrokerName());
			        						c.publishNewNode(hop+1, publisher, ByteBuffer.wrap(data));
			        					}
			        					else {
			        						Log.d(TAG, "do not re-publish. me "+formatMDNSServiceName()+" publisher "+publisher + " current broker "+c.getBrokerName());
			        					}
			        					
			        				}
			        			}
		        			}
		        		}
	        		}
				}

				@Override
				public void onQueryNode(long hop, String source, String publisher) {
		        		synchronized (service_role) {
			        		Log.d(TAG,String.format("onQueryNode() hop:%d, source:%s, publisher:%s",hop, source, publisher));
			        		
			        		if (service_role.equals("master") && source.equals(formatMDNSServiceName())) {
			        			Log.d(TAG, "This is my publication, ignore it!");
			        		}
			        		else if (publisher.equals(formatMDNSServiceName()) && ! publisher.equals(source)) {
			        			Log.d(TAG, "This is my publication, ignore it!");
			        		}
			        		else {
			        			if (hop < 2) {
			        				for (Connection conn : connections) {
			        					try {
			        						if (conn.callbacks != null) conn.callbacks.askAnnouce();
			        					} catch (RemoteException e) {
			        						Log.e(TAG, "onQueryNode", e);
			        					}
			        				}
			        				if (service_role.equals("master")) {
			        					for (MQTTClient c : BrokerCache.instance().values()) {
			        						if (!c.getBrokerName().equals(publisher) && ! c.getBrokerName().equals(formatMDNSServiceName())) {
			        							Log.d(TAG, "republished on broker "+c.getBrokerName());
			        							c.publishQueryNode(hop+1, publisher);
			        						}

			        					}
			        				}
			        			}
			        		}
		        		}
				}


				@Override
				public void onNewStatus(long hop, String source, String publisher, byte[] data) {
					Log.d(TAG,String.format("onNewStatus() hop:%d, source:%s, publisher:%s",hop, source, publisher));
	        		
	        		if (service_role.equals("master") && source.equals(formatMDNSServiceName())) {
	        			Log.d(TAG, "This is my publication, ignore it!");
	        		}
	        		else if (publisher.equals(formatMDNSServiceName()) && ! publisher.equals(source)) {
	        			Log.d(TAG, "This is my publication, ignore it!");
	        		}
	        		else {
	        			if (hop<2) {
		        			for (Connection conn : connections) {
		        				try {
		        					if (conn.callbacks != null) conn.callbacks.newStatus(data);
		        				} catch (RemoteException e) {
		        					Log.e(TAG, "onNewStatus", e);
		        				}
		        			}
		        			if (service_role.equals("master")) {
		        				for (MQTTClient c : BrokerCache.instance().values()) {
		        					if (! c.getBrokerName().equals(publisher) && ! c.getBrokerName().equals(formatMDNSServiceName())) {
		        						Log.d(TAG, "republished on broker "+c.getBrokerName());
		        						c.publishStatusData(hop+1, publisher, ByteBuffer.wrap(data));
		        					}
		        					
		        				}
		        			}
	        			}
	        		}
				}
				

				@Override
				public void onNewConfig(long hop, String source, String publisher, byte[] data) {
					Log.d(TAG,String.format("onNewConfig() hop:%d, source:%s, publisher:%s",hop, source, publisher));
	        		
	        		if (service_role.equals("master") && source.equals(formatMDNSServiceName())) {
	        			Log.d(TAG, "This is my publication, ignore it!");
	        		}
	        		else if (publisher.equals(formatMDNSServiceName()) && ! publisher.equals(source)) {
	        			Log.d(TAG, "This is my publication, ignore it!");
	        		}
	        		else {
	        			if (hop<2) {
		        			for (Connection conn : connections) {
		        				try {
		        					if (conn.callbacks != null) conn.callbacks.newConfig(data);
		        				} catch (RemoteException e) {
		        					Log.e(TAG, "onNewConfig", e);
		        				}
		        			}
		        			if (service_role.equals("master")) {
		        				for (MQTTClient c : BrokerCache.instance().values()) {
		        					if (! c.getBrokerName().equals(publisher) && ! c.getBrokerName().equals(formatMDNSServiceName())) {
		        						Log.d(TAG, "republished on broker "+c.getBrokerName());
		        						c.publishConfigData(hop+1, publisher, ByteBuffer.wrap(data));
		        					}
		        					
		        				}
		        			}
	        			}
	        		}
				}

				@Override
				public void onBrokerConnected() {
					// Fires for each remote client that connects, so clients may see it once per
					// broker.
					for (Connection conn : connections) {
        				try {
        					if (conn.callbacks != null) conn.callbacks.brokerConnected();
        				} catch (RemoteException e) {
        					Log.e(TAG, "onBrokerConnected", e);
        				}
        			}
				}
		
			};//End callback definition

			// The callback is set before connecting so that events during the connection are
			// delivered.
			remote_broker_client.setCallback(callback);
			remote_broker_client.connectToBroker(address, name);
			if (remote_broker_client.getStatus().equals(MQTTClient.Status.CONNECTED)) {
				Log.d(TAG, "Broker is now connected");
				BrokerCache.instance().put(name, remote_broker_client);
				registered = true;
			}
			else {
				Log.w(TAG,"Cannot connect to the broker");
			}
		}
		return registered;
	}

	private void stopBroker() {
		if (mqttBroker != null && mqttBrokerRunning) { 
			mqttBroker.stopServer();
		}
		// Cleared even when nothing was running, which keeps the flag consistent after a failed
		// start.
		mqttBrokerRunning = false;
	}

	private String formatMDNSServiceName(String address) {
		StringBuilder servicename=new StringBuilder();
		servicename.append("ipdoor-");
		servicename.append(address.replace(".", "-"));
		return servicename.toString();
	}
	
	private String formatMDNSServiceName() {
		
		// Recomputed on every call from the current interfaces, so the name follows any change of
		// this node's IPv4 address.
		return formatMDNSServiceName(getIPAddress(true));
	}

	 /**
	  * Returns the first non-loopback address of the requested family in interface enumeration
	  * order. IPv6 results lose the zone suffix and are upper-cased, e.g. "fe80::1%wlan0" becomes
	  * "FE80::1". If none is found or any exception occurs, it returns "".
	  */
	 public static String getIPAddress(boolean useIPv4) {
	        try {
	            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	            for (NetworkInterface intf : interfaces) {
	                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	                for (InetAddress addr : addrs) {
	                    if (!addr.isLoopbackAddress()) {
	                        String sAddr = addr.getHostAddress();
	                        boolean isIPv4 = sAddr.indexOf(':')<0;

	                        if (useIPv4) {
	                            if (isIPv4) 
	                                return sAddr;
	                        } else {
	                            if (!isIPv4) {
	                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
	                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
	                            }
	                        }
	                    }
	                }
	            }
	        } catch (Exception ex) { } // for now eat exceptions
	        return "";
	    }

	    public static String getHostName(String defValue)  {
	        try {
	            // Reads the "net.hostname" system property through Build's non-public getString by
	            // reflection; any failure returns defValue.
	            Method getString = Build.class.getDeclaredMethod("getString", String.class);
	            getString.setAccessible(true);
	            return getString.invoke(null, "net.hostname").toString();
	        } catch (Exception ex) {
	            return defValue;
	        }
	    }

    private void startZeroConf() {
		Log.i(TAG,"Starting 0Conf!");
        // Tearing down the previous client first keeps a single ZeroConf client and listener
        // alive. The connection is asynchronous, and publishing waits for the serviceConnect
        // callback.
        stopZeroConf();
        zc_client = new ZeroConfClient(this);
        zc_client.registerListener(clientListener);
        zc_client.connectToService();
    }

    private void stopZeroConf() {
		Log.i(TAG,"Stopping 0Conf!");
    	// Registrations are removed before disconnecting. The field is nulled in every case, so
    	// later calls do nothing and readers copy it to a local before use.
    	if (zc_client!=null) { 
    		if (zc_client.getService() != null) {
    			try {
					zc_client.getService().unregisterAll();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
    		}
    		zc_client.disconnectFromService();
    	}
    	zc_client=null;
    }

    private void dumpBrokers() {
    	if (!BrokerCache.instance().isEmpty()) {
	    	Log.d(TAG,"============================================");
	    	for (MQTTClient c : BrokerCache.instance().values()) {
	    		Log.d(TAG, "broker "+c.getBrokerName()+ " address " + c.getBrokerAddress() + " status "+c.getStatus());
	    	}
	    	Log.d(TAG,"============================================");
    	}
    }
    
    /**
     * Synchronized on the service so concurrent discoveries and neighbour checks do not connect
     * the same broker twice. A master connects to every config broker; a slave connects only while
     * none is cached, so it holds at most one. Only the first address is used.
     */
    synchronized private boolean manageNewBroker(ZeroConfRecord serviceDiscovery) {
    	
    	boolean registered = false;
    	
    	Log.d(TAG, "manageNewBroker()");
        dumpBrokers();
      	
	    if (serviceDiscovery.addresses!=null && serviceDiscovery.addresses.length>0) {
    		if (service_role.equals("master")) {
    			registered = registerClientOnRemoteBroker (serviceDiscovery.addresses[0], serviceDiscovery.name);
	    	}
    		else if (service_role.equals("slave") && BrokerCache.instance().isEmpty()) {
    			registered = registerClientOnRemoteBroker (serviceDiscovery.addresses[0], serviceDiscovery.name);
    		}
    		else {
    			Log.d(TAG, "There is another broker connected! Broker "+serviceDiscovery.name+" will be discarded");
    		}
    	}
	    else {
	    		Log.w(TAG, "No ip4 address for broker is found");
	    }	
	    return registered;
    }
    
    private void manageDeletedBroker(String name) {
    	Log.d(TAG, "manageDeletedBroker() name "+name);
    	 
   		
		// A name that is not cached leads to nothing, not even the slave fallback.
		MQTTClient client = BrokerCache.instance().get(name);
	    if (client!=null) {
	    	client.disconnectFromBroker();
			BrokerCache.instance().remove(name);
			if (service_role.equals("slave")) {
				boolean newBrokerFound = false;
				// Hashtable enumerations are not fail-fast, so records added by serviceUpdated
				// during the scan do not throw. The scan stops at the first other broker that
				// connects.
				Enumeration<String> e = recordsByKey.keys();
				while (e.hasMoreElements()) {
					try {
						String key = e.nextElement();
						ZeroConfRecord sd = recordsByKey.get(key);
						if (sd!=null) {
							if (sd.type.equals("_ipdoor-config._tcp.local.")) {
								if (!name.equals(sd.name)) {
									Log.i(TAG, "New broker " + sd.name);
									newBrokerFound = manageNewBroker (sd);
									if (newBrokerFound) {
										break;
									}
								}
							}
						}
	
					} catch (Exception ex) {
						// Exceptions are caught per record so one bad record does not end the
						// scan.
						ex.printStackTrace();
					}
				}
				
				if (!newBrokerFound) {
					// restart ZeroConf discovery to look for another broker
					Log.w(TAG,"No entry for a new broker is found");
	        		// Both messages go to the same handler in order, so discovery is stopped
	        		// before it is restarted.
	        		Message message = Message.obtain(handler, STOP_0CONF_CMD);
	           		handler.sendMessage(message);
	           		Message message2 = Message.obtain(handler, START_0CONF_CMD);
	   				handler.sendMessage(message2);
				}
				
			}
	    }
	    
    }

	
	/**
	 * Binder handed to one bound client. Its methods run on binder threads and act on the shared
	 * BrokerCache.
	 */
	class Connection extends IDistConfigService.Stub {
		/** Callbacks to the bound client. */
		IDistConfigCallback callbacks;
		/**
		 * Serials start at 0 and follow bind order.
		 */
		int connectionSerial = connectionSerialCounter++;
		boolean connectionAllTypes = false;
		Intent connectionIntent;

		Connection(Intent intent) {
			connectionIntent = intent;
		}

		@Override
		public void registerCallbacks(IDistConfigCallback cb) throws RemoteException {
			callbacks = cb;
		}

		@Override
		public void sendAnnounce(byte[] data) throws RemoteException {
			for (MQTTClient client : BrokerCache.instance().values()) {
				if (client.getStatus().equals(MQTTClient.Status.CONNECTED)) {
					Log.d(TAG,"sendAnnounce() on broker "+client.getBrokerName()+" hops==0");
					client.publishNewNode(0, ByteBuffer.wrap(data));
				}
				else {
					Log.e(TAG, "broker "+client.getBrokerName()+" is not connected!");
				}
			}
			
		}

		@Override
		public void rebuildNetwork() throws RemoteException {
			for (MQTTClient client : BrokerCache.instance().values()) {
				if (client.getStatus().equals(MQTTClient.Status.CONNECTED)) {
					Log.d(TAG,"rebuildNetwork() on broker "+client.getBrokerName()+" hops==0");
					client.publishQueryNode(0);
				}
				else {
					Log.e(TAG, "broker "+client.getBrokerName()+" is not connected!");
				}
			}
		}

		@Override
		public int currentStatus() throws RemoteException {
			return 0;
		}

		@Override
		public void setBroker(String address) throws RemoteException {
			registerClientOnRemoteBroker (address, formatMDNSServiceName(address));
		}

		@Override
		public List<String> getAllBrokersAddresses() throws RemoteException {
			List<String> brokers = new ArrayList<String>();
			for (MQTTClient c : BrokerCache.instance().values()) {
				brokers.add(c.getBrokerName());
	    	}
			return brokers;
		}

		@Override
		public void sendStatus(byte[] data) throws RemoteException {
			for (MQTTClient client : BrokerCache.instance().values()) {
				if (client.getStatus().equals(MQTTClient.Status.CONNECTED)) {
					Log.d(TAG,"sendStatus() on broker "+client.getBrokerName()+" hops==0");
					client.publishStatusData(0, ByteBuffer.wrap(data));
				}
				else {
					Log.e(TAG, "broker "+client.getBrokerName()+" is not connected!");
				}
			}
		}

		@Override
		public void sendConfig(byte[] data) throws RemoteException {
			for (MQTTClient client : BrokerCache.instance().values()) {
				if (client.getStatus().equals(MQTTClient.Status.CONNECTED)) {
					Log.d(TAG,"sendConfig() on broker "+client.getBrokerName()+" hops==0");
					client.publishConfigData(0, ByteBuffer.wrap(data));
				}
				else {
					Log.e(TAG, "broker "+client.getBrokerName()+" is not connected!");
				}
			}
		}

	}

	private class CheckNeighborsTask implements Runnable {
		
		/**
		 * Counts runs up to 11. Its value is 10 only on the 11th run, about 10 s + 10 × 60 s = 610
		 * s after creation.
		 */
		private int counter = 0;
		
        @Override
        public void run() {
            // Names are collected first and removed afterwards, because manageDeletedBroker
            // changes BrokerCache and would disturb this iterator.
            List <String> removed = new ArrayList<String>();
        	for (Iterator<Map.Entry<String, MQTTClient>> it = BrokerCache.instance().entrySet().iterator(); it.hasNext(); ) {
        	    Map.Entry<String, MQTTClient> pair = it.next();
        		if (pair.getValue().getStatus().equals(MQTTClient.Status.CONNECTED)) {
        			Log.d(TAG,"Broker "+pair.getValue().getBrokerName()+" is ok");
        		}
        		else {
        			Log.w(TAG,"Broker "+pair.getValue().getBrokerName()+" is not connected!");
        			removed.add(pair.getValue().getBrokerName());
        		}
        	}
        	
        	for (String s: removed) {
        		manageDeletedBroker(s);
        	}
        	
        	
           	// A slave with no broker asks its clients to check the connection. Once connected, it
           	// stops discovery, and manageDeletedBroker restarts it if that broker goes away.
           	if (service_role.equals("slave")) {
           		if (BrokerCache.instance().isEmpty()) {
           			checkConnection();
           		}
           		else {
           			ZeroConfClient zc = zc_client;
           			if (zc != null) zc.stopDiscovery();
           		}
        	}
        	
         	if (service_role.equals("master")) {
           		// A master whose only cached broker is its own has no remote peers.
           		if (BrokerCache.instance().size()==1 && BrokerCache.instance().containsKey(formatMDNSServiceName())) {
           			checkConnection();
           		}
         		
        		// Discovery on a master is stopped once, on the 11th run.
        		if (counter==10) {
        			ZeroConfClient zc = zc_client;
        			if (zc != null) zc.stopDiscovery();
        		}
        	}		
               
        
         	// Holding the counter at 11 keeps the condition above from firing again and the value
         	// from growing without bound.
         	if (counter<=10)
         		counter++;
         }
    };
	
}
