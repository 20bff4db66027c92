/*
 * Records app events in two places: coded rows in a database table named log, each paired with a
 * logcat dump file, and a text file of call events with a size cap. add inserts a row stamped with
 * the current time, dumps logcat into a file named with that same timestamp, then trims the dump
 * files. getEntries, getLastTime and isOlderThan read the table back by code. The one shared
 * instance comes from getInstance and needs setContext before any method that touches files. Call
 * events are written on a new thread that holds the instance's monitor while it trims and appends.
 */
package com.zentaria.ipdoor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zentaria.ipdoor.ui.Static;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.linphone.core.LinphoneCall;

public class IpdoorLog {
	public static final int LOG_NO_CAM = 0;
	public static final int LOG_CALL_PROBLEM = 1;
	public static final int LOG_PEER_RECONNECTION = 2;
	public static final int LOG_CAMERA_PROBLEM = 3;
	public static final int LOG_MASTER_UNREACHABLE = 4;
	public static final int LOG_GATEWAY_UNREACHABLE = 5;
	
	/**
	 * When purgeLogs finds five or more dump files, it deletes the oldest one.
	 */
	public static final int MAX_LOGS = 4;
	public static final String CALL_EVENTS_LOG_ENABLED = "call_events_log_enabled";
	public static final String LOGNAME = "ipdoorlog";
	
	/**
	 * Once the call-event file is over 1 MiB, its first 5000 lines are dropped before the next
	 * append.
	 */
	public static final int CALL_EVENTS_LOG_FILE_SIZE_LIMIT = 1024*1024; // 1MiB
	
	public static class Entry {
		public int code;
		public String description;
		public long timestamp;
		
		public Entry(int code, String description, long timestamp) {
			this.code = code;
			this.description = description;
			this.timestamp = timestamp;
		}
	}
	
	private static IpdoorLog instance;
	
	private Context context;
	
	/**
	 * Created on the first call and reused after that.
	 */
	public static IpdoorLog getInstance() {
		if (instance == null) instance = new IpdoorLog();
		return instance;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void add(int code, String descr) {
		ContentValues values = new ContentValues();
		values.put("log_code", code);
		values.put("log_descr", descr);
		// The same timestamp is stored in the row and names the logcat dump, which links the two.
		long t = System.currentTimeMillis();
		values.put("log_time", t);
		Static.dataBase.insert("log", null, values);
		saveLog(t);
		purgeLogs();
	}
	
	public void addCallEvent(LinphoneCall call, LinphoneCall.State state) {
		addCallEvent(state.toString() + ", remote address: " + call.getRemoteAddress());
	}
	
	public void addCallEvent(final String eventDetails) {
		new Thread() {
			@Override
			public void run() {
				// Locks the shared instance so that concurrent event threads do not mix up
				// trimming and appending on the same file.
				synchronized (getInstance()) {
					File callEventsLogFile = new File(context.getFilesDir(), LOGNAME + "-call_events.log");
					OutputStreamWriter myOutWriter = null;
					
					try {
						if (callEventsLogFile.length() > CALL_EVENTS_LOG_FILE_SIZE_LIMIT)
							Utils.deleteFirstLinesFromFile(callEventsLogFile, 5000);
						
						// Opened in append mode; the file is created if it does not exist.
						myOutWriter = new OutputStreamWriter(new FileOutputStream(callEventsLogFile, true));
						String currentTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
				        myOutWriter.append(currentTimestamp + "  " + eventDetails + "\n");
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (myOutWriter != null) {
							try {
								myOutWriter.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}.start();
	}
	
	public List<Entry> getEntries(int code) {
		// The code is joined into the selection text, and rows come back oldest first by log_time.
		Cursor crs = Static.dataBase.query("log", new String[]{"log_code", "log_descr", "log_time"}, "log_code=" + code, null, null, null, "log_time");
		List<Entry> out = new ArrayList<Entry>();
		while (crs.moveToNext()) {
			out.add(new Entry(crs.getInt(crs.getColumnIndex("log_code")), crs.getString(crs.getColumnIndex("log_descr")), crs.getLong(crs.getColumnIndex("log_time"))));
		}
		crs.close();
		
		return out;
	}
	
	public long getLastTime(int code) {
		Cursor crs = Static.dataBase.query("log", new String[]{"log_time"}, "log_code=" + code, null, null, null, "log_time DESC");
		try {
			// Returns 0 when no row exists for that code.
			return crs.moveToFirst() ? crs.getLong(0) : 0;
		} finally {
			crs.close();
		}
	}
	
	public boolean isOlderThan(int code, long threash) {
		long t = getLastTime(code);
		// True when there is no entry or the latest entry is more than threash ms old; e.g. last
		// at 10 000, now 70 000 and threash 60 000 gives 60 000, which is not greater, so false.
		return t == 0 || System.currentTimeMillis() - t > threash;
	}
	
	private void deleteOldestLog(ArrayList<Long> times) {
		// Starts from the current time so that any stored timestamp is smaller, then deletes the
		// dump file for the smallest one.
		long min = System.currentTimeMillis();
		for (Long time: times) {
			if (time < min) min = time;
		}
		File file = new File(context.getFilesDir(), LOGNAME + "_" + min + ".log");
		file.delete();
	}
	
	private void purgeLogs() {
		File files[] = context.getFilesDir().listFiles();
		ArrayList<Long> times = new ArrayList<Long>(); 
		
		for (File file: files) {
			// Accepts only names with one dot whose first underscore token is LOGNAME;
			// ipdoorlog_1700.log gives 1700, while ipdoorlog-call_events.log gives ipdoorlog-call
			// and is skipped.
			String[] nameParts = file.getName().split("\\.");
			if (nameParts.length == 2) {
				String[] tokens = nameParts[0].split("_");
				if (tokens[0].equals(LOGNAME))
					times.add(Long.parseLong(tokens[1]));
			}
		}
		if (times.size() > MAX_LOGS) {
			deleteOldestLog(times);
		}
	}
	
	private void saveLog(long time) {
		Process mLogcatProc = null;
        BufferedReader logcatReader = null;
        
        try {
        	// With -d, logcat dumps the current buffer and exits, so the read loop below ends; -v
        	// time puts each entry's time in front of the line.
        	mLogcatProc = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
        	
        	logcatReader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
        	
        	StringBuilder log = new StringBuilder();
        	String line;
        	String separator = System.getProperty("line.separator");

            File myFile = new File(context.getFilesDir(), LOGNAME + "_" + time + ".log");
            // Replaces any dump that already uses this timestamp.
            if(myFile.exists())
                myFile.delete();
            myFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(myFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
    		
    		try {
    		while ((line = logcatReader.readLine()) != null) {
        		log.append(line);
        		myOutWriter.append(line);
        		myOutWriter.append(separator);
        	}
    		} finally {
    		myOutWriter.close();
    		fOut.close();
    		}
    		
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	if (logcatReader != null) {
        		try {
        			logcatReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
    }
}
