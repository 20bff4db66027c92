/*
 * Keeps one process-wide instance that exchanges IpdoorConfigPacket status messages between hosts.
 * The transport is either a UDP multicast group or, when the use_mqtt preference is set, a bound
 * DistConfigService. Incoming packets come from the listener thread or from the service callback
 * and pass through processPacket. processPacket drops repeats and packets from other systems, then
 * dispatches by type to handlers that update IpdoorConfig, the contact table or device discovery.
 * Outgoing messages are built by MulticastNotifier and sent on their own thread: repeatedly with
 * pauses over multicast, or once through the service. create must run first, because the notifier
 * factories and the static service callback all reach the code through the static instance.
 */
package com.zentaria.ipdoor.services;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.zentaria.ipdoor.distconfig.service.DistConfigService;
import com.zentaria.ipdoor.distconfig.service.IDistConfigCallback;
import com.zentaria.ipdoor.distconfig.service.IDistConfigService;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.ui.IpdoorApplication;
import com.zentaria.ipdoor.ui.IpdoorConfig;
import com.zentaria.ipdoor.ui.IpdoorConfigPacket;
import com.zentaria.ipdoor.ui.IpdoorDevice;
import com.zentaria.ipdoor.ui.IpdoorDevices;
import com.zentaria.ipdoor.ui.IpdoorHostName;
import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.IpdoorSystemConfig;
import com.zentaria.ipdoor.ui.MonitorActivity;
import com.zentaria.ipdoor.ui.Static;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

import org.linphone.NetworkManager;

/**
 * Implementation for multicast functionality
 *
 *  - creates a thread listening for multicast packets and processes them
 *    (or uses the DistConfigService when MQTT is enabled)
 *  - creates threads on demand to send multicast packets
 *
 */

public class Multicaster {

    // configuration keys
    public static final String CONFIG_MULTICAST_ADDRESS = "config_multicast_address";
    /**
     * Read both by the listener, as the port it binds to, and by the notifier, as the destination
     * port of every datagram.
     */
    public static final String CONFIG_MULTICAST_PORT = "config_multicast_port";
    /**
     * Read only once, in the constructor; restart keeps the mode chosen then, so changing it needs
     * destroy followed by create.
     */
    public static final String USE_MQTT = "use_mqtt";
    /**
     * Passed to the service on connection, but only when the stored value is not empty.
     */
    public static final String MQTT_BROKER_ADDRESS = "mqtt_broker_address";

    /**
     * Set by create and cleared by destroy; the static callback and the static factories reach the
     * live object only through this field.
     */
    static Multicaster instance;
    Context context;
    /**
     * Replaced by each acquireMulticastLock call; releaseMulticastLock releases whichever lock was
     * stored last.
     */
    WifiManager.MulticastLock lock;
    private boolean useMqtt;
    /**
     * FIFO of the unique ids of recently processed packets, at most ten entries. A notifier
     * resends the same packet, with the same unique, on every retry, so this cache lets receivers
     * act on it once.
     */
    private Queue<Integer> uniques = new LinkedList<>();
    /**
     * Created in multicast mode only; it is not started until startListener, and restart replaces
     * it because a finished Thread cannot be started again.
     */
    private MulticastListenerThread thread = null;
    /**
     * Non-null from onServiceConnected until a disconnect or stopService; notifier threads poll it
     * before sending.
     */
    private IDistConfigService service;
    /**
     * Set true only by the brokerConnected callback and reset only in stopService; MQTT sends wait
     * until both this flag and the service are present.
     */
    private boolean isBrokerConnected;
    private static final String TAG = Multicaster.class.getSimpleName();

    public static final String SERVER_ADDRESS = "224.0.10.2";
    public static final int SERVER_PORT = 9123;

    /**
     * Lazily builds the singleton; a later call returns the existing instance and ignores its ctx
     * argument.
     */
    public static Multicaster create(Context ctx) {
        if (instance == null) {
            instance = new Multicaster(ctx);
        }
        return (instance);
    }

    /**
     * Releases the multicast lock and clears the instance, so the next create builds a fresh
     * object that rereads the use_mqtt preference.
     */
    public static void destroy() {
        if (instance != null) {
            instance.releaseMulticastLock();
            instance = null;
        }
    }

    /**
     * Returns null before create and after destroy.
     */
    public static Multicaster getInstance() {
        return (instance);
    }

    /**
     * Has an effect only in MQTT mode; a held service reference is taken to mean the binding
     * already exists.
     */
    public void startService() {
        if (useMqtt) {
            if (service != null) {
                Log.w(TAG, "DistConfigService is already running");
            } else {
                Log.i(TAG, "Starting DistConfigService");
                connectToService();
            }
        }
    }

