/*
 * Keeps the installation's device list and actuator settings, and moves them between the local
 * database, a peer over a socket, and JSON. getFromDB rebuilds the devices from "contact" rows,
 * each with its "reg" rows as proxies, then loads the actuators. saveToDB writes everything back,
 * drops contacts no longer listed, stores version and systemId in preferences and asks the running
 * monitor or targa to reload. send and read exchange the whole object by Java serialization after
 * a text command, and read resolves only classes under a few package prefixes. toJson and fromJson
 * turn the int flags isMaster and wifiOn into booleans and nest each type 1 device's actuators
 * inside that device.
 */
package com.zentaria.ipdoor.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.Settings;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.IpdoorServer;
import com.zentaria.ipdoor.ui.IpdoorActuatorsConfig.IpdoorActuator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Serializable because send writes this whole object, with its devices, proxies and actuator
 * config, to a peer that reads it back with ObjectInputStream.
 */
public class IpdoorSystemConfig implements Serializable {
	
	/**
	 * Both ends must carry the same value, or readObject on the peer fails with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -5977089897308024161L;
	/**
	 * Shared by toJson and fromJson; it leaves IpdoorActuator.contactId out of the JSON (see
	 * createGson).
	 */
	private static final Gson gson = createGson();
	
	public ArrayList<SystemConfigDevice> devices;
	public IpdoorActuatorsConfig ipdoorActuatorsConfig;
	/**
	 * version and systemId live in the IPDOOR preference group, not in the contact table;
	 * getFromDB reads them and saveToDB writes them.
	 */
	public int version;
	public int systemId;

	public IpdoorSystemConfig() {
		devices = new ArrayList<SystemConfigDevice>();
		ipdoorActuatorsConfig = new IpdoorActuatorsConfig();
		
		this.version = 0;
		this.systemId = 0;
	}
	
	/**
	 * Looks only at devices, so actuators without any device still count as empty.
	 */
	public boolean isEmpty() {
		return devices.isEmpty();
	}
	
	/**
	 * Only targa devices (type 1) and type 2 subtype 1 devices get the new domain; those whose
	 * host name starts with "ForeignIpdoor" keep their own.
	 */
	public void setDomainName(String domainName) {
		for(SystemConfigDevice dev : devices) {
			//se sono un dispositvo ipdoor ma non si tratta di un dispositivo foreign
			if(dev.isIpdoorDevice() && !dev.isForeignIpdoorDevice())
				dev.domainName = domainName;
		}
	}
	
