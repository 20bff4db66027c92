/*
 * Holds a monitor's lists of targa numbers, intercoms, HTTP servers and cams, and moves that set
 * between the local database, a peer over a socket, and list-based editors. Each intercom, server
 * and cam entry pairs a button slot with a target value. getFromDB and saveToDB mirror the four
 * lists onto the monitor_targa, intercom, server and cam tables through the shared Static.dataBase
 * handle. send and read exchange the whole object as Java serialization over a socket from
 * IpdoorServer.buildSocket, and read accepts only a fixed set of classes. The update methods
 * rebuild a list from plain numbers and assign buttons by position.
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

public class IpdoorMonitorConfig implements Serializable {
	private static final long serialVersionUID = 8260128809100077303L;

	/**
	 * One intercom entry: btn is the button slot, to is the value stored as intercom_to, and
	 * autoAnswer is stored in the intercom table as 1 or 0.
	 */
	public static class IpdoorIntercom implements Serializable {
		int to;
		int btn;
		boolean autoAnswer;
		private static final long serialVersionUID = -8714410766125521783L;
		
		/**
		 * Arguments come in (button, target) order, the reverse of the field declarations, and
		 * getFromDB passes cursor columns 0 and 1 in that order.
		 */
		IpdoorIntercom(int b, int d, boolean aa) {
			to = d;
			btn = b;
			autoAnswer = aa;
		}
	}

	/**
	 * Same button and target pair as IpdoorIntercom, without auto-answer; it is saved in the
	 * server table under the intercom_btn and intercom_to column names.
	 */
	public static class IpdoorHTTPServer implements Serializable {
		int to;
		int btn;

		private static final long serialVersionUID = 7213283170740103982L;
		
		IpdoorHTTPServer(int b, int d) {
			to = d;
			btn = b;
		}
	}

	/**
	 * Same pair again, saved in the cam table under the intercom_btn and intercom_to column names.
	 */
	public static class IpdoorCam implements Serializable {
		int to;
		int btn;
		private static final long serialVersionUID = -2812022519614444722L;
		
		IpdoorCam(int b, int d) {
			to = d;
			btn = b;
		}
	}
	
	public List<Integer> targas = new ArrayList<Integer>();
	public List<IpdoorIntercom> intercoms = new ArrayList<IpdoorIntercom>();
	public List<IpdoorHTTPServer> servers = new ArrayList<IpdoorHTTPServer>();
	public List<IpdoorCam> cams = new ArrayList<IpdoorCam>();
	/**
	 * Only targas and intercoms count here, so a config holding servers or cams but neither of
	 * those still reports empty.
	 */
	public boolean isEmpty() {
		return (targas.size() == 0) && (intercoms.size() == 0);
	}
	
	/**
	 * Linear scan comparing unboxed values; an empty list returns false.
	 */
	public boolean hasTarga(int targa) {
		for (int f : targas) {
			if (targa==f) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Clears all four lists first, so the result reflects only the database and not earlier edits.
	 * Each cursor is read by column position, so the order of each column array must match the
	 * getInt indexes used below.
	 */
	public void getFromDB() {
		Cursor c;
		
		targas.clear();
		intercoms.clear();
		servers.clear();
		cams.clear();
		c = Static.dataBase.query("monitor_targa", new String[]{"monitor_targa_targa"}, null, null, null, null, null);
		if (c.moveToFirst()) {
			do {
				targas.add(c.getInt(0));
			} while (c.moveToNext());			
		}
		c.close();
		
		c = Static.dataBase.query("intercom", new String[]{"intercom_btn", "intercom_to", "intercom_auto_answer"}, null, null, null, null, null);
		if (c.moveToFirst()) {
			do {
				// Column 2 is stored as an integer, and any nonzero value reads as auto-answer on.
				intercoms.add(new IpdoorMonitorConfig.IpdoorIntercom(c.getInt(0), c.getInt(1), (c.getInt(2)!=0)));
			} while (c.moveToNext());			
		}
		c.close();

		c = Static.dataBase.query("server", new String[]{"intercom_btn", "intercom_to"}, null, null, null, null, null);
		if (c.moveToFirst()) {
			do {
				servers.add(new IpdoorMonitorConfig.IpdoorHTTPServer(c.getInt(0), c.getInt(1)));
			} while (c.moveToNext());			
		}
		c.close();

		c = Static.dataBase.query("cam", new String[]{"intercom_btn", "intercom_to"}, null, null, null, null, null);
		if (c.moveToFirst()) {
			do {
				cams.add(new IpdoorMonitorConfig.IpdoorCam(c.getInt(0), c.getInt(1)));
			} while (c.moveToNext());			
		}
		c.close();
	}

	/**
	 * Deletes every row of the four tables before inserting, so the tables end up holding exactly
	 * the current lists. The single ContentValues is cleared before each row, so no column from
	 * the previous entry carries over.
	 */
	public void saveToDB() {
		ContentValues v = new ContentValues();

		Static.dataBase.delete("monitor_targa", null, null);
		Static.dataBase.delete("intercom", null, null);
		Static.dataBase.delete("server", null, null);
		Static.dataBase.delete("cam", null, null);
		
		for (int f : targas) {
			v.clear();
			v.put("monitor_targa_targa", f);
			Static.dataBase.insert("monitor_targa", null, v);
		}

		for (IpdoorIntercom f : intercoms) {
			v.clear();
			v.put("intercom_btn", f.btn);
			v.put("intercom_to", f.to);
			v.put("intercom_auto_answer", f.autoAnswer?1:0);
			Static.dataBase.insert("intercom", null, v);
		}
		for (IpdoorHTTPServer f : servers) {
			v.clear();
			v.put("intercom_btn", f.btn);
			v.put("intercom_to", f.to);
			Static.dataBase.insert("server", null, v);
		}
		for (IpdoorCam f : cams) {
			v.clear();
			v.put("intercom_btn", f.btn);
			v.put("intercom_to", f.to);
			Static.dataBase.insert("cam", null, v);
		}
	}

	/**
	 * The command line goes out first, and one reply line is awaited before the serialized object
	 * is written, so the object stream starts only after the peer has answered. A second reply
	 * line is read after flushing. Neither reply is checked. The PrintWriter auto-flushes on
	 * println, so the command reaches the socket before the object header. The finally block
	 * closes the socket even when a read or write throws.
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
		out.println(IpdoorServer.secure("SO\r"));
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
	 * Sends the command, then reads a single serialized object straight from the socket, with no
	 * text reply line in between. A reply of another type fails the cast with ClassCastException.
	 * A class outside the openObjectInput filter fails with InvalidClassException.
	 */
	public static IpdoorMonitorConfig read(String ip) throws IOException,
			ClassNotFoundException {
		IpdoorMonitorConfig t;
		PrintWriter out;
		Socket socket;
		ObjectInputStream oIn;

		socket = IpdoorServer.buildSocket(ip);
		try {
		out = new PrintWriter(
				new BufferedWriter(new OutputStreamWriter(
						socket.getOutputStream())), true);
		out.println(IpdoorServer.secure("GO\r"));
		oIn = openObjectInput(socket.getInputStream());
		t = (IpdoorMonitorConfig) oIn.readObject();
		oIn.close();
		out.close();
		} finally {
			socket.close();
		}
		return t;
	}

	/**
	 * Only classes under com.zentaria.ipdoor. and ArrayList, Integer, Number and String are
	 * resolved. Any other class throws InvalidClassException before it is loaded. A new field of
	 * another type in the serialized classes must be added here, or read fails.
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
	
	/**
	 * Appends without clearing or checking for duplicates, so a number given twice appears twice.
	 */
	public void updateTargas(List<Integer> ts) {
		targas.addAll(ts);
	}
	
	// The first three entries get buttons 1..3, the rest button 0.
	public void updateHTTPServers(List<Integer> hs) {
		int i = 1;
		servers.clear();
		for (Integer cs : hs) {
			servers.add(new IpdoorHTTPServer(i<=3?i:0, cs));
			i ++;
		}		
	}

	/**
	 * Replaces the cam list with one entry per number; for input [5, 6, 7, 8] the buttons are 1,
	 * 2, 3 and 0.
	 */
	public void updateCams(List<Integer> hs) {
		int i = 1;
		cams.clear();
		for (Integer cs : hs) {
			cams.add(new IpdoorCam(i<=3?i:0, cs));
			i ++;
		}		
	}

	/**
	 * Same numbering as updateCams. Every new intercom starts with auto-answer off, so any earlier
	 * auto-answer flags are dropped.
	 */
	public void updateIntercoms(List<Integer> hs) {
		int i = 1;
		intercoms.clear();
		for (Integer cs : hs) {
			intercoms.add(new IpdoorIntercom(i<=3?i:0, cs, false));
			i ++;
		}		
	}

	/**
	 * Carries an index, used as the intercom's target, together with its auto-answer flag for the
	 * second updateIntercoms overload. It is not Serializable and is never stored in the lists.
	 */
	public static class IpdoorIntercomAutoAnswerStatus {
		int index;
		boolean autoAnswer;
		
		IpdoorIntercomAutoAnswerStatus(int i, boolean aa) {
			index = i;
			autoAnswer = aa;
		}
	}
	
	// The unused int only keeps this overload apart from updateIntercoms(List<Integer>) after erasure.
	public void updateIntercoms(List<IpdoorIntercomAutoAnswerStatus> hs, int fake) {
		int i = 1;
		
		intercoms.clear();
		for (IpdoorIntercomAutoAnswerStatus cs : hs) {
			intercoms.add(new IpdoorIntercom(i<=3?i:0, cs.index,  cs.autoAnswer));
			i ++;
		}		
	}
	
	/**
	 * Reads the database directly, not a loaded config. With no matching row it returns false;
	 * with several rows, only the first row returned is consulted.
	 */
	public static boolean isAutoAnswerEnabledFor(int to) {
		Cursor c = Static.dataBase.query("intercom", new String[]{"intercom_auto_answer"}, "intercom_to="+to, null, null, null, null);
		if (! c.moveToFirst()) {
			c.close();
			return false;
		} else if (c.getInt(0) != 0) {
			c.close();
			return true;
		} else {
			c.close();
			return false;
		}
	}
}