    /**
     * Acts only after the connection has delivered a service. It stops and unbinds the service,
     * then blocks the calling thread for ten seconds before it clears the service reference and
     * the broker flag.
     */
    public void stopService() {
        if (useMqtt && serviceConnection != null && service != null) {
            try {
                Log.i(TAG, "Stopping DistConfigService");
                Intent intent = new Intent(context, DistConfigService.class);
                context.stopService(intent);
                context.unbindService(serviceConnection);
                Thread.sleep(10000);
                Log.i(TAG, "StopService 2");
                service=null;
                isBrokerConnected=false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binding is asynchronous: service stays null until onServiceConnected runs. The role extra is
     * "master" when Static.isIpdoorTarga() is true and "slave" otherwise.
     */
    private void connectToService() {
        Intent intent = new Intent(context, DistConfigService.class);
        if (Static.isIpdoorTarga()) {
            intent.putExtra("role", "master");
        } else {
            intent.putExtra("role", "slave");
        }
        boolean bindRes = context.bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE);
        if (bindRes) {
            Log.d(TAG, "Bound to service, expecting connection");
        } else {
            Log.d(TAG, "Bind failed");
        }
    }

    /**
     * The lock is acquired in both modes. The listener thread is only constructed here;
     * startListener or restart starts it.
     */
    private Multicaster(Context context) {
        this.context = context;
        acquireMulticastLock();

        // with MQTT the DistConfigService is used instead of the multicast listener
        useMqtt = IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, USE_MQTT);
        if (!useMqtt) {
            thread = new MulticastListenerThread();
        }
    }

    /**
     * Runs in three steps: stop, then switch the interface, then start. Promiscuous mode is
     * switched off first and comes back on only when eth0 is chosen. In multicast mode the lock is
     * released and reacquired around the switch, and a fresh listener thread is started.
     */
    public void restart() {
        IpdoorConfig.setEthPromiscMode(false);

        // stop
        if (!useMqtt) {
            stopListener();
            releaseMulticastLock();
        } else {
            stopService();
        }

        // reconfigure
        IpdoorConfig ic = IpdoorConfig.getInstance();
        // A wifiMode of 1 routes multicast over wlan0; any other value routes it over eth0.
        if (ic.wifiMode == 1) {
            IpdoorConfig.setMulticast("wlan0");
        }
        else {
            IpdoorConfig.setMulticast("eth0");
            IpdoorConfig.setEthPromiscMode(true);
        }

        // start
        if (!useMqtt) {
            acquireMulticastLock();
            thread = new MulticastListenerThread();
            startListener();
        } else {
            startService();
        }
    }

    /**
     * The lock is reference counted, so each acquire needs its own release before Wi-Fi multicast
     * filtering can resume.
     */
    private void acquireMulticastLock() {
        WifiManager wifi;
        wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        lock = wifi.createMulticastLock("lock name");
        lock.setReferenceCounted(true);
        lock.acquire();
    }

    /**
     * Skips the release when no lock was ever created.
     */
    private void releaseMulticastLock() {
        if (lock != null) {
            lock.release();
        }
    }

    /**
     * Each factory returns null before create, so callers must check the result. The notifier is
     * only built; sending begins with start().
     */
    public static MulticastNotifier createNotifier(int type, String hostName, int nRetry, int delay) {
        if (instance == null)
            return (null);
        return instance.new MulticastNotifier(type, hostName, nRetry, delay);
    }

    public static MulticastNotifier createNotifier(int type, String address, String hostName, String userName, int nRetry, int delay) {
        if (instance == null)
            return (null);
        return instance.new MulticastNotifier(type, address, hostName, userName, nRetry, delay);
    }

    public static MulticastNotifier createNotifier(int type, String address, String hostName, boolean autoAddressInitiator, int nRetry, int delay) {
        if (instance == null)
            return (null);
        return instance.new MulticastNotifier(type, address, hostName, autoAddressInitiator, nRetry, delay);
    }

    /**
     * Returns a system-config notifier only in MQTT mode. The multicast path serializes
     * statusPacket alone and has no way to carry a config.
     */
    public static MulticastNotifier createNotifier(IpdoorSystemConfig systemConfig) {
        if (instance != null && instance.useMqtt)
            return instance.new MulticastNotifier(systemConfig);
        else
            return null;
    }

    /**
     * Does nothing in MQTT mode. Otherwise it stops and joins any current listener, then starts a
     * new one.
     */
    void restartListener()
    {
        if (!useMqtt) {
            if (thread != null) {
                stopListener();
            }
            thread = new MulticastListenerThread();
            startListener();
        }
    }

    void startListener()
    {
        if (!useMqtt) {
            thread.start();
        }
    }

    /**
     * Blocks until the listener's run method returns; terminate closes the socket, so a pending
     * receive ends at once.
     */
    void stopListener()
    {
        if (!useMqtt) {
            thread.terminate();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Filters each packet in a fixed order. Repeats are dropped (type 1 excepted), and nothing is
     * done before IpdoorConfig exists. A packet carrying this host's own name is ignored unless it
     * is a nack (type 2), because a nack carries the name of the host whose address was rejected.
     */
    private void processPacket(IpdoorConfigPacket pkt)
    {
        boolean masterProtection;

        if (!alreadyServed(pkt)) {
            // check if running
            IpdoorConfig ic = IpdoorConfig.getInstance();
            if (ic != null) {
                // check ip config from myself
                if (pkt.type == 2 || !pkt.hostName.equals(ic.myHostName)) {
                    // read if system config locked field
                    int systemId = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id");
                    // A system id of 0 means unassigned and matches any other id, unless
                    // config_locked is non-zero; then the ids must be equal. Local 5 with packet 0
                    // is accepted when unlocked but dropped when locked. Local 5 with packet 7 is
                    // always dropped.
                    if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "config_locked") != 0)
                        masterProtection = true;
                    else
                        masterProtection = false;

                    // ignore packet if in a different system
                    if (systemId == 0 || pkt.systemId == 0 || systemId == pkt.systemId) {

                        // continue only if not master protected or protected but in the same system
                        if (!masterProtection || systemId == pkt.systemId) {

                            // process packet
                            switch (pkt.type) {
                                // Types not listed here, such as 6, fall to the default branch and
                                // are ignored.
                                case 1:     // address
                                    processAddressPacket(pkt);
                                    break;
                                case 2:     // nack
                                    processNackAddressPacket(pkt);
                                    break;
                                case 3:     // auto address done
                                    processAutoAddressDone(pkt);
                                    break;
                                case 4:     // info request
                                    processInfoReq(pkt);
                                    break;
                                case 5:     // info response
                                    processInfoRes(pkt);
                                    break;
                                case 7:     // dhcp update
                                    processDhcpUpdate(pkt);
                                    break;
                                case 8:     // dhcp update, answer with mine
                                    processDhcpUpdateAndSendMyUpdate(pkt);
                                    break;
                                case 9:     // static address update
                                    processStaticUpdate(pkt);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles type 1. An initiator's packet triggers notifyAddress when this host is not already
     * auto-addressing. The packet's address is compared with the address being attempted, or else
     * with the current address. On a match, a nack naming the sender is sent 3 times, 2 s apart;
     * otherwise the packet is handed to autoDevices, if present.
     */
    private void processAddressPacket(IpdoorConfigPacket pkt)
    {
        String networkAddress;
        MulticastNotifier notifier;

        IpdoorConfig ic = IpdoorConfig.getInstance();
        if (ic != null) {

            if (pkt.autoAddressInitiator && !ic.autoAddressInProgress) {
                ic.notifyAddress();
            }
            if (ic.autoAddressInProgress) {
                networkAddress = ic.autoAddressAttempt;
            } else {
                networkAddress = ic.getNetworkAddressAsString();
            }
            if (pkt.address != null && pkt.address.equals(networkAddress)) {
                // i have an ip conflict : send nack
                notifier = new MulticastNotifier(2, pkt.address, pkt.hostName, 3, 2000);
                notifier.start();
            }
            else {
                if (ic.autoDevices != null) {
                    ic.autoDevices.addressPacketReceived(pkt);
                }
            }
        }
    }

    /**
     * Answers an info request with a type 5 response sent 3 times, 2 s apart. Link speed and
     * signal level are filled only when Wi-Fi is the active interface and stay -1 otherwise.
     * calculateSignalLevel with 5 levels yields 0 to 4.
     */
    private void processInfoReq(IpdoorConfigPacket pkt)
    {
        WifiManager wifi;
        MulticastNotifier notifier;
        WifiInfo wifiInfo;
        IpdoorHostName hn;

        int linkSpeed = -1;
        int rssi = -1;

        IpdoorConfig ic = IpdoorConfig.getInstance();
        if (ic != null) {
            int iType = NetworkManager.getActiveInterfaceType(context);
            if (iType == ConnectivityManager.TYPE_WIFI) {
                wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wifiInfo = wifi.getConnectionInfo();
                linkSpeed = wifiInfo.getLinkSpeed();
                rssi = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
            }

            hn = new IpdoorHostName(context);
            notifier = new MulticastNotifier(5, ic.getNetworkAddressAsString(), hn.get(), ic.domainName, ic.addressMode, iType, linkSpeed, rssi, 3, 2000);
            notifier.start();

            // send my system config too if the requester has an older one
            if (useMqtt) {
                int sysConfVer = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_config_version");
                if (pkt.systemConfigVersion < sysConfVer) {
                    DelayedSystemConfigExportTask.execute();
                }
            }
        }
    }

    /**
     * Ignores this host's own responses; every other response is passed to DeviceDiscoverer.
     */
    private void processInfoRes(IpdoorConfigPacket pkt)
    {
        IpdoorHostName hn = new IpdoorHostName(context);
        String myHostName = hn.get();

        if (!pkt.hostName.equals(myHostName)) {
            if (useMqtt) {
                int sysConfVer = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_config_version");
                // prevent the send of my config because me or another device is sending another one
                if (pkt.systemConfigVersion > sysConfVer || ((pkt.systemConfigVersion == sysConfVer) && (pkt.hostName.compareTo(myHostName) < 0))) {
                    DelayedSystemConfigExportTask.cancel();
                }
            }

            DeviceDiscoverer.getInstance().infoReqAnsPacketReceived(pkt);
        }
    }

    /**
     * Applies a peer's DHCP address to every contact row matching its host and user name, marking
     * the address type as 2. Packets carrying this host's own name change nothing.
     */
    private void processDhcpUpdate(IpdoorConfigPacket pkt)
    {
        long n;

        IpdoorHostName hn = new IpdoorHostName(context);

        if (!pkt.hostName.equals(hn.get())) {
            Log.i("Ipdoor", "Arrived a DHCP update request [hostname: " + pkt.hostName + "] [username: " + pkt.userName + "] [address_dhcp: " + pkt.address + "]");

            ContentValues cv = new ContentValues();
            cv.put("contact_ip_addr", pkt.address);
            cv.put("contact_address_type", Integer.valueOf(2));
            String where = "contact_host_name=? AND contact_user_name=?";
            String[] whereArgs = new String[] { pkt.hostName, String.valueOf(pkt.userName) };

            n = Static.dataBase.update("contact", cv, where, whereArgs);
            Log.i("Ipdoor", "Dhcp updated " + n + " rows");
        }
    }

    /**
     * Applies the peer's update, then announces this host's own address when it is DHCP-assigned,
     * sending 10 times at 500 ms intervals. It answers with type 7, not 8, so the peer applies it
     * without replying again, which would otherwise loop.
     */
    private void processDhcpUpdateAndSendMyUpdate(IpdoorConfigPacket pkt) {
        processDhcpUpdate(pkt);

        IpdoorDevice myself = IpdoorDevices.getMySelf(IpdoorApplication.getAppContext());
        if (myself != null && myself.addressType == 2) {
            Multicaster.MulticastNotifier notifier = Multicaster.createNotifier(7, myself.address, myself.hostName, myself.userName, 10, 500);
            if (notifier != null) {
                Log.i("Ipdoor", "Sending my DHCP update too");
                notifier.start();
            }
            else {
                Log.i("Ipdoor", "Dhcp notifier is null");
            }
        }
    }

    /**
     * Same as processDhcpUpdate for a static address, except that the stored address type is 1.
     */
    private void processStaticUpdate(IpdoorConfigPacket pkt)
    {
        long n;

        IpdoorHostName hn = new IpdoorHostName(context);

        if (!pkt.hostName.equals(hn.get())) {
            Log.i("Ipdoor", "Arrived a Static address update request [hostname: " + pkt.hostName + "] [username: " + pkt.userName + "] [address: " + pkt.address + "]");

            ContentValues cv = new ContentValues();
            cv.put("contact_ip_addr", pkt.address);
            cv.put("contact_address_type", Integer.valueOf(1));
            String where = "contact_host_name=? AND contact_user_name=?";
            String[] whereArgs = new String[] { pkt.hostName, String.valueOf(pkt.userName) };

            n = Static.dataBase.update("contact", cv, where, whereArgs);
            Log.i("Ipdoor", "Static address updated " + n + " rows");
        }
    }

    /**
     * A nack matters only while auto-addressing is in progress. It rejects this host's attempt
     * only when both the address and the host name match. autoDevices sees every nack received in
     * that state.
     */
    private void processNackAddressPacket(IpdoorConfigPacket pkt)
    {
        IpdoorConfig ic = IpdoorConfig.getInstance();
        if (ic != null) {
            if (ic.autoAddressInProgress) {
                if (pkt.address.equals(ic.autoAddressAttempt) && pkt.hostName.equals(ic.myHostName)) {
                    ic.addressNacked();
                }
                if (ic.autoDevices != null) {
                    ic.autoDevices.nackPacketReceived(pkt);
                }
            }
        }
    }

    /**
     * Type 3 ends an auto-addressing run that is still in progress; otherwise it is ignored.
     */
    private void processAutoAddressDone(IpdoorConfigPacket pkt)
    {
        IpdoorConfig ic = IpdoorConfig.getInstance();
        if (ic != null) {
            if (ic.autoAddressInProgress) {
                ic.autoAddressDone();
            }
        }
    }

    /**
     * Scans the cache linearly and records an unseen unique as a side effect. So a second packet
     * with the same unique is treated as served even when its contents differ.
     */
    private boolean alreadyServed(IpdoorConfigPacket pkt)
    {
        // For an autoaddress packet don't perform the unique check.
        // This is becouse when receiving an ipaddress for multicast
        // communication it is necessary to process all the packets
        // also if some of those has the same value of unique


        if (pkt.type  == 1)
            return false;

        int unique = pkt.unique;

        for (Integer x : uniques)
            if (x.equals(unique))
                return (true);

        uniquesPush(unique);
        return (false);
    }

    /**
     * Keeps the last ten ids. The eleventh push evicts the oldest, so a repeat that arrives after
     * ten other distinct packets is processed again.
     */
    private void uniquesPush(Integer i)
    {
        uniques.add(i);
        if (uniques.size() > 10) {  // limit cache size
            uniques.poll();
        }
    }

    /**
     * Holds one outgoing message, either the status packet built by init or a system config. start
     * runs the sending on a new thread, and that thread calls notify on this object when it
     * finishes, so a caller can wait for completion.
     */
    public class MulticastNotifier
    {
        int nRetry;
        int delay;
        IpdoorConfigPacket statusPacket;
        IpdoorSystemConfig systemConfig;
        MulticastNotifierThread thread = null;

        public boolean success = false;
        public boolean abort = false;

        MulticastNotifier(int type, String hostName, int nRetry, int delay) {
            init(type, null, hostName, null, null, 0, 0, 0, 0, nRetry, delay, false);
        }

        MulticastNotifier(int type, String address, String hostName, int nRetry, int delay) {
            init(type, address, hostName, null, null, 0, 0, 0, 0, nRetry, delay, false);
        }

        MulticastNotifier(int type, String address, String hostName, String userName, int nRetry, int delay) {
            init(type, address, hostName, null, userName, 0, 0, 0, 0, nRetry, delay, false);
        }

        /**
         * Used for info responses, the only constructor that fills the interface and Wi-Fi fields.
         */
        MulticastNotifier(int type, String address, String hostName, String domainName, int addressMode, int netIfType, int wifilinkSpeed, int wifiRSSI, int nRetry, int delay) {
            init(type, address, hostName, domainName, null, addressMode, netIfType, wifilinkSpeed, wifiRSSI, nRetry, delay, false);
        }

        MulticastNotifier(int type, String address, String hostName, boolean autoAddressInitiator, int nRetry, int delay) {
            init(type, address, hostName, null, null, 0, 0, 0, 0, nRetry, delay, autoAddressInitiator);
        }

        /**
         * Leaves statusPacket null, which is how run chooses the config path; nRetry and delay
         * stay 0.
         */
        MulticastNotifier(IpdoorSystemConfig systemConfig) {
            this.systemConfig = systemConfig;
        }

        /**
         * Reads system_config_version and system_id from the database on every call, so each
         * packet carries the values current when it was built. isMaster stays 0 when the device
         * lookup throws, for example when getMySelf finds no entry.
         */
        void init (int type, String address, String hostName, String domainName, String userName, int addressMode, int netIfType, int wifilinkSpeed, int wifiRSSI, int nRetry, int delay, boolean autoAddressInitiator) {
            this.nRetry = nRetry;
            this.delay = delay;

            statusPacket = new IpdoorConfigPacket();

            statusPacket.type = type;
            statusPacket.address = address;
            statusPacket.hostName = hostName;
            statusPacket.domainName = domainName;
            statusPacket.userName = userName;
            statusPacket.applType = Static.applType;
            statusPacket.addressMode = addressMode;
            statusPacket.netIfType = netIfType;
            statusPacket.wifilinkSpeed = wifilinkSpeed;
            statusPacket.wifiRSSI = wifiRSSI;
            statusPacket.autoAddressInitiator = autoAddressInitiator;
            statusPacket.isMaster = 0;
            try {
                IpdoorDevice myself = IpdoorDevices.getMySelf();
                if (myself.isMaster == 1)     // if this device is master
                    statusPacket.isMaster = 1;
            }
            catch (Exception e) {
                Log.e("Ipdoor", "can't read if this device is master (Multicaster)");
            }

            IpdoorPreferences pref = new IpdoorPreferences();
            pref.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
            statusPacket.systemConfigVersion = pref.getInteger("system_config_version");
            statusPacket.systemId = pref.getInteger("system_id");
            statusPacket.softwareVersion = Static.VER;
            HardwareManager hm = HardwareManager.getInstance();
            if (hm != null) {
                // The firmware version is appended, after a space, only when a HardwareManager
                // instance exists.
                statusPacket.softwareVersion += " " + hm.getFirmwareVersion();
            }

            // One random value per notifier: every retry of this packet carries the same unique,
            // so receivers drop the repeats.
            statusPacket.unique = new Random().nextInt();
        }

        /**
         * Each call creates a new thread, so calling start twice runs two senders over the same
         * packet.
         */
        public void start() {
            thread = new MulticastNotifierThread(this);
            thread.start();
        }

        /**
         * terminate only clears a flag that is checked between sleep slices. The join can
         * therefore wait for up to one pause slice, or a send, before the thread exits.
         */
        public void stop() {
            if (thread != null) {
                thread.terminate();
                try {
                    thread.join();
                    thread = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * n counts attempts, including those skipped because no address existed; go is cleared by
         * terminate.
         */
        public class MulticastNotifierThread extends Thread {

            MulticastNotifier notifier;
            int n;
            boolean go;

            MulticastNotifierThread(MulticastNotifier notifier) {
                this.notifier = notifier;
                n = 0;
                go = true;
            }

            void terminate() {
                go = false;
            }

            /**
             * In MQTT mode the message is sent once, after waiting up to 20 one-second rounds for
             * both the service and a broker connection; after those rounds it gives up. In
             * multicast mode the datagram is built once and sent repeatedly.
             */
            @Override
            public void run() {

                MulticastSocket socket = null;
                String address;

                IpdoorConfig ic = IpdoorConfig.getInstance();

                // send packet and wait if necessary
                try {
                    DatagramPacket packet;

                    // The config path is chosen by statusPacket being null, but the send call is
                    // chosen by systemConfig being non-null.
                    if (useMqtt) {
                        String message;
                        if (statusPacket != null) {
                            message = statusPacket.toJson();
                        } else {
                            message = systemConfig.toJson();
                        }

                        // wait for the service and a broker connection, then send once
                        int rounds = 20;
                        do {
                            if (service != null && isBrokerConnected) {
                                try {
                                    if (systemConfig != null) {
                                        Log.i(TAG, "Sending config packet");
                                        service.sendConfig(message.getBytes(Charset.forName("UTF-8")));
                                    } else {
                                        Log.i(TAG, "Sending status packet type " + statusPacket.type + ", unique: " + statusPacket.unique);
                                        service.sendStatus(message.getBytes(Charset.forName("UTF-8")));
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                // Leaves the wait loop after one attempt, even when the remote
                                // call threw.
                                break;
                            }
                            if (service == null) {
                                Log.w(TAG, "Trying to send packet but service is null");
                            } else {
                                // service is running but not connected to brokers
                                if (!isBrokerConnected) {
                                    Log.w(TAG, "Trying to send packet but no brokers are connected");
                                }
                            }
                            Thread.sleep(1000);
                            rounds--;
                        } while (go && rounds > 0);
                    } else {

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        ObjectOutput out = new ObjectOutputStream(bos);
                        out.writeObject(statusPacket);
                        byte[] buf = bos.toByteArray();
                        // The destination group and port come from preferences at send time, not
                        // from the class constants.
                        packet = new DatagramPacket(buf, buf.length, InetAddress.getByName(IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, CONFIG_MULTICAST_ADDRESS)), IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, CONFIG_MULTICAST_PORT));
                        out.close();
                        bos.close();

                        // nRetry 0 means repeat until stop. With nRetry 3 and delay 2000, attempts
                        // 1 to 3 each send and then pause 2 s, and the check breaks once n reaches
                        // 3.
                        while (go) {

                            // exit after nRetry if needed
                            if (notifier.nRetry > 0 && n >= notifier.nRetry) {
                                break;
                            }

                            n++;

                            // check ip
                            if (ic.autoAddressInProgress) {
                                // During auto-addressing, the socket is bound to the current
                                // address, or to a random provisional address when none exists, so
                                // the packet carries a source address.
                                address = ic.getNetworkAddressAsString();
                                if (address == null) {
                                    address = IpdoorConfig.setRandomProvisionalAddress();
                                }
                                socket = new MulticastSocket(new InetSocketAddress(address, 0));    // bind to provisional address
                            } else {
                                address = ic.getNetworkAddressAsString();
                                if (address == null) {
                                    // With no address outside auto-addressing, the attempt is
                                    // counted after one delay without sending. So a notifier with
                                    // nRetry > 0 can finish having sent nothing.
                                    for (int i = 0; i < delay / 500 && go; i++) {
                                        Thread.sleep(500);
                                    }
                                    continue;  // no ip address yet: count the attempt without sending
                                }
                                socket = new MulticastSocket(new InetSocketAddress(address, 0));    // bind to assigned address
                            }

                            // send it
                            socket.setTimeToLive(2);
                            // The TTL of 2 set just before limits how many router hops the
                            // datagram may cross.
                            socket.send(packet);

                            // close the socket
                            if (socket != null)
                                socket.close();

                            // pause requested time if needed
                            if (notifier.delay > 0) {
                                int i, N;
                                // Pauses in 500 ms slices so terminate takes effect between
                                // slices. Integer division truncates: a delay of 1200 gives 2
                                // slices (1 s), and a delay under 500 gives no pause.
                                N = delay / 500;
                                for (i = 0; i < N && go; i++) {
                                    Thread.sleep(500);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as an unresolvable group or bind error, ends sending; the
                    // completion notify below still runs.
                    e.printStackTrace();
                }

                if (socket != null)
                    socket.close();

                // Wakes a thread that is waiting on this notifier for completion.
                synchronized (notifier) {
                    notifier.notify();
                }
            }
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Registers the static callback and, when one is configured, the broker address. A
            // failing remote call is only logged, leaving service set.
            Multicaster.this.service = IDistConfigService.Stub.asInterface(binder);
            try {
                Multicaster.this.service.registerCallbacks(callback);
                String brokerAddress = IpdoorPreferences.Pref.getString(
                        IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK,
                        Multicaster.MQTT_BROKER_ADDRESS);
                if (!brokerAddress.isEmpty()) {
                    Multicaster.this.service.setBroker(brokerAddress);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "Exception while subscribing: " + e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "Disconnected from service");
            // Later notifier threads see the null service and wait or give up.
            service = null;
        }
    };

    /**
     * Callback to process changes in the multicast service
     */
    private static final IDistConfigCallback.Stub callback = new IDistConfigCallback.Stub() {

        @Override
        public void newStatus(byte[] statusArray) throws RemoteException {
            try {
                String received = new String(statusArray, Charset.forName("UTF-8"));
                IpdoorConfigPacket packet = IpdoorConfigPacket.fromJson(received);
                Multicaster.getInstance().processPacket(packet);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        @Override
        public synchronized void newConfig(byte[] statusArray) throws RemoteException {
            try {
                String received = new String(statusArray, Charset.forName("UTF-8"));
                IpdoorSystemConfig msgConfig = IpdoorSystemConfig.fromJson(received);
                if (msgConfig == null) {
                    Log.e(TAG, "Received malformed system config");
                    return;
                }
                int currentSystemId = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id");

                // Ignore update if it's on a different system
                if (currentSystemId != 0 && currentSystemId != msgConfig.systemId)
                    return;

                int currentVersion = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_config_version");
                // Applies only strictly newer versions: at local version 3, an incoming 3 is
                // ignored, while an incoming 4 is saved and the monitor screen and bells are
                // refreshed.
                if (currentVersion < msgConfig.version) {
                    // system config changed
                    msgConfig.saveToDB();

                    MonitorActivity monitor = MonitorActivity.getInstance();
                    if (monitor != null) {
                        monitor.refreshAfterReconfig();
                    }

                    if (Static.targa != null) {
                        Static.targa.refreshBells();
                        Static.targa.refreshIpdoorProxy();
                    }
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void askAnnouce() throws RemoteException {
            Log.i(TAG, "askAnnouce()");
        }

        @Override
        public void newNode(byte[] statusArray) throws RemoteException {
            Log.i(TAG, "newNode() " + statusArray.toString());
        }

        @Override
        public void checkConnection() throws RemoteException {
            Log.i(TAG, "checkConnection");
        }

        @Override
        public void brokerConnected() throws RemoteException {
            Log.d(TAG, "brokerConnected");
            // Sets the flag that notifier threads poll before sending.
            getInstance().isBrokerConnected = true;
        }
    };

    /**
     * Multicast listener: creates a socket on the multicast channel and waits for incoming packets
     */
    private class MulticastListenerThread extends Thread {

        /**
         * Stays null when initialize fails, and run then returns without entering the receive
         * loop.
         */
        MulticastSocket socket;

        @Override
        public void run() {
            initialize();
            if (socket != null) {
                work();
            }
        };

        /**
         * Interrupting alone does not end a blocking receive, so the socket is also closed; the
         * receive then throws and the loop sees the interrupt flag.
         */
        void terminate() {
            interrupt();
            if (socket != null) {
                socket.close();
            }
        }

        void initialize() {
            setName("IpdoorMulticastListener");
            try {
                socket = new MulticastSocket(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, CONFIG_MULTICAST_PORT));
                InetAddress multicastAddr = InetAddress.getByName(IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, CONFIG_MULTICAST_ADDRESS));
                socket.joinGroup(multicastAddr);
                // The 12 s timeout makes receive return periodically, so the interrupt flag is
                // rechecked at least that often.
                socket.setSoTimeout(12000);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        void work() {
            // One 1024-byte buffer is reused for every datagram; a larger packet is cut short,
            // fails to deserialize and is skipped.
            byte[] buf = new byte[1024];

            while (!isInterrupted()) {
                try {
                    DatagramPacket recv = new DatagramPacket(buf, buf.length);
                    socket.receive(recv);

                    byte data[] = recv.getData();

                    ByteArrayInputStream b = new ByteArrayInputStream(data);
                    ObjectInputStream o;
                    o = new ObjectInputStream(b) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            // the packet and its Integer field unique, with Integer's superclass
                            String name = desc.getName();
                            // Accepts only the packet class, Integer and Number. Any other class
                            // in the stream raises InvalidClassException, which is caught as an
                            // IOException and ignored.
                            if (!name.equals(IpdoorConfigPacket.class.getName()) && !name.equals(Integer.class.getName())
                                    && !name.equals(Number.class.getName())) {
                                throw new InvalidClassException(name, "unexpected class in config packet");
                            }
                            return super.resolveClass(desc);
                        }
                    };

                    IpdoorConfigPacket pkt = (IpdoorConfigPacket) o.readObject();
                    // Handlers run on this listener thread, so slow handlers such as database
                    // updates delay the next receive.
                    processPacket(pkt);
                    o.close();

                } catch (IOException e) {
                    // receive timeouts and unreadable packets are ignored
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            socket.close();
        }
    }

    /**
     * Exports the system config after a short delay. Until then the export
     * can be cancelled by calling <code>DelayedSystemConfigExportTask.cancel()</code>
     */
    private static class DelayedSystemConfigExportTask extends Thread {
        /**
         * The window in which an info response from a peer can cancel the export.
         */
        private static final int DELAY = 1000;
        /**
         * Non-null while a task is pending; execute does nothing then, so repeated requests within
         * the window produce one export.
         */
        private static DelayedSystemConfigExportTask instance;
        private boolean needToSend = true;

        //Use it statically
        private DelayedSystemConfigExportTask() {
            super("DelayedSystemConfigExportTask");
            instance = this;
        }

        /**
         * Starts the task if it's not running yet
         */
        public synchronized static void execute() {
            // Synchronized so two concurrent calls cannot both find no pending task and both start
            // one.
            if (instance == null) {
                Log.d(TAG, "DelayedSystemConfigExportTask execute");
                new DelayedSystemConfigExportTask().start();
            }
        }

        @Override
        public void run() {
            try {
                sleep(DELAY);
            } catch (InterruptedException e) {
                // On interrupt the pending marker is cleared and the interrupt flag is restored;
                // the send check below still runs.
                instance = null;
                interrupt();
            }
            if (needToSend) {
                Log.d(TAG, "DelayedSystemConfigExportTask send");
                IpdoorSystemConfig sysConfig = new IpdoorSystemConfig();
                sysConfig.getFromDB();
                MulticastNotifier notifier = createNotifier(sysConfig);
                if (notifier != null) {
                    notifier.start();
                }
            }
            instance = null;
        }

        /**
         * Cancels the task
         */
        public static void cancel() {
            // Affects only a pending task. A cancel that comes before execute, or after the send
            // has begun, changes nothing.
            Log.d(TAG, "DelayedSystemConfigExportTask cancel");
            if (instance != null) {
                instance.needToSend = false;
            }
        }
    }


}
