/*
 * Bridges this device's stored configuration and JSON text, and carries settings between devices
 * on the same system. Each export method turns a configuration object into a JSON string, and each
 * import method parses JSON and applies it. A null address means the local database; any other
 * address sends the request to that device through the socket helpers at the end of the class, or
 * through HTTP on port 8001. The system-wide methods walk the devices that DeviceDiscoverer merges
 * with the shared system config, send each connected device of this system its update, and then
 * wait three seconds.
 */
package com.zentaria.ipdoor.services;

import com.google.gson.reflect.TypeToken;
import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.config.NetworkConfig;
import com.zentaria.ipdoor.ui.ContactWithTimeBands;
import com.zentaria.ipdoor.ui.DBData;
import com.zentaria.ipdoor.ui.IpdoorActuatorsConfig;
import com.zentaria.ipdoor.ui.IpdoorApplication;
import com.zentaria.ipdoor.ui.IpdoorBellsConfig;
import com.zentaria.ipdoor.ui.IpdoorConfig;
import com.zentaria.ipdoor.ui.IpdoorMonitorConfig;
import com.zentaria.ipdoor.ui.IpdoorPreferences;
import com.zentaria.ipdoor.ui.IpdoorRegistrationStatus;
import com.zentaria.ipdoor.ui.IpdoorStreaming;
import com.zentaria.ipdoor.ui.IpdoorSystemConfig;
import com.zentaria.ipdoor.ui.IpdoorTargaText;
import com.zentaria.ipdoor.ui.MonitorActivity;
import com.zentaria.ipdoor.ui.Static;
import com.zentaria.ipdoor.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.linphone.NetworkManager;

public class ConfigImportExport {


    /**
     * Builds a fresh IpdoorSystemConfig and fills it from the local database, so the result
     * reflects what is stored rather than the instance Static holds in memory.
     */
    public static String exportSystemConfig() {
        IpdoorSystemConfig systemConfig = new IpdoorSystemConfig();
        systemConfig.getFromDB();

        return systemConfig.toJson();
    }

    /**
     * Only the bells list is serialized, not the wrapper object, so importBellsConfig expects a
     * bare JSON array of IpdoorBellConfig.
     */
    public static String exportBellsConfig(String address)
            throws ClassNotFoundException, IOException {
        IpdoorBellsConfig bellsConfig;
        if (address == null) { //A null address means we're exporting the values of this device.
            bellsConfig = new IpdoorBellsConfig();
            bellsConfig.getFromDB();
        }
        else {
            bellsConfig = IpdoorBellsConfig.read(address);
        }

        return Utils.gson.toJson(bellsConfig.bells);
    }

    /**
     * For the local device, getModifiableFromDB loads the preferences it returns rather than all
     * of them. Only the list is serialized, which is the shape importPreferences parses.
     */
    public static String exportPreferences(String address)
            throws ClassNotFoundException, IOException {
        IpdoorPreferences preferences;
        if (address == null) { //A null address means we're exporting the values of this device.
            preferences = new IpdoorPreferences();
            preferences.getModifiableFromDB();
        }
        else {
            preferences = IpdoorPreferences.read(address);
        }

        return Utils.gson.toJson(preferences.preferences);
    }

    /**
     * Locally, the preferences come from the streaming group through getFromDBOR, with
     * "enable_rtsp" and false passed in. Remotely, the GZ command returns a serialized object,
     * which is cast to IpdoorPreferences.
     */
    public static String exportStreamingPreferences(String address)
            throws ClassNotFoundException, IOException {
        IpdoorPreferences preferences;
        if (address == null) { //A null address means we're exporting the values of this device.
            preferences = new IpdoorPreferences();
            preferences.getFromDBOR(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING,
                    "enable_rtsp", false);
        }
        else {
            preferences = (IpdoorPreferences)makeIpdoorReadRequest(address, "GZ");
        }

        return Utils.gson.toJson(preferences.preferences);
    }

    public static String exportTargaText(String address)
            throws ClassNotFoundException, IOException {
        IpdoorTargaText targaText;
        if (address == null) { //A null address means we're exporting the values of this device.
            targaText = new IpdoorTargaText();
            targaText.readFromDB();
        }
        else {
            targaText = IpdoorTargaText.read(address);
        }

        return targaText.toJson();
    }

