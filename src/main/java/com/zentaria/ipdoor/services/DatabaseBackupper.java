/*
 * A background thread that copies the app database and the current host name to fixed backup paths
 * once a day. Only one thread is ever created through startIfNotRunning, and on a mobile monitor
 * it exits straight away. The loop ends when the thread is interrupted.
 */
package com.zentaria.ipdoor.services;

import android.content.Context;
import android.util.Log;

import com.zentaria.ipdoor.ui.ImportDatabaseBackupTask;
import com.zentaria.ipdoor.ui.IpdoorHostName;
import com.zentaria.ipdoor.ui.Static;
import com.zentaria.ipdoor.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * <p>A thread that periodically backs up the Ipdoor database and the host name</p>
 *
 */
public class DatabaseBackupper extends Thread {
    private static final String TAG = DatabaseBackupper.class.getSimpleName();

    /**
     * Set on the first call and never cleared here, so later calls do nothing, even after the
     * thread has finished.
     */
    private static DatabaseBackupper instance;
    private Context context;

    private DatabaseBackupper(Context context) {
        super("PeriodicDatabaseBackupper");
        this.context = context;
    }

    /**
     * The context passed on the first call is the one used for every backup.
     */
    public static void startIfNotRunning(Context context) {
        if (instance == null) {
            instance = new DatabaseBackupper(context);
            instance.start();
        }
    }

    @Override
    public void run() {
        if (Static.isIpdoorMobileMonitor() == true) {
            //do nothing
            return;
        }

        while (!isInterrupted()) {
            try {
                // wake up everyday
                sleep(24 * 60 * 60 * 1000);
            } catch (InterruptedException e) {
                // Catching the exception clears the interrupt flag, so it is set again before
                // returning. The thread then stops without making another backup.
                this.interrupt();
                return;
            }

            /* Backup database. */
            OutputStreamWriter out = null;
            try {
                Log.i(TAG, "Backing up the database");
                Utils.fileCopy(context.getDatabasePath("ipdoor.db"),
                        new File(ImportDatabaseBackupTask.BACKUP_DATABASE_PATH));
                // The database copy is done first. If it throws IOException, the host name file is
                // not written in that pass, and the next attempt comes one day later.
                out = new OutputStreamWriter(new FileOutputStream(ImportDatabaseBackupTask.BACKUP_HOSTNAME_PATH));
                out.write(new IpdoorHostName(context).get());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the writer in all cases, because out is only non-null once the host name
                // file has been opened.
                if(out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
