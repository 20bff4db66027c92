/*
 * Keeps an in-memory list of badges and a selected position used for step-by-step editing: next
 * moves the selection, changeEnableMask cycles the gates of the selected badge, and delete removes
 * it. getFromDB and getMasterFromDB fill the list from the "badge" table, and saveToDB replaces
 * the table with the list. getId makes new ids as one above the highest current id. The master
 * badge is the entry flagged master, and replaceMaster swaps it for another code.
 */
package com.zentaria.ipdoor.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class IpdoorBadges implements Serializable {
	private static final long serialVersionUID = -1131326040265207381L;

	public static class IpdoorBadge implements Serializable {

		private static final long serialVersionUID = -5917591190830774542L;
		
		public IpdoorBadge(int id, String code, boolean master, int gate1, int gate2) {
			this.id = id;
			this.master = master;
			this.code = code;
			this.gate1 = gate1;
			this.gate2 = gate2;
		}
		
		public int id;
		public boolean master;
		public String code;
		public int gate1;
		public int gate2;
	}
	
	public ArrayList<IpdoorBadge> badges = new ArrayList<IpdoorBadge>();
	
	/**
	 * Position in badges, or -1 when nothing is selected.
	 */
	public int selected = -1;
	
	/**
	 * The id is computed before the badge is added. The selection then moves to the first badge
	 * with this code, which is the new badge only if the code was not already present.
	 */
	public void add(String buf) {
		IpdoorBadge i = new IpdoorBadge(getId(), buf, false, 0, 0);
		badges.add(i);
		selected = find(buf);
	}
	
	/**
	 * Returns the position of the first badge whose code equals buf, or -1 if none does.
	 */
	public int find(String buf) {
		int result = 0;
		Log.d(IpdoorApplication.TAG, "Badge: searching code " + buf);
		for (IpdoorBadge i : badges) {
			Log.d(IpdoorApplication.TAG, "Badge: compare to code " + i.code);
			if (i.code.equals(buf))
				return result;
			result++;
		}
		
		return -1;
	}

	public int findMaster() {
		int result = 0;
		
		for (IpdoorBadge i : badges) {
			if (i.master)
				return result;
			result++;
		}
		
		return -1;
	}

	/**
	 * Wraps around; for example, with 3 badges selected 2 becomes 0. With one badge or none the
	 * selection does not change.
	 */
	public void next() {
		if (badges.size() > 1) {
			selected++;
			selected %= badges.size();
		}
	}

	// Cycles the selected badge's gate mask: none -> gate1 -> gate2 -> both -> none
	public void changeEnableMask() {
		if (badges.size() == 0)
			return;
		
		IpdoorBadge i = badges.get(selected);
		
		if (i.gate2 == 0 && i.gate1 == 0) {
			i.gate2 = 0;
			i.gate1 = 1;
		} else if (i.gate2 == 0 && i.gate1 == 1) {
			i.gate2 = 1;
			i.gate1 = 0;
		} else if (i.gate2 == 1 && i.gate1 == 0) {
			i.gate2 = 1;
			i.gate1 = 1;
		} else if (i.gate2 == 1 && i.gate1 == 1) {
			i.gate2 = 0;
			i.gate1 = 0;
		}
			
	}

	/**
	 * The selection stays at the same position and wraps to 0 if it was past the end. For example,
	 * removing position 2 of 3 leaves 2 badges and selected 0.
	 */
	public void delete() {
		if (selected >= 0) {
			badges.remove(selected);
			if (badges.size() == 0)
				selected = -1;
			else
				selected %= badges.size();
		}
	}

	/**
	 * When allBadges is false, master rows are excluded. selected ends at 0 if any rows were read
	 * and at -1 otherwise.
	 */
	public void getFromDB(boolean allBadges) {
		badges.clear();
		
		selected = 0;
		
		Cursor cursor = Static.dataBase.query("badge", new String[] { "_id", "badge_code", "badge_master", "badge_gate1", "badge_gate2" }, allBadges ? null : "badge_master = 0", null, null, null, null);
		if (cursor.moveToFirst())
			do {
				badges.add(new IpdoorBadge(
						cursor.getInt(cursor.getColumnIndex("_id")), 
						cursor.getString(cursor.getColumnIndex("badge_code")), 
						cursor.getInt(cursor.getColumnIndex("badge_master")) != 0,
						cursor.getInt(cursor.getColumnIndex("badge_gate1")),
						cursor.getInt(cursor.getColumnIndex("badge_gate2"))));
			} while (cursor.moveToNext());
		
		if (cursor.getCount() > 0)
			selected = 0;
		else
			selected = -1;
		
		cursor.close();
	}

	/**
	 * Appends to the existing list without clearing it, so it can run after getFromDB(false) and
	 * place the master badges after the others.
	 */
	public void getMasterFromDB() {
		Cursor cursor = Static.dataBase.query("badge", new String[] { "_id", "badge_code", "badge_master", "badge_gate1", "badge_gate2" }, "badge_master = 1", null, null, null, null);
		if (cursor.moveToFirst())
			do {
				badges.add(new IpdoorBadge(
						cursor.getInt(cursor.getColumnIndex("_id")), 
						cursor.getString(cursor.getColumnIndex("badge_code")), true,
						cursor.getInt(cursor.getColumnIndex("badge_gate1")),
						cursor.getInt(cursor.getColumnIndex("badge_gate2"))));
			} while (cursor.moveToNext());
		
		cursor.close();
	}

	public void saveToDB() {
		// Each row is written with its in-memory id, because _id is put explicitly.
		Static.dataBase.delete("badge", null, null);
		
		for (Iterator<IpdoorBadge> i = badges.iterator(); i.hasNext(); ) {
			IpdoorBadge b = i.next();
			
			ContentValues values = new ContentValues();
		
			values.put("_id", b.id);
			values.put("badge_code", b.code);
			values.put("badge_master", b.master ? 1 : 0);
			values.put("badge_gate1", b.gate1);
			values.put("badge_gate2", b.gate2);
			try
			{
				Static.dataBase.insertOrThrow("badge", null, values);
			}
			catch (Exception e)
			{
				Log.d("", "");
			}
		}
	}
	
	/**
	 * For example, ids 1, 4 and 2 give 5, and an empty list gives 1.
	 */
	public int getId() {
		int result = 0;
		for (IpdoorBadge i : badges)
			if (i.id > result)
				result = i.id;
		
		return result + 1; 		
	}

	public void add(IpdoorBadge badge) {
		badges.add(badge);
	}

	/**
	 * If the current master already has this code, nothing changes. Otherwise the old master is
	 * removed and the selection reset. Then an existing badge with this code is promoted with its
	 * gates cleared, or a new master badge with id 0 is appended.
	 */
	public void replaceMaster(String buf) {
		int index = findMaster();
		
		if (index >= 0) {
			IpdoorBadge i = badges.get(index);
			if (i.code.equals(buf))
				return;
			else {
				badges.remove(index);
				
				if (badges.size() == 0)
					selected = -1;
				else
					selected = 0;
			}
		}
		
		index = find(buf);
		
		if (index >= 0) {
			IpdoorBadge i = badges.get(index);
			i.master = true;
			i.gate1 = 0;
			i.gate2 = 0;
		} else
			add(new IpdoorBadge(0, buf, true, 0, 0));
	}
}