    /**
     * NetworkConfig.load reads this device's settings; NetworkConfig.read fetches them from the
     * given address. Either result is serialized directly.
     */
    public static String exportNetworkConfig(String address)
            throws IOException {
        if (address == null) { //A null address means we're exporting the values of this device.
            return Utils.gson.toJson(NetworkConfig.load());
        }
        else {
            return Utils.gson.toJson(NetworkConfig.read(address));
        }
    }

    /**
     * The version is read before the merge because merge may raise the shared config's version. If
     * it went from 5 to 6, for example, the config is saved so the database matches memory. Only
     * the merged device list is returned.
     */
    public static String exportDiscoveredDevices() {
        int version = Static.getSystemConfig().version;
        DeviceDiscoverer.SystemDevices systemDevices =
                DeviceDiscoverer.getInstance().merge(IpdoorApplication.getAppContext(), Static.getSystemConfig());

        if (Static.getSystemConfig().version > version) {
            Static.getSystemConfig().saveToDB();
        }

        return Utils.gson.toJson(systemDevices.devices);
    }

    /**
     * Describes this device as a system-config entry that has no index yet (-1), so it can be
     * added to another device's system config.
     */
    public static String exportDeviceAsNew() {
        int wifi;
        int networkInterfaceType =
                NetworkManager.getActiveInterfaceType(IpdoorConfig.getInstance().ctx);
        // Interface type 0 or -1 gives wifi = 0; every other type gives wifi = 1.
        if (networkInterfaceType == 0 || networkInterfaceType == -1) {
            wifi = 0;
        }
        else {
            wifi = 1;
        }
        // A targa becomes type 1, subtype 0, and anything else becomes type 2, subtype 1. The
        // display name comes from the "my_default_display_name" preference, and the address from
        // the current network address.
        IpdoorSystemConfig.SystemConfigDevice me =
                new IpdoorSystemConfig.SystemConfigDevice(-1,
                        Static.isIpdoorTarga() ? 1 : 2,
                        Static.isIpdoorTarga() ? 0 : 1,
                        "",
                        IpdoorConfig.getInstance().myHostName,
                        IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_OTHERS, "my_default_display_name"),
                        IpdoorConfig.getInstance().getNetworkAddressAsString(),
                        -1,
                        IpdoorConfig.getInstance().addressMode,
                        wifi,
                        IpdoorConfig.getInstance().domainName,
                        "",
                        0,
                        "",
                        "",
                        "",
                        0);

        // Only type 1 devices get actuators, and they get a fixed set of four.
        if (me.type == 1) {
            me.actuators = new ArrayList<>();
            int actuatorIndex = 1; //Actuator indexes start at 1.
            boolean actuatorsFixed = !Static.isEasy();
            // The first two actuators always pass true as the fourth constructor argument, the
            // fourth passes false, and the third passes true unless Static.isEasy() returns true.
            me.actuators.add(new IpdoorActuatorsConfig.IpdoorActuator(-1, actuatorIndex++, Utils.getString(R.string.door_open), true, true, -1));
            me.actuators.add(new IpdoorActuatorsConfig.IpdoorActuator(-1, actuatorIndex++, Utils.getString(R.string.auxiliary_1), true, true, -1));
            me.actuators.add(new IpdoorActuatorsConfig.IpdoorActuator(-1, actuatorIndex++, Utils.getString(R.string.auxiliary_2), actuatorsFixed, true, -1));
            me.actuators.add(new IpdoorActuatorsConfig.IpdoorActuator(-1, actuatorIndex++, Utils.getString(R.string.relay_ip_1), false, true, -1));
        }

