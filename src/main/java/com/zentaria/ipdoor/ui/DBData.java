/*
 * Creates, seeds and migrates the app's SQLite database through SQLiteOpenHelper. onCreate builds
 * every table and the contact and bell delete triggers, then insertData seeds fixed rows and calls
 * resetPreferences, which fills the preference table with defaults chosen by the Static device
 * checks. onUpgrade runs updatePreferences and then updateData. Each of them applies every block
 * whose version threshold is above the stored oldVersion, so one upgrade can span many steps in a
 * row. The preference table is a name/value store, and its preference_modifiable flag decides,
 * through insertIfModifiable, which rows a factory reset rebuilds and which it leaves as stored.
 */
package com.zentaria.ipdoor.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zentaria.ipdoor.services.GCMService;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Android calls onCreate once, when the database file does not exist yet. It calls onUpgrade when
 * the stored version is lower than DATABASE_VERSION. The helper wraps each of these calls in a
 * single transaction. If insertOrThrow or execSQL throws, all work done in that call is rolled
 * back and the stored version stays unchanged, so the next open retries the whole step.
 */
public class DBData extends SQLiteOpenHelper {
	
	/**
	 * The helper stores this number in the database file. The highest threshold tested in
	 * updatePreferences is oldVersion < 415. A database stored at 414 therefore runs only that
	 * last block, and one stored at 415 runs none. A new migration block is only reached if this
	 * value is raised above its threshold.
	 */
	public static final int DATABASE_VERSION = 415;
	
	/**
	 * File name handed to the helper. Changing it makes the helper build a fresh database through
	 * onCreate instead of upgrading the existing file.
	 */
	public static final String DATABASE_NAME = "ipdoor.db";
	
	public static final String DEFAULT_NET = "192.168.88.";
	
