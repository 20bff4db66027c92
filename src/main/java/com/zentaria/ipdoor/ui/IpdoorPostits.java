/*
 * Holds a list of postit entries and moves it between the postit table, a peer over a socket, and
 * other lists. Each entry has a message, time, validity, type, contact and time-band string.
 * contactId ties the list to one contact: getFromDBForContact sets it, and saveToDB uses it to
 * choose which rows to delete before rewriting, so a list should be loaded for its contact before
 * it is saved. The merging methods add only entries whose message is not already present.
 * getFromDBForBell instead gathers the postits of every contact linked to a bell, keeping only
 * those whose time bands currently apply.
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

public class IpdoorPostits implements Serializable {
	public static class IpdoorPostit extends ObjectWithTimeBands implements Serializable {
		private static final long serialVersionUID = 485170113091238583L;
		
		public String message = null;
		/**
		 * Defaults to the creation time in whole seconds since the epoch, narrowed to int.
		 */
		public int time = (int) (System.currentTimeMillis() / 1000);
		public int validity = VALIDITY_FOREVER;
		public int type = 0;
		public String timeBands = "";
		public int contact;
		
		/**
		 * Creates an entry for a contact with a null message, VALIDITY_FOREVER, type 0 and an
		 * empty time-band string.
		 */
		public IpdoorPostit(int c) {
			this.contact = c;
		}
		
		public IpdoorPostit(String msg, int t, int v, int tp, int c, String tb) {
			this.message = msg;
			this.time = t;
			this.validity = v;
			this.type = tp;
			this.contact = c;
			this.timeBands = tb;
		}
	}
	
	public static final int VALIDITY_TODAY = 0;
	public static final int VALIDITY_FOREVER = 1;
	/**
	 * The TYPE values are distinct powers of two: 1, 2, 4 and 16.
	 */
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_AUDIO_BELL = 2;
	public static final int TYPE_AUDIO_SENSOR = 4;
	public static final int TYPE_INTRO = 16;
	
	private static final long serialVersionUID = 1L;
	public ArrayList<IpdoorPostit> items = new ArrayList<IpdoorPostit>();
	/**
	 * Stays -1 until set; a saveToDB at that point deletes only rows whose postit_contact is -1.
	 */
	private int contactId = -1;

	public void setContactId(int c) {
		contactId = c;
	}
	
	/**
	 * Uses the current contactId, so call setContactId or getFromDBForContact first.
	 */
	public void addNew() {
		items.add(new IpdoorPostit(contactId));
	}
	
	public void add(IpdoorPostit p) {
		items.add(p);
	}
		
	/**
	 * An entry with a null message never matches find, so it is always added.
	 */
	public void addNoDuplicate(IpdoorPostit p) {
		if (find(p) == null) {
			add(p);
		}
	}
	
	public void addNoDuplicate(IpdoorPostits p) {
		for (IpdoorPostit pe : p.items) {
			addNoDuplicate(pe);
		}
	}
	
	// Postits are considered duplicates when their messages match.
	public IpdoorPostit find(IpdoorPostit p) {
		for (IpdoorPostit pe : items) {
			// Stored entries with a null message are skipped, and the first entry with an equal
			// message is returned.
			if ((pe.message != null) && (pe.message.equals(p.message))) {
				return pe;
			}
		}
		return null;
	}
	
	public void clear() {
		items.clear();
	}
	
	/**
	 * Does not change contactId, so a later save still targets whichever contact was set before.
	 * Rows are joined to bell_contact on the contact and ordered by contact, then time. The
	 * time-band string is parsed a second time into an IpdoorTimeBands only to test isInTimeBands,
	 * and rows that fail the test are dropped.
	 */
	public void getFromDBForBell(int b) {
		Cursor c;
		items.clear();
		c = Static.dataBase.query("postit,bell_contact", 
				new String[]{"postit_message", "postit_time", "postit_validity", "postit_type", "postit_contact", "postit_time_bands"}, 
				"postit_contact=bell_contact_contact AND bell_contact_bell="+b, null, null, null, 
				"postit_contact,postit_time");
		if (c.moveToFirst()) {
			do {
				IpdoorPostit postit;
				IpdoorTimeBands tb;

				postit = new IpdoorPostit(
						c.getString(c.getColumnIndex("postit_message")),
						c.getInt(c.getColumnIndex("postit_time")),
						c.getInt(c.getColumnIndex("postit_validity")),
						c.getInt(c.getColumnIndex("postit_type")),
						c.getInt(c.getColumnIndex("postit_contact")),
						c.getString(c.getColumnIndex("postit_time_bands")));
				tb = new IpdoorTimeBands();
				tb.fromStr(c.getString(c.getColumnIndex("postit_time_bands")));
				if (tb.isInTimeBands()) {
					items.add(postit);
				}
			} while(c.moveToNext());
		}
		c.close();		
	}
	
	/**
	 * Sets contactId before loading, so a later saveToDB replaces exactly this contact's rows;
	 * rows come ordered by time.
	 */
	public void getFromDBForContact(int c0) {
		Cursor c;
		contactId = c0;
		items.clear();
		c = Static.dataBase.query("postit", new String[]{"postit_message", "postit_time", 
			"postit_validity", "postit_type", "postit_contact", "postit_time_bands"}, "postit_contact="+c0, 
			null, null, null, "postit_time");
		if (c.moveToFirst()) {
			do {
				IpdoorPostit postit = new IpdoorPostit(
						c.getString(c.getColumnIndex("postit_message")),
						c.getInt(c.getColumnIndex("postit_time")),
						c.getInt(c.getColumnIndex("postit_validity")),
						c.getInt(c.getColumnIndex("postit_type")),
						c.getInt(c.getColumnIndex("postit_contact")),
						c.getString(c.getColumnIndex("postit_time_bands")));
				items.add(postit);
			} while(c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * Rows are removed by contactId, but each item is inserted with its own contact field.
	 */
	public void saveToDB() {
		ContentValues v = new ContentValues();

		Static.dataBase.delete("postit", "postit_contact = " + contactId, null);
		for (IpdoorPostit f : items) {
			v.put("postit_contact", f.contact);
			v.put("postit_time", f.time);
			v.put("postit_validity", f.validity);
			v.put("postit_type", f.type);
			v.put("postit_message", f.message);
			v.put("postit_time_bands", f.timeBands);
			Static.dataBase.insert("postit", null, v);
			// Cleared after each insert so the next row starts empty.
			v.clear();
		}
	}
	
	public int getTotNumber() {
		return items.size();
	}
	
	/**
	 * Same exchange as IpdoorMonitorConfig.send with a different command: wait for one reply line,
	 * write the serialized list, read one more line, and close the socket in the finally block.
	 */
	public void send(String ip) throws IOException {
		BufferedReader in;
		PrintWriter out;
		Socket socket;
		ObjectOutputStream oOut;
		
		socket = IpdoorServer.buildSocket(ip);
		try {
		in = new BufferedReader(new InputStreamReader(
				socket.getInputStream()));
		out = new PrintWriter(
				new BufferedWriter(new OutputStreamWriter(
						socket.getOutputStream())), true);
		out.println(IpdoorServer.secure("ST\r"));
		in.readLine();
		oOut = new ObjectOutputStream(socket.getOutputStream());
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
	 * Loads contact c into a temporary list and adds those of its entries whose messages are not
	 * already here; this list's contactId is left unchanged.
	 */
	public void getFromDBMerging(int c) {
		IpdoorPostits p = new IpdoorPostits();

		p.getFromDBForContact(c);
		addNoDuplicate(p);
	}
	
	/**
	 * Fetches contact c from the peer and merges it the same way as getFromDBMerging.
	 */
	public void readMerging(String ip, int c) throws IOException,
	ClassNotFoundException {
		addNoDuplicate(read(ip, c));
	}
	
	/**
	 * The contact id is embedded in the command, so c = 12 gives "GT,12\r" before secure is
	 * applied. The reply is read as one serialized object, with no text line first.
	 */
	public static IpdoorPostits read(String ip, int c) throws IOException,
			ClassNotFoundException {
		IpdoorPostits t;
		PrintWriter out;
		Socket socket;
		ObjectInputStream oIn;

		socket = IpdoorServer.buildSocket(ip);
		try {
		out = new PrintWriter(
				new BufferedWriter(new OutputStreamWriter(
						socket.getOutputStream())), true);
		out.println(IpdoorServer.secure("GT," + c + "\r"));
		oIn = openObjectInput(socket.getInputStream());
		t = (IpdoorPostits) oIn.readObject();
		oIn.close();
		out.close();
		} finally {
			socket.close();
		}
		return t;
	}

	/**
	 * Same class filter as in IpdoorMonitorConfig. IpdoorPostit and ObjectWithTimeBands sit in
	 * this package and pass the prefix test, and ArrayList and String are listed.
	 */
	private static ObjectInputStream openObjectInput(InputStream is) throws IOException {
		return new ObjectInputStream(is) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String n = desc.getName();
				if (n.startsWith("com.zentaria.ipdoor.") || n.equals("java.util.ArrayList")
						|| n.equals("java.lang.Integer") || n.equals("java.lang.Number")
						|| n.equals("java.lang.String")) {
					return super.resolveClass(desc);
				}
				throw new InvalidClassException(n, "Unexpected class");
			}
		};
	}
}