        return Utils.gson.toJson(me);
    }

    /**
     * Locally, the singleton status is used as it stands. A remote read that returns null becomes
     * an IOException, so the caller gets an error rather than the JSON text "null".
     */
    public static String exportRegistrationStatus(String address)
            throws IOException {
        IpdoorRegistrationStatus status;
        if (address == null) { //A null address means we're exporting the values of this device.
            status = IpdoorRegistrationStatus.getInstance();
        }
        else {
            status = IpdoorRegistrationStatus.read(address);
            if (status == null)
                throw new IOException();
        }

        //Note that the external fields status, stringValue and value don't match the field names of IpdoorRegistrationStatus
        return Utils.gson.toJson(status).replace("state", "status").
                replace("mStringValue", "stringValue").replace("mValue", "value");
    }

    /**
     * The integer preference is returned as its decimal text, for example "12"; importSystemId
     * parses the same form.
     */
    public static String exportSystemId() {
        return Integer.toString(IpdoorPreferences.Pref.getInteger(
                IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id"));
    }

    public static String exportConfigLocked() {
        return Boolean.toString(IpdoorPreferences.Pref.getBoolean(
                IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "config_locked"));
    }

    public static String exportUseSipTcp() {
        return Boolean.toString(IpdoorPreferences.Pref.getBoolean(
                IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, IpdoorPreferences.PREFERENCE_USE_SIP_TCP));
    }

    /**
     * Parsing and saving come before any refresh, so the UI reloads from the new data. The monitor
     * screen is refreshed if it exists; otherwise the targa refreshes its bells and proxy. If
     * neither exists, only the database changes.
     */
    public static void importSystemConfig(String value) {
        IpdoorSystemConfig systemConfig = IpdoorSystemConfig.fromJson(value);
        systemConfig.saveToDB();

        if (MonitorActivity.getInstance() != null)
            MonitorActivity.getInstance().refreshAfterReconfig();
        else if (Static.targa != null) {
            Static.targa.refreshBells();
            Static.targa.refreshIpdoorProxy();
        }
    }

    public static void importBellsConfig(String value, String address)
            throws IOException {
        // The TypeToken subclass keeps the generic element type. Without it, Gson could not know
        // to build IpdoorBellConfig items for the list.
        Type listType = new TypeToken<ArrayList<IpdoorBellsConfig.IpdoorBellConfig>>(){}.getType();
        IpdoorBellsConfig bellsConfig = new IpdoorBellsConfig();
        bellsConfig.bells = Utils.gson.fromJson(value, listType);
        if (address == null) { //A null address means we're importing the values to this device.
            bellsConfig.saveToDB();
            if (Static.targa != null)
                Static.targa.refreshBells();
        }
        else
            bellsConfig.send(address);
    }

    public static void importPreferences(String value, String address)
            throws IOException {
        Type listType = new TypeToken<ArrayList<IpdoorPreferences.IpdoorPreference>>(){}.getType();
        IpdoorPreferences preferences = new IpdoorPreferences();
        preferences.preferences = Utils.gson.fromJson(value, listType);
        // setConf is called after the save to apply the new values; the remote branch only sends
        // them.
        if (address == null) { //A null address means we're importing the values to this device.
            preferences.saveToDB();
            preferences.setConf();
        }
        else
            preferences.send(address);
    }

    /**
     * Locally, the preference table is reset, then the result is reloaded from the database and
     * applied with setConf. Remotely, resetAndRead resets the other device and reads back values
     * that are then dropped.
     */
    public static void resetPreferences(String address)
            throws ClassNotFoundException, IOException {
        if (address == null) { //A null address means we're resetting the values of this device.
            DBData.resetPreferences(Static.dataBase, true);
            IpdoorPreferences preferences = new IpdoorPreferences();
            preferences.getFromDB();
            preferences.setConf();
        }
        else {
            IpdoorPreferences.resetAndRead(address); //Returned values are ignored.
        }
    }

    /**
     * Locally, the streaming state follows the imported "enable_rtsp" value right after the save.
     * Remotely, the whole preference object is sent with the SZ command.
     */
    public static void importStreamingPreferences(String value, String address)
            throws IOException {
        Type listType = new TypeToken<ArrayList<IpdoorPreferences.IpdoorPreference>>(){}.getType();
        IpdoorPreferences preferences = new IpdoorPreferences();
        preferences.preferences = Utils.gson.fromJson(value, listType);
        if (address == null) { //A null address means we're importing the values to this device.
            preferences.saveToDB();
            IpdoorStreaming.setEnabled(preferences.getBoolean("enable_rtsp"));
        }
        else
            makeIpdoorSendRequest(address, "SZ", preferences);
    }

    /**
     * The targa text is parsed once and then either saved and shown on the local targa, if one
     * exists, or sent to the given address.
     */
    public static void importTargaText(String value, String address)
            throws IOException {
        IpdoorTargaText targaText = IpdoorTargaText.fromJson(value);
        if (address == null) { //A null address means we're importing the values to this device.
            targaText.saveToDB();
            if (Static.targa != null)
                Static.targa.refreshText();
        }
        else
            targaText.send(address);
    }

    public static void importNetworkConfig(String value, String address)
            throws IOException {
        // Gson builds a NetworkConfig straight from the JSON. Fields absent from the text keep
        // whatever value Gson gives them when it creates the object.
        NetworkConfig networkConfig = Utils.gson.fromJson(value, NetworkConfig.class);
        if (address == null) { //A null address means we're importing the values to this device.
            networkConfig.save();
        }
        else
            networkConfig.send(address);
    }

    public static void importSystemId(String value)
    {
        // Integer.parseInt throws NumberFormatException on non-numeric input, and then neither
        // preference is written.
        int systemId = Integer.parseInt(value);
        IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_id", systemId);
        // The system config version is set back to 0 together with the new system id.
        IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "system_config_version", 0);
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case. Anything else, including null,
     * locks nothing and sends "0".
     */
    public static void importConfigLocked(String value)
    {
        boolean configLocked = Boolean.parseBoolean(value);
        DeviceDiscoverer.SystemDevices systemDevices =
                DeviceDiscoverer.getInstance().merge(IpdoorApplication.getAppContext(), Static.getSystemConfig());

        // This device stores the flag as an integer, 1 or 0. Other connected devices of this
        // system receive "SL?" followed by the same digit.
        for (DeviceDiscoverer.SystemDevices.SystemDevice dev : systemDevices.devices) {
            if (dev.isMe()) {
                IpdoorPreferences pref = new IpdoorPreferences();
                pref.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
                pref.setInteger("config_locked", configLocked ? 1 : 0);
            }
            else if (dev.isIpdoorDevice() && !dev.isForeignIpdoorDevice() && dev.isConnected) {
                // A failure on one device is logged and the loop moves on, so the remaining
                // devices are still updated.
                try {
                    if (dev.getAddress() != null)
                        makeIpdoorSendRequest(dev.getAddress(), "SL?" + (configLocked ? "1" : "0"));
                }
                catch (IOException e) { //Ignore
                    e.printStackTrace();
                }
            }
        }

        // The three-second pause keeps the caller from returning right after the requests are
        // sent. If the thread is interrupted, the pause ends early and the exception is only
        // logged.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void importUseSipTcp(String value)
    {
        boolean useSipTcp = Boolean.parseBoolean(value);
        DeviceDiscoverer.SystemDevices systemDevices =
                DeviceDiscoverer.getInstance().merge(IpdoorApplication.getAppContext(), Static.getSystemConfig());

        // The local preference is saved and applied with setConf before any remote request, so
        // this device switches even if every send fails.
        IpdoorPreferences pref = new IpdoorPreferences();
        pref.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
        pref.setInteger(IpdoorPreferences.PREFERENCE_USE_SIP_TCP, useSipTcp ? 1 : 0);
        pref.setConf();

        // This device is skipped in the loop because it was updated above. The others get "SR?1"
        // or "SR?0".
        for (DeviceDiscoverer.SystemDevices.SystemDevice dev : systemDevices.devices) {
            if (dev.isMe()) {
                //do nothing
            }
            else if (dev.isIpdoorDevice() && !dev.isForeignIpdoorDevice() && dev.isConnected) {
                try {
                    if (dev.getAddress() != null)
                        makeIpdoorSendRequest(dev.getAddress(), "SR?" + (useSipTcp ? "1" : "0"));
                }
                catch (IOException e) { //Ignore
                    e.printStackTrace();
                }
            }
        }

        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without MQTT, the config is sent to each connected device of this system other than this
     * one, and a failed send is logged and skipped. With MQTT, one multicast notifier carries it
     * instead.
     */
    public static void broadcastSystemConfig(IpdoorSystemConfig systemConfig) {
        DeviceDiscoverer.SystemDevices systemDevices =
                DeviceDiscoverer.getInstance().merge(IpdoorApplication.getAppContext(), systemConfig);

        if (!IpdoorPreferences.Pref.getBoolean(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK, "use_mqtt")) {
            for (DeviceDiscoverer.SystemDevices.SystemDevice dev : systemDevices.devices) {
                try {
                    if ((!dev.isMe()) && dev.isIpdoorDevice() && !dev.isForeignIpdoorDevice() && dev.isConnected) {
                        systemConfig.send(dev.getAddress());
                    }
                }
                catch (IOException e) { //Ignore
                    e.printStackTrace();
                }
            }
        }
        else {
            Multicaster.MulticastNotifier multicastNotifier = Multicaster.createNotifier(systemConfig);
            // createNotifier may return null, and then nothing is broadcast.
            if (multicastNotifier != null)
                multicastNotifier.start();
        }
        // The fixed three-second wait runs on both paths. addNewDevices calls this method, so it
        // inherits the wait.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored version becomes one higher than the given one unless the config is empty. Version
     * 7 with devices gives 8, while an empty config keeps 7.
     */
    public static void resetSystemConfig(IpdoorSystemConfig systemConfig) {
        int version = systemConfig.version;
        if (!systemConfig.isEmpty())
            version++;

        // Every other device of this system with an address gets the SF command, whether or not it
        // is connected. Send failures are logged and do not stop the reset.
        for (IpdoorSystemConfig.SystemConfigDevice dev : systemConfig.devices) {
            if (!dev.isMe() && dev.isIpdoorDevice() && !dev.isForeignIpdoorDevice()) {
                try {
                    if (dev.getAddress() != null)
                        makeIpdoorSendRequest(dev.getAddress(), "SF");
                }
                catch (IOException e) { //Ignore
                    e.printStackTrace();
                }
            }
        }

        // With a null where-clause, SQLiteDatabase.delete removes every row of the contact table.
        Static.dataBase.delete("contact", null, null);
        IpdoorPreferences pref = new IpdoorPreferences();
        pref.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
        pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
                "system_config_version", version);

        // The monitor screen and the targa bells are refreshed after the database changes, so both
        // show the emptied data.
        MonitorActivity mon = MonitorActivity.getInstance();
        if (mon != null)
            mon.refreshAfterReconfig();

        if (Static.targa != null)
            Static.targa.refreshBells();
    }

    /**
     * The version is raised once per call, even when no device turns out to be new. Devices are
     * matched by host name, so a host name already in the config is never added twice.
     */
    public static void addNewDevices(IpdoorSystemConfig systemConfig,
                                     DeviceDiscoverer.SystemDevices systemDevices,
                                     boolean configureNew) {
        systemConfig.version++;
        // Additions happen while holding the config's monitor, so other code that synchronizes on
        // the same object does not see a half-updated device list.
        synchronized(systemConfig) {
            for (DeviceDiscoverer.SystemDevices.SystemDevice dev : systemDevices.devices) {
                if (systemConfig.getByHostName(dev.hostName) == null) {
                    //Read new device configuration.
                    if (IpdoorConfig.getInstance().myHostName.equals(dev.hostName)) {
                        // This device's own entry goes through a JSON round trip of
                        // exportDeviceAsNew, the same shape a remote device returns over HTTP.
                        IpdoorSystemConfig.SystemConfigDevice newDev =
                                Utils.gson.fromJson(ConfigImportExport.exportDeviceAsNew(),
                                        IpdoorSystemConfig.SystemConfigDevice.class);
                        systemConfig.addDevice(newDev);
                    }
                    else {
                        try {
                            // A remote device is asked for its own new-device description through
                            // the HTTP API.
                            String data = makeIpdoorApiGetRequest(dev.address, "/api/config/device-as-new");
                            IpdoorSystemConfig.SystemConfigDevice newDev =
                                    Utils.gson.fromJson(data, IpdoorSystemConfig.SystemConfigDevice.class);
                            systemConfig.addDevice(newDev);
                        } catch (IOException e) {
                            // If the HTTP request fails, a basic entry is built from discovery
                            // data instead. Here only interface type 0 maps to wifi 0;
                            // exportDeviceAsNew maps -1 to 0 as well.
                            e.printStackTrace();
                            //Create basic new device.
                            systemConfig.addDevice(IpdoorApplication.getAppContext(), dev.type, dev.subType, dev.hostName,
                                    dev.address, dev.addressMode,
                                    dev.networkInterfaceType == 0 ? 0 : 1, dev.domainName, "", 0, "", "", "", 0);
                        }
                    }
                }
            }
        }

        // The config is saved and broadcast before any default configuration is pushed, so other
        // devices already know the new indexes when they receive per-device settings.
        systemConfig.saveToDB();

        broadcastSystemConfig(systemConfig);

        if (configureNew) {
            try {
                setDefaultConfigurationForNewDevices(systemConfig);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Only devices whose monitor or bells configuration is missing or empty get defaults, so a
     * second call does not overwrite settings that already exist. Monitors (type 2) come first,
     * then targas (type 1).
     */
    private static void setDefaultConfigurationForNewDevices(IpdoorSystemConfig systemConfig) throws IOException {
        for (IpdoorSystemConfig.SystemConfigDevice dev : systemConfig.devices) {
            if (dev.type == 2) {
                IpdoorMonitorConfig mon = null;
                if (dev.isMe()) {
                    mon = new IpdoorMonitorConfig();
                    mon.getFromDB();
                }
                else {
                    // A ClassNotFoundException from the remote read is logged and leaves mon null,
                    // which leads to the default configuration below.
                    try {
                        if (dev.getAddress() != null)
                            mon = IpdoorMonitorConfig.read(dev.getAddress());
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                //Default configuration for monitors.
                if (mon == null || mon.isEmpty()) {
                    ArrayList<Integer> targas = new ArrayList<>();
                    ArrayList<Integer> intercoms = new ArrayList<>();
                    mon = new IpdoorMonitorConfig();
                    //Intercoms.
                    for (IpdoorSystemConfig.SystemConfigDevice inter : systemConfig.devices)
                        if (inter.type == 2 && !dev.hostName.equals(inter.hostName))
                            intercoms.add(inter.index);
                    mon.updateIntercoms(intercoms);
                    //Targas.
                    for (IpdoorSystemConfig.SystemConfigDevice targa : systemConfig.devices)
                        if (targa.type == 1)
                            targas.add(targa.index);
                    mon.updateTargas(targas);
                    if (dev.isMe())
                        mon.saveToDB();
                    else
                        mon.send(dev.getAddress());
                }
            }
        }

        //Bells configuration for targas.
        for (IpdoorSystemConfig.SystemConfigDevice targa : systemConfig.devices) {
            if (targa.type == 1) {
                IpdoorBellsConfig bellsConfig = null;
                try {
                    bellsConfig = IpdoorBellsConfig.read(targa.getAddress());
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                // An empty bells config gets one bell for each monitor, in device-list order,
                // numbered from 1. Each bell uses the monitor's display name and has one contact
                // with the monitor's index.
                if (bellsConfig == null || bellsConfig.isEmpty()) {
                    bellsConfig = new IpdoorBellsConfig();
                    int bell = 0;
                    for (IpdoorSystemConfig.SystemConfigDevice mon : systemConfig.devices) {
                        if (mon.type != 2)
                            continue;

                        IpdoorBellsConfig.IpdoorBellConfig config = new IpdoorBellsConfig.IpdoorBellConfig(
                                bell + 1, mon.displayName);
                        config.contacts.add(new ContactWithTimeBands(mon.index, "", -1));
                        bellsConfig.bells.add(config);

                        // The count is raised before the comparison, so the loop stops after the
                        // fourth bell. With five monitors, the fifth gets no bell.
                        if (++bell == 4)
                            break;
                    }
                    // The local targa saves and refreshes its bells on screen; a remote targa
                    // receives the config over the socket.
                    if (targa.isMe()) {
                        bellsConfig.saveToDB();
                        if (Static.targa != null)
                            Static.targa.refreshBells();
                    }
                    else
                        bellsConfig.send(targa.getAddress());
                }
            }
        }
    }

    /**
     * Sends one command line and reads back a single Java-serialized object, which the caller
     * casts to the expected type. A null address is rejected before any socket is opened.
     */
    public static Object makeIpdoorReadRequest(String address, String command)
            throws ClassNotFoundException, IOException {
        if (address == null)
            throw new IllegalArgumentException("Null address");

        Object data;
        Socket sock = null;
        PrintWriter out = null;
        ObjectInputStream ois = null;

        try {
            sock = IpdoorServer.buildSocket(address);

            // The PrintWriter is built with auto-flush, so println sends the command right away,
            // before the reply is read.
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                    sock.getOutputStream())), true);

            // The command is sent with a trailing carriage return, after IpdoorServer.secure has
            // processed it.
            out.println(IpdoorServer.secure(command + '\r'));

            ois = IpdoorServer.openObjectInput(sock.getInputStream());
            data = ois.readObject();
        }
        finally {
            if (ois != null)
                ois.close();
            if (out != null)
                out.close();
            if (sock != null)
                sock.close();
        }

        return data;
    }

    /**
     * The command goes first. If data is given, it is written as a serialized object only after
     * the device answers the command with one line, and a second reply line is awaited after the
     * object. With null data, the exchange ends after the first reply.
     */
    public static void makeIpdoorSendRequest(String address, String command, Object data)
            throws IOException {
        if (address == null)
            throw new IllegalArgumentException("Null address");

        Socket sock = null;
        BufferedReader in = null;
        PrintWriter out = null;
        ObjectOutputStream oos = null;

        try {
            sock = IpdoorServer.buildSocket(address);

            in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                    sock.getOutputStream())), true);

            out.println(IpdoorServer.secure(command + '\r'));

            //Wait for the reply.
            in.readLine();

            if (data != null) {
                // The ObjectOutputStream is opened on the same socket stream only after the
                // command exchange, so its stream header does not reach the device before the
                // command line.
                oos = new ObjectOutputStream(sock.getOutputStream());
                oos.writeObject(data);
                oos.flush();

                //Wait for the reply.
                in.readLine();
            }
        }
        finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            if (oos != null)
                oos.close();
            if (sock != null)
                sock.close();
        }
    }

    /**
     * Sends a command that has no payload; only the first reply line is awaited.
     */
    public static void makeIpdoorSendRequest(String address, String command) throws IOException {
        makeIpdoorSendRequest(address, command, null);
    }

    public static String makeIpdoorApiGetRequest(String address, String command) throws IOException {
        String result;

        URL url = new URL("http", address, 8001, command);
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting gives up after 2000 ms with an IOException, and addNewDevices then falls
            // back to a basic device entry.
            urlConnection.setConnectTimeout(2000);
            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200, redirects included, is turned into an IOException
            // carrying the code.
            if (responseCode != 200) {
                throw new IOException("Server replied with HTTP code " + responseCode);
            }
            result = Utils.readTextInputStream(urlConnection.getInputStream());
        }
        finally {
            urlConnection.disconnect();
        }

        return result;
    }

    /**
     * The map from string resource names to texts is serialized as one JSON object.
     */
    public static String exportUIStrings() {
        return Utils.gson.toJson(getAllUIStrings());
    }

    /**
     * The map from array resource names to string arrays is serialized as one JSON object, with
     * each value as a JSON array.
     */
    public static String exportUIStringArrays() {
        return Utils.gson.toJson(getAllUIStringArrays());
    }

    //@formatter:off
    private static Map<String, String> getAllUIStrings() {
        // Reads every public static field of R.string by reflection. Each field holds a resource
        // id, and its name maps to the text resolved from that id.
        Map<String, String> uiStrings = new HashMap<String, String>();
        Field[] fields = R.string.class.getFields();
        for (Field field : fields) {
            try {
                // field.getInt(null) reads the static value. A field that cannot be read as an int
                // is logged and left out of the map.
                uiStrings.put(field.getName(), Utils.getString(field.getInt(null)));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return uiStrings;
    }

    private static Map<String, String[]> getAllUIStringArrays() {
        // Works like getAllUIStrings, but over R.array, resolving each id into a string array.
        Map<String, String[]> uiStringArrays = new HashMap<String, String[]>();
        Field[] fields = R.array.class.getFields();
        for (Field field : fields) {
            try {
                uiStringArrays.put(field.getName(), Utils.getStringArray(field.getInt(null)));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return uiStringArrays;
    }
    //@formatter:on
}
