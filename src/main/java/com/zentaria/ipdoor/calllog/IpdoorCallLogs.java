/*
 * Holds a list of call records that can be serialized as a whole. getFromDB rebuilds the list for
 * the user set by setUsername, newest first. It reads each stored image into memory as the
 * thumbnail and tags every entry with the id from setMySelf. removeOldCallLogs loads every row
 * regardless of user. Both methods then delete entries past the tenth newest from disk and
 * database, but keep them in the in-memory list.
 */
package com.zentaria.ipdoor.calllog;

import android.database.Cursor;

import com.zentaria.ipdoor.ui.Static;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IpdoorCallLogs implements Serializable {

    private static final long serialVersionUID = -7601912925625159416L;
    /**
     * MAX_LOG is used only by removeOldCallLogs, as the count at which trimming starts.
     */
    private static final int MAX_LOG = 25;
    public ArrayList<IpdoorCallLog> callLogs = new ArrayList<IpdoorCallLog>();
    String username;
    int mySelfId;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setMySelf(int mySelfId) {
        this.mySelfId = mySelfId;
    }

    public void getFromDB() {

        // The list is cleared first, so each call replaces the contents rather than adding to
        // them.
        callLogs.clear();

        // Three-table join: a call matches when its bell number has a bell_contact row whose
        // contact has this user name. A null username becomes the literal "null" through
        // String.valueOf.
        Cursor cursor = Static.dataBase.query(
                "call_log,contact,bell_contact",
                new String[] {"call_log._id", "call_log_time", "call_log_status", "call_log_path", "call_log_bell", "call_log_readed", "call_log_id_tag"},
                "call_log_bell = bell_contact_bell" +
                        " AND " +
                        "contact._id = bell_contact_contact" +
                        " AND " +
                        "contact_user_name = ?",
                new String[] {String.valueOf(username)}, null, null, "call_log_time DESC", null);

        if (cursor.moveToFirst()) {
            do {

                String path = cursor.getString(cursor.getColumnIndex("call_log_path"));
                File file = new File(path);
                // The buffer is sized from the file length; a missing file gives length 0 and so
                // an empty thumbnail. Read errors are only printed, and the entry is still added.
                byte[] thumb = new byte[(int) file.length()];

                InputStream fIn = null;
                try {
                    fIn = new FileInputStream(file);
                    fIn.read(thumb);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fIn != null) {
                        try {
                            fIn.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } // try

                // targaId is taken from mySelfId, not from the row.
                callLogs.add(new IpdoorCallLog(cursor.getInt(cursor.getColumnIndex("call_log_bell")),
                        cursor.getInt(cursor.getColumnIndex("call_log_id_tag")),
                        cursor.getString(cursor.getColumnIndex("call_log_path")),
                        cursor.getLong(cursor.getColumnIndex("call_log_time")),
                        cursor.getInt(cursor.getColumnIndex("call_log_readed")),
                        cursor.getInt(cursor.getColumnIndex("call_log_status")), mySelfId, thumb));

            } while (cursor.moveToNext());
        } // if
        cursor.close();

        // remove additional call logs
        if (callLogs.size() >= 10) {
            // Entries from index 10 onward are deleted, e.g. 14 rows removes 4 (indices 10 to 13);
            // with exactly 10 the sublist is empty.
            List<IpdoorCallLog> removeLogs = callLogs.subList(10, callLogs.size());
            for (IpdoorCallLog current : removeLogs) {
                current.remove();
            } // for
        } // if
    }

    public void removeOldCallLogs() {

        callLogs.clear();

        // No join or filter here, so rows for all users are loaded, newest first.
        Cursor cursor = Static.dataBase.query("call_log", null, null, null, null, null, "call_log_time DESC", null);

        if (cursor.moveToFirst()) {
            do {

                String path = cursor.getString(cursor.getColumnIndex("call_log_path"));
                File file = new File(path);
                byte[] thumb = new byte[(int) file.length()];

                try {
                    InputStream fIn = new FileInputStream(file);
                    fIn.read(thumb);
                    fIn.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } // try

                callLogs.add(new IpdoorCallLog(cursor.getInt(cursor.getColumnIndex("call_log_bell")),
                        cursor.getInt(cursor.getColumnIndex("call_log_id_tag")),
                        cursor.getString(cursor.getColumnIndex("call_log_path")),
                        cursor.getLong(cursor.getColumnIndex("call_log_time")),
                        cursor.getInt(cursor.getColumnIndex("call_log_readed")),
                        cursor.getInt(cursor.getColumnIndex("call_log_status")), mySelfId, thumb));

            } while (cursor.moveToNext());
        } // if

        cursor.close();

        // remove additional call logs
        if (callLogs.size() >= MAX_LOG) {
            List<IpdoorCallLog> removeLogs = callLogs.subList(10, callLogs.size());
            for (IpdoorCallLog current : removeLogs) {
                current.remove();
            } // for
        } // if
    }

}
