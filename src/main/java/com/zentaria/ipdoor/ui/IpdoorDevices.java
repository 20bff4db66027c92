/*
 * Loads contact rows from the app database into an in-memory list of IpdoorDevice objects and
 * searches that list by id, user name, host name, display name or button. Each getFromDB* loader
 * clears the shared devices list, runs one query (on contact alone or joined through bell_contact,
 * monitor_targa, intercom, server or cam), builds one IpdoorDevice per row and closes the cursor.
 * The lookups then scan whatever the last loader left, so a loader has to run first and every load
 * replaces the previous result. The static helpers do both steps on a fresh instance, and getSelf
 * finds this handset by its ANDROID_ID based host name.
 */
package com.zentaria.ipdoor.ui;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;

public class IpdoorDevices {
	/**
	 * Written only by the getFromDB* loaders and read by every lookup. Each load clears it first,
	 * so it holds just the rows of the last query. It is public, so callers can also iterate it
	 * directly.
	 */
	public ArrayList<IpdoorDevice> devices = new ArrayList<IpdoorDevice>();
	/**
	 * Codes compared with contact_device_type and, for monitors, contact_device_subtype. Several
	 * names share a number (0, 1, 2, 3, 4 and 5 each appear twice), so a stored value does not say
	 * which name it was written under. Passing DEVICE_ANY (0) to getFromDB(int) means no type
	 * filter.
	 */
	public static final int DEVICE_ANY = 0;
	public static final int DEVICE_IPDOOR_TARGA = 0;
	public static final int DEVICE_IPDOOR_CAM = 2;
	public static final int DEVICE_SERVER = 3; 
	public static final int DEVICE_TARGA = 1;  
	public static final int DEVICE_MONITOR = 2;
	public static final int DEVICE_KEY = 4;
	public static final int DEVICE_HTTP_SERVER = 4;
	public static final int DEVICE_CAM = 5;
	public static final int DEVICE_SIP_PHONE = 3;
	/**
	 * Used as the subtype together with type DEVICE_MONITOR (2) in the monitor joins below.
	 */
	public static final int DEVICE_MONITOR_ANDROID = 1;
	public static final int DEVICE_MONITOR_IOS = 5;
	public static final int DEVICE_MONITOR_WITH_LOCAL_PROXY = 6;
	
	
	// Статические методы для простого получения инофрмации
	static public IpdoorDevice getMySelf(Context context) {
		// Loads every contact (null selection) and then matches on this device's host name. Each
		// call builds a new instance, so each call queries the database again.
		IpdoorDevices devices = new IpdoorDevices();
		devices.getFromDB((String)null);
		return devices.getSelf(context);
	}
	
	/**
	 * Returns null when no loaded contact has that host name. Contacts with a null host name are
	 * never matched.
	 */
	static IpdoorDevice getByHostname(String hostName) {
		IpdoorDevices devices = new IpdoorDevices();
		devices.getFromDB((String)null);
		return devices.getByHostName(hostName);
	}
	
	/**
	 * Also matches a contact through one of its proxies, as getByUserName does.
	 */
	static IpdoorDevice getByUsername(String userName) {
		IpdoorDevices devices = new IpdoorDevices();
		devices.getFromDB((String)null);
		return devices.getByUserName(userName);
	}
	
	/**
	 * Loads all rows and scans them for the id, whereas getDeviceById filters in SQL and loads at
	 * most the matching row.
	 */
	static IpdoorDevice getByIndex(int id) {
		IpdoorDevices devices = new IpdoorDevices();
		devices.getFromDB((String)null);
		return devices.getById(id);
	}
	
