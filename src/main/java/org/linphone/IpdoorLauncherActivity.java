package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zentaria.ipdoor.ui.ImportDatabaseBackupTask;
import com.zentaria.ipdoor.ui.MonitorActivity;
import com.zentaria.ipdoor.ui.Static;
import com.zentaria.ipdoor.ui.TargaActivity;

import java.io.File;

/**
 * The app's entry: it restores the saved database when an install asked for it, starts the
 * service, waits until it is ready and opens the device's main screen.
 */
public class IpdoorLauncherActivity extends Activity {
	/** Written before a factory reset that must bring the saved database back; it outlives the reset. */
	public static final String NEED_TO_RESTORE_DATABASE_FLAG_PATH = ImportDatabaseBackupTask.BACKUP_DATABASE_PATH + ".restore";

	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Static.lastUncaughtExceptionTime = getIntent().getLongExtra("com.zentaria.ipdoor.LAST_UNCAUGHT_EXCEPTION_TIME", 0);
		File flag = new File(NEED_TO_RESTORE_DATABASE_FLAG_PATH);
		if (flag.exists()) {
			flag.delete();
			if (ImportDatabaseBackupTask.canImportDatabase()) {
				Static.connectDB(this);
				new ImportDatabaseBackupTask(this).execute();
				return;
			}
		}
		if (LinphoneService.getInstance() == null)
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
		waitForService();
	}

	private void waitForService() {
		if (!LinphoneService.isReady()) {
			handler.postDelayed(new Runnable() {
				public void run() {
					waitForService();
				}
			}, 30);
			return;
		}
		Intent intent = new Intent(this, Static.isIpdoorTarga() ? TargaActivity.class : MonitorActivity.getMonitorActivityClass());
		intent.putExtra(MonitorActivity.EXTRA_STARTED_FROM_LAUNCHER_ACTIVITY, true);
		if (getIntent().getData() != null)
			intent.setData(getIntent().getData());
		startActivity(intent);
		finish();
	}
}
