/*
 * Describes bells, each a list of contacts with time bands and delays plus a display name, read
 * from the "bell" and "bell_contact" tables and written back to them. getFromDB builds each bell
 * from its row, loads its contacts, then fills in a default name if none is stored. send and read
 * move a whole configuration to or from another unit over a socket built by IpdoorServer: a
 * command line goes first, then the Java-serialized object. read deserializes through a stream
 * that resolves only classes from this app's package, ArrayList and top-level java.lang classes.
 */
package com.zentaria.ipdoor.ui;

import android.content.ContentValues;
import android.database.Cursor;

import com.zentaria.ipdoor.services.IpdoorServer;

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
import java.util.List;

public class IpdoorBellsConfig implements Serializable {
	private static final long serialVersionUID = 2279436382515764276L;

	public static class IpdoorBellConfig implements Serializable {
		private static final long serialVersionUID = -1660204111332855586L;

		public IpdoorBellConfig(int id, String displayName) {
			this.id = id;
			this.displayName = displayName;
		}
		
		// Builds a default name from the bell's contacts; negative ids refer to actuators
		public void initializeDisplayName() {
			// Runs only when the name is null or empty and the bell has at least one contact. Each
			// call reloads all devices and this unit's actuators from the database.
			if ((displayName == null || displayName.length() == 0) && contacts.size() > 0) {
				IpdoorDevices devices = new IpdoorDevices();
				devices.getFromDB(null);
				
				IpdoorActuatorsConfig actuators = new IpdoorActuatorsConfig();
				actuators.getFromDB(IpdoorDevices.getMySelf());
				
				if (displayName == null)
					displayName = "";
				
				// For example, contacts 3 and -2 give device 3's display name, then the name of
				// actuator index 2, each followed by a space.
				for (ContactWithTimeBands k : contacts)
					if (k.id >= 0)
						displayName += devices.getById(k.id).displayName + " ";
					else
						displayName += actuators.getByIndex(-k.id).name + " ";
		}
			
			// A bell with no contacts always ends up with an empty name, even if a name was
			// stored.
			if (contacts.size() == 0)
				displayName = "";		
		}
		
		/**
		 * Appends without clearing, so a second call duplicates the contacts.
		 */
		public void addContacts() {
			Cursor cursor = Static.dataBase.query("bell_contact", new String[] { "bell_contact_bell", "bell_contact_contact", "bell_contact_time_bands", "bell_contact_delay" }, "bell_contact_bell = " + id, null, null, null, null);
			if (cursor.moveToFirst())
				do {
					addContact(new ContactWithTimeBands(
							cursor.getInt(cursor.getColumnIndex("bell_contact_contact")), cursor.getString(cursor.getColumnIndex("bell_contact_time_bands")),
							cursor.getInt(cursor.getColumnIndex("bell_contact_delay"))));
				} while (cursor.moveToNext());
			
			cursor.close();		
		}
		
		public void addContact(ContactWithTimeBands i) {
			contacts.add(i);
		}
		
		public int id;
		public List<ContactWithTimeBands> contacts = new ArrayList<ContactWithTimeBands>();
		public List<KeyWithTimeBands> keys = new ArrayList<KeyWithTimeBands>();
		public String displayName;
	}
	
	public List<IpdoorBellConfig> bells = new ArrayList<IpdoorBellConfig>();
	
	public String getDisplayName(int id) {
		for (IpdoorBellConfig bell : bells)
			if (bell.id == id)
				return bell.displayName;
		
		return "";
	}
	
	/**
	 * True when no bell has any contact, which includes having no bells at all.
	 */
	public boolean isEmpty() {
		int i = 0;
		
		for (IpdoorBellConfig j : bells)
			i += j.contacts.size();
		
		return i == 0;
	}