	// Берет по условию where (null - все)
	void getFromDB(String where){
		// Clearing first means a reload with another filter never keeps rows from an earlier
		// query.
		devices.clear();
		// The where text goes in as the raw SQL selection with no bound arguments, so callers
		// build it as a string. Null selects all rows of contact.
		Cursor c = Static.dataBase.query("contact", 
				new String[]{
					"_id", "contact_device_type", "contact_device_subtype", "contact_ip_addr", "contact_user_name", "contact_host_name", "contact_domain_name",
					"contact_display_name", "contact_selected_targa", "contact_address_type", 
					"contact_wifi_on", "contact_server_user_name", "contact_password", "contact_commands", "contact_port",
					"contact_cam_url", "contact_master"}, 
				where, null, null, null, null);
		
		// moveToFirst is false for an empty result, which leaves the list empty, and lookups then
		// return null.
		if (c.moveToFirst()){
			do {
				// The tenth constructor argument (the button) is 0 here because the contact table
				// alone has no intercom_btn column. Only the intercom, server and cam loaders
				// supply it.
				devices.add(
						new IpdoorDevice(c.getInt(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("contact_device_type")), 
								c.getString(c.getColumnIndex("contact_ip_addr")), c.getString(c.getColumnIndex("contact_user_name")), 
								c.getString(c.getColumnIndex("contact_host_name")), c.getString(c.getColumnIndex("contact_domain_name")), 
								c.getString(c.getColumnIndex("contact_display_name")), c.getInt(c.getColumnIndex("contact_selected_targa")), 
								c.getInt(c.getColumnIndex("contact_device_subtype")), 0, c.getInt(c.getColumnIndex("contact_address_type")),
								c.getInt(c.getColumnIndex("contact_wifi_on")), c.getString(c.getColumnIndex("contact_server_user_name")),
								c.getString(c.getColumnIndex("contact_password")), c.getString(c.getColumnIndex("contact_commands")),
								c.getInt(c.getColumnIndex("contact_port")), c.getString(c.getColumnIndex("contact_cam_url")),
								c.getInt(c.getColumnIndex("contact_master"))
								)
								);
			} while (c.moveToNext());
		}
		
		// Closed once the loop ends. The list keeps the built objects, not the cursor.
		c.close();
	}
	
	// Берется по типу
	public void getFromDB(int device_type){
		// For DEVICE_ANY (0) the selection stays null and every contact is loaded. For device_type
		// 2 the selection becomes "contact_device_type=2".
		String where = null;
		if (device_type != 0) {
			where = "contact_device_type=" + device_type;
		}
		getFromDB(where);
	}
	
	// Берет Android-мониторы, привязанные к трубкам
	void getFromDBMonitor(){
		// Clears the list, so monitors from this load replace anything loaded before.
		devices.clear();
		// Joins bell_contact to contact and keeps rows of type DEVICE_MONITOR (2) with subtype
		// DEVICE_MONITOR_ANDROID (1). There is no DISTINCT, so a monitor linked to two bells is
		// added twice.
		Cursor c = Static.dataBase.query("bell_contact,contact",
				new String[] {
						"contact._id", "contact.contact_device_type",
						"contact.contact_device_subtype",
						"contact.contact_ip_addr",
						"contact.contact_user_name",
						"contact.contact_host_name",
						"contact.contact_domain_name",
						"contact.contact_display_name",
						"contact.contact_selected_targa",
						"contact.contact_address_type",
						"contact.contact_wifi_on",
						"contact.contact_server_user_name",
						"contact.contact_password",
						"contact.contact_commands",
						"contact.contact_port", "contact.contact_cam_url",
						"contact.contact_master" },
				"bell_contact_contact=contact._id AND contact_device_type="
						+ DEVICE_MONITOR + " AND contact_device_subtype="
						+ DEVICE_MONITOR_ANDROID, null, null, null, null);
		
		if (c.moveToFirst()){
			do {
				// Same row-to-object mapping as the plain loader, with the button fixed at 0.
				devices.add(
						new IpdoorDevice(c.getInt(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("contact_device_type")), 
								c.getString(c.getColumnIndex("contact_ip_addr")), c.getString(c.getColumnIndex("contact_user_name")), 
								c.getString(c.getColumnIndex("contact_host_name")), c.getString(c.getColumnIndex("contact_domain_name")), 
								c.getString(c.getColumnIndex("contact_display_name")), c.getInt(c.getColumnIndex("contact_selected_targa")), 
								c.getInt(c.getColumnIndex("contact_device_subtype")), 0, c.getInt(c.getColumnIndex("contact_address_type")),
								c.getInt(c.getColumnIndex("contact_wifi_on")), c.getString(c.getColumnIndex("contact_server_user_name")),
								c.getString(c.getColumnIndex("contact_password")), c.getString(c.getColumnIndex("contact_commands")),
								c.getInt(c.getColumnIndex("contact_port")), c.getString(c.getColumnIndex("contact_cam_url")),
								c.getInt(c.getColumnIndex("contact_master"))
								)
								);
			} while (c.moveToNext());
		}
		
		c.close();		
	}
	
