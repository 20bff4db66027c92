/*
 * Loads typed preference rows from the "preference" table of Static.dataBase into an in-memory
 * list, lets callers read and change them there and in the table, and pushes them into the
 * linphone core configuration. The usual path is getFromDB or getFromDBOR to fill the list, then
 * find, the getters and the setters on that list, then saveToDB to write it back and setConf to
 * apply it. setConf also runs side effects chosen by which preference groups the list holds. The
 * whole object can be sent to, or fetched from, a peer over a socket by Java serialization. Pref
 * gives static one-shot access that runs a fresh query on each call.
 */
package com.zentaria.ipdoor.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.services.IpdoorServer;
import com.zentaria.ipdoor.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;

import org.linphone.BandwidthManager;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.NetworkManager;
import org.linphone.core.LinphoneCore;

/**
 * Serializable because send writes the whole instance, list included, to a socket, and read or
 * resetAndRead rebuild it from the peer's stream.
 */
public class IpdoorPreferences implements Serializable
{
	/**
	 * Both ends of the socket exchange must hold the same value, or deserialization fails with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -8868164349683145079L;
		
	/**
	 * Group names are stored in the preference_group column; setConf calls contains() with several
	 * of them to decide which side effects to run.
	 */
	public static String PREFERENCE_GROUP_SOUND = "sound";
	public static String PREFERENCE_GROUP_IPDOOR = "ipdoor";
	public static String PREFERENCE_GROUP_IPDOOR_PEER = "ipdoor_peer";
	public static String PREFERENCE_GROUP_IPDOOR_MAINTENANCE = "ipdoor_maintenance";
	public static String PREFERENCE_GROUP_IPDOOR_RELIABILITY = "ipdoor_reliability";
	public static String PREFERENCE_GROUP_IPDOOR_STREAMING = "ipdoor_streaming";
	public static String PREFERENCE_GROUP_IPDOOR_OTHERS = "ipdoor_others";
	public static String PREFERENCE_GROUP_IPDOOR_NETWORK = "ipdoor_network";
	public static String PREFERENCE_GROUP_IPDOOR_BANDWIDTH = "ipdoor_bandwidth";
	
	/**
	 * Key names are matched against the preference_name column by find, the getters and the
	 * setters.
	 */
	public static final String PREFERENCE_USE_NAMES = "use_names";
	public static String PREFERENCE_MIRROR_CORRECTION = "mirror_correction";
	public static final String PREFERENCE_CPU_LOAD_CONTROL = "cpu_load_control";

	public static String PREFERENCE_THEME = "preference_theme";
	
	/**
	 * Theme identifiers, stored as integer values under PREFERENCE_THEME.
	 */
	public static final int THEME_BLUE = 1;
	public static final int THEME_RED = 2;
	public static final int THEME_GREEN = 3;
	public static final int THEME_YELLOW = 4;
	public static final int THEME_MOBILE = 5;
	public static final int THEME_NUMBER = 4;	// number of themes; this must be edited to manage new themes
		
	public static String PREFERENCE_HIDE_SYSTEM_BAR = "hide_system_bar";
	public static String PREFERENCE_PROXIMITY_RECORD = "proximity_record";
	public static String PREFERENCE_RECORD_ANSWERED_CALLS = "record_answered_calls";
	public static final String PREFERENCE_CONSECUTIVE_FAILS_FOR_REBOOT = "consecutive_fails_for_reboot";
	public static String PREFERENCE_ENABLE_BELLS_NO_PRESENCE = "enable_bells_no_presence";
	public static String PREFERENCE_ENABLE_DTMF_MESSAGES = "enable_dtmf_messages";
	public static String PREFERENCE_ENABLE_DOUBLE_REGISTRATION = "enable_double_registration";
	public static String PREFERENCE_USE_SIP_MESSAGES = "use_sip_messages";
	public static String PREFERENCE_USE_SIPS = "use_sips";
	public static String PREFERENCE_USE_SIP_TCP = "use_sip_tcp";
	public static final String PREFERENCE_VIDEO_MULTICAST_ADDRESS = "video_multicast_address";
	public static final String PREFERENCE_VIDEO_MULTICAST_PORT = "video_multicast_port";

	
	public static String PREFERENCE_AUTO_ANSWER_DELAY = "auto_answer_delay";
	public static String PREFERENCE_RING_TIMEOUT = "ring_timeout";
	public static String PREFERENCE_CALL_TIMEOUT = "call_timeout";
	public static String PREFERENCE_SCREEN_SAVER_TIMEOUT = "screen_saver_timeout";
	