	public static final String SYSTEM_CONFIG_VERSION = "system_config_version";
	public static final String SYSTEM_ID = "system_id"; 
	/**
	 * Clears the list first, so calling it again replaces the devices instead of appending to
	 * them.
	 */
	public void getFromDB() {
		devices.clear();
		
		this.version = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, SYSTEM_CONFIG_VERSION);
		this.systemId = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, SYSTEM_ID);
		
		// A stored 0 means no id yet; nextInt(100000)+1 gives 1..100000, and the id stays in
		// memory only until saveToDB stores it.
		if(this.systemId == 0) {
			Random random = new Random();
			this.systemId = random.nextInt(100000)+1;
		}

		// No selection or order, so every contact row is read, in whatever order the table returns
		// it.
		Cursor cursor = Static.dataBase.query("contact", 
				new String [] {"_id", 
					"contact_device_type", 
					"contact_device_subtype", 
					"contact_user_name", 
					"contact_host_name",
					"contact_display_name", 
					"contact_ip_addr", 
					"contact_selected_targa",
					"contact_address_type",
					"contact_wifi_on",
					"contact_domain_name",
					"contact_commands",
					"contact_port",
					"contact_password",
					"contact_server_user_name",
					"contact_cam_url",
					"contact_master"},  
				null, 
				null, 
				null, 
				null, 
				null);

		if(cursor.moveToFirst()) {
			do {
				// Column 0 is "_id", which becomes the device index that the reg rows and
				// actuators point to.
				SystemConfigDevice device = new SystemConfigDevice(
						cursor.getInt(0), 
						cursor.getInt(cursor.getColumnIndex("contact_device_type")),
						cursor.getInt(cursor.getColumnIndex("contact_device_subtype")), 
						cursor.getString(cursor.getColumnIndex("contact_user_name")), 
						cursor.getString(cursor.getColumnIndex("contact_host_name")), 
						cursor.getString(cursor.getColumnIndex("contact_display_name")), 
						cursor.getString(cursor.getColumnIndex("contact_ip_addr")),
						cursor.getInt(cursor.getColumnIndex("contact_selected_targa")),
						cursor.getInt(cursor.getColumnIndex("contact_address_type")),
						cursor.getInt(cursor.getColumnIndex("contact_wifi_on")),
						cursor.getString(cursor.getColumnIndex("contact_domain_name")),
						cursor.getString(cursor.getColumnIndex("contact_commands")),
						cursor.getInt(cursor.getColumnIndex("contact_port")),
						cursor.getString(cursor.getColumnIndex("contact_password")),
						cursor.getString(cursor.getColumnIndex("contact_server_user_name")),
						cursor.getString(cursor.getColumnIndex("contact_cam_url")),
						cursor.getInt(cursor.getColumnIndex("contact_master")));
				
				// Must follow the constructor, because addProxies selects reg rows by this
				// device's index.
				device.addProxies();
		
				devices.add(device);
			}
			while(cursor.moveToNext());
		}
		cursor.close();
		
		ipdoorActuatorsConfig.getFromDB(null);	
	}
	
	/**
	 * The reg table is wiped and rebuilt from each device's proxies, while contacts are upserted
	 * and the rest pruned at the end.
	 */
	public void saveToDB() {
		Static.dataBase.delete("reg", null, null);
		ContentValues item = new ContentValues();
		String where = "";

		// With no devices every contact is deleted and the method returns, skipping the actuator
		// save, the preference writes and the reload.
		if(this.devices.size() == 0) {
			Static.dataBase.delete("contact", null, null);
			return;
		}
		
		int i = 1;
		for(SystemConfigDevice device : devices) {
			where +=  "'" + device.index + "'" + (i < this.devices.size() ? "," : "");
			i++;

			item.clear();
			item.put("_id"						, device.index);
			item.put("contact_device_type"		, device.type);
			item.put("contact_device_subtype"	, device.subType);
			item.put("contact_user_name"		, device.userName);
			item.put("contact_host_name"		, device.hostName);
			item.put("contact_display_name"		, device.displayName);
			item.put("contact_ip_addr"			, device.addr);
			item.put("contact_selected_targa"	, device.selectedTarga);
			item.put("contact_address_type"		, device.addrMode);
			item.put("contact_wifi_on"			, device.wifiOn);
			item.put("contact_domain_name"		, device.domainName);
			item.put("contact_server_user_name"	, device.serverUserName);
			item.put("contact_password"			, device.password);
			item.put("contact_commands"			, device.httpCommands);
			item.put("contact_port"				, device.port);
			item.put("contact_cam_url"			, device.camUrl);
			item.put("contact_master"			, device.isMaster);
			
			// Tries an insert first; when it fails, for example on an existing _id, the same
			// values update that row instead.
			try {
				Static.dataBase.insertOrThrow("contact", null, item);
			}
			catch(SQLException e) {
				Static.dataBase.update("contact", item, "_id = " + device.index, null);
			}
		
			// For this phone's own device, the domain goes into the "domain_name" preference,
			// which getAddress falls back on, and into the live IpdoorConfig if one exists.
			if (device.isMe()) {
				//salvo nelle preferenze il domain name relativo utile per ipdoor
				IpdoorPreferences.Pref.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "domain_name", device.domainName);
				
				IpdoorConfig ipdoorConfig = IpdoorConfig.getInstance();
				if(ipdoorConfig != null)
					ipdoorConfig.domainName = device.domainName;
			}
		
			// Cleared so that contact columns are not carried into the reg rows; the same keys are
			// then overwritten for each proxy.
			item.clear();

			for(SystemConfigDevice.SystemConfigProxy proxy : device.proxies) {
				item.put("reg_proxy", 			proxy.proxy);
				item.put("reg_domain", 			proxy.domain);
				item.put("reg_user_name", 		proxy.userName);
				item.put("reg_default_proxy", 	proxy.defaultProxy);
				item.put("reg_outbound_proxy", 	proxy.outboundProxy);
				item.put("reg_stun_server", 	proxy.stunServer);
				item.put("reg_passwd", 			proxy.passwd);
				item.put("reg_contact_id", 		device.index);
				item.put("reg_display_name", 	proxy.displayName);
				// This insert is not caught, so an SQLException leaves saveToDB part way through.
				Static.dataBase.insertOrThrow("reg", null, item);
			}

		}
		

		ipdoorActuatorsConfig.saveToDB();
		
		// Runs after the upserts, so only rows whose _id is missing from the current list are
		// removed.
		Static.dataBase.delete("contact", "_id NOT IN (" + where + ")", null);

		// A fresh IpdoorPreferences is loaded for the group before the two integers are written.
		IpdoorPreferences prefs = new IpdoorPreferences();
		prefs.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
		
		prefs.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, SYSTEM_CONFIG_VERSION, this.version);		
		prefs.setInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, SYSTEM_ID, this.systemId);
		
		// applType 1 reloads the monitor screen if one exists; applType 0 reloads the targa if one
		// is set.
		if(Static.applType == 1) {
			MonitorActivity monitor = MonitorActivity.getInstance();
			if(monitor != null)
				monitor.reloadSystemConfig();
		}

		if(Static.applType == 0 && Static.targa != null)
			Static.targa.reloadSystemConfig();
	}
	
	/**
	 * Sends the "SS" command through IpdoorServer.secure, waits for one reply line, writes the
	 * serialized object on the same socket, then waits for a second line; the contents of both
	 * lines are ignored. IOException reaches the caller, and the socket is closed in every case.
	 */
	public void send(String address) throws IOException {
		Socket socket = IpdoorServer.buildSocket(address);
		try {
		
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
		out.println(IpdoorServer.secure("SS\r"));

		in.readLine();
		
		// The println before this is flushed at once by the autoflush PrintWriter, so the command
		// precedes the object bytes on the stream.
		ObjectOutputStream oOut = new ObjectOutputStream(socket.getOutputStream());
		oOut.writeObject(this);
		oOut.flush();
		
		in.readLine();
		
		in.close();
		out.close();
		oOut.close();
		} finally {
		socket.close();
		}
	}
	
	/**
	 * Sends "GS" and deserializes the answer. Returns null on any IOException or
	 * ClassNotFoundException, or when the object received is not an IpdoorSystemConfig.
	 */
	public static IpdoorSystemConfig read(String address) {
		IpdoorSystemConfig systemConfig = null;
		
		try {
			Socket socket = IpdoorServer.buildSocket(address);
			try {
			
	        PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
			out.println(IpdoorServer.secure("GS\r"));
			
		    ObjectInputStream oIn;
		   
	    	// Every class named in the stream goes through isConfigClass before it is loaded, and
	    	// any dynamic proxy class is refused.
	    	oIn = new ObjectInputStream(socket.getInputStream()) {
	    		@Override
	    		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	    			if(!isConfigClass(desc.getName()))
	    				throw new InvalidClassException(desc.getName(), "Unexpected class in system config");
	    			return super.resolveClass(desc);
	    		}
	    		
	    		@Override
	    		protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
	    			throw new InvalidClassException("Unexpected proxy class in system config");
	    		}
	    	};
	    	Object received = oIn.readObject();
	    	if(received instanceof IpdoorSystemConfig)
	    		systemConfig = (IpdoorSystemConfig)received;
	    	oIn.close();
		   	
	    	out.close();
	    	} finally {
	    	socket.close();
	    	}
	    } catch (IOException e) {
	    		
	    } catch (ClassNotFoundException e) {
	    	
		}
		
		return systemConfig;
	}
	
	/**
	 * Accepts names under com.zentaria.ipdoor., java.lang. or java.util. Array names lose their
	 * leading "[" first: "[I" leaves one character, a primitive, and is accepted;
	 * "[[Ljava.lang.String;" is unwrapped to "java.lang.String" and accepted; any other array form
	 * is refused.
	 */
	private static boolean isConfigClass(String name) {
		String className = name;
		if(className.startsWith("[")) {
			while(className.startsWith("["))
				className = className.substring(1);
			if(className.length() == 1)
				return true;
			if(className.startsWith("L") && className.endsWith(";"))
				className = className.substring(1, className.length() - 1);
			else
				return false;
		}
		return className.startsWith("com.zentaria.ipdoor.") ||
				className.startsWith("java.lang.") ||
				className.startsWith("java.util.");
	}
	
	/**
	 * Returns the first device with that host name, or null; devices with a null host name never
	 * match.
	 */
	public SystemConfigDevice getByHostName(String hostName) {
		for(SystemConfigDevice device : devices) {
			if(device.hostName != null && device.hostName.equals(hostName))
				return device;
		}
		return null;
	}
	
	/**
	 * Removes only the first match; the break right after the removal keeps the for-each from
	 * advancing over a list it has just changed.
	 */
	public void removeByHostName(String hostName) {
		int i = 0;
		for(SystemConfigDevice device : devices) {
			if(device.hostName != null && device.hostName.equals(hostName)) {
				devices.remove(i);
				break;
			}
			i++;
		}
	}
	
	public SystemConfigDevice getById(int id) {
		for(SystemConfigDevice device : devices) {
			if(device.index == id)
				return device;
		}
		return null;
	}
	
	/**
	 * Same pattern as removeByHostName, matching on index.
	 */
	public void removeById(int id) {
		int i = 0;
		for(SystemConfigDevice device : devices) {
			if(device.index == id) {
				devices.remove(i);
				break;
			}
			i++;
		}
	}

	/**
	 * Starts from 1, so the result is at least 2: an empty list gives 2, and indices 3 and 7 give
	 * 8.
	 */
	private int nextIndex() {
		int max = 1;
		for(SystemConfigDevice dev : devices) {
			if(dev.index > max)
				max = dev.index; 
		}
		return ++max;
	}

	/**
	 * Counts only user names that are the prefix followed by digits: "Monitor1", "Monitor3" and
	 * "MonitorX" give 4, and with no match the result is 1.
	 */
	private int newIndex(int type, int subType) {
		String prefix = getDeviceDefaultUsernamePrefix(type, subType);
		int max = 0;
		for(SystemConfigDevice dev : devices) {
			if(dev.userName.startsWith(prefix)) {
				String sub = dev.userName.substring(prefix.length());
				if(sub.matches("[0-9]+")) {
					int i = Integer.parseInt(sub);
					if(i > max)
						max = i;
				}
			}
		}
		
		return ++max;		
	}
	
	/**
	 * Type 2 with a subtype other than 1, 3, 5 or 6 gets "", and any type other than 2, 3 or 5
	 * gets "Targa".
	 */
	private String getDeviceDefaultUsernamePrefix(int type, int subType) {
		String userName = "";
		if(type == 2) {
			switch(subType) {
			case 1:
			case 5:
			case 6:
				userName = "Monitor";
				break;
			case 3:
				userName = "SipPhone";
				break;
			}
		} else if(type == 3) {
			userName = "Server";
		} else if(type == 5) {
			userName = "IPCam";
		} else {
			userName = "Targa";
		}
		return userName;
	}

	/**
	 * Builds a device with a fresh index and a default user name, and selectedTarga is set to -1.
	 * newIndex runs twice before the add, so both calls give the same number, for example
	 * "Monitor2" and "Monitor 2".
	 */
	public SystemConfigDevice addDevice(Context ctx, int type, int subType, String hostName, String addr, int addressMode, 
			int wifiOn, String domainName, String commands, int port, String password, String serverUserName, 
			String camUrl, int isMaster) {
		String userName = getDeviceDefaultUsernamePrefix(type, subType);
		String myHostName = "android-" + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		String myDisplayName = "";
		// When the new device is this phone, a saved display name is used and then cleared, so it
		// applies only once.
		if(myHostName.equals(hostName)) {
			myDisplayName = IpdoorPreferences.Pref.getString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_OTHERS, 
					"my_default_display_name");
			if(!myDisplayName.equals(""))
				IpdoorPreferences.Pref.setString(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_OTHERS, 
						"my_default_display_name",
						"");
		}
		SystemConfigDevice device = new SystemConfigDevice(nextIndex(), type, subType, userName + newIndex(type, subType), hostName, 
				myDisplayName.equals("") ? userName + " " + newIndex(type, subType) : myDisplayName, addr, -1, 
				addressMode, wifiOn, domainName, commands, port, password, serverUserName, camUrl, isMaster);
		this.devices.add(device);
		
		// A new targa gets four default actuators numbered 1 to 4, and the fourth has its first
		// flag false.
		if(device.type == 1) {
			this.ipdoorActuatorsConfig.setActuator(device.index, 1, ctx.getString(R.string.door_open), true, true, -1);
			this.ipdoorActuatorsConfig.setActuator(device.index, 2, ctx.getString(R.string.auxiliary_1), true, true, -1);
			this.ipdoorActuatorsConfig.setActuator(device.index, 3, ctx.getString(R.string.auxiliary_2), true, true, -1);
			this.ipdoorActuatorsConfig.setActuator(device.index, 4, ctx.getString(R.string.relay_ip_1), false, true, -1);
		}
		
		return device;
	}
	
	/**
	 * Replaces the incoming index and user name, and keeps displayName unless it is empty. A
	 * targa's own actuators are repointed to the new index and appended under a lock on the
	 * actuator config.
	 */
	public SystemConfigDevice addDevice(SystemConfigDevice device) {
		String userName = getDeviceDefaultUsernamePrefix(device.type, device.subType);

		device.index = nextIndex();
		device.userName = userName + newIndex(device.type, device.subType);
		if(device.displayName.equals(""))
			device.displayName = userName + " " + newIndex(device.type, device.subType);
		
		devices.add(device);
		
		if(device.type == 1) {
			synchronized(ipdoorActuatorsConfig) {
				for(IpdoorActuator actuator : device.actuators) {
					actuator.contactId = device.index;
					ipdoorActuatorsConfig.items.add(actuator);
				}
			}
		}		

		return device;
	}
	
	/**
	 * Any exception, such as a missing key or a wrong type, is printed and gives null instead of a
	 * partial config.
	 */
	public static IpdoorSystemConfig fromJson(String json) {
		try {
			JsonParser parser = new JsonParser();
			JsonObject thisAsJson = parser.parse(json).getAsJsonObject();
			IpdoorSystemConfig systemConfig = new IpdoorSystemConfig();
			
			systemConfig.version = thisAsJson.get("version").getAsInt();
			systemConfig.systemId = thisAsJson.get("systemId").getAsInt();
			
			Type targaListType = new TypeToken<ArrayList<SystemConfigDevice>>(){}.getType();
			Type actuatorListType = new TypeToken<ArrayList<IpdoorActuator>>(){}.getType();
			
			JsonArray devicesJson = thisAsJson.get("devices").getAsJsonArray();
			ArrayList<IpdoorActuator> actuators = new ArrayList<IpdoorActuator>();
			
			for (JsonElement deviceJson: devicesJson) {
				JsonObject currentDevice = deviceJson.getAsJsonObject();
				
				// The JSON holds booleans, but SystemConfigDevice holds these flags as 0/1 ints,
				// so the tree is rewritten before Gson maps it.
				if(currentDevice.get("isMaster").getAsBoolean())
					currentDevice.addProperty("isMaster", 1);	
				else
					currentDevice.addProperty("isMaster", 0);	
				
				if(currentDevice.get("wifiOn").getAsBoolean())
					currentDevice.addProperty("wifiOn", 1);	
				else
					currentDevice.addProperty("wifiOn", 0);
				
				// if current device is a targa i must read ipdoor actuators
				if(currentDevice.get("type").getAsInt() == 1) {
					// Gson skips contactId, so each actuator is given its owner from the JSON
					// "index", collected into one list, and removed from the device object.
					JsonArray jsonCurrentTargaActuators = currentDevice.get("actuators").getAsJsonArray();
					List<IpdoorActuator> currentTargaActuators = gson.fromJson(jsonCurrentTargaActuators, actuatorListType);
					for(IpdoorActuator currentTargaActuator : currentTargaActuators) {
						currentTargaActuator.contactId = currentDevice.get("index").getAsInt();
						actuators.add(currentTargaActuator);
					}
					currentDevice.remove("actuators");
				}
			}
			// Gson maps the modified tree, using the @SerializedName keys, for example "address"
			// for addr and "sipAccounts" for proxies.
			systemConfig.devices = gson.fromJson(devicesJson, targaListType);
			
			IpdoorActuatorsConfig newActuatorsConfig = new IpdoorActuatorsConfig();
			newActuatorsConfig.items = actuators;
			systemConfig.ipdoorActuatorsConfig = newActuatorsConfig;
			
			return systemConfig;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Mirror of fromJson: the 0/1 flags become booleans, and each targa gains an "actuators" array
	 * from ipdoorActuatorsConfig.find(index), which replaces whatever its own actuators field
	 * produced.
	 */
	public String toJson() {
		JsonObject thisAsJson = new JsonObject();
		thisAsJson.addProperty("version", version);
		thisAsJson.addProperty("systemId", systemId);
		
		JsonArray devicesJson = gson.toJsonTree(devices).getAsJsonArray();
		
		for (int i = 0; i < devices.size(); i++) {
			SystemConfigDevice currentDevice = devices.get(i);
			
			if(currentDevice.isMaster == 1)
				devicesJson.get(i).getAsJsonObject().addProperty("isMaster", true);
			else
				devicesJson.get(i).getAsJsonObject().addProperty("isMaster", false);
			
			if(currentDevice.wifiOn == 1)
				devicesJson.get(i).getAsJsonObject().addProperty("wifiOn", true);
			else
				devicesJson.get(i).getAsJsonObject().addProperty("wifiOn", false);
			
			if(currentDevice.type == 1) {
				List<IpdoorActuator> currentTargaActuators = ipdoorActuatorsConfig.find(currentDevice.index);
				
				JsonObject jsonTarga = devicesJson.get(i).getAsJsonObject();
				jsonTarga.add("actuators", gson.toJsonTree(currentTargaActuators));
			}
		}
		
		thisAsJson.add("devices", devicesJson);
		
		return thisAsJson.toString();
	}
	
	/**
	 * contactId is dropped because in JSON an actuator's owner is the device it is nested in;
	 * fromJson and addDevice set it again from the device index.
	 */
	private static Gson createGson() {
		GsonBuilder builder = new GsonBuilder()
	    .setExclusionStrategies(new ExclusionStrategy() {
	        @Override
	        public boolean shouldSkipField(FieldAttributes f) {
	            return (f.getDeclaringClass() == IpdoorActuator.class && f.getName().equals("contactId"));
	        }
	        @Override
	        public boolean shouldSkipClass(Class<?> clazz) {
	            return false;
	        }
	    });	    
		
		return builder.create();
    }

	public static class SystemConfigDevice implements Serializable {
		private static final long serialVersionUID = 5997139392657238793L;

		/**
		 * Matches contact._id, reg.reg_contact_id and IpdoorActuator.contactId.
		 */
		public int index;
		public int type;
		public int subType;
		public String userName;
		public String hostName;
		public String displayName;
		@SerializedName("address")
		public String addr;
		public int selectedTarga;
		@SerializedName("addressMode")
		public int addrMode;
		/**
		 * Kept as 0/1 ints here and in the database, and written as booleans in JSON; only the
		 * value 1 counts as on.
		 */
		public int wifiOn;
		public String domainName;		
		@SerializedName("serverCommands")
		public String httpCommands;
		public int port;
		@SerializedName("serverPassword")
		public String password;
		public String serverUserName;		
		public String camUrl;
		public int isMaster;
		/**
		 * The constructor leaves this unset; addDevice(SystemConfigDevice) reads it for targa
		 * devices.
		 */
		public List<IpdoorActuator> actuators;
		
		
		@SerializedName("sipAccounts")
		public ArrayList<SystemConfigProxy> proxies;

		public SystemConfigDevice(int index, int type, int subType, String userName, String hostName, String displayName, String addr, int selectedTarga, 
				int addrMode, int wifiOn, String domainName, String commands, int port, String password, String serverUserName, String camUrl, 
				int isMaster) {
			// Starts empty, so addProxies and addProxy can append at once.
			this.proxies = new ArrayList<SystemConfigProxy>();
			
			this.index = index;
			this.type = type;
			this.subType = subType;
			this.userName = userName;
			this.hostName = hostName;
			this.displayName = displayName;
			this.addr = addr;
			this.selectedTarga = selectedTarga;
			this.addrMode = addrMode;
			this.wifiOn = wifiOn;
			this.domainName = domainName;
			this.httpCommands = commands;
			this.port = port;
			this.password = password;
			this.serverUserName = serverUserName;
			this.camUrl = camUrl;
			this.isMaster = isMaster;
		}

		/**
		 * Needs IpdoorConfig.getInstance() to be non-null.
		 */
		public boolean isMe() {
			return IpdoorConfig.getInstance().myHostName.equals(this.hostName);
		}
		
		/**
		 * With no domain of its own, the device uses the "domain_name" preference that saveToDB
		 * stores. Host "door1", wifiOn 0, addrMode 0 and domain "lan" give "door1e.lan".
		 */
		public String getAddress() {
			// wired devices are reached through the host name with an "e" suffix
			String address = hostName;
			if(this.wifiOn != 1)
				address = this.hostName + "e";
			
			String domainName = this.domainName;
			if(domainName == null || domainName.length() == 0) {
				IpdoorPreferences prefs = new IpdoorPreferences();
				prefs.getFromDB(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
				domainName = prefs.getString("domain_name");
			}
			
			// A type 2 subtype 3 device uses addr, with the domain appended unless addr is a
			// dotted quad; any other device uses addr as is when addrMode is 1, otherwise the
			// host-based name plus the domain.
			address = this.type == 2 && this.subType == 3 ?
					(this.addr.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+") ?
							this.addr : this.addr + "." + domainName) :
						(this.addrMode == 1 ?
								this.addr : address + "." + domainName);
							
			return address;
		}

		public boolean isIpdoorDevice() {
			return this.type == 2 && this.subType == 1 || 
					this.type == 1;
		}
		
		/**
		 * Reads hostName directly, so the host name must not be null.
		 */
		public boolean isForeignIpdoorDevice() {
			return this.hostName.startsWith("ForeignIpdoor");
		}

		public boolean isHttpServerDevice() {
			return this.type == 3 && this.subType == 4;
		}

		/**
		 * Appends without clearing, so a second call duplicates the proxies; the int flag columns
		 * are turned into booleans, where any non-zero value is true.
		 */
		public void addProxies() {
			Cursor cursor = Static.dataBase.query("reg", 
					new String [] {"reg_proxy", "reg_domain", "reg_user_name", "reg_default_proxy", 
					"reg_outbound_proxy", "reg_stun_server", "reg_passwd", "reg_display_name"},  
					"reg_contact_id = " + this.index, 
					null, 
					null, 
					null, 
					null);

			if(cursor.moveToFirst()) {
				do {
					this.proxies.add(new SystemConfigProxy(
							cursor.getString(cursor.getColumnIndex("reg_proxy")), 
							cursor.getString(cursor.getColumnIndex("reg_domain")), 
							cursor.getString(cursor.getColumnIndex("reg_user_name")), 
							cursor.getInt(cursor.getColumnIndex("reg_default_proxy")) != 0, 
							cursor.getInt(cursor.getColumnIndex("reg_outbound_proxy")) != 0, 
							cursor.getString(cursor.getColumnIndex("reg_stun_server")), 
							cursor.getString(cursor.getColumnIndex("reg_passwd")), 
							 cursor.getString(cursor.getColumnIndex("reg_display_name"))));
					
				}
				while(cursor.moveToNext());
			}
			cursor.close();
		}
		
		public void addProxy(SystemConfigProxy proxy) {
			this.proxies.add(proxy);
		}

		public void removeProxies() {
			this.proxies.clear();
		}

		/**
		 * A non-static inner class, so each proxy keeps a reference to its device, and Java
		 * serialization writes that device too.
		 */
		public class SystemConfigProxy implements Serializable {
			private static final long serialVersionUID = -7853234755755296769L;
			
			public String proxy;
			public String domain;
			public String userName;
			@SerializedName("defaultAccount")
			public boolean defaultProxy;
			public boolean outboundProxy;
			public String stunServer;
			/**
			 * In JSON this is "password", while the device's own password is "serverPassword".
			 */
			@SerializedName("password")
			public String passwd;
			public String displayName;
			
			public SystemConfigProxy(String proxy, String domain, String userName, boolean defaultProxy, boolean outboundProxy, 
					String stunServer, String passwd, String displayName) {
				this.proxy = proxy;
				this.domain = domain;
				this.userName = userName;
				this.defaultProxy = defaultProxy;
				this.outboundProxy = outboundProxy;
				this.stunServer = stunServer;
				this.passwd = passwd;
				this.displayName = displayName;
			}
		}				
	}
}