	// Берет мониторы относящиеся к конкретной трубке
	void getFromDBMonitorByBell(int bell_id){
		devices.clear();
		// Same join and type filter as getFromDBMonitor plus a bell filter. For example, bell_id 7
		// appends " AND bell_contact_bell=7" to the selection.
		Cursor c = Static.dataBase.query("bell_contact,contact", new String[]{"contact._id", "contact.contact_device_type", "contact.contact_device_subtype",
				"contact.contact_ip_addr", "contact.contact_user_name", "contact.contact_host_name", "contact.contact_domain_name",
				"contact.contact_display_name", "contact.contact_selected_targa", "contact.contact_address_type", 
				"contact.contact_wifi_on", "contact.contact_server_user_name", "contact.contact_password", "contact.contact_commands", 
				"contact.contact_port", "contact.contact_cam_url",
				"contact.contact_master"}, 
			"bell_contact_contact=contact._id AND contact_device_type=" + DEVICE_MONITOR + " AND contact_device_subtype=" + DEVICE_MONITOR_ANDROID + " AND bell_contact_bell=" + bell_id, 
				null, null, null, null);

		if (c.moveToFirst()){
			do {
				devices.add(
						new IpdoorDevice(c.getInt(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("contact_device_type")), 
								c.getString(c.getColumnIndex("contact_ip_addr")), c.getString(c.getColumnIndex("contact_user_name")), 
								c.getString(c.getColumnIndex("contact_host_name")), c.getString(c.getColumnIndex("contact_domain_name")), 
								c.getString(c.getColumnIndex("contact_display_name")), c.getInt(c.getColumnIndex("contact_selected_targa")), 
								c.getInt(c.getColumnIndex("contact_device_subtype")), 0, c.getInt(c.getColumnIndex("contact_address_type")),
								c.getInt(c.getColumnIndex("contact_wifi_on")), c.getString(c.getColumnIndex("contact_server_user_name")),
								c.getString(c.getColumnIndex("contact_password")), c.getString(c.getColumnIndex("contact_commands")),
								c.getInt(c.getColumnIndex("contact_port")), c.getString(c.getColumnIndex("contact_cam_url")),
								c.getInt(c.getColumnIndex("contact_master"))
								)
								);
			} while (c.moveToNext());
		}
		
		c.close();
	}
	
	// Берет камеры которые связанные с данным монитором
	void getFromDBTargaByMonitor(int monitor_id){
		devices.clear();
		// Joins contact to itself through the aliases table_monitor and table_targa with
		// monitor_targa between them. The selection links table_targa._id to monitor_targa_targa
		// and fixes table_monitor._id to monitor_id. Every column returned comes from the
		// table_targa alias.
		Cursor c = Static.dataBase.query("contact as table_monitor,monitor_targa,contact as table_targa", new String[]{
				"table_targa._id", "table_targa.contact_device_type", "table_targa.contact_device_subtype",
				"table_targa.contact_ip_addr", "table_targa.contact_user_name", "table_targa.contact_host_name", "table_targa.contact_domain_name",
				"table_targa.contact_display_name", "table_targa.contact_selected_targa", "table_targa.contact_address_type",
				"table_targa.contact_wifi_on", "table_targa.contact_server_user_name", "table_targa.contact_password", "table_targa.contact_commands",
				"table_targa.contact_port", "table_targa.contact_cam_url",
				"table_targa.contact_master"},
				"table_targa._id=monitor_targa_targa AND table_monitor._id=" + monitor_id, 
				null, null, null, null);	
		
		if (c.moveToFirst()){
			do {
				devices.add(
						new IpdoorDevice(c.getInt(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("contact_device_type")), 
								c.getString(c.getColumnIndex("contact_ip_addr")), c.getString(c.getColumnIndex("contact_user_name")), 
								c.getString(c.getColumnIndex("contact_host_name")), c.getString(c.getColumnIndex("contact_domain_name")), 
								c.getString(c.getColumnIndex("contact_display_name")), c.getInt(c.getColumnIndex("contact_selected_targa")), 
								c.getInt(c.getColumnIndex("contact_device_subtype")), 0, c.getInt(c.getColumnIndex("contact_address_type")),
								c.getInt(c.getColumnIndex("contact_wifi_on")), c.getString(c.getColumnIndex("contact_server_user_name")),
								c.getString(c.getColumnIndex("contact_password")), c.getString(c.getColumnIndex("contact_commands")),
								c.getInt(c.getColumnIndex("contact_port")), c.getString(c.getColumnIndex("contact_cam_url")),
								c.getInt(c.getColumnIndex("contact_master"))
								)
								);
			} while (c.moveToNext());
		}
		
		c.close();	
	}
	
