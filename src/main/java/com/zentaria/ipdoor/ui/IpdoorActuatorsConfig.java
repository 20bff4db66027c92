/*
 * Holds a list of actuators, each identified by a contact id and an index, and loads it from or
 * saves it to the "actuator" table through Static.dataBase. getFromDB replaces the list with rows
 * from the table, either for one device or for all of them. setActuator inserts a new entry or
 * updates an existing one, and saveToDB empties the table and writes back every item. Most methods
 * are synchronized on the instance, so lookups and edits on items do not interleave with a reload
 * or a save. The class and its nested entry are Serializable, so a whole configuration can travel
 * as one object.
 */
package com.zentaria.ipdoor.ui;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IpdoorActuatorsConfig implements Serializable {
	private static final long serialVersionUID = 5115645938896734973L;
	
	/**
	 * One actuator row. contactId and index together identify it in the list, and relayId is
	 * stored in the actuator_http_id column.
	 */
	public static class IpdoorActuator implements Serializable {
		private static final long serialVersionUID = 3798611706976025715L;

		public IpdoorActuator(int id, int index, String name, boolean enabled, boolean enabled_from_remote, int http_id) {
			contactId = id;
			this.index = index;
			this.name = name;
			this.enabled = enabled;
			this.enabledFromRemote = enabled_from_remote;
			this.relayId  = http_id;
		}

		public boolean isEqual(IpdoorActuator other) {
			// Compares field by field. equals is called on this entry's name, so that name must be
			// non-null.
			return index == other.index && contactId == other.contactId && enabled == other.enabled
					&& enabledFromRemote == other.enabledFromRemote && name.equals(other.name) && relayId == other.relayId;	
		}
		
		public int contactId;
		public int index;
		public String name;
		public boolean enabled;
		public boolean enabledFromRemote;
		public int relayId;
	}
	
	public ArrayList<IpdoorActuator> items = new ArrayList<IpdoorActuator>();

	/**
	 * The comparison depends on order: the same entries in a different order compare unequal. A
	 * null other, a null other.items or a size mismatch returns false. i tracks the position in
	 * other.items that matches the current entry.
	 */
	public synchronized boolean isEqual(IpdoorActuatorsConfig other) {
		if (other != null && other.items != null && other.items.size() == items.size()) {
			int i = 0;
			for(IpdoorActuator i1 : items) 
				if (!i1.isEqual(other.items.get(i)))
					return false;
				else
					i++;
			
			return true;
		} else
			return false;
				
	}
	
	/**
	 * Returns the first entry that matches both keys, or null if none does.
	 */
	public synchronized IpdoorActuator find(int contactId, int index) {
		for (IpdoorActuator item : items)
			if (item.contactId == contactId && item.index == index)
				return item;
		return null;
	}
	
	public synchronized List<IpdoorActuator> find(int contactId) {
		List<IpdoorActuator> result = new ArrayList<IpdoorActuator>();
		
		for (IpdoorActuator item : items)
			if (item.contactId == contactId)
				result.add(item);
		return result;
	}

	/**
	 * Works as an upsert. An existing entry keeps its relayId, which is set only when a new entry
	 * is created.
	 */
	public synchronized void setActuator(int contactId, int index, String name, boolean enabled, boolean enabledFromRemote, int relay_id) {
		IpdoorActuator actuator = find(contactId, index);
		if (actuator == null) {
			actuator = new IpdoorActuator(contactId, index, name, enabled, enabledFromRemote, relay_id);
			items.add(actuator);
		} else {
			actuator.name = name;
			actuator.enabled = enabled;
			actuator.enabledFromRemote = enabledFromRemote;
		}
	}
	
	/**
	 * Matches on index alone and ignores contactId, so when several contacts share an index it
	 * returns the first one in list order.
	 */
	public synchronized IpdoorActuator getByIndex(int index) {
		for (IpdoorActuator item : items)
			if (item.index == index)
				return item;
		
		return null;
	}

	public synchronized int getNumEnabled() {
		int result = 0;
		
		for (IpdoorActuator item : items)
			if (item.enabled)
				result++;
		
		return result;
	}

	public synchronized int getNumEnabledFromRemote() {
		int result = 0;
		
		for (IpdoorActuator item : items)
			if (item.enabledFromRemote)
				result++;
		
		return result;
	}

	public synchronized void getFromDB(IpdoorDevice device) {
		// Clearing first means an empty result leaves an empty list rather than the old entries.
		items.clear();
		
		// A null device gives a null selection, which loads the rows of every contact.
		Cursor cursor = Static.dataBase.query("actuator", new String[] { "actuator_index", "actuator_name", "actuator_enabled", "actuator_enabled_from_remote", "actuator_contact", "actuator_http_id" }, 
				device != null ? "actuator_contact = " + device.id : null, null, null, null, null);
		if (cursor.moveToFirst())
			do {
				int index = cursor.getInt(cursor.getColumnIndex("actuator_index"));
				String name = cursor.getString(cursor.getColumnIndex("actuator_name"));
				int enabled = cursor.getInt(cursor.getColumnIndex("actuator_enabled"));
				int enabledFromRemote = cursor.getInt(cursor.getColumnIndex("actuator_enabled_from_remote"));
				int contactId = cursor.getInt(cursor.getColumnIndex("actuator_contact"));
				int relayId = cursor.getInt(cursor.getColumnIndex("actuator_http_id"));
				// Stored integers become booleans, and any nonzero value counts as true.
				IpdoorActuator i = new IpdoorActuator(contactId, index, name, enabled != 0, enabledFromRemote != 0, relayId);
				items.add(i);
			} while (cursor.moveToNext());
		
		cursor.close();
	}
	
	public synchronized void saveToDB() {
		IpdoorActuator i;
		
		// Replaces the whole table, so afterwards it holds exactly the current items.
		Static.dataBase.delete("actuator", null, null);
		
		ContentValues values = new ContentValues();
		for (Iterator<IpdoorActuator> it = items.iterator(); it.hasNext(); ) {
			i = it.next();
			
			values.put("actuator_contact", i.contactId);
			values.put("actuator_index", i.index);
			values.put("actuator_name", i.name);
			values.put("actuator_enabled", i.enabled ? 1 : 0);
			values.put("actuator_enabled_from_remote", i.enabledFromRemote ? 1 : 0);
			values.put("actuator_http_id", i.relayId);

			Static.dataBase.insertOrThrow("actuator", null, values);

			// Resets the shared ContentValues before the next item's values are put.
			values.clear();
		}
		
	}
}