	public void getFromDB() {
	    bells.clear();
	    
	    Cursor cursor = Static.dataBase.query("bell", new String[] { "_id", "bell_display_name" }, null, null, null, null, null);
	    if (cursor.moveToFirst())
	      do {
	        // Column 0 is _id, the first column in the projection.
	        IpdoorBellConfig i = new IpdoorBellConfig(cursor.getInt(0), cursor.getString(cursor.getColumnIndex("bell_display_name")));
	        
	        i.addContacts();
	        // Contacts must be loaded before this call, because the default name is built from
	        // them.
	        i.initializeDisplayName();

	        bells.add(i);
	      } while (cursor.moveToNext());
	    
	    cursor.close();
	  }

	/**
	 * Bell rows are updated, not inserted, so each id must already exist in the bell table. Each
	 * bell's contacts are replaced by a delete followed by inserts.
	 */
	public void saveToDB() {
		ContentValues values = new ContentValues();
		
		for (IpdoorBellConfig b : bells) {
			values.clear();
			
			values.put("bell_display_name", b.displayName);
			Static.dataBase.update("bell", values, "_id = " + b.id, null);
			
			Static.dataBase.delete("bell_contact", "bell_contact_bell = " + b.id, null);
			for (ContactWithTimeBands c : b.contacts) {
				values.clear();
				
				values.put("bell_contact_bell", b.id);
				values.put("bell_contact_contact", c.id);
				values.put("bell_contact_time_bands", c.timeBands);
				values.put("bell_contact_delay", c.delay);
				
				Static.dataBase.insert("bell_contact", null, values);
			}
		}
	}

	public void send(String ipAddress) throws IOException {
		Socket s = IpdoorServer.buildSocket(ipAddress);
		
		try {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(s.getOutputStream())), true);
		
        // Sends the command line, then waits for one reply line before streaming the object.
        out.println(IpdoorServer.secure("SB\r"));
        in.readLine();
        
        // Writes to the same socket output as the text writer. The println above flushed through
        // autoflush, so the text reaches the stream before the object bytes.
        ObjectOutputStream oOut = new ObjectOutputStream(s.getOutputStream());
        
        oOut.writeObject(this);
        oOut.flush();

        // Waits for one more reply line before closing the streams and the socket.
        in.readLine();
		
        in.close();
        out.close();
        oOut.close();
        
        } finally {
        // Closes the socket even when an exception is thrown above.
        s.close();
        }
    }
	
	static public IpdoorBellsConfig read(String ipAddress) throws IOException, ClassNotFoundException {
		Socket s = IpdoorServer.buildSocket(ipAddress);
		
		IpdoorBellsConfig result;
		try {
		PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(s.getOutputStream())), true);

		out.println(IpdoorServer.secure("GB\r"));
        
        // No reply line is read here; the object is read directly after the command is sent.
        ObjectInputStream oIn = openBellsInputStream(s.getInputStream());
        result = (IpdoorBellsConfig) oIn.readObject();
	
        oIn.close();
        out.close();
        } finally {
        s.close();
        }
		
		return result;
	}

	private static ObjectInputStream openBellsInputStream(InputStream in) throws IOException {
		final String ownName = IpdoorBellsConfig.class.getName();
		// The package prefix including its trailing dot, for example "com.zentaria.ipdoor.ui.".
		final String appPackage = ownName.substring(0, ownName.lastIndexOf('.') + 1);
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// Accepts "java.lang.String" but rejects "java.lang.reflect.Proxy", because a
				// further dot after the java.lang. prefix fails the check.
				boolean allowed = name.startsWith(appPackage)
						|| name.equals(ArrayList.class.getName())
						|| (name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0);
				if (!allowed)
					throw new InvalidClassException(name, "Unexpected class in bells configuration");
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Compares bell.id with the argument rather than using list position, and returns null when no
	 * bell matches.
	 */
	public IpdoorBellConfig getBellByIndex(int index) {
		for (IpdoorBellConfig bell : bells)
			if (bell.id == index)
				return bell;
		return null;
	}
}