	// Берет мониторы относящиеся к данному монитору для конфы
	void getFromDBMonitorByMonitor(){
		devices.clear();
		// Joins contact with intercom where contact._id=intercom_to, and also reads intercom_btn.
		// That value becomes the device's btn, which getIntercomByBtn later matches on.
		Cursor c = Static.dataBase.query("contact,intercom", new String[]{
				"contact._id", "contact_device_type", "contact_device_subtype",
				"contact_ip_addr", "contact_user_name", "contact_host_name", "contact_domain_name",
				"contact_display_name", "contact_selected_targa", "contact_address_type",
				"contact_wifi_on", "intercom_btn", "contact_server_user_name", 
				"contact_password", "contact_commands", "contact_port", "contact_cam_url",
				"contact_master"},
				"contact._id=intercom_to", 
				null,null,null,null,null);
		
		
		if (c.moveToFirst()){
			do {
				devices.add(
						new IpdoorDevice(c.getInt(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("contact_device_type")), 
								c.getString(c.getColumnIndex("contact_ip_addr")), c.getString(c.getColumnIndex("contact_user_name")), 
								c.getString(c.getColumnIndex("contact_host_name")), c.getString(c.getColumnIndex("contact_domain_name")), 
								c.getString(c.getColumnIndex("contact_display_name")), c.getInt(c.getColumnIndex("contact_selected_targa")), 
								c.getInt(c.getColumnIndex("contact_device_subtype")), c.getInt(c.getColumnIndex("intercom_btn")), c.getInt(c.getColumnIndex("contact_address_type")),
								c.getInt(c.getColumnIndex("contact_wifi_on")), c.getString(c.getColumnIndex("contact_server_user_name")),
								c.getString(c.getColumnIndex("contact_password")), c.getString(c.getColumnIndex("contact_commands")),
								c.getInt(c.getColumnIndex("contact_port")), c.getString(c.getColumnIndex("contact_cam_url")),
								c.getInt(c.getColumnIndex("contact_master"))
								)
								);
			} while (c.moveToNext());
		}
		
		c.close();
	}
	
	
	// Берет HTTP устройства относящиеся к данному монитору для конфы
	void getFromDBHTTPServerByMonitor(){
		devices.clear();
		// Joins contact with the server table using the same intercom_btn column and intercom_to
		// selection as the intercom loader. contact_master is not selected, so the constructor
		// gets 0 for it.
		Cursor c = Static.dataBase.query("contact,server", new String[]{
				"contact._id", "contact_device_type", "contact_device_subtype",
				"contact_ip_addr", "contact_user_name", "contact_host_name", "contact_domain_name",
				"contact_display_name", "contact_selected_targa", "contact_address_type",
				"contact_wifi_on", "intercom_btn", "contact_server_user_name", 
				"contact_password", "contact_commands", "contact_port", "contact_cam_url"},
				"contact._id=intercom_to", 
				null,null,null,null,null);
		
			
		if (c.moveToFirst()){
			do {
				devices.add(
						new IpdoorDevice(c.getInt(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("contact_device_type")), 
								c.getString(c.getColumnIndex("contact_ip_addr")), c.getString(c.getColumnIndex("contact_user_name")), 
								c.getString(c.getColumnIndex("contact_host_name")), c.getString(c.getColumnIndex("contact_domain_name")), 
								c.getString(c.getColumnIndex("contact_display_name")), c.getInt(c.getColumnIndex("contact_selected_targa")), 
								c.getInt(c.getColumnIndex("contact_device_subtype")), c.getInt(c.getColumnIndex("intercom_btn")), c.getInt(c.getColumnIndex("contact_address_type")),
								c.getInt(c.getColumnIndex("contact_wifi_on")), c.getString(c.getColumnIndex("contact_server_user_name")),
								c.getString(c.getColumnIndex("contact_password")), c.getString(c.getColumnIndex("contact_commands")),
								c.getInt(c.getColumnIndex("contact_port")), c.getString(c.getColumnIndex("contact_cam_url")),
								0
								)
								);
			} while (c.moveToNext());
		}
		
		c.close();
	}
	
	
	// Берет cam устройства относящиеся к данному монитору для доп.камер
	void getFromDBCamByMonitor(){
		devices.clear();
		// Joins contact with the cam table in the same way as the server loader, again without
		// contact_master.
		Cursor c = Static.dataBase.query("contact,cam", new String[]{
				"contact._id", "contact_device_type", "contact_device_subtype",
				"contact_ip_addr", "contact_user_name", "contact_host_name", "contact_domain_name",
				"contact_display_name", "contact_selected_targa", "contact_address_type",
				"contact_wifi_on", "intercom_btn", "contact_server_user_name", 
				"contact_password", "contact_commands", "contact_port", "contact_cam_url"},
				"contact._id=intercom_to", 
				null,null,null,null,null);
			
		if (c.moveToFirst()){
			do {
				devices.add(
						new IpdoorDevice(c.getInt(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("contact_device_type")), 
								c.getString(c.getColumnIndex("contact_ip_addr")), c.getString(c.getColumnIndex("contact_user_name")), 
								c.getString(c.getColumnIndex("contact_host_name")), c.getString(c.getColumnIndex("contact_domain_name")), 
								c.getString(c.getColumnIndex("contact_display_name")), c.getInt(c.getColumnIndex("contact_selected_targa")), 
								c.getInt(c.getColumnIndex("contact_device_subtype")), c.getInt(c.getColumnIndex("intercom_btn")), c.getInt(c.getColumnIndex("contact_address_type")),
								c.getInt(c.getColumnIndex("contact_wifi_on")), c.getString(c.getColumnIndex("contact_server_user_name")),
								c.getString(c.getColumnIndex("contact_password")), c.getString(c.getColumnIndex("contact_commands")),
								c.getInt(c.getColumnIndex("contact_port")), c.getString(c.getColumnIndex("contact_cam_url")),
								0
								)
								);
			} while (c.moveToNext());
		}
		
		c.close();
	}
	
