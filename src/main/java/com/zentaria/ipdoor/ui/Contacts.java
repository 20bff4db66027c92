/*
 * Holds a list of contacts read from SQLite and tracks their call state by matching addresses. The
 * list is filled by one of two loaders: getFromDB loads every contact, and
 * getSpecifiDeviceTypeForBellFromDB loads only contacts of one device type that are linked to a
 * bell and whose time bands are active now. Every loader appends to items, so calling one twice
 * adds duplicates. After loading, lookups, referral, termination and the all-terminated checks go
 * through Contact.matchAddress or each contact's inCall and terminated flags.
 */
package com.zentaria.ipdoor.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.linphone.core.Log;

public class Contacts {
	ArrayList<Contact> items = new ArrayList<Contact>();
	/**
	 * Stays -1 until getSpecifiDeviceTypeForBellFromDB stores the bell it loaded for.
	 */
	int	bellIndex = -1;
	/**
	 * Pending address for referContact, which reads it and then clears it.
	 */
	String addressOfReferedCall = null;
	
	/**
	 * When an address is pending, finds the contact that matches it, clears the pending address
	 * and stores addr as that contact's referedAddress, so later matching uses the Refer-To
	 * address; with nothing pending it changes nothing and returns false.
	 */
	boolean referContact(String addr) {
		boolean result = false;
		if(addressOfReferedCall != null) {
			Contact contact = getByAddress(addressOfReferedCall);
			addressOfReferedCall = null;
			contact.referedAddress = addr;
			result = true;
		}
		return result;
	}
	boolean matchAddress(String addr) {
		for(Contact contact : items) {
			if(contact.matchAddress(addr))
				return true;
		}
		return false;
	}
	/**
	 * Scans in load order, so when several contacts match the substring test the earliest one
	 * wins; returns null on no match or an empty list.
	 */
	Contact getByAddress(String addr) {
		for(Contact contact : items) {
			if(contact.matchAddress(addr))
				return contact;
		}
		return null;
	}
	/**
	 * Loads all contacts with bell index and delay both -1, which marks them as not tied to a
	 * bell; _ID is read by position because it is first in the projection.
	 */
	void getFromDB() {
		
		SQLiteDatabase db = Static.dataBase;
	    Cursor cursor = db.query(DBConstants.TABLE_CONTACT, new String[] {
	    		DBConstants._ID,
	    		DBConstants.CONTACT_USER_NAME,
	    		DBConstants.CONTACT_DISPLAY_NAME,
	    		DBConstants.CONTACT_ADDR },
	    		null, null, null, null, null);
	    if(cursor.moveToFirst()) {
		    do {
		    	Contact contact = new Contact(cursor.getInt(0),
		    			cursor.getString(cursor.getColumnIndex(DBConstants.CONTACT_USER_NAME)),
		    			cursor.getString(cursor.getColumnIndex(DBConstants.CONTACT_DISPLAY_NAME)),
		    			cursor.getString(cursor.getColumnIndex(DBConstants.CONTACT_ADDR)),
		    			-1, this, -1);
		    	items.add(contact);
		    }
		    while(cursor.moveToNext());
	    }
	    cursor.close();
	}
	
	// key devices are stored with a negative contact index
	static ArrayList<Integer> getKeyDevicesForBellFromDB(int bellIndex) {
		// Reads bell_contact rows for this bell whose contact value is negative, keeps those whose
		// time bands are active now, and returns them negated; it returns an empty list when none
		// match.
		SQLiteDatabase db = Static.dataBase;
	    Cursor cursor = db.query(
	    		DBConstants.TABLE_BELL_CONTACT,
	    		new String[] { 
	    			DBConstants.BELL_CONTACT_CONTACT, DBConstants.BELL_CONTACT_TIME_BANDS },
	    		DBConstants.BELL_CONTACT_CONTACT+"< 0 AND "+DBConstants.BELL_CONTACT_BELL+"="+bellIndex,
	    		null, null, null, null);
	    ArrayList<Integer> res = new ArrayList<Integer>();
	    if(cursor.moveToFirst()) {
		    do {
		    	String timeBandsStr = cursor.getString(cursor.getColumnIndex(DBConstants.BELL_CONTACT_TIME_BANDS));
		    	IpdoorTimeBands ipdoorTimeBands = new IpdoorTimeBands();
		    	ipdoorTimeBands.fromStr(timeBandsStr);
		    	if(ipdoorTimeBands.isInTimeBands()) {
		    		// Negation turns the stored value into a positive index, e.g. a stored -4 is
		    		// returned as 4.
		    		res.add(-cursor.getInt(0));
		    	}
		    }
		    while(cursor.moveToNext());
	    }
	    cursor.close();	
	    return res;
	}
	void getMonitorsForBellFromDB(int bellIndex) {
		getSpecifiDeviceTypeForBellFromDB(bellIndex, 2);
	}
	void getHttpServersForBellFromDB(int bellIndex) {
		getSpecifiDeviceTypeForBellFromDB(bellIndex, 3);
	}
	
