/*
 * Tracks the device's network state and reacts by switching the SIP core's reachability,
 * restarting or stopping local net services and reselecting the SIP signalling transport and port.
 * Connectivity broadcasts arriving in onReceive and eth0 transitions seen by EthMonitor both go
 * through networkEvent, which posts an empty message to NMThread; its handler then does all
 * reconfiguration one event at a time on that single thread. initialize must run first: it stores
 * the shared static context, resets the cached state and type, and starts NMThread, the
 * WifiKeepAlive poller and, on fixed devices, EthMonitor, which destroy later stops. Static
 * helpers enumerate interfaces to find an IPv4 address on eth0 when ConnectivityManager reports no
 * active network.
 */
package org.linphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.IpdoorServices;
import com.zentaria.ipdoor.services.Multicaster;
import com.zentaria.ipdoor.ui.IpdoorConfig;
import com.zentaria.ipdoor.ui.IpdoorDevice;
import com.zentaria.ipdoor.ui.IpdoorDevices;
import com.zentaria.ipdoor.ui.IpdoorHostName;
import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.MonitorActivity;
import com.zentaria.ipdoor.ui.Static;
import com.zentaria.ipdoor.utils.NetworkUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

import org.linphone.core.LinphoneCore;
import org.linphone.core.Log;

@SuppressWarnings({"javadoc", "javadoclint"})
public class NetworkManager extends BroadcastReceiver {
	
	// Created and started only by initialize on fixed devices, so it stays null elsewhere and
	// destroy touches it only under the same check.
	private static EthMonitor ethMonitor;
	
	// Background poller that wakes every 10 seconds to watch the Wi-Fi supplicant and refresh the
	// Wi-Fi configuration while Wi-Fi is enabled.
	private static class WifiKeepAlive {
		/**
		 * Volatile so that a stop() on another thread is seen by the polling loop at its next
		 * check.
		 */
		private volatile boolean go = false;
		/**
		 * Counts consecutive polls that found the supplicant in SCANNING; any other state resets
		 * it to zero.
		 */
		private int count = 0;
		private Context context;
		private WifiKeepAliveThread thread;
		
		public WifiKeepAlive(Context context) {
			this.context = context;
		}
		
		/**
		 * Calls stop() first so at most one poller thread exists; go is set before thread.start()
		 * so the new loop does not exit at once.
		 */
		public void start() {
			stop();
			thread = new WifiKeepAliveThread();
			go = true;
			count = 0;
			thread.start();
		}
		
		/**
		 * Blocks until the poller finishes its current cycle; the thread is not interrupted, so
		 * the join can wait up to one 10-second sleep.
		 */
		public void stop() {
			go = false;
			if (thread != null) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				thread = null;
			}
		}
		