	// Берет объект по интеркому
	IpdoorDevice getIntercomByBtn(int btn) {
		// Walks the last loaded list in order and returns the first device that has this button
		// and is not of type DEVICE_SERVER (3). Returns null if no device matches.
		Iterator<IpdoorDevice> i = devices.iterator();
		while (i.hasNext()){
			IpdoorDevice d = i.next();
			if (d.type != DEVICE_SERVER && d.btn == btn)
				return d;
		}
		return null;
	}
	
	// Берет объект по HTTP серверу
	IpdoorDevice getHTTPServerByBtn(int btn) {
		Iterator<IpdoorDevice> i = devices.iterator();
		while (i.hasNext()){
			IpdoorDevice d = i.next();
			// Only devices of type DEVICE_SERVER (3) count, and the first one with the matching
			// btn wins.
			if (d.type == DEVICE_SERVER && d.btn == btn)
				return d;
		}
		return null;
	}
	
	// Берет объект по камере
	IpdoorDevice getCamByBtn(int btn) {
		Iterator<IpdoorDevice> i = devices.iterator();
		while (i.hasNext()){
			IpdoorDevice d = i.next();
			// Only devices of type DEVICE_CAM (5) with the matching btn are returned, otherwise
			// null.
			if (d.type == DEVICE_CAM && d.btn == btn)
				return d;
		}
		return null;
	}	
	
	// Берет объект по удаленному адресу вызова
	IpdoorDevice getByCallAsRemoteAddress(LinphoneCall call) {
		// Returns null when the call is null or its remote address string is null. Otherwise the
		// lookup goes through getBySipUrl.
		if (call != null) {
			String sipUrl = call.getRemoteAddress().asString();
			if (sipUrl != null) {
				return getBySipUrl(sipUrl);
			}
		}
		return null;
	}
	
	// Имя пользователя берется из адреса вида sip:user@host
	IpdoorDevice getBySipUrl(String sipUrl) {
		String tmp[] = sipUrl.split("[:@]");
		if (tmp.length != 3) 
			return null;
		return getByUserName(tmp[1]);
	}
	
	// Выбираем по id
	public IpdoorDevice getById(int id){
		// Linear scan over the loaded list in which the first device with this id wins. It returns
		// null if that row was not part of the last load.
		Iterator<IpdoorDevice> i = devices.iterator();
		while (i.hasNext()){
			IpdoorDevice d = i.next();
			if (d.id == id)
				return d;
		}
		return null;
	}
	
	// Выбирает объект по id
	static IpdoorDevice getDeviceById(int id) {
		IpdoorDevices devices = new IpdoorDevices();
		// The SQL selection loads only the row with this _id, so the following scan sees at most
		// that row.
		devices.getFromDB("_id = " + id);
		return devices.getById(id);	
	}
	
