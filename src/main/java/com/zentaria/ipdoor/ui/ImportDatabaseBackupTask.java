package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.utils.Utils;

import java.io.File;
import java.util.Date;

/**
 * Restores the copy of the database that DatabaseBackupper makes each day. The copy lies outside
 * the app's data, so it outlives a factory reset; it is taken only on the device that made it.
 * The device reboots once the copy is in place.
 */
public class ImportDatabaseBackupTask extends DialogAsyncTask {
	static final String BACKUP_DIR = Environment.getExternalStorageDirectory().getPath() + "/ipdoor/backup";
	public static final String BACKUP_DATABASE_PATH = BACKUP_DIR + "/ipdoor.db";
	public static final String BACKUP_HOSTNAME_PATH = BACKUP_DIR + "/hostname";

	public ImportDatabaseBackupTask(Activity activity) {
		this.activity = activity;
		init(activity.getString(R.string.wait), activity.getString(R.string.restore_previuosly_saved_config), 0);
	}

	/** There is a copy, and this device made it. */
	public static boolean canImportDatabase() {
		new File(BACKUP_DIR).mkdirs();
		File db = new File(BACKUP_DATABASE_PATH);
		File host = new File(BACKUP_HOSTNAME_PATH);
		if (!db.exists() || !host.exists())
			return false;
		try {
			return Utils.readTextFile(host).trim().equals(new IpdoorHostName(IpdoorApplication.getAppContext()).get());
		} catch (Exception e) {
			return false;
		}
	}

	public static Date getBackupDate() {
		return new Date(new File(BACKUP_DATABASE_PATH).lastModified());
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			SQLiteDatabase backup = SQLiteDatabase.openDatabase(BACKUP_DATABASE_PATH, null, SQLiteDatabase.OPEN_READONLY);
			int version = backup.getVersion();
			backup.close();
			if (version > DBData.DATABASE_VERSION) {
				errorString = activity.getString(R.string.restore_config_error_reason_comes_from_the_future);
				status = IO_STATUS_KO;
				return null;
			}
			Static.disconnectDB();
			try {
				Utils.fileCopy(new File(BACKUP_DATABASE_PATH), activity.getDatabasePath(DBData.DATABASE_NAME));
			} finally {
				Static.connectDB(activity);
			}
			IpdoorConfig ic = IpdoorConfig.getInstance();
			if (ic != null)
				ic.initFromDB();
		} catch (Exception e) {
			e.printStackTrace();
			errorString = e.toString();
			status = IO_STATUS_KO;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		terminate();
		if (status == IO_STATUS_OK) {
			doWarning(activity.getString(R.string.warning_will_reboot_after_restoring_config));
			Utils.rebootDevice();
		} else {
			doWarning(activity.getString(R.string.warning_could_not_restore_config) + ": " + errorString);
		}
	}
}