		public class WifiKeepAliveThread extends Thread {
			public void run() {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				while(go) {
					try {						
						
						// The supplicant workaround runs only when Wi-Fi is on and the
						// wifi_supplicant_hack preference is set; otherwise the counter is cleared
						// so stale counts never trigger it later.
						if(wifiManager.isWifiEnabled() && IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "wifi_supplicant_hack")) {
							WifiInfo wi = wifiManager.getConnectionInfo();
							Log.d(wi);
							if(wi.getSupplicantState() == SupplicantState.SCANNING) {
								count++;
							} else {
								count = 0;
							}
							// Six polls 10 seconds apart means about a minute stuck in SCANNING
							// before the supplicant is pinged and Wi-Fi is switched off and on
							// again.
							if(count >= 6) {
								wifiManager.pingSupplicant();
								wifiManager.setWifiEnabled(false);
								wifiManager.setWifiEnabled(true);
								count = 0;								
							}
						} else {
							count = 0;
						}
						
						// Each poll also refreshes the Wi-Fi config while Wi-Fi is on, so the
						// config object follows changes made outside the app.
						if (wifiManager.isWifiEnabled()) {
							IpdoorConfig ic = IpdoorConfig.getInstance();
							if (ic!=null)
								ic.getWifiConfig();
						}
						
						// An interrupted sleep is ignored and the loop keeps running until go is
						// cleared.
						Thread.sleep(10 * 1000);
					} catch (InterruptedException e){}
				}
			}
		}
	}
	// Last seen state and type, compared by isMobileDeviceNetConnectionChanged; they are reset to
	// UNKNOWN and -1 on initialize and when the local net is lost, so the next event always counts
	// as a change.
	static NetworkInfo.State networkInfoState;
	static int networkType;
	// networkEvent drops events while this is null, that is, before initialize.
	private static NMThread thread;
	private static WifiKeepAlive wifiKeepAlive;
	// Shared context stored by initialize; the no-argument isLocalNetConnected and the port-busy
	// notification depend on it.
	private static Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The extra is used only for logging; NMThread recomputes the real state from
		// ConnectivityManager when it handles the event.
		NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		Log.i("Network info [", info, "]");
		IpdoorConfig ic = IpdoorConfig.getInstance();
		if (ic!=null)
			ic.getWifiConfig();
		networkEvent();
	}

	
	// Returns true if the active network is connected; with no such network, fixed devices still
	// count as connected when eth0 is up with an IPv4 address.
	public static boolean anyConnectivity(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean b = false;
		if (info!=null && info.isConnected())
			b = true;
		else if (Static.isIpdoorFixedDevice())
			b = (getNetworkAddress("eth0", true) != null);
		
		return b;
	}

	// Returns 1 only for a connected Wi-Fi network and 9 (the ethernet type) in every other case,
	// including when there is no active network.
	private int getFixedDeviceActiveNetInteraface(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		int r=9; // ethernet
		if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
			if(info.getType() == 1) r = 1; // WIFI
		}
		return r;	
	}
	
	// Returns false until initialize has stored a context.
	public static boolean isLocalNetConnected() {
		return context==null?false:isLocalNetConnected(context);
	}
	
	// Only ethernet (type 9) or Wi-Fi count as local; a connected mobile-data network gives false
	// unless this is a fixed device with eth0 up.
	public static boolean isLocalNetConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		boolean b = false;
		if (info != null && info.getState() == NetworkInfo.State.CONNECTED && ((info.getType() == 9) || (info.getType()== ConnectivityManager.TYPE_WIFI))) {
				b = true;
		} else if (Static.isIpdoorFixedDevice())
				b = (NetworkManager.getNetworkAddress("eth0", true) != null);
			
			return b;
		
	}
	
	// Compares the active network with the cached state and type, updates the cache and reports
	// whether either differed. Example: after a reset the cache holds UNKNOWN and -1, so a
	// connected Wi-Fi network returns true, and the same network on the next call returns false.
	// With no active network it returns true only once, when the cached state first becomes
	// DISCONNECTED; the cached type is left as it was.
	static boolean isMobileDeviceNetConnectionChanged(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		boolean b = false;
		
		if (info!=null) {
			NetworkInfo.State state = info.getState();
			int type = info.getType();
			
			if(state != networkInfoState) b = true;
			if(type != networkType) b = true;

			networkInfoState = state;
			networkType = type;
		} else {
			if(networkInfoState != NetworkInfo.State.DISCONNECTED) {
				networkInfoState = NetworkInfo.State.DISCONNECTED;
				b = true;
			}
		}
		Log.i("network connection is " + (b?"changed" : "unchanged"));
		return b;
	}
	
	// Writes each port that differs from the current value and returns true if any did; callers
	// pass zero for the two transports they are not using.
	private static boolean setTransport(int tcp_port, int udp_port, int tls_port, LinphoneCore.Transports transports) {
		boolean b = false;
		if(transports.tcp != tcp_port) {
			transports.tcp = tcp_port;
			b = true;
		}
		if(transports.udp != udp_port) {
			transports.udp = udp_port;
			b = true;
		}
		if(transports.tls != tls_port) {
			transports.tls = tls_port;
			b = true;
		}
		return b;
	}
	
	// Returns 0 for ethernet, 1 for Wi-Fi and -1 when unknown; fixed devices read
	// IpdoorConfig.wifiMode instead of asking ConnectivityManager.
	public static int getActiveInterfaceType(Context context) {
		int result = -1;
		if (Static.isIpdoorFixedDevice()){
			result = IpdoorConfig.getInstance() == null ? -1 : (IpdoorConfig.getInstance().wifiMode == 1 ? 1 : 0);
		} else {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected())
				result = (info.getType() == 9) ? 0 : (info.getType() == 1) ? 1 : -1;				
		}
		return result;
	}
	
	public static void multicastPatch(Context context) {
		//turn on promisc mode
		if (getActiveInterfaceType(context)==0){
			ArrayList<String> cmds = new ArrayList<String>();
			cmds.add("busybox ifconfig eth0 promisc");
			IpdoorConfig.execSystemProc(cmds);
		}
	}
	
	// Picks exactly one transport: TLS on sipPort+1 when SIPS is enabled and the device is a fixed
	// one or a mobile monitor off the local net, or when started by a push notification; otherwise
	// TCP if the TCP preference is non-zero, else UDP.
	public static void setSignallingTransportProtocol(Context context) {
		boolean useTCP;
		boolean changed;
		int result = 0;

		LinphoneCore.Transports preferencedTransports = new LinphoneCore.Transports(LinphoneManager.getLc().getSignalingTransportPorts());

		useTCP = (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, IpdoorPreferences.PREFERENCE_USE_SIP_TCP) != 0) ? true : false;
		// Uses the device's own port when above 1024, else 5060. Example: port 5070 gives TLS
		// 5071; port 80 falls back to 5060, and TLS then uses 5061.
		int sipPort = 5060;
		IpdoorDevice me = IpdoorDevices.getMySelf(context);
		if (me != null)
			sipPort = me.port > 1024 ? me.port : 5060;
			
		if((IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, IpdoorPreferences.PREFERENCE_USE_SIPS) &&
				(
					(Static.isIpdoorMobileMonitor() && !NetworkManager.isLocalNetConnected(context)) ||
					(Static.isIpdoorFixedDevice())
				)
			)
			|| Static.startedByPushNotification) {
			
			changed = setTransport(0,0,sipPort+1,preferencedTransports);
		} else if(useTCP) {
			changed = setTransport(sipPort,0,0,preferencedTransports);
		} else {
			changed = setTransport(0,sipPort,0,preferencedTransports);
		}
		
		// The core is reconfigured only when a port actually changed, so result stays zero and no
		// notification is raised for an unchanged setup.
		if (changed) {
			result = LinphoneManager.getLc().setSignalingTransportPorts(preferencedTransports);
		}
		
		// A non-zero result is reported with the first non-zero port in UDP, TCP, TLS order; the
		// notification needs the shared context, so it is skipped before initialize.
		if (result!=0){
			Log.e("Ipdoor", "SIP port is busy!");
			if (NetworkManager.context!=null){
				int port=0;
				if (preferencedTransports.udp!=0){
					port=preferencedTransports.udp;
				}else if (preferencedTransports.tcp!=0){
					port=preferencedTransports.tcp;
				}else if (preferencedTransports.tls!=0){
					port=preferencedTransports.tls;
				}
				
				if (port!=0){
					String msg = context.getString(R.string.notification_port_is_busy,port);
					NotificationManager notifMngr = (NotificationManager) NetworkManager.context.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification n  = new Notification.Builder(NetworkManager.context)
					        .setContentTitle(NetworkManager.context.getString(R.string.notification_network_problem))
					        .setContentText(msg)
					        .setSmallIcon(R.drawable.status_orange).build();
					
					// A fixed id makes repeated failures replace the same notification rather than
					// stack new ones.
					notifMngr.notify(9999, n);
				}
			}
		}
			
	}	
	
	// Resets the cache before starting NMThread so the first handled event counts as a change on
	// mobile monitors.
	public static void initialize(Context parentContext) {
		context = parentContext;
		networkInfoState = NetworkInfo.State.UNKNOWN;
		networkType = -1;		
		thread = new NMThread(context);
		thread.start();
		wifiKeepAlive = new WifiKeepAlive(context);
		wifiKeepAlive.start();
		
		if (Static.isIpdoorFixedDevice()){
			ethMonitor = new EthMonitor();
			ethMonitor.start();
		}
	}
	
	// Quitting the looper ends NMThread's run loop; the eth monitor is stopped under the same
	// fixed-device check used to create it.
	public static void destroy() {
		thread.NMHandler.getLooper().quit();
		wifiKeepAlive.stop();
		wifiKeepAlive = null;
		if (Static.isIpdoorFixedDevice()){
			ethMonitor.stop();
			ethMonitor=null;
		}
	}
	
	// Events are dropped while the service is not ready, and also while NMHandler is still null
	// because NMThread has not yet built it.
	private static void networkEvent() {
		if (thread != null) {
			if(!LinphoneService.isReady()) {
				Log.i("Network broadcast received while Ipdoor service not ready");
			} else {
				if (thread.NMHandler != null ) {
					thread.NMHandler.sendEmptyMessage(0);
				}
			}
		}
	}
	
	// Owns its own Looper so that all reconfiguration after network events runs one event at a
	// time on a single background thread.
	static class NMThread extends Thread {
		
		private Handler NMHandler;
		Context context;
		
		public NMThread(Context context) {
			this.context = context;
		}
		
		public void run() {
			Looper.prepare();
			NMHandler = new Handler() {
				
				public void handleMessage(Message msg) {

					// Mobile monitors ignore events that leave the active network unchanged; other
					// device types handle every event.
					if(Static.isIpdoorMobileMonitor() && !isMobileDeviceNetConnectionChanged(context)) {
						return;
					}
					
					boolean anyConnectivity = anyConnectivity(context);
					if(anyConnectivity){
						LinphoneService.getInstance().sendNotification(R.drawable.status_orange, R.string.notification_started);
						LinphoneManager.getLc().setNetworkReachable(true);
					} else {
						LinphoneService.getInstance().sendNotification(R.drawable.status_orange, R.string.notification_no_network);
						LinphoneManager.getLc().setNetworkReachable(false);
					}
					// Losing the local net stops net services and resets the cache, so the next
					// connection is always seen as a change.
					boolean netNODEConnected = isLocalNetConnected(context);
					
					if (netNODEConnected) {
						Log.i("Local Network connected: starting ipdoor net services");
						IpdoorServices.getInstance().restartNetServices(); 
					} else {
						Log.i("Local Network disconnected: stopping ipdoor net services");
						IpdoorServices.getInstance().stopNetServices();
						networkInfoState = NetworkInfo.State.UNKNOWN;
						networkType = -1;
					}

					// The transport is recomputed on every handled event because the TLS choice
					// depends on whether the local net is connected.
					setSignallingTransportProtocol(context);
					if (Static.isIpdoorMonitor() && !Static.isIpdoorMobileMonitor())
						multicastPatch(context);
					
					if (Static.isIpdoorMonitor()){
						MonitorActivity ma = MonitorActivity.getInstance();
						if (ma!=null) ma.rfreshKeysOnUiTrhead();
					}
					
				}
				
			};
			
			
			Looper.loop();
		}
		
	}
	
	// Polls eth0 every second and turns its up, down and address transitions into network events;
	// when eth0 comes up in address mode 2 it also announces the device's own address and stores
	// the DHCP-provided settings.
	static class EthMonitor {
        private volatile boolean go = false;
        private EthMonitorThread thread;
        InetAddress ethAddress=null;

        private EthMonitor() {
        }

        public void start() {
                stop();
                thread = new EthMonitorThread();
                go = true;
                ethAddress = getNetworkAddress("eth0");
                thread.start();
        }

        public void stop() {
                go = false;
                if (thread != null) {
                        try {
                                thread.join();
                        } catch (InterruptedException e) {
                                e.printStackTrace();
                        }
                        thread = null;
                }
        }
        
		/**
		 * Two addresses match when both are null or both print the same text; one null and one not
		 * never match.
		 */
		private boolean compareAddresses(InetAddress adr1, InetAddress adr2) {
			boolean b = false;
			if (adr1 == null && adr2 == null) {
				b = true;
			} else if (adr1 != null && adr2 != null) {
				b = adr1.toString().equals(adr2.toString());
			}
			return b;
		}

        public class EthMonitorThread extends Thread {
        	/**
        	 * Starts null, so if eth0 already has an address when monitoring begins, the first
        	 * poll reports it as coming up.
        	 */
        	private InetAddress inetAddress;
        	InetAddress inetAddressNow;
            public void run() {
                    while(go) {
                    	inetAddressNow = getNetworkAddress("eth0", true);
                    	// Handles three transitions: a changed address is only logged, null to an
                    	// address is treated as coming up, and an address to null as going down.
                    	if (!compareAddresses(inetAddressNow, inetAddress)) {
							if (inetAddressNow != null && inetAddress != null) {
                    		Log.i("Eth Netw address changed");	
                    	} else if (inetAddressNow!=null) {	
                    		Log.i("Eth Netw If UP");
                    		networkEvent();
                    		IpdoorConfig ic = IpdoorConfig.getInstance();
                    		if (ic!=null && ic.addressMode == 2) {
                    			Log.i("IpdoorDHCP", "Address type changed in DHCP");
                    			IpdoorHostName hostN = new IpdoorHostName(context);
                    			String myHostName = hostN.get();
                    			final IpdoorDevice mySelf = IpdoorDevices.getMySelf(context);
                    			// The announcement runs only when the stored host name matches the
                    			// device's own contact record.
                    			if (mySelf!=null && mySelf.hostName.equals(myHostName)) {
                    				
                    				Multicaster.MulticastNotifier n = Multicaster.createNotifier(8, inetAddressNow.getHostAddress(), mySelf.hostName, mySelf.userName, 10, 500);
                    				if (n!=null) {
                    					n.start();
                    					
                    					if (ic!=null) {
                    						// Copies the DHCP results from system properties into
                    						// the config; A33 devices read DNS and domain values
                    						// from different property names.
                    						ic.defaultGateway = IpdoorConfig.getProp("dhcp.eth0.gateway","");
                    						ic.addressEth = IpdoorConfig.getProp("dhcp.eth0.ipaddress","");
                    						ic.dns1 = Static.isA33()?IpdoorConfig.getProp("dhcp.eth0.dns1",""):IpdoorConfig.getProp("net.dns1","");
                    						ic.dns2 = Static.isA33()?IpdoorConfig.getProp("dhcp.eth0.dns2",""):IpdoorConfig.getProp("net.dns2","");
                    						ic.domainName= Static.isA33()?IpdoorConfig.getProp("dhcp.eth0.domain",""):IpdoorConfig.getProp("dhcp.eth0.domain_name","");
                    						String mask = IpdoorConfig.getProp("dhcp.eth0.mask","255.255.255.0");
                    						if (mask!=null && !mask.equals(""))
                    							ic.addressEthClass = NetworkUtils.netmaskStringToBits(mask);
                    						else 
                    							ic.addressEthClass = 24;
                    						
                    						ic.saveToDB();
                    					}
                    					// Updates the device's own contact row, matched by host
                    					// and user name, with the new address and address type 2.
                    					ContentValues cv = new ContentValues();
                    					cv.put("contact_ip_addr", inetAddressNow.getHostAddress());
                    					cv.put("contact_address_type", Integer.valueOf(2));
                    					
                    					String whereClause = "contact_host_name=? AND contact_user_name=?";
                    					int rowEffected = Static.dataBase.update("contact", cv, whereClause, new String[] { mySelf.hostName, mySelf.userName });
                    					Log.i("IpdoorDHCP", "Updated " + rowEffected + " rows");
                    					
                    				} else {
                    					Log.i("IpdoorDHCP", "Notifier is null");
                    					
                    					// keep retrying the notification in the background until a notifier can be created
                    					final InetAddress retryAddress = inetAddressNow;
                    					Thread t = new Thread(new Runnable() {
											
											@Override
											public void run() {
												try {
													// Waits a second before the first retry attempt.
													Thread.sleep(1000);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												boolean done=false;
												while (!done) {
													Multicaster.MulticastNotifier n = Multicaster.createNotifier(8, retryAddress.getHostAddress(), mySelf.hostName, mySelf.userName, 10, 500);
													if (n!=null) {
														n.start();
														IpdoorConfig ic = IpdoorConfig.getInstance();
														if (ic!=null) {
								    						ic.defaultGateway = IpdoorConfig.getProp("dhcp.eth0.gateway","");
								    						ic.addressEth = IpdoorConfig.getProp("dhcp.eth0.ipaddress","");
								    						ic.dns1 = Static.isA33()?IpdoorConfig.getProp("dhcp.eth0.dns1",""):IpdoorConfig.getProp("net.dns1","");
								    						ic.dns2 = Static.isA33()?IpdoorConfig.getProp("dhcp.eth0.dns2",""):IpdoorConfig.getProp("net.dns2","");
								    						ic.domainName= Static.isA33()?IpdoorConfig.getProp("dhcp.eth0.domain",""):IpdoorConfig.getProp("dhcp.eth0.domain_name","");
								    						
								    						
								    						// Unlike the first attempt, a missing mask property
								    						// here yields an empty string, so the class falls
								    						// back to 24 directly.
								    						String mask = IpdoorConfig.getProp("dhcp.eth0.mask","");
								    						if (mask!=null && !mask.equals(""))
								    							ic.addressEthClass = NetworkUtils.netmaskStringToBits(mask);
								    						else 
								    							ic.addressEthClass = 24;
								    						
								    						ic.saveToDB();
														}
								    					ContentValues cv = new ContentValues();
								    					cv.put("contact_ip_addr", retryAddress.getHostAddress());
								    					cv.put("contact_address_type", Integer.valueOf(2));
								    					
								    					String whereClause = "contact_host_name=? AND contact_user_name=?";
								    					int rowEffected = Static.dataBase.update("contact", cv, whereClause, new String[] { mySelf.hostName, mySelf.userName });
								    					Log.i("IpdoorDHCP", "Updated " + rowEffected + " rows");
										    			
								    					done = true;
													}
												}
											}
										});
										
										t.start();
                    					
                    				}
                    			}
                    			
                    		}
                    	} else {
                    		Log.i("Eth Netw If DOWN");
                    		networkEvent();
                    	}
                    	// The previous address is updated only when a transition was detected,
                    	// since unchanged polls leave it equal anyway.
                    	inetAddress = inetAddressNow;
                    	}
                        try { Thread.sleep(1000); } catch (InterruptedException e) {}
                    }
            }
        }
}
	
	// Returns true as soon as an interface with this name is up, false if none is; an exception
	// while enumerating restarts the whole scan.
	public static boolean isNetIfUp(String ifname) {
		boolean found=false;
		while (!found) {
			found = true;
			try {
				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				while (en != null && en.hasMoreElements()) {
				
				    NetworkInterface intf = en.nextElement();
				    if(intf.getName().equals(ifname))  {
				    	if(intf.isUp()) return true;
				    }
				}
			} catch (Exception e) {
				found=false;
			}
		}
		return false;
	}
	
	// Ignores whether the interface is up.
	public static InetAddress getNetworkAddress(String ifname) { // any address
		return getNetworkAddress(ifname,false);
	}
	// Returns the first non-loopback IPv4 address on the named interface, requiring the interface
	// to be up only when isUP is true, or null if none is found; an exception while enumerating
	// restarts the scan.
	public static InetAddress getNetworkAddress(String ifname, boolean isUP) {
		boolean found=false;
		while (!found) {
			found = true;
			try {
				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				while (en != null && en.hasMoreElements()) {
				    NetworkInterface intf = en.nextElement();
				    if(intf.getName().equals(ifname) && ( (!isUP) || ( (isUP) && (intf.isUp())) ))  {
				        Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				        while (enumIpAddr.hasMoreElements()) {
				            InetAddress inetAddress = enumIpAddr.nextElement();
				            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
				                return inetAddress;
				            }
				        }
				    }
				}
			} catch (Exception e) {
				found = false;
			}
		}
		return null;
		
	}

}
