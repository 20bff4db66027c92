/*
 * Loads rows of the "ring" table into an in-memory list of id, name and file entries. Entries are
 * looked up by id, either in a loaded list or through a one-row query by id.
 */
package com.zentaria.ipdoor.ui;

import android.database.Cursor;

import java.util.ArrayList;

public class IpdoorRings {
	
	public ArrayList<IpdoorRing> rings = new ArrayList<IpdoorRing>();
	
	/**
	 * The where argument is passed to the query as a raw SQL selection, and null loads every row.
	 * The list is cleared first, so repeated calls replace the entries rather than append to them.
	 */
	public void readFromDB(String where)
	{
		rings.clear();
        Cursor c = Static.dataBase.query("ring", 
                new String[]{"_id", "ring_name", "ring_file"} ,	
        		where, null, null, null, null);    
        if (c.moveToFirst()) 
        {
            do 
            {
            	IpdoorRing ring = new IpdoorRing(c.getInt(0), c.getString(1), c.getString(2));
            	rings.add(ring);
            }
            while (c.moveToNext());
        }
        c.close();
	}
	
	public IpdoorRing getById(int id)
	{
		for (IpdoorRing ring : rings)
			if (ring.id == id) 
				return ring;
		return null;
	}

	/**
	 * Returns the index of the first entry with that id in the current list, or -1 if none
	 * matches. For example, ids 3, 7, 9 give 1 for id 7.
	 */
	public int getPositionbyId(int id)
	{
		int position = 0;
		for (IpdoorRing ring : rings)
		{
			if (ring.id == id) 
				return position;
			position++;
		}
		return -1;
	}
	
	/**
	 * Returns null when no row has the id.
	 */
	public static IpdoorRing getRingById(int id)
	{
		IpdoorRings rings = new IpdoorRings();
		rings.readFromDB("_id = " + id);
		return rings.getById(id);
	}
	
	// single ring
	public static class IpdoorRing
	{
		public IpdoorRing(int id_, String name_, String file_) 
		{
			id = id_;
			name = name_;
			file = file_;
		}
		public int id;
		public String name;
		public String file;
	}

}
