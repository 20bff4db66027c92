package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.hardware.HardwareManager;

/**
 * When it resumes with no save running, saves and applies IpdoorConfig, waits 5 s, then closes. On a targa device
 * it brings TargaActivity back.
 */
public class RestoreEthActivity extends Activity {
    Activity my;
    IpdoorConfig ic = null;
    SaveConfigTask task = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ic = IpdoorConfig.getInstance();
        my = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Watchdog kicking and enabling resume only when the maintenance watchdog preference is
        // non-zero.
        if (IpdoorPreferences.Pref.getInteger(
                IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_MAINTENANCE,
                IpdoorMaintenance.IPDOOR_MAINTENANCE_WATCH_DOG_ENABLE) != 0) {
            HardwareManager hardwareManager = HardwareManager.getInstance();
            if (hardwareManager != null) {
                hardwareManager.startKickingWatchdog();
                hardwareManager.enableWatchdog();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, but a save that is still running is not started again.
        if (ic != null && (task == null || task.getStatus() == AsyncTask.Status.FINISHED)) {
            task = new SaveConfigTask(
                    this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs on the background thread. The notify calls bracket both the DB save and
     * configure(true).
     */
    void save2() {
        // notify hardware manager before and after reconfiguring the network
        HardwareManager hardwareManager = HardwareManager.getInstance();
        if (hardwareManager != null) {
            hardwareManager.notifyBeforeNetworkDisconnection();
        }
        ic.saveToDB();
        ic.configure(true);
        if (hardwareManager != null) {
            hardwareManager.notifyAfterNetworkConnection();
        }
    }

    private class SaveConfigTask extends DialogAsyncTask {
        SaveConfigTask(Activity activity) {
            this.activity = activity;
            init(getString(R.string.wait), getString(R.string.maintenance), 0);
        }

        @Override
        protected Void doInBackground(Void... params) {

            save2();
            // wait 5 seconds
            try {
                // Keeps the wait dialog up 5 s after configure returns, before the activity
                // finishes.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void param) {
            terminate();
            my.finish();
            // start a new Targa activity on a targa device
            if (Static.isIpdoorTarga()) {
                Intent intent = new Intent(activity, TargaActivity.class);
                // An existing TargaActivity in the task is reused, and activities above it are
                // cleared.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        }
    }
}