	public static final String PREFERENCE_CONFIG_LOCKED = "config_locked";
	public static String PREFERENCE_PASSWORD_INSTALL = "password_install";
	public static String PREFERENCE_PASSWORD_CONFIG = "password_config";
	public static String PREFERENCE_PASSWORD_WEB = "password_web";
	public static String PREFERENCE_DHCP_RENEWAL_SEC = "dhcp_renewal_sec";
	public static String PREFERENCE_SHOW_TEMPERATURE = "show_temperature";
	public static final String ALLOW_UNKNOW_CALLS = "allow_unknow_calls";
	public static final String MY_DEFAULT_DISPLAY_NAME = "my_default_display_name";
	
	/**
	 * One table row held in memory; type decides which value field carries the value, and the
	 * other value fields keep their Java defaults.
	 */
	public static class IpdoorPreference implements Serializable
	{
		private static final long serialVersionUID = -8317007243786730682L;
		String name;
		/**
		 * These codes mirror the preference_type column; with any other code, getValAsString
		 * returns "" and setValAsString and setConf do nothing.
		 */
		int type; // 1 == String, 2 == Integer, 3 == Float
		int id;
		int integerVal;
		/**
		 * The ranges are copied from the table, but no setter in this class checks values against
		 * them.
		 */
		int integerRangeMin, integerRangeMax;
		float floatVal;
		float floatRangeMin, floatRangeMax;
		String stringVal;
		String group;
		/**
		 * Picks the field for the type: type 2 with integerVal 15 gives "15", type 3 with 0.5f
		 * gives "0.5", and type 1 returns stringVal, which may be null.
		 */
		String getValAsString()
		{
			String ret = "";
			switch(type)
			{
			case 1:
				ret = stringVal;
				break;
			case 2:
				ret = Integer.toString(integerVal); 
				break;
			case 3:
				ret = Float.toString(floatVal);
				break;
			}
			return ret;
		}
		/**
		 * For types 2 and 3, text that is not a number such as "abc" throws before assignment, so
		 * the old value stays in place.
		 */
		void setValAsString(String val) throws NumberFormatException
		{
			switch(type)
			{
			case 1:
				stringVal = val;
				break;
			case 2:
				integerVal = Integer.parseInt(val);
				break;
			case 3:
				floatVal = Float.parseFloat(val);
				break;
			}
		}
		/**
		 * Text form: sets type 1 and leaves the numeric values and ranges at 0.
		 */
		IpdoorPreference(int id_, String group_, String name_, String val)
		{
			name = name_;
			stringVal = val;
			id = id_;
			group = group_;
			type = 1;
		}
		/**
		 * Float form: sets type 3 and keeps the given range.
		 */
		IpdoorPreference(int id_,  String group_, String name_, float val, float rangeMin, float rangeMax)
		{
			name = name_;
			floatVal = val;
			id = id_;
			group = group_;
			floatRangeMin = rangeMin;
			floatRangeMax = rangeMax;
			type = 3;
		}
		/**
		 * Integer form: sets type 2; booleans also use this form, since getBoolean and setBoolean
		 * work on integerVal.
		 */
		IpdoorPreference(int id_, String group_, String name_, int val, int rangeMin, int rangeMax)
		{
			name = name_;
			integerVal = val;
			id = id_;
			group = group_;
			integerRangeMin = rangeMin;
			integerRangeMax = rangeMax;
			type = 2;
		}
		
