/*
 * Keeps the ringer volume and a list of which ring plays for each contact; contact ids -1 and -2
 * stand for the door button and the ringback button. getFromDB loads the stored rows. readFromDB
 * also appends default entries for the buttons, this monitor's targas and intercoms that have no
 * row yet. saveToDB replaces the whole table with the list, and send and read move the object to
 * and from a remote server as a serialized Java object after a text command.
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

import org.linphone.LinphoneService;

public class IpdoorRingsConfig implements Serializable {
	
	public static final int DOOR_BUTTON_DEVICE_ID = -1;
	public static final int RINGBACK_BUTTON_DEVICE_ID = -2;
	
	private static final long serialVersionUID = -8208186574788046774L;
	
	public int volumePerc;
	public ArrayList<IpdoorRingConfig> rings = new ArrayList<IpdoorRingConfig>();
	
	/**
	 * Linear search by contact id. readFromDB uses it so a contact that already has a row gets no
	 * default entry.
	 */
	public boolean haveDevice(int contactId)
	{
		for (IpdoorRingConfig ring : rings)
			if (contactId == ring.contactId)
				return true;
		return false;
	}
	
	public boolean haveDevice(IpdoorDevice device)
	{
		return haveDevice(device.id);
	}
	
	/**
	 * Returns the ring of the first matching entry, or 0 when none matches, which is the same
	 * value readFromDB gives as a default.
	 */
	public int getRingIdForDevice(int contactId)
	{
		for (IpdoorRingConfig ring : rings)
			if (ring.contactId == contactId)
				return ring.ringId;
		return 0;
	}

	public int getRingIdForDevice(IpdoorDevice device)
	{
		return getRingIdForDevice(device.id);
	}
	
	
	/**
	 * An unknown user name gives 0, as does a device with no ring entry.
	 */
	public int getRingIdForUserName(String username)
	{
		IpdoorDevice device = IpdoorDevices.getByUsername(username);
		if (device == null)
			return 0;
    	return getRingIdForDevice(device);
	}

	/**
	 * Builds the absolute path of the sound to play for a caller. When the maintenance preference
	 * allow_unknow_calls is 0 and the name matches no stored device, the method returns
	 * silence.wav in the app's files directory. Otherwise the configured ring id selects a row of
	 * the ring table, and its file name goes under the rings folder, e.g. "a.wav" gives
	 * ".../rings/a.wav".
	 */
	public static String getRingForUserName(String username)
	{
		if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE, "allow_unknow_calls") == 0)
		{
			IpdoorDevices devices = new IpdoorDevices();
			devices.getFromDB(0);
			IpdoorDevice device = devices.getByUserName(username);
			if (device == null)
				return LinphoneService.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() +"/silence.wav";
		}
		IpdoorRingsConfig ringsConfig = new IpdoorRingsConfig();
		ringsConfig.getFromDB();
    	int ringId = ringsConfig.getRingIdForUserName(username);
    	IpdoorRings rings = new IpdoorRings();
    	rings.readFromDB("_id = " + ringId);
        IpdoorRings.IpdoorRing ring = rings.getById(ringId);
        String file = LinphoneService.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/rings/" + ring.file;
        return file;
	}
	
	public void getFromDB()
	{
		// The volume comes from preferences, not from the ring_contact table; saveToDB writes it
		// back the same way.
		volumePerc = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_SOUND, "ringer_volume");
		rings.clear();		
		// Rows are ordered by contact id, so the negative button ids come before device ids.
		// Column 0 is fetched but not used.
		Cursor c = Static.dataBase.query
				(
						"ring_contact", 
		                new String[]{"_id", "ring_contact_contact", "ring_contact_ring" } ,
		        		null, null, null, null, "ring_contact_contact"
				);    
		if (c.moveToFirst()) 
		{
		    do 
		    {
		    	IpdoorRingConfig ring = new IpdoorRingConfig(
		    			c.getInt(1), 
		    			c.getInt(2)
	    			);
		    	rings.add(ring);
		    }
		    while (c.moveToNext());
		}
		c.close();
	}
	
	public void readFromDB()
	{
		getFromDB();
		// fill the default devices 
		IpdoorDevice me = IpdoorDevices.getMySelf();
		// Defaults are added only when the local device is known; otherwise the list holds just
		// the stored rows.
		if (me != null)
		{
			IpdoorDevices myTarga = new IpdoorDevices();
			myTarga.getFromDBTargaByMonitor(me.id);
			// add DOOR_BUTTON_DEVICE_ID if missing
			if (!haveDevice(DOOR_BUTTON_DEVICE_ID))
				rings.add(new IpdoorRingConfig(DOOR_BUTTON_DEVICE_ID, 0)); // default ring shall be zero
			// add targas
			for (IpdoorDevice targa : myTarga.devices)
				if (!haveDevice(targa))
					rings.add(new IpdoorRingConfig(targa.id, 0)); // default ring shall be zero
			
			// add intercom
			IpdoorDevices myIntercom = new IpdoorDevices();
			myIntercom.getFromDBMonitorByMonitor();
			for (IpdoorDevice intercom : myIntercom.devices)
				if (!haveDevice(intercom))
					rings.add(new IpdoorRingConfig(intercom.id, 0)); // default ring shall be zero
			
			// add RINGBACK_BUTTON_DEVICE_ID if missing, use different values based on the type of target device
			if (!haveDevice(RINGBACK_BUTTON_DEVICE_ID))
			{
				// The mobile-monitor check runs first, so a device for which both checks hold gets
				// 16.
				if (Static.isIpdoorMobileMonitor())
					rings.add(new IpdoorRingConfig(RINGBACK_BUTTON_DEVICE_ID, 16)); // default ringbacktone for mobile monitors
				else if (Static.isMonitorHera())
					rings.add(new IpdoorRingConfig(RINGBACK_BUTTON_DEVICE_ID, 17)); // default ringbacktone for Hera type monitors
				else
					rings.add(new IpdoorRingConfig(RINGBACK_BUTTON_DEVICE_ID, 15)); // default ringbacktone for other monitors
			}
		}
	}
	
	/**
	 * Deletes every ring_contact row, then inserts one row per entry in list order; an empty list
	 * leaves the table empty. The contacts list of each entry is not stored.
	 */
	public void saveToDB()
	{
		IpdoorPreferences.Pref.setInteger(IpdoorPreferences.PREFERENCE_GROUP_SOUND, "ringer_volume", volumePerc);
		ContentValues v = new ContentValues();
		v.clear();
		Static.dataBase.delete("ring_contact", null, null);
		for (IpdoorRingConfig ring : rings)
		{
			v.clear();
			v.put( "ring_contact_contact", ring.contactId);
			v.put( "ring_contact_ring", ring.ringId);
			Static.dataBase.insert("ring_contact", null, v);
		}
	}
	public static class IpdoorRingConfig implements Serializable {
		
		private static final long serialVersionUID = -7882431041316505202L;
		public int contactId;
		public int ringId;
		public ArrayList<Integer> contacts = new ArrayList<Integer>();
		public IpdoorRingConfig(int contactId_, int ringId_) 
		{
			contactId = contactId_;
			ringId = ringId_;
		}
	}
    /**
     * The steps run in a fixed order: send the command, wait for one reply line, write the
     * serialized object on the same socket, flush, then wait for a second line before closing. I/O
     * failures propagate to the caller.
     */
    public void send(String address) throws IOException 
    {  
		Socket socket = IpdoorServer.buildSocket(address);
		BufferedReader in = new BufferedReader (new InputStreamReader (socket.getInputStream()));
		PrintWriter out = new PrintWriter (new BufferedWriter (new OutputStreamWriter (socket.getOutputStream())),true);
		out.println(IpdoorServer.secure("SG\r")); // "SG" set ringconfig/ringges 
		// The object is written only after this line arrives.
		in.readLine(); // blocking
		ObjectOutputStream oOut = new ObjectOutputStream(socket.getOutputStream());
		oOut.writeObject(this);
		oOut.flush();
		in.readLine(); // blocking
		in.close();
		out.close();
		oOut.close();
		socket.close();
    }
    /**
     * Unlike IpdoorRegistrationStatus.read, this method throws failures to the caller; the socket
     * is closed in finally either way.
     */
    public static IpdoorRingsConfig read(String address) throws IOException, ClassNotFoundException
    {
    	IpdoorRingsConfig ipdoorRingsConfig = null;
    	Socket socket = IpdoorServer.buildSocket(address);
		try {
		PrintWriter out = new PrintWriter (new BufferedWriter (new OutputStreamWriter (socket.getOutputStream())),true);
		out.println(IpdoorServer.secure("GG\r")); // "GG" get ringconfig/ringges
		ObjectInputStream in = openObjectInput( socket.getInputStream());
		ipdoorRingsConfig = (IpdoorRingsConfig) in.readObject();
		in.close();
		out.close();
		} finally {
		socket.close();
		}
    	
    	return ipdoorRingsConfig;
    }

    /**
     * Allows the config, its entries, their ArrayList fields and the Integer elements of contacts.
     * Number must be allowed too, because deserializing an Integer also resolves its superclass
     * descriptor. Any other class raises InvalidClassException, which read throws on.
     */
    private static ObjectInputStream openObjectInput(InputStream stream) throws IOException
    {
    	return new ObjectInputStream(stream) {
    		@Override
    		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    		{
    			String name = desc.getName();
    			if (name.equals(IpdoorRingsConfig.class.getName())
    					|| name.equals(IpdoorRingConfig.class.getName())
    					|| name.equals(ArrayList.class.getName())
    					|| name.equals(Integer.class.getName())
    					|| name.equals(Number.class.getName()))
    				return super.resolveClass(desc);
    			throw new InvalidClassException(name, "unexpected class in stream");
    		}
    	};
    }
	
}