	/**
	 * A null cursor factory selects the default cursors. Nothing is opened, created or upgraded
	 * until getReadableDatabase or getWritableDatabase is first called on this helper.
	 */
	public DBData(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
	/**
	 * Seeds the fixed rows. It is called only at the end of onCreate, after every table exists.
	 * Every insert uses insertOrThrow, so a constraint violation aborts the whole creation
	 * transaction instead of leaving a half-seeded database.
	 */
	private void insertData(SQLiteDatabase db) {
		// One ContentValues is reused for every row. The cv.clear() after each insert keeps the
		// keys of one row, such as _id, from leaking into the next insert.
		ContentValues cv = new ContentValues();
    	// Seeds the only badge row, with badge_master 1 and both gate flags 0. _id is left out, so
    	// AUTOINCREMENT assigns it, which gives 1 on the new empty table.
    	cv.put("badge_code", "BBEE1D9F");
    	cv.put("badge_master", 1);
    	cv.put("badge_gate1", 0);
    	cv.put("badge_gate2", 0);
    	db.insertOrThrow("badge", null, cv);
    	cv.clear();
		
    	// The text table uses INTEGER PRIMARY KEY without AUTOINCREMENT, so the explicit ids 0 to
    	// 3 are stored as given, starting at 0. A second insert with one of these ids would throw.
    	// Rows 0 and 1 start enabled, with font sizes 130 and 40. Rows 2 and 3 start disabled,
    	// with empty text.
    	cv.put("_id", 0);
    	cv.put("text_enabled", 1);
    	cv.put("text_text", "N...");
    	cv.put("text_font_size", 130);
    	db.insertOrThrow("text", null, cv);
    	cv.clear();
    	
    	cv.put("_id", 1);
    	cv.put("text_enabled", 1);
    	cv.put("text_text", "Via ___");
    	cv.put("text_font_size", 40);
    	db.insertOrThrow("text", null, cv);
    	cv.clear();
    	
    	cv.put("_id", 2);
    	cv.put("text_enabled", 0);
    	cv.put("text_text", "");
    	cv.put("text_font_size", 40);
    	db.insertOrThrow("text", null, cv);
    	cv.clear();
    	
    	cv.put("_id", 3);
    	cv.put("text_enabled", 0);
    	cv.put("text_text", "");
    	cv.put("text_font_size", 40);
    	db.insertOrThrow("text", null, cv);
    	cv.clear();
    	
    	// Adds four bell rows with explicit ids 1 to 4 and empty display names. Because bell uses
    	// AUTOINCREMENT, SQLite records 4 as the highest id used, so a later insert without _id
    	// receives 5.
    	cv.put("bell_display_name", "");
    	cv.put("_id", 1);
    	db.insertOrThrow("bell", null, cv);
		cv.clear();
		
		cv.put("bell_display_name", "");
    	cv.put("_id", 2);
    	db.insertOrThrow("bell", null, cv);
		cv.clear();
		
		cv.put("bell_display_name", "");
    	cv.put("_id", 3);
		db.insertOrThrow("bell", null, cv);
		cv.clear();
		
		cv.put("bell_display_name", "");
    	cv.put("_id", 4);
		db.insertOrThrow("bell", null, cv);
		cv.clear();
		
    	// i runs from 0 to 3 inclusive. This gives rows ring_0 to ring_3 with matching .wav file
    	// names and _id equal to i.
    	for(int i = 0; i <= 3; i++) {
	    	cv.put("ring_name", "ring_" + i);
	    	cv.put("ring_file", "ring_" + i + ".wav");
	    	cv.put("_id", i);
	    	db.insertOrThrow("ring", null, cv);
	    	cv.clear();
    	}
    	
    	// i takes 15, 16 and 17, because the bound is exclusive. This adds three ringback rows
    	// whose _id equals the number in the name and leaves ids 4 to 14 free.
    	for(int i = 15; i < 18; i++) {
	    	cv.put("ring_name", "ringback_" + i);
	    	cv.put("ring_file", "ringback_" + i + ".wav");
	    	cv.put("_id", i);
	    	db.insertOrThrow("ring", null, cv);
	    	cv.clear();
    	}
    	
    	// Passing false makes every insertIfModifiable call in resetPreferences insert
    	// unconditionally. A new database therefore receives both the user-modifiable rows and the
    	// locked rows whose flag is 0.
    	resetPreferences(db, false);
	}
	
	// on a factory reset only the user modifiable preferences (deleted before) are inserted again
	private static void insertIfModifiable( boolean updateData, SQLiteDatabase db, String table,
			String nullColumnHack, ContentValues cv){
		// With the flag false the row is always inserted. With it true, only rows whose
		// preference_modifiable is 1 are inserted. This pairs with the delete at the start of
		// resetPreferences: rows with 0 survive that delete and are not inserted a second time.
		// getAsInteger returns null for a missing key, and unboxing that null throws
		// NullPointerException, so a cv passed with the flag true must carry
		// preference_modifiable.
		if(updateData)
		{
			if( cv.getAsInteger("preference_modifiable") == 1 ) db.insertOrThrow(table, nullColumnHack, cv);
		} else {
			// SQLite only consults nullColumnHack when cv is empty. Every caller here passes null
			// together with a non-empty cv.
			db.insertOrThrow(table, nullColumnHack, cv);
		}
	}

	/**
	 * Applies preference migrations in ascending threshold order. Each block compares oldVersion
	 * with the version that introduced it, and many also test Static device checks. A device that
	 * fails a check never gets that row, not even on a later upgrade, because the version test is
	 * then false. newVersion is not read. The inserts do not look for existing rows, and
	 * preference_name has no unique constraint, so running a block twice on the same database adds
	 * a second row with the same name.
	 */
	public static void updatePreferences(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The same Cursor variable is used for both lookups in the 348 block, and each cursor is
		// closed before the next query.
		Cursor c;
		ContentValues cv = new ContentValues();
		// Nothing later in this method assigns updateData, so each insertIfModifiable call below
		// inserts its row whatever its preference_modifiable value.
		boolean updateData = false; // if true the value of modifiable should be checked to prevent to update a value already modified by the user
		
		// A Targa database older than 322 gets the call timeout row here. The block at oldVersion
		// < 395 excludes exactly this case, so such a device does not receive the row twice in one
		// upgrade. The range is 0 to 600, with default 0 when isMonitorHera is true and 120
		// otherwise.
		if(oldVersion < 322 && Static.isIpdoorTarga()){
			cv.put("preference_name", IpdoorPreferences.PREFERENCE_CALL_TIMEOUT);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 600);
			cv.put("preference_integer", Static.isMonitorHera()?0:120);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// ring_loop is added in this block only on devices other than Targa. Hera gets 2 and other
		// devices get 20, within 0 to 30. Hera databases from 324 up to 368 receive the row later
		// through the block at oldVersion < 369.
		if(oldVersion < 324){
			if(!Static.isIpdoorTarga())
			{
				cv.put("preference_name", "ring_loop");
				cv.put("preference_modifiable", 1);
				cv.put("preference_type", 2);
				cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_SOUND);
				if( (Static.isIpdoorTarga() && Static.isA33()) || Static.isMonitorHera() )
					cv.put("preference_integer", 2);
				else
					cv.put("preference_integer", 20);
				cv.put("preference_integer_range_min", 0);
				cv.put("preference_integer_range_max", 30);
				insertIfModifiable(updateData, db, "preference", null, cv);
				cv.clear();
			}
			
			// Adds the DHCP renewal period for every device type that comes from below 324. The
			// default is 60, within 0 to 3600, in the network group. The 393 block later moves it
			// to that same group by name.
			cv.put("preference_name", IpdoorPreferences.PREFERENCE_DHCP_RENEWAL_SEC);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
			cv.put("preference_integer", 60);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 3600);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		if(oldVersion < 325){
			// A flag stored as an integer restricted to 0 or 1, with default 1. The same row is
			// part of resetPreferences, so new and upgraded databases share the default.
			cv.put("preference_name", "remote_ring_enable");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_SOUND);
			cv.put("preference_integer", 1);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// Added only where isIpdoorMonitor is true, with the default 0 in the range 0 to 1.
		if(oldVersion < 327 && Static.isIpdoorMonitor()){
			cv.put("preference_name", IpdoorPreferences.PREFERENCE_SHOW_TEMPERATURE);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// config_locked carries modifiable 0, so a factory reset neither deletes nor re-inserts
		// it. The 407 block reads its value through an EXISTS subquery to decide whether to clear
		// gateway_keepalive.
		if(oldVersion < 332){
			cv.put("preference_name", "config_locked");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			cv.put("preference_integer", 0);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// Adds three string rows (type 1) for the maintenance log server, user and password, all
		// with modifiable 1. resetPreferences inserts the same three names with the same values.
		if(oldVersion < 338){
			cv.put("preference_name", IpdoorMaintenance.IPDOOR_MAINTENANCE_FTP_LOG_SERVER);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE);
			cv.put("preference_string", "ftp-log.example");
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", IpdoorMaintenance.IPDOOR_MAINTENANCE_FTP_LOG_USER);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE);
			cv.put("preference_string", "log");
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", IpdoorMaintenance.IPDOOR_MAINTENANCE_FTP_LOG_PASSWORD);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE);
			cv.put("preference_string", "FTP_LOG_PASSWORD_PLACEHOLDER");
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// Adds the low and high thresholds on every device, with 4 and 7 within 0 to 10.
		// resetPreferences inserts these two names only on mobile monitors, and with 0 for both.
		if(oldVersion < 340){
			cv.put("preference_name", "three_g_signal_strenght_low_thres");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
			cv.put("preference_integer", 4);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 10);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "three_g_signal_strenght_high_thres");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
			cv.put("preference_integer", 7);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 10);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// Only the upper bound of the existing leave_msg_delay row is set to 80. db.update writes
		// only the keys present in cv, so the stored value stays as it is even if it is above the
		// new bound.
		if(oldVersion < 343){
			cv.put("preference_integer_range_max", 80);
			db.update("preference", cv, "preference_name='leave_msg_delay'", null);
		}
		
		// Fixed devices only. The row carries modifiable 0, so after this upgrade a factory reset
		// keeps its stored value. The default is 0 within 0 to 30.
		if(oldVersion < 345 && Static.isIpdoorFixedDevice()){
			cv.put("preference_name", "consecutive_fails_for_reboot");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 30);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// Raises the lower bound of leave_msg_delay to 15. Together with the 343 block this gives
		// the same 15 to 80 range that resetPreferences uses for new Targa databases.
		if(oldVersion < 346){
			cv.put("preference_integer_range_min", 15);
			db.update("preference", cv, "preference_name='leave_msg_delay'", null);
		}
		
		// On Targa only. The default depends on isA33, 0 there and 1 otherwise, within 0 to 1.
		if(oldVersion < 347 && Static.isIpdoorTarga()){
			cv.put("preference_name", "enable_answering_machine");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			cv.put("preference_integer", Static.isA33() ? 0 : 1); // answering machine disabled by default on A33
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// Pulse time for output 4, default 3 within 1 to 30. resetPreferences inserts
		// out4_pulse_time only when isEasy is false.
		if(oldVersion < 348 && Static.isIpdoorTarga()){
			cv.put("preference_name", "out4_pulse_time");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			cv.put("preference_integer", 3);
			cv.put("preference_integer_range_min", 1);
			cv.put("preference_integer_range_max", 30);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			// get old parameters and turn prox_sensor_range_max into prox_sensor_range_delta
			int range;
			// These defaults apply when a row is missing. range_min stays -1 when no
			// prox_sensor_range_min row is found, and that value selects the fixed result 50
			// below.
			int oldrange_max = 50;
			int range_min = -1;
			String[] columns = new String[]{"_id", "preference_name", "preference_type", "preference_integer", "preference_float",
					"preference_string", "preference_group", "preference_float_range_min", "preference_float_range_max",
					"preference_integer_range_min", "preference_integer_range_max"};

			// The group constant is concatenated into the selection text, and preference_integer
			// is read from the first matching row. moveToFirst returns false on an empty cursor,
			// so the default is kept.
			c = db.query("preference", columns,
					"preference_group = '" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER + "' AND preference_name = 'prox_sensor_range_max'",
					null, null, null, null);
			if (c.moveToFirst()) {
				oldrange_max = c.getInt(c.getColumnIndex("preference_integer"));
			}
			c.close();
			c = db.query("preference", columns,
					"preference_group = '" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER + "' AND preference_name = 'prox_sensor_range_min'",
					null, null, null, null);
			if (c.moveToFirst()) {
				range_min = c.getInt(c.getColumnIndex("preference_integer"));
			}
			c.close();
			// Worked examples. max 1000 and min 900 give 100, which is kept. max 920 and min 900
			// give 20, which is raised to 30. max 1500 and min 900 give 600, which is cut to 300.
			// With no min row the result is 50, whatever max holds. The clamp bounds match the
			// range written below.
			if(range_min == -1)
				range = 50;
			else
			{
				range = oldrange_max-range_min;
				if(range < 30) range = 30;
				if(range > 300) range = 300;
			}
			
			// Turns the existing prox_sensor_range_max row into prox_sensor_range_delta in place.
			// Name, value and bounds are rewritten, while _id, type, group and the modifiable flag
			// stay. If no row has that name, update changes zero rows and no delta row appears.
			cv.put("preference_name", "prox_sensor_range_delta");
			cv.put("preference_integer", range);
			cv.put("preference_integer_range_min", 30);
			cv.put("preference_integer_range_max", 300);
			db.update("preference", cv, "preference_name='prox_sensor_range_max'", null);
		}
		
		// Both rows are for Targa only. enable_only_local_devices carries modifiable 0, so a
		// factory reset leaves it in place, while enable_voice_button_calling carries 1 and is
		// rebuilt by a reset.
		if(oldVersion < 349){
			if(Static.isIpdoorTarga()){
				cv.put("preference_name", "enable_voice_button_calling");
				cv.put("preference_modifiable", 1);
				cv.put("preference_type", 2);
				cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
				cv.put("preference_integer_range_min", 0);
				cv.put("preference_integer_range_max", 1);
				cv.put("preference_integer", 0);
				insertIfModifiable(updateData, db, "preference", null, cv);
				cv.clear();
			}
			if(Static.isIpdoorTarga()){
				cv.put("preference_name", "enable_only_local_devices");
				cv.put("preference_modifiable", 0);
				cv.put("preference_type", 2);
				cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
				cv.put("preference_integer_range_min", 0);
				cv.put("preference_integer_range_max", 1);
				cv.put("preference_integer", 0);
				insertIfModifiable(updateData, db, "preference", null, cv);
				cv.clear();
			}
		}
		
		// Targa gets enable_rtsp at 351 with default 0. Other devices get the same name in the 354
		// block, where Hera defaults to 1.
		if(oldVersion < 351 && Static.isIpdoorTarga()){
			cv.put("preference_name", "enable_rtsp");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		if(oldVersion < 352 && Static.isIpdoorTarga()){
			cv.put("preference_name", "enable_label_as_display_name");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			// Runs only for oldVersion 350 or 351, since the enclosing condition already requires
			// less than 352. For versions below 349, the block at oldVersion < 349 has just
			// inserted this row with modifiable 0.
			if(oldVersion > 349)
				db.execSQL("UPDATE preference SET preference_modifiable=0 WHERE preference_name='enable_only_local_devices'");
		}
		
		// add the multicast port of video
		if(oldVersion < 353){
			// Video multicast port, default 9090 within 1025 to 9999. The 393 block moves it to
			// the network group by name.
			cv.put("preference_name", "video_multicast_port");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
			cv.put("preference_integer", 9090);
			cv.put("preference_integer_range_min", 1025);
			cv.put("preference_integer_range_max", 9999);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// add preferences for rtsp
		if(oldVersion < 354){
			// Devices other than Targa get enable_rtsp here. Targa got it at 351, so each device
			// type receives the name once.
			if(!Static.isIpdoorTarga()){
				cv.put("preference_name", "enable_rtsp");
				cv.put("preference_modifiable", 1);
				cv.put("preference_type", 2);
				cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
				cv.put("preference_integer", Static.isMonitorHera() ? 1 : 0);
				cv.put("preference_integer_range_min", 0);
				cv.put("preference_integer_range_max", 1);
				insertIfModifiable(updateData, db, "preference", null, cv);
				cv.clear();
			}
			
			// The streaming rows in this block and the next two all carry modifiable 0, so a
			// factory reset keeps their stored values. The protocol is rtsp on Hera and http
			// elsewhere. The http and rtsp ports are 10554 and 10555, both limited to 1024 to
			// 65535.
			cv.put("preference_name", "streaming_protocol");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 1);
			cv.put("preference_string", Static.isMonitorHera() ? "rtsp" : "http");
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "streaming_port_http");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 10554);
			cv.put("preference_integer_range_min", 1024);
			cv.put("preference_integer_range_max", 65535);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "streaming_port_rtsp");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 10555);
			cv.put("preference_integer_range_min", 1024);
			cv.put("preference_integer_range_max", 65535);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "streaming_service_name");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 1);
			cv.put("preference_string", "ipdoor.mjpg");
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// Created with range 0 to 1. The 407 block renames an older row to this name with range
		// maximum 4, and resetPreferences also uses 4, so the range depends on the path the row
		// came from.
		if(oldVersion < 355 && Static.isIpdoorTarga()){
			cv.put("preference_name", "bell_called_on_input_2_activation");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// start the mobile app on boot completed
		if(oldVersion < 356 && Static.isIpdoorMobileMonitor()){
			// Mobile monitors only. The row defaults to 0 and is a 0 or 1 flag in the IPDOOR
			// group.
			cv.put("preference_name", "mobile_start_on_bootcomplete");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// add settings for no presence bells
		if(oldVersion < 357 && Static.isIpdoorTarga()){
			// Both hour bounds default to 1 within 1 to 24. resetPreferences inserts the same pair
			// for Targa in the opposite order.
			cv.put("preference_name", "bells_no_presence_min_hour");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			cv.put("preference_integer", 1);
			cv.put("preference_integer_range_min", 1);
			cv.put("preference_integer_range_max", 24);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "bells_no_presence_max_hour");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			cv.put("preference_integer", 1);
			cv.put("preference_integer_range_min", 1);
			cv.put("preference_integer_range_max", 24);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// streaming preferences
		if(oldVersion < 358){
			// streaming_has_h264 is 1 on A33 and 0 elsewhere. Further down, streaming_bitstream
			// takes the top of its 50 to 2000 range, 2000, on Hera and 1024 elsewhere. The
			// resolution string also depends on isMonitorHera.
			cv.put("preference_name", "streaming_has_h264");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			if(Static.isA33())
				cv.put("preference_integer", 1);
			else
				cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "streaming_audio");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			cv.put("preference_integer", Static.isMonitorHera() ? 1 : 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "streaming_codec_type");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 1);
			cv.put("preference_string", "H264");
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "streaming_bitstream");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			cv.put("preference_integer", Static.isMonitorHera() ? 2000 : 1024);
			cv.put("preference_integer_range_min", 50);
			cv.put("preference_integer_range_max", 2000);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "streaming_resolution");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 1);
			cv.put("preference_string", Static.isMonitorHera() ? "800x600" : "320x240");
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		if(oldVersion < 359){
			// The audio codec string is G711 on Hera and G726 elsewhere. It is locked with
			// modifiable 0, like the rest of the streaming group.
			cv.put("preference_name", "streaming_codec_audio_type");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 1);
			cv.put("preference_string", Static.isMonitorHera() ? "G711" : "G726");
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		if(oldVersion < 360){
			// Hera gets a fixed configuration source string and other devices an empty one. The
			// 385 block rewrites the Hera value later without checking what is stored.
			cv.put("preference_name", "sip_from_server");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 1);
			cv.put("preference_string", Static.isMonitorHera() ? "http://10.18.79.4:8080/ipdoorms/conf" : "");
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_OTHERS);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		if(oldVersion < 361 && Static.isIpdoorMonitor() && !Static.isIpdoorMobileMonitor()){
			// Limited to monitors that are not mobile. The default here is 0, while
			// resetPreferences gives new databases 1.
			cv.put("preference_name", "enable_mirror_button");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		if(oldVersion < 363 && Static.isIpdoorMonitor() && !Static.isIpdoorMobileMonitor()){
			// Hera gets its own fixed supervisor address and other monitors a different fixed
			// default. The 383 block later overwrites the Hera value by name.
			cv.put("preference_name", "supervisor_ip");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 1);
			cv.put("preference_string", Static.isMonitorHera() ? "10.18.79.3" : "0.0.0.0");
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// master address for mobile doesn't exists
		if(oldVersion < 364 && !Static.isIpdoorMobileMonitor()){
			// Not on mobile monitors. master_address_timeout gets Integer.MAX_VALUE as its upper
			// bound here. The 404 block lowers that bound to 300, matching resetPreferences.
			cv.put("preference_name", "master_address");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 1);
			cv.put("preference_string", "0.0.0.0");
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "master_address_timeout");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 10);
			cv.put("preference_integer_range_min", 1);
			cv.put("preference_integer_range_max", Integer.MAX_VALUE);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// The default here is 1 on every device. The 415 block then sets the value to 0 on devices
		// other than RK29 and the first A33 series, the same rule resetPreferences uses.
		if(oldVersion < 365){
			cv.put("preference_name", "cpu_load_control");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 1);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// Upgraded databases get use_names 1, while resetPreferences gives new databases 0.
		if(oldVersion < 366){
			cv.put("preference_name", "use_names");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 1);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// Resets the stored system bar flag to 0 except on RK29 and Hera. This is the same split
		// that resetPreferences uses for the default.
		if(oldVersion < 367 && !Static.isRK29() && !Static.isMonitorHera()){
			db.execSQL("UPDATE preference SET preference_integer=0 WHERE preference_name='"
					+ IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR + "'");	
		}
		
		// Runs only for Hera databases whose oldVersion is from 324 to 368. Below 324 the block at
		// oldVersion < 324 already inserted ring_loop with 2 for Hera, so this covers the versions
		// that block skipped.
		if(oldVersion < 369 && oldVersion >= 324 && Static.isMonitorHera()){
			cv.put("preference_name", "ring_loop");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_SOUND);
			cv.put("preference_integer", 2);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 30);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// The checks run in order: Targa gets 7, then Hera gets 2, and all other devices get 10. A
		// device that passes both checks gets 7 because the Targa test comes first.
		if(oldVersion < 370){
			cv.put("preference_name", "ringback_loop");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_SOUND);
			if(Static.isIpdoorTarga())
				cv.put("preference_integer", 7);
			else if(Static.isMonitorHera())
				cv.put("preference_integer", 2);
			else
				cv.put("preference_integer", 10);
			
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 30);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
	
		
		// Upgraded Hera databases get 0 and others 1. resetPreferences always starts new databases
		// at 0.
		if(oldVersion < 371){
			cv.put("preference_name", "allow_unknow_calls");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", Static.isMonitorHera() ? 0 : 1);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// Adds the video multicast address as a string row. The 393 block later moves it to the
		// network group by name.
		if(oldVersion < 372){
			cv.put("preference_name", "video_multicast_address");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
			cv.put("preference_string", "224.0.10.1");
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// Limited to monitors that are not mobile, with default 0 in the range 0 to 1.
		if(oldVersion < 374 && Static.isIpdoorMonitor() && !Static.isIpdoorMobileMonitor()){
			cv.put("preference_name", "return_backgroud_call_finished");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// Hera only, with modifiable 0, so a factory reset keeps its stored state. The default is
		// 1.
		if(oldVersion < 378 && Static.isMonitorHera()){
			cv.put("preference_name", "hera_out3_state");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 1);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();	
		}
		
		// Supervisor port, default 1234 within 1 to 9999, for monitors that are not mobile.
		if(oldVersion < 382 && Static.isIpdoorMonitor() && !Static.isIpdoorMobileMonitor()){
			cv.put("preference_name", "supervisor_port");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 1234);
			cv.put("preference_integer_range_min", 1);
			cv.put("preference_integer_range_max", 9999);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// execSQL overwrites the stored supervisor_ip on Hera, whatever value the user had set.
		if(oldVersion < 383 && Static.isMonitorHera()){
			db.execSQL("UPDATE preference SET preference_string='10.18.79.3' WHERE preference_name='supervisor_ip'");	
		}
		
		// Not on mobile monitors. The value is 0 on Hera and 1 elsewhere. The 407 block may set it
		// to 0 again, and the 402 block moves it to the reliability group.
		if(oldVersion < 384 && !Static.isIpdoorMobileMonitor()){
			cv.put("preference_name", "gateway_keepalive");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", Static.isMonitorHera()?0:1);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();	
		}	
		
		// Rewrites the stored sip_from_server string on Hera, replacing whatever the 360 block or
		// the user stored.
		if(oldVersion < 385 && Static.isMonitorHera()){
			db.execSQL("UPDATE preference SET preference_string='http://10.18.79.4:8080/ipdoorms/conf' WHERE preference_name='sip_from_server'");		
		}
		
		// multicast address and port for the configuration
		if(oldVersion < 387){
			// Adds the configuration multicast address as a string, and the port with default 9123
			// and bounds 1024 to 99999.
			cv.put("preference_name", "config_multicast_address");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 1);
			cv.put("preference_string", "224.0.10.2");
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "config_multicast_port");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 9123);
			cv.put("preference_integer_range_min", 1024);
			cv.put("preference_integer_range_max", 99999);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// move preferences to their groups
		if(oldVersion < 393){
			// Regroups existing rows by name with plain UPDATE statements, with the group
			// constants concatenated into the SQL text. A name with no matching row changes
			// nothing and raises no error, so the list does not depend on which rows a device has.
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE + "' WHERE " +
					"preference_name='" + IpdoorPreferences.PREFERENCE_PASSWORD_CONFIG + "'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE + "' WHERE " +
					"preference_name='" + IpdoorPreferences.PREFERENCE_PASSWORD_INSTALL + "'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE + "' WHERE " +
					"preference_name='gateway_keepalive'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE + "' WHERE " +
					"preference_name='gateway_keepalive'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE + "' WHERE " +
					"preference_name='allow_unknow_calls'");
			
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK + "' WHERE " +
					"preference_name='" + IpdoorPreferences.PREFERENCE_ENABLE_DTMF_MESSAGES + "'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK + "' WHERE " +
					"preference_name='wifi_supplicant_hack'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK + "' WHERE " +
					"preference_name='" + IpdoorPreferences.PREFERENCE_ENABLE_DOUBLE_REGISTRATION + "'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK + "' WHERE " +
					"preference_name='" + IpdoorPreferences.PREFERENCE_USE_SIP_MESSAGES + "'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK + "' WHERE " +
					"preference_name='" + IpdoorPreferences.PREFERENCE_USE_SIP_TCP + "'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK + "' WHERE " +
					"preference_name='use_names'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK + "' WHERE " +
					"preference_name='config_multicast_address'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK + "' WHERE " +
					"preference_name='config_multicast_port'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK + "' WHERE " +
					"preference_name='video_multicast_address'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK + "' WHERE " +
					"preference_name='video_multicast_port'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK + "' WHERE " +
					"preference_name='" + IpdoorPreferences.PREFERENCE_USE_SIPS + "'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK + "' WHERE " +
					"preference_name='" + IpdoorPreferences.PREFERENCE_DHCP_RENEWAL_SEC + "'");
			
			// The bandwidth limits, the 3G thresholds, the two video flags and cpu_load_control
			// all move to the bandwidth group.
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH + "' WHERE " +
					"preference_name='bandwidth'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH + "' WHERE " +
					"preference_name='bandwidth_min_up'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH + "' WHERE " +
					"preference_name='bandwidth_min_down'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH + "' WHERE " +
					"preference_name='bandwidth_medium_up'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH + "' WHERE " +
					"preference_name='bandwidth_medium_down'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH + "' WHERE " +
					"preference_name='bandwidth_high_up'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH + "' WHERE " +
					"preference_name='bandwidth_high_down'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH + "' WHERE " +
					"preference_name='bandwidth_max_up'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH + "' WHERE " +
					"preference_name='bandwidth_max_down'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH + "' WHERE " +
					"preference_name='bandwidth_q_monitor'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH + "' WHERE " +
					"preference_name='three_g_signal_strenght_low_thres'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH + "' WHERE " +
					"preference_name='three_g_signal_strenght_high_thres'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH + "' WHERE " +
					"preference_name='always_duplex_video_for_non_ipdoor_devices'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH + "' WHERE " +
					"preference_name='video_send_only_for_external_devices'");
			db.execSQL("UPDATE preference SET preference_group='" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH + "' WHERE " +
					"preference_name='cpu_load_control'");
		}
		
		// custom ntp server
		if(oldVersion < 394){
			// Adds the custom time server name as an empty string row (type 1) that the user can
			// edit.
			cv.put("preference_name", "custom_ntp_server");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 1);
			cv.put("preference_string", "");
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		// Adds the call timeout for every database older than 395, except Targa databases older
		// than 322, which already got the row from the first block in this same run.
		if(oldVersion < 395 && !(oldVersion < 322 && Static.isIpdoorTarga())){
			cv.put("preference_name", IpdoorPreferences.PREFERENCE_CALL_TIMEOUT);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 600);
			cv.put("preference_integer", Static.isMonitorHera() ? 0 : 120);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}		
		
		// add display name in registrations
		if(oldVersion < 396){
			// This is the only schema change in this method. onCreate already declares
			// reg_display_name, so the statement is reached only through onUpgrade, for databases
			// created before 396. Existing rows get the empty default.
			db.execSQL("ALTER TABLE reg ADD COLUMN reg_display_name TEXT DEFAULT ''");
		}
		
		if(oldVersion < 397){
			// Locked string row (modifiable 0) with an empty default, in the others group.
			cv.put("preference_name", "my_default_display_name");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 1);
			cv.put("preference_string", "");
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_OTHERS);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		if(oldVersion < 398 && !Static.isIpdoorTarga()){
			// Not on Targa. Mobile monitors get 0 and other devices 1.
			cv.put("preference_name", "use_gstreamer_4_ipcam");
			cv.put("preference_modifiable", 1);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_integer", Static.isIpdoorMobileMonitor() ? 0 : 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		if(oldVersion < 399 && Static.isIpdoorMobileMonitor()){
			// Mobile monitors only, with default 0 in the range 0 to 1.
			cv.put("preference_name", "mobile_answer_on_speakerphone");
			cv.put("preference_modifiable", 1);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_integer", 0);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
		}
		
		if(oldVersion < 400 && Static.isA33() && Static.isIpdoorMonitor() && !Static.isIpdoorMobileMonitor()){
			// On A33 monitors that are not mobile, the stored display_min becomes 10 regardless of
			// its value. resetPreferences gives new databases 30.
			db.execSQL("UPDATE preference SET preference_integer= 10 WHERE preference_name='display_min'");	
		}
		
		if(oldVersion < 401 && !Static.isIpdoorMobileMonitor()){
			// Both rows start in the maintenance group and are moved to the reliability group by
			// the next block. resetPreferences creates them directly in the reliability group.
			cv.put("preference_name", "periodic_reboot_enabled");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "periodic_reboot_hour");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 1);
			cv.put("preference_integer_range_min", 1);
			cv.put("preference_integer_range_max", 24);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();	
		}
		
		if(oldVersion < 402 && !Static.isIpdoorMobileMonitor()){
			// Moves five names to the reliability group. This applies only where
			// isIpdoorMobileMonitor is false, the same condition under which these rows are
			// created.
			db.execSQL("UPDATE preference SET preference_group = '" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY + "'" +
					" WHERE preference_name = 'periodic_reboot_enabled'");
			db.execSQL("UPDATE preference SET preference_group = '" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY + "'" +
					" WHERE preference_name = 'periodic_reboot_hour'");
			db.execSQL("UPDATE preference SET preference_group = '" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY + "'" +
					" WHERE preference_name = 'master_address'");
			db.execSQL("UPDATE preference SET preference_group = '" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY + "'" +
					" WHERE preference_name = 'master_address_timeout'");
			db.execSQL("UPDATE preference SET preference_group = '" + IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY + "'" +
					" WHERE preference_name = 'gateway_keepalive'");
		}
		
		if(oldVersion < 403 && !Static.isIpdoorMobileMonitor()){
			// Starts disabled. On mobile monitors the 413 block deletes any row with this name.
			cv.put("preference_name", "call_events_log_enabled");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();		
		}		
		
		if(oldVersion < 404 && !Static.isIpdoorMobileMonitor()){
			// Lowers the timeout's upper bound to 300. The stored value is not clamped, so a value
			// above 300 stays.
			db.execSQL("UPDATE preference SET preference_integer_range_max = 300 " +
					" WHERE preference_name = 'master_address_timeout'");
		}

		if(oldVersion < 405 && !Static.isIpdoorMobileMonitor()){
			// Rows stored under the older names take the new names in place and keep their values,
			// ids and flags.
			db.execSQL("UPDATE preference SET preference_name = 'periodic_reboot_enabled' " +
					" WHERE preference_name = 'cache_clean_and_reboot_enabled'");
			db.execSQL("UPDATE preference SET preference_name = 'periodic_reboot_hour' " +
					" WHERE preference_name = 'cache_clean_and_reboot_hour'");
		}

		if(oldVersion < 406){
			if(Static.isIpdoorMonitor()){
				// Adds start_in_background on monitors. On Targa, the other branch changes
				// prox_sensor_range_min only where it still holds 700, so any other value the user
				// chose stays.
				cv.put("preference_name", "start_in_background");
				cv.put("preference_modifiable", 1);
				cv.put("preference_type", 2);
				cv.put("preference_integer", 0);
				cv.put("preference_integer_range_min", 0);
				cv.put("preference_integer_range_max", 1);
				cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
				insertIfModifiable(updateData, db, "preference", null, cv);
				cv.clear();		
			}
			if(Static.isIpdoorTarga()){
				db.execSQL("UPDATE preference SET preference_integer = 900 " +
						" WHERE preference_name = 'prox_sensor_range_min' AND " +
						"preference_integer = 700");
			}
		}
		
		// disable the gateway keepalive on unlocked configurations and migrate the input 2 call setting
		if(oldVersion < 407){
			if(!Static.isIpdoorMobileMonitor()){
				// gateway_keepalive becomes 0 only when a config_locked row with value 0 exists.
				// When the configuration is locked (1) or the row is missing, the EXISTS test
				// fails and the value is kept.
				db.execSQL("UPDATE preference SET preference_integer = 0 " +
						" WHERE preference_name = 'gateway_keepalive' AND " +
						"EXISTS (SELECT * FROM preference WHERE preference_name = 'config_locked' AND preference_integer = 0)");
			}
			if(Static.isIpdoorTarga()){
				// The rename must run first so the two following updates find the row under its
				// new name. It also widens the range maximum to 4.
				db.execSQL("UPDATE preference SET preference_name = 'bell_called_on_input_2_activation'" +
						", preference_integer_range_max = 4 " + 
						" WHERE preference_name = 'enable_call_from_input_2'");
				
				// Order matters. A stored 1 becomes 2 if any bell_contact references bell 2. Only
				// if it is still 1 can the next statement make it 3 for bell 3. With both bells
				// present the result is 2, because the second statement matches only
				// preference_integer = 1.
				db.execSQL("UPDATE preference SET preference_integer = 2 " +
						" WHERE preference_name = 'bell_called_on_input_2_activation' AND " +
						"preference_integer = 1" + " AND " +
						"EXISTS (SELECT * FROM bell_contact WHERE bell_contact_bell = 2)");

				db.execSQL("UPDATE preference SET preference_integer = 3 " +
						" WHERE preference_name = 'bell_called_on_input_2_activation' AND " +
						"preference_integer = 1" + " AND " +
						"EXISTS (SELECT * FROM bell_contact WHERE bell_contact_bell = 3)");
			}
		}

		// add preference to use sips
		if(oldVersion < 408 && !Static.isIpdoorMobileMonitor()){
			// Adds the SIPS flag with default 0 when upgrading. resetPreferences gives mobile
			// monitors 1.
			cv.put("preference_name", IpdoorPreferences.PREFERENCE_USE_SIPS);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();	
		}
		
		if(oldVersion < 409){
			// use_mqtt starts at 0, and the broker address starts as an empty string that the user
			// can edit.
			cv.put("preference_name", "use_mqtt");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();	
			
			cv.put("preference_name", "mqtt_broker_address");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
			cv.put("preference_string", "");
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();	
		}
		
		if(oldVersion < 410 && Static.isIpdoorMonitor()){
			// Locked row (modifiable 0) on monitors, so it survives a factory reset with its
			// stored value.
			cv.put("preference_name", "do_not_disturb");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();		
		}
		
		if(oldVersion < 411 && Static.isIpdoorMonitor()){
			// Empty string default, locked like do_not_disturb, on monitors only.
			cv.put("preference_name", "default_external_cam_app");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 1);
			cv.put("preference_string", "");
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();		
		}
		
		if(oldVersion < 412){
			// Same name and fixed default string as the web password row in resetPreferences, in
			// the maintenance group.
			cv.put("preference_name", IpdoorPreferences.PREFERENCE_PASSWORD_WEB);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE);
			cv.put("preference_string", "admin");
			insertIfModifiable(updateData, db, "preference", null, cv);
			cv.clear();		
		}
		
		if(oldVersion < 413 && Static.isIpdoorMobileMonitor()){
			// Removes every row with this name on mobile monitors. resetPreferences only creates
			// it where isIpdoorMobileMonitor is false.
			db.execSQL("DELETE FROM preference WHERE preference_name = 'call_events_log_enabled'");
		}
		
		// refresh the push registration
		if(oldVersion < 414 && Static.isIpdoorMobileMonitor()){
			// Called with the application context obtained from IpdoorApplication. It runs during
			// the upgrade, before updateData, and inside the helper's transaction.
			GCMService.refreshRegistration(IpdoorApplication.getAppContext());
		}
		
		// disable CPU load control except on RK29 and on the first series of A33
		if(oldVersion < 415 && !Static.isRK29() && !Static.isFirstSeriesA33()){
			// Sets every cpu_load_control row to 0 unless the device is RK29 or first-series A33,
			// matching the default chosen in resetPreferences.
			db.execSQL("UPDATE preference SET preference_integer = 0 " +
					" WHERE preference_name = 'cpu_load_control'");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// execSQL runs a single statement, so each CREATE is issued on its own. The columns listed
		// here are the current schema. Older databases receive later columns through ALTER TABLE
		// in updateData, so a new column needs both an entry here and an upgrade block.
		String statment = "CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "contact_user_name TEXT, " 
				+ "contact_host_name TEXT, " 
				+ "contact_display_name TEXT, " 
				+ "contact_ip_addr TEXT, " 
				+ "contact_device_type INTEGER, "  
				+ "contact_address_type INTEGER, "  
				+ "contact_device_subtype INTEGER, " 
				+ "contact_selected_targa INTEGER, "
				+ "contact_wifi_on INTEGER, "
				+ "contact_domain_name TEXT, "
				+ "contact_commands TEXT, "
				+ "contact_password TEXT, "
				+ "contact_server_user_name TEXT, "
				+ "contact_cam_url TEXT, "
				+ "contact_port INTEGER, "
				+ "contact_master);"; 
		db.execSQL(statment);
	    
	    // bell uses AUTOINCREMENT, and insertData gives it the explicit ids 1 to 4.
	    statment = "CREATE TABLE bell (_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "bell_display_name TEXT);"; 
		db.execSQL(statment);
		
		// Links contacts to bells. time_bands defaults to the empty string and delay to -1, the
		// same defaults the ALTER TABLE steps in updateData give older rows.
		statment = "CREATE TABLE bell_contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "bell_contact_contact INTEGER, " 
				+ "bell_contact_time_bands TEXT DEFAULT '', " 
				+ "bell_contact_bell INTEGER, "
				+ "bell_contact_delay INTEGER DEFAULT -1);"; 
		db.execSQL(statment);
		
		statment = "CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "message_time INTEGER, " 
				+ "message_status INTEGER, "
				+ "message_path TEXT, "
				+ "message_bell INTEGER);";		
		db.execSQL(statment);
		
		statment = "CREATE TABLE monitor_targa (_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "monitor_targa_targa INTEGER);"; 		
		db.execSQL(statment);
		
		statment = "CREATE TABLE postit (_id INTEGER PRIMARY KEY AUTOINCREMENT, "  
		    	+ "postit_message TEXT, "   
		    	+ "postit_contact INTEGER, "  
		    	+ "postit_time INTEGER, "  
		    	+ "postit_validity INTEGER, "  
		    	+ "postit_time_bands TEXT, "  
		    	+ "postit_type INTEGER, "  
		    	+ "monitor_targa_targa INTEGER);"; 
		db.execSQL(statment);
		
		// No primary key is declared, so reg_id is an ordinary column and duplicate values are not
		// rejected. SQLite keeps its own hidden rowid.
		statment = "CREATE TABLE reg (reg_id INTEGER , " 
		  		  		  + "reg_proxy TEXT DEFAULT NULL, "
		  		  		  + "reg_domain TEXT, "
		  		  		  + "reg_user_name TEXT, "
		  		  		  + "reg_default_proxy INTEGER, "
		  		  		  + "reg_outbound_proxy INTEGER DEFAULT 0, "
		  		  		  + "reg_contact_id INTEGER, "
		  		  		  + "reg_stun_server TEXT, "
		  		  		  + "reg_passwd TEXT, "
		  		  		  + "reg_display_name TEXT);"; 
		db.execSQL(statment);
	    
		  // intercom, server and cam share the column names intercom_btn and intercom_to. The
		  // contact delete triggers match rows in all three tables by intercom_to.
		  statment = "CREATE TABLE intercom (_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				  + "intercom_btn INTEGER, " 
				  + "intercom_auto_answer INTEGER, " 
				  + "intercom_to INTEGER);"; 
		  db.execSQL(statment);
		  
		  statment = "CREATE TABLE server (_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
					  + "intercom_btn INTEGER, " 
					  + "intercom_to INTEGER);"; 
			  db.execSQL(statment);
			
		  statment = "CREATE TABLE cam (_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
						  + "intercom_btn INTEGER, " 
						  + "intercom_to INTEGER);"; 
		  db.execSQL(statment);
	    
		  // Each row stores its value in the column that matches preference_type. Throughout this
		  // class, type 1 rows carry preference_string, type 2 rows preference_integer and type 3
		  // rows preference_float. No unique constraint is placed on preference_name.
		  statment = "CREATE TABLE preference (_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
		  		+ "preference_type INTEGER, " 
				+ "preference_integer INTEGER, " 
			    + "preference_integer_range_min INTEGER, " 
			    + "preference_integer_range_max INTEGER, " 
			    + "preference_float FLOAT, " 
			    + "preference_float_range_min FLOAT, " 
			    + "preference_float_range_max FLOAT, " 
			    + "preference_group TEXT, "
			    + "preference_string TEXT, "
			    + "preference_modifiable INTEGER, " 
			    + "preference_name TEXT);"; 
		  db.execSQL(statment);
		  
		  statment = "CREATE TABLE badge (_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
			  		+ "badge_code TEXT, " 
			  		+ "badge_master INTEGER, "
			  		+ "badge_gate1 INTEGER, "
			  		+ "badge_gate2 INTEGER);"; 
			db.execSQL(statment);
			
		// actuator, text, ring, ring_contact and log use INTEGER PRIMARY KEY without
		// AUTOINCREMENT, so explicit ids are kept as given. actuator_http_id defaults to -1, the
		// value the contact delete trigger writes back.
		statment = "CREATE TABLE actuator (_id INTEGER PRIMARY KEY , " 
			+ "actuator_index INTEGER, "
			+ "actuator_contact INTEGER, "
			+ "actuator_enabled INTEGER, "
			+ "actuator_enabled_from_remote INTEGER, "
			+ "actuator_name TEXT, "
			+ "actuator_http_id INTEGER DEFAULT -1);"; 
		db.execSQL(statment);
		
		statment = "CREATE TABLE text (_id INTEGER PRIMARY KEY , " 
			+ "text_text TEXT, "
			+ "text_enabled INTEGER, "
			+ "text_font_size INTEGER);"; 
		db.execSQL(statment);
		
		// ring rows are seeded with ids 0 to 3 and 15 to 17, both by insertData and by the upgrade
		// steps in updateData.
		statment = "CREATE TABLE ring (_id INTEGER PRIMARY KEY , " 
			+ "ring_name TEXT, "
			+ "ring_file TEXT);"; 
		db.execSQL(statment);
		
		statment = "CREATE TABLE ring_contact (_id INTEGER PRIMARY KEY , " 
			+ "ring_contact_contact INTEGER, "
			+ "ring_contact_ring INTEGER);"; 
		db.execSQL(statment);
		
		statment = "CREATE TABLE log (_id INTEGER PRIMARY KEY , " 
			+ "log_code INTEGER, "
			+ "log_descr TEXT, "
			+ "log_time INTEGER);"; 
		db.execSQL(statment);
		
		statment = "CREATE TABLE call_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "call_log_time INTEGER, " 
				+ "call_log_status INTEGER, "
				+ "call_log_path TEXT, "
				+ "call_log_bell INTEGER, "
				+ "call_log_readed INTEGER, "
				+ "call_log_id_tag INTEGER);"; 
		db.execSQL(statment);
		
		// Triggers replace foreign keys. Each runs BEFORE DELETE for every deleted row and removes
		// rows that refer to OLD._id. Deleting contact 7 removes bell_contact rows with
		// bell_contact_contact 7, intercom, server and cam rows with intercom_to 7, and
		// ring_contact, monitor_targa and actuator rows pointing at 7.
		statment = "CREATE TRIGGER cascade_delete_contact_bell_from_contact " +
				"BEFORE DELETE ON contact" +
				" FOR EACH ROW BEGIN " +
				"DELETE from bell_contact WHERE bell_contact_contact= OLD._id;"
				+ " END;";
		db.execSQL(statment);
		
		// Deleting a bell removes its bell_contact rows, so no link points at a missing bell.
		statment = "CREATE TRIGGER cascade_delete_contact_bell_from_bell " +
				"BEFORE DELETE ON bell" +
				" FOR EACH ROW BEGIN " +
				"DELETE from bell_contact WHERE bell_contact_bell= OLD._id;"
				+ " END;";
		db.execSQL(statment);
		
		statment = "CREATE TRIGGER cascade_delete_intercom_from_contact_2 " +
				"BEFORE DELETE ON contact" +
				" FOR EACH ROW BEGIN " +
				"DELETE from intercom WHERE intercom_to= OLD._id;"
				+ " END;";
		db.execSQL(statment);
		
		statment = "CREATE TRIGGER cascade_delete_rings_from_contact " +
				"BEFORE DELETE ON contact" +
				" FOR EACH ROW BEGIN " +
				"DELETE from ring_contact WHERE ring_contact_contact= OLD._id;"
				+ " END;";
		db.execSQL(statment);
		
		statment = "CREATE TRIGGER cascade_delete_monitor_targa_from_contact " +
				"BEFORE DELETE ON contact" +
				" FOR EACH ROW BEGIN " +
				"DELETE from monitor_targa WHERE monitor_targa_targa= OLD._id;"
				+ " END;";
		db.execSQL(statment);
		
		statment = "CREATE TRIGGER cascade_delete_actuator_from_contact " +
				"BEFORE DELETE ON contact" +
				" FOR EACH ROW BEGIN " +
				"DELETE from actuator WHERE actuator_contact= OLD._id;"
				+ " END;";
		db.execSQL(statment);
		
		statment = "CREATE TRIGGER cascade_delete_server_from_contact " +
				"BEFORE DELETE ON contact" +
				" FOR EACH ROW BEGIN " +
				"DELETE from server WHERE intercom_to= OLD._id;"
				+ " END;";
		db.execSQL(statment);
		
		statment = "CREATE TRIGGER cascade_delete_cam_from_contact " +
				"BEFORE DELETE ON contact" +
				" FOR EACH ROW BEGIN " +
				"DELETE from cam WHERE intercom_to= OLD._id;"
				+ " END;";
		db.execSQL(statment);
		
		// Actuators whose actuator_http_id names the deleted contact are kept, with the field
		// reset to -1. An actuator whose actuator_contact is the deleted contact is removed by the
		// earlier trigger instead.
		statment = "CREATE TRIGGER cascade_update_actuator_from_contact " +
				"BEFORE DELETE ON contact" +
				" FOR EACH ROW BEGIN " +
				"UPDATE actuator SET actuator_http_id=-1 WHERE actuator_http_id= OLD._id;"
				+ " END;";
		db.execSQL(statment);
		
		// Seeding comes last because insertData writes to badge, text, bell, ring and preference,
		// which must already exist.
		insertData(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// updatePreferences runs fully before updateData, so a preference block cannot rely on a
		// table or column that only updateData adds.
		updatePreferences(db, oldVersion, newVersion);
		updateData(db, oldVersion, newVersion);
	}
	
	/**
	 * Schema steps for older databases, applied in ascending threshold order. Several steps create
	 * tables or triggers that onCreate declares for new databases, which keeps both paths to the
	 * same shape.
	 */
	public static void updateData(SQLiteDatabase db, int oldVersion, int newVersion){
		String statment;

		if(oldVersion < 310){
			// ALTER TABLE ADD COLUMN with a DEFAULT gives every existing row that default, 0 here.
			db.execSQL("ALTER TABLE intercom ADD COLUMN intercom_auto_answer INTEGER DEFAULT 0");
		}
		
		// Adds ring rows 2 and 3 to databases older than 323. insertOrThrow throws if either id
		// already exists, which would roll back the whole upgrade.
		if(oldVersion < 323){
			ContentValues cv = new ContentValues();
			for(int i = 2; i <= 3; i++) {
		    	cv.put("ring_name", "ring_" + i);
		    	cv.put("ring_file", "ring_" + i + ".wav");
		    	cv.put("_id", i);
		    	db.insertOrThrow("ring", null, cv);
		    	cv.clear();
	    	}
		}
		
		if(oldVersion < 328){
			// Existing bell links get an empty time band string, the same default onCreate
			// declares.
			db.execSQL("ALTER TABLE bell_contact ADD COLUMN bell_contact_time_bands TEXT DEFAULT ''");
		}
		
		if(oldVersion < 329){
			db.execSQL("ALTER TABLE postit ADD COLUMN postit_time_bands TEXT DEFAULT ''");
		}
		
		if(oldVersion < 333){
			// Adds four contact columns. Only contact_port gets a default, 0. The three text
			// columns read as NULL on existing rows.
			db.execSQL("ALTER TABLE contact ADD COLUMN contact_port INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE contact ADD COLUMN contact_password TEXT");
			db.execSQL("ALTER TABLE contact ADD COLUMN contact_commands TEXT");
			db.execSQL("ALTER TABLE contact ADD COLUMN contact_server_user_name TEXT");
		}
		
		if(oldVersion < 336){
			// Creates the server table for databases older than 336. Its delete trigger comes from
			// the 339 step.
			statment = "CREATE TABLE server (_id INTEGER PRIMARY KEY AUTOINCREMENT, intercom_btn INTEGER, intercom_to INTEGER);"; 		
				db.execSQL(statment);
		}
		
		if(oldVersion < 339){
			// The trigger is created separately from the table. A database between 336 and 338
			// gets only this trigger here, having got the table earlier.
			statment = "CREATE TRIGGER cascade_delete_server_from_contact " +
					"BEFORE DELETE ON contact" +
					" FOR EACH ROW BEGIN " +
					"DELETE from server WHERE intercom_to= OLD._id;"
					+ " END;";
			db.execSQL(statment);
		}
		
		if(oldVersion < 341){
			db.execSQL("ALTER TABLE contact ADD COLUMN contact_cam_url TEXT");
		}
		
		if(oldVersion < 342){
			// cam and its delete trigger are created together, in the same step.
			statment = "CREATE TABLE cam (_id INTEGER PRIMARY KEY AUTOINCREMENT, intercom_btn INTEGER, intercom_to INTEGER);"; 		
				db.execSQL(statment);
				
				statment = "CREATE TRIGGER cascade_delete_cam_from_contact " +
						"BEFORE DELETE ON contact" +
						" FOR EACH ROW BEGIN " +
						"DELETE from cam WHERE intercom_to= OLD._id;"
						+ " END;";
				db.execSQL(statment);
		}
		
		if(oldVersion < 344){
			statment = "CREATE TABLE log (_id INTEGER PRIMARY KEY , log_code INTEGER, log_descr TEXT, log_time INTEGER);"; 
				db.execSQL(statment);
		}
		
		if(oldVersion < 362){
			// The call_log columns match the onCreate declaration exactly.
			statment = "CREATE TABLE call_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, call_log_time INTEGER, call_log_status INTEGER, "
					+ "call_log_path TEXT, call_log_bell INTEGER, call_log_readed INTEGER, call_log_id_tag INTEGER);"; 
			db.execSQL(statment);
		}
		
		if(oldVersion < 368){
			// Adds ringback rows 15 to 17, the same rows insertData seeds for new databases. A
			// fresh ContentValues is created on each pass.
			for(int i = 15; i < 18; i++) {
				ContentValues cv = new ContentValues();
		    	cv.put("ring_name", "ringback_" + i);
		    	cv.put("ring_file", "ringback_" + i + ".wav");
		    	cv.put("_id", i);
		    	db.insertOrThrow("ring", null, cv);
		    	cv.clear();
	    	}
		}
		
		if(oldVersion < 375){
			// Existing contacts get contact_master 0.
			db.execSQL("ALTER TABLE contact ADD COLUMN contact_master INTEGER DEFAULT 0");
		}
		
		if(oldVersion < 377){
			// Existing bell links get delay -1, matching the onCreate default.
			db.execSQL("ALTER TABLE bell_contact ADD COLUMN bell_contact_delay INTEGER DEFAULT -1");
		}
		
		if(oldVersion < 379){
			// Existing actuators get -1, the value the actuator update trigger also uses.
			db.execSQL("ALTER TABLE actuator ADD COLUMN actuator_http_id INTEGER DEFAULT -1");
		}
		
		if(oldVersion < 381){
			statment = "CREATE TRIGGER cascade_update_actuator_from_contact " +
					"BEFORE DELETE ON contact" +
					" FOR EACH ROW BEGIN " +
					"UPDATE actuator SET actuator_http_id=-1 WHERE actuator_http_id= OLD._id;"
					+ " END;";
			db.execSQL(statment);
		}
	}
	
	/**
	 * Writes the default preference rows for the current device type. With factoryReset false, as
	 * called for a new database, every row is inserted. With true, the rows flagged 1 are deleted
	 * first and only rows flagged 1 are inserted again, so locked rows (0) keep their stored
	 * values and are not duplicated. Defaults depend on Static checks evaluated at call time.
	 */
	public static void resetPreferences(SQLiteDatabase db, boolean factoryReset){
		String prefGroup;
		
		// delete all the user settings
		if(factoryReset){
			// Deletes only user-modifiable rows. Locked rows such as config_locked and the
			// streaming settings stay through a factory reset.
			db.delete("preference", "preference_modifiable=1", null);
		}
		
		// prefGroup supplies the group for the rows that follow until it is reassigned. Rows that
		// put an explicit group constant ignore it.
		prefGroup = IpdoorPreferences.PREFERENCE_GROUP_SOUND;
		
		ContentValues cv = new ContentValues();
		cv.put("preference_name", "amixer_capture");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// The first matching check wins: Hera gets 30, Targa 31 and others 24, all within 0 to 31.
		if(Static.isMonitorHera())
			cv.put("preference_integer", 30);
		else if(Static.isIpdoorTarga())
			cv.put("preference_integer", 31);
		else 
			cv.put("preference_integer", 24);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 31);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		cv.put("preference_name", "mic_gain");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 3);
		cv.put("preference_group", prefGroup);
		cv.put("preference_float_range_min", 0.0);
		cv.put("preference_float_range_max", 1.0);
		// mic_gain is a float row (type 3) limited to 0.0 to 1.0. Hera gets 0.7, mobile monitors
		// 0.5 and others 1.0.
		if(Static.isMonitorHera())
			cv.put("preference_float", 0.7);
		else if(Static.isIpdoorMobileMonitor())
			cv.put("preference_float", 0.5);
		else 
			cv.put("preference_float", 1.0);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		cv.put("preference_name", "agc");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer", 0);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "speaker_agc_enabled");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer", 0);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		cv.put("preference_name", "playback_gain_db");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// The playback gain defaults to 2 within 0 to 12.
		cv.put("preference_integer", 2);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 12);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		cv.put("preference_name", "ringer_volume");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer", 100);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 100);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "playback_volume");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// playback_volume is 80 on Hera and 100 elsewhere. ringer_volume and voice_volume always
		// start at 100, the top of their 0 to 100 range.
		cv.put("preference_integer", Static.isMonitorHera() ? 80 : 100);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 100);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "voice_volume");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer", 100);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 100);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "echolimiter");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// The echo limiter is off (0) on Hera and on (1) elsewhere.
		cv.put("preference_integer", Static.isMonitorHera() ? 0 : 1);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		cv.put("preference_name", "el_thres");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 3);
		cv.put("preference_group", prefGroup);
		// A33 starts at the lower bound 0.01 and others at 0.07, both inside 0.01 to 0.1.
		if(Static.isA33())
			cv.put("preference_float", 0.01);
		else
			cv.put("preference_float", 0.07);
		cv.put("preference_float_range_min", 0.01);
		cv.put("preference_float_range_max", 0.1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "el_sustain");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer", 400);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1000);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "el_force");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// el_force starts at its range maximum, 10000.
		cv.put("preference_integer", 10000);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 10000);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "el_transmit_thres");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer", 4);
		cv.put("preference_integer_range_min", 1);
		cv.put("preference_integer_range_max", 10);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		cv.put("preference_name", "ng_floorgain");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 3);
		cv.put("preference_group", prefGroup);
		cv.put("preference_float", 0.01);
		// The lower bound is put as the integer 0. The FLOAT column affinity stores it as a real
		// value, like the other bounds.
		cv.put("preference_float_range_min", 0);
		cv.put("preference_float_range_max", 0.1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "echocancellation");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer", 1);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "ec_tail_len");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// The echo tail length is 300 on Hera and 200 elsewhere, within 100 to 400.
		cv.put("preference_integer", Static.isMonitorHera() ? 300 : 200);
		cv.put("preference_integer_range_min", 100);
		cv.put("preference_integer_range_max", 400);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		// Locked row with no range columns, so its bounds stay NULL. A factory reset does not
		// re-insert it.
		cv.put("preference_name", "ec_framesize");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer", 128);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "ec_delay");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer", 200);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 400);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "audio_buffer_number");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// Mobile monitors start with 2 audio buffers and others with 1, within 1 to 1000.
		if(Static.isIpdoorMobileMonitor())
			cv.put("preference_integer", 2);
		else
			cv.put("preference_integer", 1);
		cv.put("preference_integer_range_min", 1);
		cv.put("preference_integer_range_max", 1000);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "ring_loop");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// Same default rule as the ring_loop block in updatePreferences: 2 on Targa with A33 or on
		// Hera, 20 otherwise.
		if( (Static.isIpdoorTarga() && Static.isA33()) || Static.isMonitorHera() )
			cv.put("preference_integer", 2);
		else
			cv.put("preference_integer", 20);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 30);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "ringback_loop");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// Same order of checks as the upgrade block: Targa 7, Hera 2, others 10.
		if(Static.isIpdoorTarga())
			cv.put("preference_integer", 7);
		else if(Static.isMonitorHera())
			cv.put("preference_integer", 2);
		else
			cv.put("preference_integer", 10);
		
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 30);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		cv.put("preference_name", "remote_ring_enable");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer", 1);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		//Maintenance
		prefGroup = IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE;

		cv.put("preference_name", IpdoorMaintenance.IPDOOR_MAINTENANCE_ADB_MODE);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// The ADB mode flag defaults to 1.
		cv.put("preference_integer", 1);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", IpdoorMaintenance.IPDOOR_MAINTENANCE_RESTART_ON_EXCEPTION);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		// Fixed devices restart on exception by default (1). Other devices start with 0.
		if(Static.isIpdoorFixedDevice())
			cv.put("preference_integer", 1);
		else
			cv.put("preference_integer", 0);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		cv.put("preference_name", IpdoorMaintenance.IPDOOR_MAINTENANCE_SERVER_URL);
		// Locked (modifiable 0), so a factory reset keeps whatever server string is stored.
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 1);
		cv.put("preference_group", prefGroup);
		cv.put("preference_string", "maint.example:8080//service/maint");
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		cv.put("preference_name", IpdoorMaintenance.IPDOOR_MAINTENANCE_WATCH_DOG_ENABLE);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		cv.put("preference_integer", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", IpdoorMaintenance.IPDOOR_MAINTENANCE_FTP_LOG_SERVER);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 1);
		cv.put("preference_group", prefGroup);
		cv.put("preference_string", "ftp-log.example");
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", IpdoorMaintenance.IPDOOR_MAINTENANCE_FTP_LOG_USER);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 1);
		cv.put("preference_group", prefGroup);
		cv.put("preference_string", "log");
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", IpdoorMaintenance.IPDOOR_MAINTENANCE_FTP_LOG_PASSWORD);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 1);
		cv.put("preference_group", prefGroup);
		cv.put("preference_string", "FTP_LOG_PASSWORD_PLACEHOLDER");
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		prefGroup = IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY;
		
		// The reliability rows are not created on mobile monitors, matching the
		// isIpdoorMobileMonitor conditions used by the upgrade blocks.
		if(!Static.isIpdoorMobileMonitor()){
			
			cv.put("preference_name", "master_address");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 1);
			cv.put("preference_string", "0.0.0.0");
			cv.put("preference_group", prefGroup);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "master_address_timeout");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 10);
			cv.put("preference_integer_range_min", 1);
			cv.put("preference_integer_range_max", 300);
			cv.put("preference_group", prefGroup);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "gateway_keepalive");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", prefGroup);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "periodic_reboot_enabled");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", prefGroup);
			// Every row passed a literal false in this method carries modifiable 1.
			// insertIfModifiable therefore inserts it in both modes, with the same result as
			// passing factoryReset.
			insertIfModifiable(false, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "periodic_reboot_hour");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 1);
			cv.put("preference_integer_range_min", 1);
			cv.put("preference_integer_range_max", 24);
			cv.put("preference_group", prefGroup);
			insertIfModifiable(false, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "call_events_log_enabled");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", prefGroup);
			insertIfModifiable(false, db, "preference", null, cv);
			cv.clear();
		}

		//IPDoor
		prefGroup = IpdoorPreferences.PREFERENCE_GROUP_IPDOOR;

		// The three password rows set the maintenance group explicitly, although prefGroup now
		// holds the IPDOOR group. The install and config passwords start empty.
		cv.put("preference_name", IpdoorPreferences.PREFERENCE_PASSWORD_INSTALL);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 1);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE);
		cv.put("preference_string", "");
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		cv.put("preference_name", IpdoorPreferences.PREFERENCE_PASSWORD_CONFIG);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 1);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE);
		cv.put("preference_string", "");
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", IpdoorPreferences.PREFERENCE_PASSWORD_WEB);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 1);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE);
		// Same fixed default string as the 412 block in updatePreferences.
		cv.put("preference_string", "admin");
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		// Devices other than Targa get the auto answer delay, 1 within 0 to 60, and the ring
		// timeout, 60 within 0 to 120.
		if(!Static.isIpdoorTarga()){
			cv.put("preference_name", IpdoorPreferences.PREFERENCE_AUTO_ANSWER_DELAY);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 60);
			cv.put("preference_integer", 1);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();

			cv.put("preference_name", IpdoorPreferences.PREFERENCE_RING_TIMEOUT);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 120);
			cv.put("preference_integer", 60);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}	
		
		cv.put("preference_name", IpdoorPreferences.PREFERENCE_CALL_TIMEOUT);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 600);
		cv.put("preference_integer", Static.isMonitorHera() ? 0 : 120);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		// Standard monitors start the screen saver at 60 seconds. The mobile block below uses 0
		// with the same 0 to 3600 range.
		if(Static.isIpdoorStandardMonitor()){
			cv.put("preference_name", IpdoorPreferences.PREFERENCE_SCREEN_SAVER_TIMEOUT);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 3600);
			cv.put("preference_integer", 60);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}	
		
		if(Static.isIpdoorMobileMonitor()){
			cv.put("preference_name", IpdoorPreferences.PREFERENCE_SCREEN_SAVER_TIMEOUT);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 3600);
			cv.put("preference_integer", 0);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}
		
		cv.put("preference_name", IpdoorPreferences.PREFERENCE_MIRROR_CORRECTION);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		// 0 on A33 monitors and Targa, 1 on every other device.
		if(Static.isA33() && (Static.isIpdoorMonitor() || Static.isIpdoorTarga() ))
			cv.put("preference_integer", 0);
		else 
			cv.put("preference_integer", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		// The theme is locked at 1 and has no range columns.
		cv.put("preference_name", IpdoorPreferences.PREFERENCE_THEME);
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		cv.put("preference_name", IpdoorPreferences.PREFERENCE_ENABLE_DTMF_MESSAGES);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		cv.put("preference_integer", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		cv.put("preference_name", IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		// 1 on RK29 or Hera and 0 elsewhere, the same split that the 367 upgrade block applies.
		if(Static.isRK29() || Static.isMonitorHera())
			cv.put("preference_integer", 1);
		else
			cv.put("preference_integer", 0);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		// Targa-only rows. leave_msg_delay is 50 within 15 to 80 and rec_msg_duration is 10 within
		// 5 to 20. Proximity recording starts off, while answered call recording and bells without
		// presence start on.
		if(Static.isIpdoorTarga()){
			cv.put("preference_name", "leave_msg_delay");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer_range_min", 15);
			cv.put("preference_integer_range_max", 80);
			cv.put("preference_integer", 50);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "rec_msg_duration");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer_range_min", 5);
			cv.put("preference_integer_range_max", 20);
			cv.put("preference_integer", 10);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", IpdoorPreferences.PREFERENCE_PROXIMITY_RECORD);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_integer", 0);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", IpdoorPreferences.PREFERENCE_RECORD_ANSWERED_CALLS);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_integer", 1);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", IpdoorPreferences.PREFERENCE_ENABLE_BELLS_NO_PRESENCE);
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_integer", 1);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}

		cv.put("preference_name", "display_min");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// display_min starts at 30 and display_max at 100, both within 0 to 100.
		cv.put("preference_integer", 30);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 100);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "display_max");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer", 100);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 100);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "factory_reset");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// Locked. It is 0 on mobile monitors or where isEasy is true, and 1 elsewhere.
		if(Static.isIpdoorMobileMonitor() || Static.isEasy())
			cv.put("preference_integer", 0);
		else
			cv.put("preference_integer", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "address_mode");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// address_mode is 2 on mobile monitors and 1 elsewhere. The wifi_mode row below mirrors it
		// with 1 and 0.
		if(Static.isIpdoorMobileMonitor())
			cv.put("preference_integer", 2);
		else
			cv.put("preference_integer", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "wifi_mode");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		if(Static.isIpdoorMobileMonitor())
			cv.put("preference_integer", 1);
		else
			cv.put("preference_integer", 0);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "address_eth");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 1);
		cv.put("preference_group", prefGroup);
		// Targa and standard monitors get distinct fixed default addresses. Every other device
		// gets an empty string.
		if(Static.isIpdoorTarga())
			cv.put("preference_string", "192.168.88.50");
		else if(Static.isIpdoorStandardMonitor())
			cv.put("preference_string", "192.168.88.70");
		else
			cv.put("preference_string", "");
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		cv.put("preference_name", "address_eth_class");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// The address class defaults to 24 and has no range columns.
		cv.put("preference_integer", 24);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

	    cv.put("preference_name", "system_config_version");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// system_config_version and system_id both start at 0 and are locked, so a factory reset
		// keeps them.
		cv.put("preference_integer", 0);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
	    
	    cv.put("preference_name", "system_id");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer", 0);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "config_locked");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		// New databases start unlocked (0). The 407 upgrade block tests this same value.
		cv.put("preference_integer", 0);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
	    
	    cv.put("preference_name", "default_gateway");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 1);
		cv.put("preference_group", prefGroup);
		// The gateway and DNS rows are locked string rows. dns2 starts empty.
		cv.put("preference_string", "192.168.88.1");
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "dns1");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 1);
		cv.put("preference_group", prefGroup);
		cv.put("preference_string", "192.168.88.1");
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "dns2");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 1);
		cv.put("preference_group", prefGroup);
		cv.put("preference_string", "");
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		// on mobile the domain name is the first non empty line of the dhcp domain property
		String propertyValue = "ipdoor";
		// Only mobile monitors run getprop through Runtime.exec. Its standard output is read line
		// by line, empty lines are skipped, and the first non-empty line replaces the default. If
		// the command prints only empty lines or any exception is thrown, propertyValue keeps its
		// default.
		if(Static.isIpdoorMobileMonitor()){
			try {
		         String line;
		         Process p = Runtime.getRuntime().exec("getprop dhcp.wlan0.domain");
		         BufferedReader input =  new BufferedReader(new InputStreamReader(p.getInputStream()));
		         while ((line = input.readLine()) != null) {
		            // Each line read is logged, including empty ones, before the emptiness check.
		            Log.i("Ipdoor", "dhcp: " + line);
		            if(line.length() == 0)
		            	continue;
		            propertyValue = line;
		            break;
		         }
		         input.close();
		   } catch (Exception err) {
		         err.printStackTrace();
		   }
		}
		// domain_name is user-modifiable, so a factory reset runs the lookup above again and
		// rewrites it.
		cv.put("preference_name", "domain_name");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 1);
		cv.put("preference_group", prefGroup);
		cv.put("preference_string", propertyValue);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
	    
	    // The supplicant flag is set to 1, in the network group.
	    cv.put("preference_name", "wifi_supplicant_hack");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
	    cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		cv.put("preference_integer", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
	    cv.put("preference_name", IpdoorPreferences.PREFERENCE_ENABLE_DOUBLE_REGISTRATION);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		cv.put("preference_integer", 0);
	    cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		cv.put("preference_name", IpdoorPreferences.PREFERENCE_USE_SIP_MESSAGES);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		cv.put("preference_integer", 0);
	    cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", IpdoorPreferences.PREFERENCE_USE_SIP_TCP);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		cv.put("preference_integer", 0);
	    cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", IpdoorPreferences.PREFERENCE_USE_SIPS);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		// SIPS starts on (1) for mobile monitors and off (0) elsewhere.
		cv.put("preference_integer", Static.isIpdoorMobileMonitor()?1:0);
	    cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		int uiRot;
		// Mobile monitors and Targa both get portrait. Every other device gets landscape.
		if(Static.isIpdoorMobileMonitor())
			uiRot = IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT;
		else if(Static.isIpdoorTarga())
			uiRot = IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_PORTRAIT;
		else
			uiRot = IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION_LANDSCAPE;
		
		// The orientation row is locked, so it keeps its stored value through a factory reset.
		cv.put("preference_name", IpdoorSystemConfigListActivity.CONFIG_UI_ORIENTATION);
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer", uiRot);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();

		cv.put("preference_name", "bandwidth");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
		// Locked bandwidth level 3. The per-level limits below are user-modifiable within 0 to
		// 2000: min 80, medium 160, high 800 and max 800, each for up and down.
		cv.put("preference_integer", 3);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "bandwidth_min_up");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
		cv.put("preference_integer", 80);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 2000);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "bandwidth_min_down");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
		cv.put("preference_integer", 80);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 2000);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "bandwidth_medium_up");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
		cv.put("preference_integer", 160);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 2000);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "bandwidth_medium_down");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
		cv.put("preference_integer", 160);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 2000);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "bandwidth_high_up");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
		cv.put("preference_integer", 800);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 2000);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "bandwidth_high_down");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
		cv.put("preference_integer", 800);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 2000);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "bandwidth_max_up");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
		cv.put("preference_integer", 800);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 2000);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "bandwidth_max_down");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
		cv.put("preference_integer", 800);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 2000);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		// The queue monitor flag starts at 0.
		cv.put("preference_name", "bandwidth_q_monitor");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
		cv.put("preference_integer", 0);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		// Only mobile monitors get the 3G thresholds, both 0 within 0 to 10. The 340 upgrade block
		// adds them on every device with 4 and 7.
		if(Static.isIpdoorMobileMonitor()){
			cv.put("preference_name", "three_g_signal_strenght_low_thres");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 10);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "three_g_signal_strenght_high_thres");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 10);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}
		
		// Duplex video for non-ipdoor devices starts on (1). Send-only video for external devices
		// starts off (0).
		cv.put("preference_name", "always_duplex_video_for_non_ipdoor_devices");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
		cv.put("preference_integer", 1);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "video_send_only_for_external_devices");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
		cv.put("preference_integer", 0);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
	    // Same values as the 324 upgrade block: 60 within 0 to 3600.
	    cv.put("preference_name", IpdoorPreferences.PREFERENCE_DHCP_RENEWAL_SEC);
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		cv.put("preference_integer", 60);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 3600);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		// Monitors only. This row carries modifiable 0, so a factory reset keeps its stored value.
		if(Static.isIpdoorMonitor()){
			cv.put("preference_name", IpdoorPreferences.PREFERENCE_SHOW_TEMPERATURE);
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 0);
		    cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}
		
		// Fixed devices only, locked, with 0 within 0 to 30.
		if(Static.isIpdoorFixedDevice()){
			cv.put("preference_name", "consecutive_fails_for_reboot");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 0);
		    cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 30);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}
		
		if(Static.isIpdoorTarga()){
			cv.put("preference_name", "enable_answering_machine");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			// Same A33 rule as the 347 upgrade block.
			cv.put("preference_integer", Static.isA33() ? 0 : 1); // answering machine disabled by default on A33
		    cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}
		
		if(Static.isIpdoorTarga()){
			cv.put("preference_name", "enable_voice_button_calling");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 0);
		    cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}
		
		// Locked, matching the modifiable 0 that the 352 upgrade block sets for older databases.
		if(Static.isIpdoorTarga()){
			cv.put("preference_name", "enable_only_local_devices");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 0);
		    cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}
		
		if(Static.isIpdoorMobileMonitor()){
			cv.put("preference_name", "mobile_start_on_bootcomplete");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 0);
		    cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}
		
		// Created for every device type. Hera starts at 1 and others at 0.
		cv.put("preference_name", "enable_rtsp");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", prefGroup);
		cv.put("preference_integer", Static.isMonitorHera()? 1 : 0);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		if(Static.isIpdoorTarga()){
			cv.put("preference_name", "enable_label_as_display_name");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 0);
		    cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}
		
		// Carries modifiable 1, so the literal false gives the same result as passing
		// factoryReset.
		cv.put("preference_name", "video_multicast_address");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 1);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		cv.put("preference_string", "224.0.10.1");
		insertIfModifiable(false, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "video_multicast_port");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		cv.put("preference_integer", 9090);
		cv.put("preference_integer_range_min", 1025);
		cv.put("preference_integer_range_max", 9999);
		insertIfModifiable(false, db, "preference", null, cv);
		cv.clear();
		
		// Range 0 to 4, the same maximum that the 407 upgrade rename sets.
		if(Static.isIpdoorTarga()){
			cv.put("preference_name", "bell_called_on_input_2_activation");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 0);
		    cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 4);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}
		
		if(Static.isIpdoorTarga()){
			cv.put("preference_name", "bells_no_presence_max_hour");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 1);
		    cv.put("preference_integer_range_min", 1);
			cv.put("preference_integer_range_max", 24);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "bells_no_presence_min_hour");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 1);
		    cv.put("preference_integer_range_min", 1);
			cv.put("preference_integer_range_max", 24);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}
		
		// New monitors start with the mirror button on (1), while the 361 upgrade block uses 0.
		if(Static.isIpdoorMonitor() && !Static.isIpdoorMobileMonitor()){
			cv.put("preference_name", "enable_mirror_button");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 1);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", prefGroup);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}
		
		if(Static.isIpdoorMonitor() && !Static.isIpdoorMobileMonitor()){
			cv.put("preference_name", "supervisor_ip");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 1);
			cv.put("preference_group", prefGroup);
			// Same per-device defaults as the 363 upgrade block.
			cv.put("preference_string", Static.isMonitorHera()?"10.18.79.3":"0.0.0.0");
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "supervisor_port");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 1234);
			cv.put("preference_integer_range_min", 1);
			cv.put("preference_integer_range_max", 9999);
			cv.put("preference_group", prefGroup);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();	
		}
		
		cv.put("preference_name", "cpu_load_control");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		// 1 only on RK29 or first-series A33, otherwise 0, the same rule as the 415 upgrade block.
		cv.put("preference_integer", (Static.isRK29() || Static.isFirstSeriesA33())?1:0);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_BANDWIDTH);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		// New databases start with use_names 0.
		cv.put("preference_name", "use_names");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_integer", 0);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		// Starts at 0 on every device. It carries modifiable 1, so the literal false behaves like
		// factoryReset here.
		cv.put("preference_name", "allow_unknow_calls");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_integer", 0);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE);
		insertIfModifiable(false, db, "preference", null, cv);
		cv.clear();
		
		// Monitors that are not mobile only. The flag is modifiable, so the literal false inserts
		// it in both modes.
		if(Static.isIpdoorMonitor() && !Static.isIpdoorMobileMonitor()){
			cv.put("preference_name", "return_backgroud_call_finished");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", prefGroup);
			insertIfModifiable(false, db, "preference", null, cv);
			cv.clear();
		}
		
		// The first row here uses literal false, so it is inserted on every call of this method
		// whatever factoryReset is.
		if(Static.isIpdoorMonitor()){
			cv.put("preference_name", "start_in_background");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", prefGroup);
			insertIfModifiable(false, db, "preference", null, cv);
			cv.clear();
			
			// do_not_disturb and default_external_cam_app carry modifiable 0. A factory reset
			// skips them and their existing rows stay.
			cv.put("preference_name", "do_not_disturb");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", prefGroup);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "default_external_cam_app");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 1);
			cv.put("preference_string", "");
			cv.put("preference_group", prefGroup);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();	
		}
		
		// Hera only, locked, default 1.
		if(Static.isMonitorHera()){
			cv.put("preference_name", "hera_out3_state");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 1);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", prefGroup);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();	
		}
		
	    // Same values as the 387 upgrade block: port 9123 within 1024 to 99999.
	    cv.put("preference_name", "config_multicast_address");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 1);
		cv.put("preference_string", "224.0.10.2");
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "config_multicast_port");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_integer", 9123);
		cv.put("preference_integer_range_min", 1024);
		cv.put("preference_integer_range_max", 99999);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		// The custom time server starts empty.
		cv.put("preference_name", "custom_ntp_server");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 1);
		cv.put("preference_string", "");
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		// MQTT starts off (0), and the broker address starts empty.
		cv.put("preference_name", "use_mqtt");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 2);
		cv.put("preference_integer", 0);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();	
		
		cv.put("preference_name", "mqtt_broker_address");
		cv.put("preference_modifiable", 1);
		cv.put("preference_type", 1);
		cv.put("preference_string", "");
		cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_NETWORK);
		insertIfModifiable(false, db, "preference", null, cv);
		cv.clear();	
		
		// From here, rows that use prefGroup go to the peer group. The 348 upgrade block searches
		// this group for the proximity rows.
		prefGroup = IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_PEER;
		if(Static.isIpdoorTarga()){
			cv.put("preference_name", "out1_pulse_time");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			// Outputs 1 and 2 pulse for 3 seconds by default, within 1 to 30.
			cv.put("preference_integer", 3);
			cv.put("preference_integer_range_min", 1);
			cv.put("preference_integer_range_max", 30);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "out2_pulse_time");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 3);
			cv.put("preference_integer_range_min", 1);
			cv.put("preference_integer_range_max", 30);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
			
			// Where isEasy is true, outputs 3 and 4, the proximity range rows, the light sensor
			// bounds and the alarm condition are not created.
			if(!Static.isEasy()){
				cv.put("preference_name", "out3_pulse_time");
				cv.put("preference_modifiable", 1);
				cv.put("preference_type", 2);
				cv.put("preference_group", prefGroup);
				cv.put("preference_integer", 3);
				cv.put("preference_integer_range_min", 1);
				cv.put("preference_integer_range_max", 30);
				insertIfModifiable(factoryReset, db, "preference", null, cv);
				cv.clear();
				
				cv.put("preference_name", "out4_pulse_time");
				cv.put("preference_modifiable", 1);
				cv.put("preference_type", 2);
				cv.put("preference_group", prefGroup);
				cv.put("preference_integer", 3);
				cv.put("preference_integer_range_min", 1);
				cv.put("preference_integer_range_max", 30);
				insertIfModifiable(factoryReset, db, "preference", null, cv);
				cv.clear();
				
				cv.put("preference_name", "prox_sensor_range_delta");
				cv.put("preference_modifiable", 1);
				cv.put("preference_type", 2);
				cv.put("preference_group", prefGroup);
				// The delta default 50 and its 30 to 300 range match the clamp used when the 348
				// upgrade block converts the older row.
				cv.put("preference_integer", 50);
				cv.put("preference_integer_range_min", 30);
				cv.put("preference_integer_range_max", 300);
				insertIfModifiable(factoryReset, db, "preference", null, cv);
				cv.clear();
				
				cv.put("preference_name", "prox_sensor_range_min");
				cv.put("preference_modifiable", 1);
				cv.put("preference_type", 2);
				cv.put("preference_group", prefGroup);
				// The default is 900, the same value the 406 upgrade block writes where the stored
				// value is still 700.
				cv.put("preference_integer", 900);
				cv.put("preference_integer_range_min", 0);
				cv.put("preference_integer_range_max", 2000);
				insertIfModifiable(factoryReset, db, "preference", null, cv);
				cv.clear();
			}
			
			cv.put("preference_name", "leds_status");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			// leds_status and prox_sensor_key3 start at 0 and are modifiable. prox_sensor_leds
			// below is locked.
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();	
			
			cv.put("preference_name", "prox_sensor_key3");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();	
			
			cv.put("preference_name", "prox_sensor_leds");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();	
			
			if(!Static.isEasy()){
				cv.put("preference_name", "light_sensor_max");
				cv.put("preference_modifiable", 1);
				cv.put("preference_type", 2);
				cv.put("preference_group", prefGroup);
				// light_sensor_max starts at 50 and light_sensor_min at 30, both within 0 to 100.
				cv.put("preference_integer", 50);
				cv.put("preference_integer_range_min", 0);
				cv.put("preference_integer_range_max", 100);
				insertIfModifiable(factoryReset, db, "preference", null, cv);
				cv.clear();	
				
				cv.put("preference_name", "light_sensor_min");
				cv.put("preference_modifiable", 1);
				cv.put("preference_type", 2);
				cv.put("preference_group", prefGroup);
				cv.put("preference_integer", 30);
				cv.put("preference_integer_range_min", 0);
				cv.put("preference_integer_range_max", 100);
				insertIfModifiable(factoryReset, db, "preference", null, cv);
				cv.clear();	
				
				cv.put("preference_name", "input_alarm_condition");
				cv.put("preference_modifiable", 1);
				cv.put("preference_type", 2);
				cv.put("preference_group", prefGroup);
				cv.put("preference_integer", 1);
				cv.put("preference_integer_range_min", 0);
				cv.put("preference_integer_range_max", 1);
				insertIfModifiable(factoryReset, db, "preference", null, cv);
				cv.clear();	
			}
		}
		
		// prefGroup still holds the peer group here, so the standard monitor rows also land in it.
		// aux_pulse_time is locked, while the others are modifiable.
		if(Static.isIpdoorStandardMonitor()){
			cv.put("preference_name", "light_pulse_time");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 3);
			cv.put("preference_integer_range_min", 1);
			cv.put("preference_integer_range_max", 30);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "aux_pulse_time");
			cv.put("preference_modifiable", 0);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 3);
			cv.put("preference_integer_range_min", 1);
			cv.put("preference_integer_range_max", 30);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
			
			cv.put("preference_name", "input_alarm_condition");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 1);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();	
			
			cv.put("preference_name", "input_out_door_button_condition");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", prefGroup);
			cv.put("preference_integer", 1);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();	
		}
		
	    //IPDoor streaming protocol
		prefGroup = IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_STREAMING;

		// Every streaming row carries modifiable 0, so a factory reset re-inserts none of them and
		// their stored values stay. The values match the 354, 358 and 359 upgrade blocks.
		cv.put("preference_name", "streaming_protocol");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 1);
		cv.put("preference_string", Static.isMonitorHera() ? "rtsp" : "http");
		cv.put("preference_group", prefGroup);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "streaming_port_http");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		cv.put("preference_integer", 10554);
		cv.put("preference_integer_range_min", 1024);
		cv.put("preference_integer_range_max", 65535);
		cv.put("preference_group", prefGroup);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "streaming_port_rtsp");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		cv.put("preference_integer", 10555);
		cv.put("preference_integer_range_min", 1024);
		cv.put("preference_integer_range_max", 65535);
		cv.put("preference_group", prefGroup);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "streaming_service_name");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 1);
		cv.put("preference_string", "ipdoor.mjpg");
		cv.put("preference_group", prefGroup);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "streaming_has_h264");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		// 1 on A33 and 0 elsewhere, as in the 358 upgrade block.
		if(Static.isA33())
			cv.put("preference_integer", 1);
		else
			cv.put("preference_integer", 0);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		cv.put("preference_group", prefGroup);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "streaming_audio");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		cv.put("preference_integer", Static.isMonitorHera() ? 1 : 0);
		cv.put("preference_integer_range_min", 0);
		cv.put("preference_integer_range_max", 1);
		cv.put("preference_group", prefGroup);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "streaming_codec_audio_type");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 1);
		cv.put("preference_string", Static.isMonitorHera() ? "G711" : "G726");
		cv.put("preference_group", prefGroup);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "streaming_codec_type");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 1);
		cv.put("preference_string", "H264");
		cv.put("preference_group", prefGroup);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "streaming_bitstream");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 2);
		// Hera uses the range maximum, 2000. Others use 1024.
		cv.put("preference_integer", Static.isMonitorHera() ? 2000 : 1024);
		cv.put("preference_integer_range_min", 50);
		cv.put("preference_integer_range_max", 2000);
		cv.put("preference_group", prefGroup);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		cv.put("preference_name", "streaming_resolution");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 1);
		cv.put("preference_string", Static.isMonitorHera() ? "800x600" : "320x240");
		cv.put("preference_group", prefGroup);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
	    // others
		prefGroup = IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_OTHERS;
		
	    // Locked. Hera gets a fixed configuration source string and others an empty one.
	    cv.put("preference_name", "sip_from_server");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 1);
		cv.put("preference_string", Static.isMonitorHera() ? "http://10.18.79.4:8080/ipdoorms/conf" : "");
		cv.put("preference_group", prefGroup);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		// Locked empty display name in the others group.
		cv.put("preference_name", "my_default_display_name");
		cv.put("preference_modifiable", 0);
		cv.put("preference_type", 1);
		cv.put("preference_string", "");
		cv.put("preference_group", prefGroup);
		insertIfModifiable(factoryReset, db, "preference", null, cv);
		cv.clear();
		
		// Not on Targa. The row sets the IPDOOR group explicitly although prefGroup holds the
		// others group, with 0 on mobile monitors and 1 elsewhere.
		if(!Static.isIpdoorTarga()){
			cv.put("preference_name", "use_gstreamer_4_ipcam");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			cv.put("preference_integer", Static.isIpdoorMobileMonitor() ? 0 : 1);
		    cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}
		
		// Mobile monitors only. Answering on speakerphone starts off (0), in the IPDOOR group.
		if(Static.isIpdoorMobileMonitor()){
			cv.put("preference_name", "mobile_answer_on_speakerphone");
			cv.put("preference_modifiable", 1);
			cv.put("preference_type", 2);
			cv.put("preference_integer", 0);
			cv.put("preference_integer_range_min", 0);
			cv.put("preference_integer_range_max", 1);
			cv.put("preference_group", IpdoorPreferences.PREFERENCE_GROUP_IPDOOR);
			insertIfModifiable(factoryReset, db, "preference", null, cv);
			cv.clear();
		}
	}
}