		/**
		 * None of the getters check type, so getInt on a text preference returns the default 0.
		 */
		public int getInt()
		{
			return integerVal;
		}
		public float getFloat()
		{
			return floatVal;
		}
		public String getString()
		{
			return stringVal;
		}
		/**
		 * Any nonzero value counts as true, so a stored 2 also reads as true.
		 */
		public boolean getBoolean()
		{
			return (integerVal != 0);
		}
		public void setInt(int val)
		{
			integerVal = val;
		}
		public void setFloat(float val)
		{
			floatVal = val;
		}
		public void setString(String val)
		{
			stringVal = val;
		}
		public void setBoolean(boolean val)
		{
			integerVal = Utils.booleanToInt(val);
		}
		
		/**
		 * Writes the value into the linphone config under section group and key name. It does
		 * nothing while there is no core, and skips a null string so no null is stored.
		 */
		public void setConf()
		{
			LinphoneCore lc = LinphoneManager.getLc();
			
			if(lc == null) return;
			
			switch(type)
			{
			case 1:
				if(stringVal != null)
					lc.configSetString(group, name, stringVal);
				break;
			case 2:
				lc.configSetInt(group, name, integerVal);
				break;
			case 3:
				lc.configSetFloat(group, name, floatVal);
				break;
			}
		}
	}
		
	/**
	 * Public and filled by getFromDB or getFromDBOR in cursor order; both clear it first. find
	 * returns the first match, so when a name exists in several groups the earliest row wins.
	 */
	public ArrayList<IpdoorPreference> preferences = new ArrayList<IpdoorPreference>();
	