	/**
	 * Joins the contact and bell_contact tables through the where clause, keeps rows for this bell
	 * and device type whose time bands are active now, and gives each contact the bell index and
	 * the row's delay; bellIndex is set even when no row matches.
	 */
	void getSpecifiDeviceTypeForBellFromDB(int bellIndex, int deviceType) {
		this.bellIndex  = bellIndex;
		SQLiteDatabase db = Static.dataBase;
		String tables = DBConstants.TABLE_CONTACT+","+DBConstants.TABLE_BELL_CONTACT;
		
		Cursor cursor = db.query(tables,
	    		new String[] {
	    			DBConstants.TABLE_CONTACT+"."+DBConstants._ID,
	    			DBConstants.CONTACT_USER_NAME,
		    		DBConstants.CONTACT_DISPLAY_NAME,
		    		DBConstants.CONTACT_ADDR,
		    		DBConstants.BELL_CONTACT_TIME_BANDS,
		    		DBConstants.BELL_CONTACT_DELAY
	    		},
	    		DBConstants.BELL_CONTACT_BELL+"="+bellIndex+
	    		" AND "+DBConstants.BELL_CONTACT_CONTACT+"="+DBConstants.TABLE_CONTACT+"."+DBConstants._ID+
	    		" AND "+DBConstants.CONTACT_DEVICE_TYPE+"="+deviceType,
	    		null, null, null, null);
	    if(cursor.moveToFirst()) {
		    do {
		    	String timeBandsStr = cursor.getString(cursor.getColumnIndex(DBConstants.BELL_CONTACT_TIME_BANDS));
		    	IpdoorTimeBands ipdoorTimeBands = new IpdoorTimeBands();
		    	ipdoorTimeBands.fromStr(timeBandsStr);
		    	if(ipdoorTimeBands.isInTimeBands()) {
		    		Contact contact = new Contact(cursor.getInt(0),
		    			cursor.getString(cursor.getColumnIndex(DBConstants.CONTACT_USER_NAME)),
		    			cursor.getString(cursor.getColumnIndex(DBConstants.CONTACT_DISPLAY_NAME)),
		    			cursor.getString(cursor.getColumnIndex(DBConstants.CONTACT_ADDR)),
		    			bellIndex, this,
		    			cursor.getInt(cursor.getColumnIndex(DBConstants.BELL_CONTACT_DELAY))
		    		);
		    		items.add(contact);
		    	}
		    }
		    while(cursor.moveToNext());
	    }
	    cursor.close();		
	}

	/**
	 * Marks every matching contact, not only the first.
	 */
	void setTerminated(String addr) {
		for(Contact contact : items) {
			if(contact.matchAddress(addr)) {
				contact.setTerminated();
			}
		}
	}
	/**
	 * Ignores contacts whose inCall is false, so it returns true when nothing is in a call and on
	 * an empty list; it logs all contact states first.
	 */
	boolean allTerminated() {
		Log.w("Ipdoor", "WW call to allTerminated()");
		lll();
		for(Contact contact : items) {
			if(contact.inCall && contact.terminated == false)
				return false;
		}
		return true;
	}
	/**
	 * ff 0 is stricter and needs every contact terminated whatever its inCall; any other value
	 * uses the inCall-aware check.
	 */
	boolean allTerminated(int ff) {
		switch(ff) {
		case 0:
			Log.w("Ipdoor", "WW call to allTerminated() with a special situation");
			lll();
			for(Contact contact : items) {
				if(contact.terminated == false)
					return false;
			}
			return true;
		default:
			return allTerminated();
		}
	}
	int countInCall() {
		int nCall = 0;
		for(Contact contact : items) {
			if(contact.inCall)
				nCall++;
		}
		return nCall;
	}
	/**
	 * Logs each contact's address and flags; setTerminated also calls it after every change.
	 */
	void lll() {
		for(Contact contact : items)
			Log.w("Ipdoor", "WW contact "+contact.usedAddress+" inCall="+contact.inCall+" terminated="+contact.terminated);
	}
	public class Contact {
		String displayName;
		String userName;
		String ipAddr;
		String usedAddress = null;
		String referedAddress;//this is Refer-To address. 
		boolean inCall = false;
		boolean terminated;
		int index;//contactIndex
		int bellIndex;
		/**
		 * Taken from the bell_contact row; -1 when the contact was loaded by getFromDB.
		 */
		int delay;
		Contacts owner;
		Contact(int _index, String _userName, String _displayName, String _ipAddr, int _bellIndex, Contacts _owner, int _delay) {
			index = _index;
			userName = _userName;
			displayName = _displayName;
			ipAddr = _ipAddr;
			terminated = false;
			bellIndex = _bellIndex;
			owner = _owner;
			delay = _delay;
		}

		// the refered address, if any, takes precedence over the used address
		boolean matchAddress(String addr) {
			addr = URLDecoder.decode(addr);
			if(referedAddress != null) {
				if(	addr.contains(referedAddress) || referedAddress.contains(addr) ) {
					return true;
				}
			}
			else if(usedAddress != null) {
				if(	addr.contains(usedAddress) || usedAddress.contains(addr) ) {
					return true;
				}
			}
			return false;
		}
		void setTerminated() {
			terminated = true;
			owner.lll();
		}
		boolean hasAddress() {
			if(referedAddress != null || usedAddress != null)
				return true;
			return false;
		}
		/**
		 * Uses the same precedence as matchAddress, referred address first.
		 */
		String getAddress() {
			if(referedAddress != null)
				return referedAddress;
			if(usedAddress != null)
				return usedAddress;
			return null;
		}
	}
	
}