	// Выбирает объект по username или по провайдеру NAT
	public IpdoorDevice getByUserName(String userName){
		Iterator<IpdoorDevice> i = devices.iterator();
		while (i.hasNext()){
			IpdoorDevice d = i.next();
			// Matches either the contact's own user name or any proxy of that contact carrying
			// this user name, and the first device in list order wins.
			if (d.userName.equals(userName) || d.getProxyWithUsername(userName)!=null)
				return d;
		}
		return null;
	}	
	
	// Берет объект по DisplayName
	IpdoorDevice getByDisplayName(String displayName){
		Iterator<IpdoorDevice> i = devices.iterator();
		while (i.hasNext()){
			IpdoorDevice d = i.next();
			// Exact, case-sensitive comparison with the display name, returning the first match or
			// null.
			if (d.displayName.equals(displayName))
				return d;
		}
		return null;
	}
	
	// Берет объект строго по username
	IpdoorDevice getByUserNameStrict(String userName){
		Iterator<IpdoorDevice> i = devices.iterator();
		while (i.hasNext()){
			IpdoorDevice d = i.next();
			// Like getByUserName, but without the proxy fallback, so only the contact's own user
			// name counts.
			if (d.userName.equals(userName))
				return d;
		}
		return null;
	}	
	
	// Берет объект по hostName
	IpdoorDevice getByHostName(String hostName){
		Iterator<IpdoorDevice> i = devices.iterator();
		while (i.hasNext()){
			IpdoorDevice d = i.next();
			// Devices with a null host name are skipped, and the first equal host name wins.
			if (d.hostName != null && d.hostName.equals(hostName))
				return d;
		}
		return null;
	}
	
	/**
	 * Returns true when addr equals any address on any local network interface. If the interfaces
	 * cannot be listed, it logs the SocketException and returns false.
	 */
	boolean isMyAddress(InetAddress addr) {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (addr.equals(inetAddress))
						return true;
				}
			}
		} catch (SocketException ex) {
			Log.e("Ipdoor", ex.toString());
		}
		return false;
	}	
	
	// Текущее устройство по параметрам хоста
	public IpdoorDevice getSelf(Context context){
		IpdoorHostName hostName = new IpdoorHostName(context);
		Iterator<IpdoorDevice> i = devices.iterator();
		while (i.hasNext()){
			IpdoorDevice d = i.next();
			// Compares each host name with "android-" plus this handset's ANDROID_ID, which is the
			// form stored for the device itself.
			if (d.hostName != null && d.hostName.equals(hostName.get()))
				return d;
		}
		return null;
	}
	
	// Текущее устройство по параметрам хоста
	IpdoorDevice getSelf(){
		// Takes its context from the running LinphoneService instance, so that service must
		// already exist.
		return getSelf(LinphoneService.getInstance().getApplicationContext());
	}	
	
	/**
	 * Loads every contact and resolves this device through the LinphoneService context, unlike
	 * getMySelf(Context), which takes the context from the caller.
	 */
	public static IpdoorDevice getMySelf() {
		IpdoorDevices devices = new IpdoorDevices();
		devices.getFromDB((String)null);
		return devices.getSelf();
	}
	
	// Пытаемся найти по заданному имени пользователя
	// Если данного контакта в списке нет, то ипем его в таблице IpdoorProxies (транзитные имена для связи через прокси)
	String resolveUserName(String authUserName) {
		
		String proxyUserName = null;
		
		// Ищем клиента с таким username, в таблице клиентов в списке устройств
		IpdoorDevice ipdObject = getByUserNameStrict(authUserName);
		
		// A contact with exactly this user name exists, so the name is returned unchanged.
		if (ipdObject != null) {
			proxyUserName = authUserName;
		} else {
			
			// Ищем клиента с таким username, он может быть в таблице проксилок через которые идет связь
			IpdoorProxies ipdProxies = new IpdoorProxies();
			// Loads the proxy entries recorded for this user name.
			ipdProxies.getFromDB(authUserName);
				
			// Only the first proxy entry is used. Its contactId is looked up with getById in the
			// list already loaded here, so the owning contact must be part of that load. If
			// neither search finds a match, the result stays null.
			if (ipdProxies.items.size() > 0) 
				proxyUserName = getById(ipdProxies.items.get(0).contactId).userName;
		}
		
		return proxyUserName;
	}
}