	/**
	 * Wraps a socket stream so that only this class, IpdoorPreference, ArrayList and String can be
	 * resolved. Any other class name raises InvalidClassException before super.resolveClass loads
	 * it, and every proxy class is refused.
	 */
	private static ObjectInputStream openPreferencesStream(InputStream in) throws IOException
	{
		return new ObjectInputStream(in)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				if(!name.equals(IpdoorPreferences.class.getName()) && !name.equals(IpdoorPreference.class.getName())
						&& !name.equals(ArrayList.class.getName()) && !name.equals(String.class.getName()))
					throw new InvalidClassException(name, "Unexpected class in preferences stream");
				return super.resolveClass(desc);
			}
			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
			{
				throw new InvalidClassException("Unexpected proxy class in preferences stream");
			}
		};
	}
	
	/**
	 * Protocol order: send the "SP" command line, wait for one reply line, write the serialized
	 * object, then wait for a second line before closing. The contents of both replies are
	 * discarded.
	 */
	public void send(String tag) throws IOException
	{
		Socket socket = IpdoorServer.buildSocket(tag);				
		try
		{
		BufferedReader in_socket = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		PrintWriter out_socket = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
		// The PrintWriter flushes on println, so the command bytes reach the socket before the
		// object stream writes to the same output.
		out_socket.println(IpdoorServer.secure("SP" + "\r"));
		
		// Blocks until the peer sends a line or closes; the object is written only after this
		// returns.
		in_socket.readLine();
		
		ObjectOutputStream oOut = new ObjectOutputStream(socket.getOutputStream());
		oOut.writeObject(this);
		oOut.flush();
		
		in_socket.readLine();
		
		in_socket.close();
		out_socket.close();
		oOut.close();
		socket.close();
		}
		finally
		{
			// Closes the socket even when a read, write or serialization step throws.
			socket.close();
		}
	}
	/**
	 * Sends "GP" and expects the peer to answer straight away with a serialized IpdoorPreferences.
	 * No reply line is read first. An allowed object of another class, such as a bare ArrayList,
	 * fails the cast with ClassCastException.
	 */
	public static IpdoorPreferences read(String tag) throws IOException, ClassNotFoundException
	{
		Socket socket = IpdoorServer.buildSocket(tag);
		try
		{
		PrintWriter out_socket = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
		out_socket.println(IpdoorServer.secure("GP" + "\r"));

		ObjectInputStream oIn = openPreferencesStream(socket.getInputStream());
		IpdoorPreferences prefs = (IpdoorPreferences) oIn.readObject();
		
		oIn.close();
		out_socket.close();
		socket.close();
		
		return prefs;
		}
		finally
		{
			socket.close();
		}
	}
	/**
	 * Same exchange as read, but sends the "GW" command; the peer's answer is handled in the same
	 * way.
	 */
	public static IpdoorPreferences resetAndRead(String tag) throws IOException, ClassNotFoundException
	{
		Socket socket = IpdoorServer.buildSocket(tag);
		try
		{
		PrintWriter out_socket = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
		out_socket.println(IpdoorServer.secure("GW" + "\r"));

		ObjectInputStream oIn = openPreferencesStream(socket.getInputStream());
		IpdoorPreferences prefs = (IpdoorPreferences) oIn.readObject();
		
		oIn.close();
		out_socket.close();
		socket.close();
		
		return prefs;
		}
		finally
		{
			socket.close();
		}
	}
	public void getFromDB()
	{
		getFromDB(null, null, false);
	}
	
	public void getFromDB(String groupSearch)
	{
		getFromDB(groupSearch, null, false);
	}
	
	/**
	 * Loads every row whose preference_modifiable column is 1, whatever its group.
	 */
	public void getModifiableFromDB()
	{
		getFromDB(null, null, true);
	}
	
	// check if the list contains preferences from a certain group
	
	boolean contains(String group)
	{
		boolean ret = false;
		for(IpdoorPreference pref : preferences)
		{
			if(pref.group.equals(group))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * First pushes every loaded preference into linphone, then runs group-specific actions only
	 * for groups that have at least one entry in the list. A list loaded for a single group
	 * therefore triggers only that group's side effects.
	 */
	public void setConf()
	{
		// set configuration parameters in linphone core		
		for(IpdoorPreference pref : preferences)
			pref.setConf();
		
		// a lot of protocol stuff
		
		if(contains(PREFERENCE_GROUP_IPDOOR_NETWORK))
		{
			// Reloads IpdoorConfig from the database before the signalling transport and domain
			// name are set up again.
			if(IpdoorConfig.getInstance() != null) IpdoorConfig.getInstance().initFromDB();
			IpdoorPreference pref;
			pref = find(PREFERENCE_ENABLE_DOUBLE_REGISTRATION);
			// A missing preference or a value of 0 disables double registration; any other value
			// enables it.
			LinphoneManager.getLc().enableDoubleReg((pref == null ? false : (pref.getInt() == 0 ? false : true)));
			NetworkManager.setSignallingTransportProtocol(LinphoneService.getInstance());
			IpdoorConfig ic = IpdoorConfig.getInstance();
			pref = find("domain_name");
			// Uses the domain name from the list when it is present, and otherwise reads it from
			// the database through Pref.
			if(ic != null) ic.domainName = (pref == null ? Pref.getString(PREFERENCE_GROUP_IPDOOR, "domain_name") : pref.getString());
			BandwidthManager.reset();
		}
		if(contains(PREFERENCE_GROUP_SOUND))
		{
			// The find results are used without a null check, so ringer_volume, playback_volume,
			// voice_volume and amixer_capture must be in the list whenever it holds a sound
			// preference.
			if(Static.isIpdoorMobileMonitor() == false)
			{
				IpdoorVolume.setVolumePerc(2, find("ringer_volume").getInt());
				IpdoorVolume.setVolumePerc(0, find("playback_volume").getInt());
				IpdoorVolume.setVolumePerc(3, find("voice_volume").getInt());
				IpdoorVolume.setVolumePerc(1, find("voice_volume").getInt());
			}
			
			if(Static.isIpdoorMobileMonitor() == false)
			{
				int capture = find("amixer_capture").getInt();
				
				if(Static.isA33())
				{
					// Integer division: a stored capture of 30 becomes 7, and that value is
					// written to both microphone gain controls.
					capture /= 4;
					ArrayList<String> alsa = new ArrayList<String>();
					alsa.add("alsa_amixer sset 'MIC1 boost AMP gain control' " + capture);
					alsa.add("alsa_amixer sset 'MIC2 boost AMP gain control' " + capture);
					IpdoorConfig.execSystemProc(alsa);
				}
				else
				{
					ArrayList<String> alsa = new ArrayList<String>();
					// On other hardware the stored value goes unchanged to the single Capture
					// mixer control.
					alsa.add("alsa_amixer sset Capture " + capture);
					IpdoorConfig.execSystemProc(alsa);
				}
			}
			
			// Runs after the volume and mixer changes so linphone picks up the new sound settings.
			LinphoneManager.getLc().soundConfigRefresh();
		}
		
		// Maintenance settings are applied only when Static.isIpdoorFixedDevice() is true.
		if(contains(PREFERENCE_GROUP_IPDOOR_MAINTENANCE) && Static.isIpdoorFixedDevice())
		{
			 IpdoorMaintenance.setAdbMode();
			 IpdoorMaintenance.setRestartOnException();
			 IpdoorMaintenance.enableWatchDog();
		}
		
		// inform the hardware manager to re-apply memorized preferences to master devices
		
		if(Static.applType == 0 && contains(PREFERENCE_GROUP_IPDOOR_PEER))
		{
			if(HardwareManager.getInstance() != null)
				HardwareManager.getInstance().notifyAfterPreferencesChanged();
		}
	}
	
	/**
	 * Updates each row matched by group and name with all three value columns, whatever the type.
	 * It never inserts, so an entry with no matching row changes nothing.
	 */
	public void saveToDB()
	{
		ContentValues values = new ContentValues();
		
		for(IpdoorPreference pref : preferences)
		{
			values.put("preference_integer",	pref.integerVal);
			values.put("preference_float",		pref.floatVal);
			values.put("preference_string",		pref.stringVal);
			Static.dataBase.update(	"preference", values, "preference_group = ? AND preference_name = ?", new String[] {String.valueOf(pref.group), String.valueOf(pref.name)});
			values.clear();
		}
	}
	
	/**
	 * Builds the WHERE clause from the filters that are set. For example, group "sound", no name
	 * and onlyModifiable true gives "preference_group = ? AND preference_modifiable = 1" with args
	 * ["sound"]. With no filters the selection is empty and every row is returned.
	 */
	public void getFromDB(String groupSearch, String nameSearch, boolean onlyModifiable)
	{
		// Clearing first makes the list hold only this query's rows.
		preferences.clear();
		
		ArrayList<String> args = new ArrayList<String>();
		if(groupSearch != null) args.add(groupSearch);
		if(nameSearch != null) args.add(nameSearch);
		
		Cursor cursor = Static.dataBase.query(	"preference", 
												new String[] {"_id", "preference_name", "preference_type", "preference_integer", "preference_float", "preference_string", "preference_group", "preference_float_range_min", "preference_float_range_max", "preference_integer_range_min", "preference_integer_range_max"}, 
												(groupSearch != null ? "preference_group = ?" : "") + (nameSearch != null ? " AND preference_name = ?" : "") + (onlyModifiable ? (((groupSearch == null && nameSearch == null) ? "" : " AND ") + "preference_modifiable" + " = 1") : ""),
												args.isEmpty() ? null : args.toArray(new String[0]),
												null,              
												null,
												null);
		// moveToFirst is false on an empty result, so the list stays empty.
		if (cursor.moveToFirst())
		{
		    do
		    {
		    	// Rows with a type other than 1, 2 or 3 are skipped.
		    	switch(cursor.getInt(cursor.getColumnIndex("preference_type")))
		    	{
		    	case 1:
		        	preferences.add(new IpdoorPreference(	cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("preference_group")), cursor.getString(cursor.getColumnIndex("preference_name")),
		        											cursor.getString(cursor.getColumnIndex("preference_string"))));
		    		break;
		    	case 2:
		    		preferences.add(new IpdoorPreference(	cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("preference_group")), cursor.getString(cursor.getColumnIndex("preference_name")),
															cursor.getInt(cursor.getColumnIndex("preference_integer")), cursor.getInt(cursor.getColumnIndex("preference_integer_range_min")), cursor.getInt(cursor.getColumnIndex("preference_integer_range_max"))));
		    		break;
		    	case 3:
		    		preferences.add(new IpdoorPreference(	cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("preference_group")), cursor.getString(cursor.getColumnIndex("preference_name")),
		    												cursor.getFloat(cursor.getColumnIndex("preference_float")), cursor.getFloat(cursor.getColumnIndex("preference_float_range_min")), cursor.getFloat(cursor.getColumnIndex("preference_float_range_max"))));
		    		break;
		    	}
		    } while (cursor.moveToNext());
		}
		cursor.close();
	}
	
	/**
	 * OR variant of getFromDB. Group "ipdoor", name "ringer_volume" and onlyModifiable true give
	 * "(preference_group = ? OR preference_name = ?) AND preference_modifiable = 1". The
	 * parentheses make the modifiable test apply to both alternatives.
	 */
	public void getFromDBOR(String groupSearch, String nameSearch, boolean onlyModifiable)
	{
		preferences.clear();
		
		ArrayList<String> args = new ArrayList<String>();
		if(groupSearch != null) args.add(groupSearch);
		if(nameSearch != null) args.add(nameSearch);
		
		Cursor cursor = Static.dataBase.query(	"preference", 
												new String[] {"_id", "preference_name", "preference_type", "preference_integer", "preference_float", "preference_string", "preference_group", "preference_float_range_min", "preference_float_range_max", "preference_integer_range_min", "preference_integer_range_max"}, 
												((groupSearch != null && nameSearch != null) ? "(" : "") + (groupSearch != null ? "preference_group = ?" : "") + (nameSearch != null ? " OR preference_name = ?" : "") + ((groupSearch != null && nameSearch != null) ? ")" : "") + (onlyModifiable ? (((groupSearch == null && nameSearch == null) ? "" : " AND ") + "preference_modifiable" + " = 1") : ""),
												args.isEmpty() ? null : args.toArray(new String[0]),
												null,              
												null,
												null);
		if (cursor.moveToFirst())
		{
		    do
		    {
		    	switch(cursor.getInt(cursor.getColumnIndex("preference_type")))
		    	{
		    	case 1:
		        	preferences.add(new IpdoorPreference(	cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("preference_group")), cursor.getString(cursor.getColumnIndex("preference_name")),
		        											cursor.getString(cursor.getColumnIndex("preference_string"))));
		    		break;
		    	case 2:
		    		preferences.add(new IpdoorPreference(	cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("preference_group")), cursor.getString(cursor.getColumnIndex("preference_name")),
															cursor.getInt(cursor.getColumnIndex("preference_integer")), cursor.getInt(cursor.getColumnIndex("preference_integer_range_min")), cursor.getInt(cursor.getColumnIndex("preference_integer_range_max"))));
		    		break;
		    	case 3:
		    		preferences.add(new IpdoorPreference(	cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("preference_group")), cursor.getString(cursor.getColumnIndex("preference_name")),
		    												cursor.getFloat(cursor.getColumnIndex("preference_float")), cursor.getFloat(cursor.getColumnIndex("preference_float_range_min")), cursor.getFloat(cursor.getColumnIndex("preference_float_range_max"))));
		    		break;
		    	}
		    } while (cursor.moveToNext());
		}
		cursor.close();
	}
	
	/**
	 * Returns the first entry matching both group and name, or null when none does.
	 */
	public IpdoorPreference find(String group, String name)
	{
		IpdoorPreference ret = null;
		for(IpdoorPreference pref : preferences)
		{
			if(pref.group.equals(group) && pref.name.equals(name))
			{
				ret = pref;
				break;
			}
		}
		return ret;		
	}
	
	/**
	 * Ignores the group and returns the first entry with that name in cursor order, or null.
	 */
	public IpdoorPreference find(String name)
	{
		IpdoorPreference ret = null;
		for(IpdoorPreference pref : preferences)
		{
			if(pref.name.equals(name))
			{
				ret = pref;
				break;
			}
		}
		return ret;		
	}
	/**
	 * Writes only the preference_integer column of matching table rows. It touches no in-memory
	 * list and does not call setConf, and a missing row is updated silently with no effect.
	 */
	static void setInteger_(String group, String name, int val)
	{
		ContentValues values = new ContentValues();
		values.put("preference_integer",	val);
		Static.dataBase.update(	"preference", values, "preference_group = ? AND preference_name = ?", new String[] {String.valueOf(group), String.valueOf(name)});
		values.clear();
	}
	/**
	 * Changes memory and the table only when the entry is in the list. Nothing is applied to
	 * linphone until setConf is called.
	 */
	public void setInteger(String group, String name, int val)
	{
		IpdoorPreference pref = find(group, name);
		if(pref != null)
		{
			pref.setInt(val);
			setInteger_(group, name, val);
		}
	}
	/**
	 * The group for the table update is taken from the entry found by name.
	 */
	public void setInteger(String name, int val)
	{
		IpdoorPreference pref = find(name);
		if(pref != null)
		{
			pref.setInt(val);
			setInteger_(pref.group, name, val);
		}
	}
	
	/**
	 * Writes only the preference_float column of matching rows.
	 */
	static void setFloat_(String group, String name, float val)
	{
		ContentValues values = new ContentValues();
		values.put("preference_float",	val);
		Static.dataBase.update(	"preference", values, "preference_group = ? AND preference_name = ?", new String[] {String.valueOf(group), String.valueOf(name)});
		values.clear();
	}
	public void setFloat(String group, String name, float val)
	{
		IpdoorPreference pref = find(group, name);
		if(pref != null)
		{
			pref.setFloat(val);
			setFloat_(group, name, val);
		}
	}
	public void setFloat(String name, float val)
	{
		IpdoorPreference pref = find(name);
		if(pref != null)
		{
			pref.setFloat(val);
			setFloat_(pref.group, name, val);
		}
	}
	
	/**
	 * Writes only the preference_string column of matching rows.
	 */
	static void setString_(String group, String name, String val)
	{
		ContentValues values = new ContentValues();
		values.put("preference_string",	val);
		Static.dataBase.update(	"preference", values, "preference_group = ? AND preference_name = ?", new String[] {String.valueOf(group), String.valueOf(name)});
		values.clear();
	}
	public void setString(String group, String name, String val)
	{
		IpdoorPreference pref = find(group, name);
		if(pref != null)
		{
			pref.setString(val);
			setString_(group, name, val);
		}
	}
	public void setString(String name, String val)
	{
		IpdoorPreference pref = find(name);
		if(pref != null)
		{
			pref.setString(val);
			setString_(pref.group, name, val);
		}
	}
	
	/**
	 * Booleans live in preference_integer as the value of Utils.booleanToInt.
	 */
	static void setBoolean_(String group, String name, boolean val)
	{
		ContentValues values = new ContentValues();
		values.put("preference_integer",	Utils.booleanToInt(val));
		Static.dataBase.update(	"preference", values, "preference_group = ? AND preference_name = ?", new String[] {String.valueOf(group), String.valueOf(name)});
		values.clear();
	}
	public void setBoolean(String group, String name, boolean val)
	{
		IpdoorPreference pref = find(group, name);
		if(pref != null)
		{
			pref.setBoolean(val);
			setBoolean_(group, name, val);
		}
	}
	public void setBoolean(String name, boolean val)
	{
		IpdoorPreference pref = find(name);
		if(pref != null)
		{
			pref.setBoolean(val);
			setBoolean_(pref.group, name, val);
		}
	}
	
	/**
	 * Returns 0 when the entry is absent, which looks the same as a stored 0.
	 */
	public int getInteger(String group, String name)
	{
		IpdoorPreference pref = find(group, name);
		return (pref == null ? 0 : pref.getInt());
	}
	/**
	 * Like the group form, but logs a warning with an empty tag before falling back to 0.
	 */
	public int getInteger(String name)
	{
		IpdoorPreference pref = find(name);
		int ret = 0;
		if(pref == null)
			Log.w("", "Preference " + name + " not found, assuming value " + ret);
		else
			ret = pref.getInt();
		return ret;
	}
	public float getFloat(String group, String name)
	{
		IpdoorPreference pref = find(group, name);
		return (pref == null ? (float)0.0 : pref.getFloat());
	}
	public float getFloat(String name)
	{
		IpdoorPreference pref = find(name);
		return (pref == null ? (float)0.0 : pref.getFloat());
	}
	/**
	 * Returns null both when the entry is absent and when the stored string is null.
	 */
	public String getString(String group, String name)
	{
		IpdoorPreference pref = find(group, name);
		return (pref == null ? null : pref.getString());
	}
	public String getString(String name)
	{
		IpdoorPreference pref = find(name);
		return (pref == null ? null : pref.getString());
	}
	/**
	 * An absent entry reads as false.
	 */
	public boolean getBoolean(String name)
	{
		IpdoorPreference pref = find(name);
		return (pref == null ? false : pref.getBoolean());
	}
	
	/**
	 * Static helpers that build a new instance on each call and run a query filtered by both group
	 * and name, so they read the current table instead of any list already held.
	 */
	public static class Pref
	{
		public static int getInteger(String group, String name)
		{
			IpdoorPreferences pref = new IpdoorPreferences();
			pref.getFromDB(group, name, false);
			// The fresh list holds only rows matching group and name, so the lookup by name alone
			// cannot pick a row from another group.
			return pref.getInteger(name);
		}
		
		public static float getFloat(String group, String name)
		{
			IpdoorPreferences pref = new IpdoorPreferences();
			pref.getFromDB(group, name, false);
			return pref.getFloat(name);
		}
		public static String getString(String group, String name)
		{
			IpdoorPreferences pref = new IpdoorPreferences();
			pref.getFromDB(group, name, false);
			return pref.getString(name);
		}
		public static boolean getBoolean(String group, String name)
		{
			IpdoorPreferences pref = new IpdoorPreferences();
			pref.getFromDB(group, name, false);
			return pref.getBoolean(name);
		}
		
		/**
		 * Writes the table first, then reloads the row and applies only the first loaded entry to
		 * linphone. Other IpdoorPreferences instances keep their old values until they reload.
		 */
		public static void setInteger(String group, String name, int val)
		{			
			IpdoorPreferences.setInteger_(group, name, val);				// update data base
			IpdoorPreferences pref = new IpdoorPreferences();
			pref.getFromDB(group, name, false);
			if(pref.preferences.size() > 0) pref.preferences.get(0).setConf();	// make changes effective
		}
		
		public static void setFloat(String group, String name, float val)
		{
			IpdoorPreferences.setFloat_(group, name, val);				// update data base
			IpdoorPreferences pref = new IpdoorPreferences();
			pref.getFromDB(group, name, false);
			if(pref.preferences.size() > 0) pref.preferences.get(0).setConf();	// make changes effective
		}
		public static void setString(String group, String name, String val)
		{
			IpdoorPreferences.setString_(group, name, val);				// update data base
			IpdoorPreferences pref = new IpdoorPreferences();
			pref.getFromDB(group, name, false);
			if(pref.preferences.size() > 0) pref.preferences.get(0).setConf();	// make changes effective
		}
		public static void setBoolean(String group, String name, boolean val)
		{
			IpdoorPreferences.setBoolean_(group, name, val);				// update data base
			IpdoorPreferences pref = new IpdoorPreferences();
			pref.getFromDB(group, name, false);
			if(pref.preferences.size() > 0) pref.preferences.get(0).setConf();	// make changes effective
		}
	}
}
