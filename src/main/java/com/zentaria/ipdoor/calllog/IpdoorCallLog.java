/*
 * Holds one call record, serializable so lists of them can travel between device and app. The full
 * constructor rebuilds a stored entry together with its thumbnail bytes. The context constructor
 * starts a new call: current time, unread, aborted by default, and an image path under the app's
 * files directory. Callers then supply the image with setImageData and may change the status, then
 * call save2DB, which writes the JPEG and inserts a call_log row. remove deletes both the file and
 * the row.
 */
package com.zentaria.ipdoor.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.zentaria.ipdoor.ui.Static;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class IpdoorCallLog implements Serializable {

    public static final int NO_NFC = -1;
    public static final int STATUS_ANSWERED = 0;
    public static final int STATUS_ABORTED = 1;
    public static final int READED_TRUE = 1;
    public static final int READED_FALSE = 0;
    private static final long serialVersionUID = 1L;
    String TAG = "IpdoorCallLog";
    int bellNumber;
    long timestamp;
    String path;
    int status;
    int readed;
    int tagId;
    public int targaId;
    public byte[] thumb;
    private boolean isSaved;
    private ByteArrayOutputStream imageData;
    /**
     * ctx is set only by the context constructor, so only entries built that way can be saved with
     * image data.
     */
    Context ctx;

    public IpdoorCallLog(int bellNumber, int tagId, String path, long timestamp, int readed, int status, int targaId, byte[] thumb) {
        this.status = status;
        this.readed = readed;
        this.timestamp = timestamp;
        this.path = path;
        this.bellNumber = bellNumber;
        this.tagId = tagId;
        this.targaId = targaId;
        this.thumb = thumb;
    }

    public IpdoorCallLog(Context ctx, int bellNumber, int tagId) {
        this.bellNumber = bellNumber;
        this.tagId = tagId;
        timestamp = System.currentTimeMillis();
        // The file name comes from the timestamp, e.g. 1000 gives "logcall1000.jpg". save2DB
        // rebuilds the same name, so the file it writes matches the stored path.
        path = new File(ctx.getFilesDir(), "logcall" + timestamp + ".jpg").getPath();
        this.ctx = ctx;
        readed = READED_FALSE;

        // status DEFAULT aborted
        status = STATUS_ABORTED;
        isSaved = false;
        imageData = null;

    }

    public void setImageData(ByteArrayOutputStream data) {
        imageData = data;
    }

    public void setCallStatus(int status) {
        this.status = status;
    }

    public void save2DB() {
        if (!isSaved) {
            // The flag is set before any writing, so only the first call does any work, whether or
            // not it succeeds.
            isSaved = true;
            if (imageData != null) {
                try {
                    File internal = ctx.getFilesDir();
                    File dest = new File(internal, "logcall" + timestamp + ".jpg");
                    FileOutputStream output = null;
                    output = new FileOutputStream(dest);
                    try {
                        // The whole image buffer is written to the file; close runs even when
                        // write or flush throws.
                        output.write(imageData.toByteArray());
                        output.flush();
                    } finally {
                        output.close();
                    }
                    // The row is inserted only after the file is written; an IOException skips the
                    // insert and only prints the trace.
                    addToDB();
                    Log.i(TAG, "added call log " + this);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } // try
            } else {
                Log.e(TAG, "not added call log because image data are null");
            }
        }
    }

    private void addToDB() {
        ContentValues register = new ContentValues();
        register.put("call_log_time", timestamp);
        register.put("call_log_status", status);
        register.put("call_log_path", path);
        register.put("call_log_bell", bellNumber);
        register.put("call_log_readed", readed);
        register.put("call_log_id_tag", tagId);
        // insertOrThrow raises an android SQLException on failure, which is not caught here and
        // leaves save2DB.
        Static.dataBase.insertOrThrow("call_log", null, register);
    }

    @Override
    public String toString() {
        return "[" + timestamp + " " + status + " " + path + " " + bellNumber + " " + readed + " " + tagId + "]";
    }

    /**
     * The file is deleted only if it exists, but the row removal runs in every case.
     */
    public void remove() {
        File imgFile = new File(path);
        if (imgFile.exists()) {
            imgFile.delete();
        } // if
        removeFromDB();
        Log.i(TAG, "Removed call log " + this);
    }

    private void removeFromDB() {
        // Rows are matched by their millisecond timestamp, so every row sharing that exact time is
        // deleted.
        Static.dataBase.delete("call_log", "call_log_time=" + this.timestamp, null);
    }

}
