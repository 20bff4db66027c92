/*
 * Base for AsyncTasks that show a delayed, self-expiring progress dialog and, on mobile monitors,
 * pin the screen orientation while they run. A subclass sets activity, calls an init overload to
 * set the labels and schedule the dialog, and later calls terminate. terminate cancels pending
 * callbacks, dismisses the dialog and restores the orientation. The done flag set by terminate
 * stops a delayed show or timeout dismiss from acting after the work has ended.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zentaria.ipdoor.R;

public abstract class DialogAsyncTask extends AsyncTask<Void, Void, Void> {
	/**
	 * init resets status to IO_STATUS_OK.
	 */
	public static final int IO_STATUS_OK = 0;
	public static final int IO_STATUS_KO = 1;

	/**
	 * Delay values for init, in milliseconds: PROGRESS_IMMEDIATE shows the dialog at once,
	 * PROGRESS_DELAYED after 500 ms.
	 */
	protected static final int PROGRESS_IMMEDIATE = 0;
	protected static final int PROGRESS_DELAYED = 500;
	protected static final int PROGRESS_DIALOG_SHOW = 0;
	protected static final int PROGRESS_DIALOG_KILL = 1;
	/**
	 * Default timeout, in milliseconds, after which a dialog still showing is dismissed; the
	 * three-argument init uses it.
	 */
	protected static final int PROGESS_KILLER_TOUT = 60000; 
	protected static final int PROGRESS_DIALOG_DELAY = 1000;

	private Handler dialogHandler;
	/**
	 * Should be set before init, which reads it to choose whether a dialog is shown and which
	 * activity's orientation to lock.
	 */
	protected Activity activity;
	protected String label1;
	protected String label2;
	protected String errorString = "";
	protected int status;
	protected boolean done;
	protected Runnable rShowProgressDialog;
	protected Runnable rKillProgressDialog;
	private ProgressDialog progressDialog;
	private boolean showProgressDialog;
	/**
	 * True only while lockScreenOrientation has pinned an orientation that unlockScreenOrientation
	 * must undo.
	 */
	private boolean tempFixedOrientation;

	/**
	 * Locks the orientation and then calls the four-argument init, which tries again; the second
	 * attempt does nothing because the requested orientation is already fixed by then.
	 */
	protected void init(String l1, String l2, int delay) {
		if (Static.isIpdoorMobileMonitor() && activity != null)
			lockScreenOrientation(activity);
		init(l1, l2, delay, PROGESS_KILLER_TOUT);
	}
	
	protected void init(String l1, String l2, int delay, final int killDelay) {
		if (Static.isIpdoorMobileMonitor() && activity != null)
			lockScreenOrientation(activity);
		
		label1 = l1;
		label2 = l2;
		status = IO_STATUS_OK;
		progressDialog = null;
		
		// On mobile monitors only the four listed activities get a dialog, and others run with
		// done already true; on other devices the dialog is always used.
		if (Static.isIpdoorMobileMonitor() && 
				(activity instanceof DeviceConfigActivity || 
				 activity instanceof IpdoorSystemConfigListActivity ||
				 activity instanceof LogoActivity ||
				 activity instanceof NetworkConfigActivity)){
			showProgressDialog = true;
		}
		else if (Static.isIpdoorMobileMonitor()){
			showProgressDialog = false;
		}
		else{
			showProgressDialog = true;
		}
		
		if (showProgressDialog){
			done = false;
			dialogHandler = new Handler();

			// With delay 500, a task that calls terminate within 500 ms removes the pending show,
			// so no dialog appears at all.
			if (delay > 0) {
				rShowProgressDialog = new Runnable() {
					public void run() {
						startProgress(killDelay);
					}
				};
				dialogHandler.postDelayed(rShowProgressDialog, delay);
			}
			else {
				startProgress(killDelay);
			}
		}
		else{
			done = true;
		}
	}

	protected void terminate() {
		if (Static.isIpdoorMobileMonitor() && activity != null)
			unlockScreenOrientation(activity);
		done = true;
		if (rShowProgressDialog != null)
			dialogHandler.removeCallbacks(rShowProgressDialog);
		if (rKillProgressDialog != null)
			dialogHandler.removeCallbacks(rKillProgressDialog);
		// An IllegalArgumentException from dismiss is logged and ignored.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			}
			catch (IllegalArgumentException e) {
				Log.w("Ipdoor", "IllegalArgumentException on DialogAsynkTask..ignore me");
			}
		}
		progressDialog = null;
	}

	protected void doWarningDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setMessage(activity.getString(R.string.io_error))
               .setNeutralButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
    	AlertDialog alert = builder.create();
    	alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	alert.show();
	}
	
	protected void doWarning(final String message){
		// Empty or space-only messages are skipped, e.g. "   ".
		if (message != null && !message.replace(" ", "").equals("")){
	        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
	        toast.show();
		}
	}

	protected void doWarning(){
		if (errorString != null && !errorString.equals("")){
	        Toast toast = Toast.makeText(activity, errorString, Toast.LENGTH_LONG);
	        toast.show();
		}
	}

    /**
     * Any explicit portrait or landscape request counts as fixed; then lockScreenOrientation
     * leaves the activity alone and tempFixedOrientation stays false.
     */
    private boolean isFixedOrientation() {
    	int orient = activity.getRequestedOrientation();
        return (orient == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orient == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orient == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orient == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || orient == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orient == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

	private void lockScreenOrientation(Activity activity) {
    	if (!isFixedOrientation()){
    		tempFixedOrientation = true;
    		// Maps the current orientation plus the display rotation to a concrete request, e.g.
    		// landscape at ROTATION_180 becomes REVERSE_LANDSCAPE and portrait at ROTATION_90
    		// becomes REVERSE_PORTRAIT.
    		int currentOrientation = activity.getResources().getConfiguration().orientation;
    		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                switch (rotation) {
                    case Surface.ROTATION_0:
                    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case Surface.ROTATION_90:
                    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;              
                    case Surface.ROTATION_180:
                    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;                      
                    case Surface.ROTATION_270:
                    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                }
            } else {
                switch (rotation) {
                    case Surface.ROTATION_0:
                    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_90:
                    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_180:
                    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    case Surface.ROTATION_270:
                    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                }
            }
        }
    }

	private void unlockScreenOrientation(Activity activity) {
    	// Releases only an orientation this task fixed, resetting the request to UNSPECIFIED.
    	if (tempFixedOrientation)
    		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	tempFixedOrientation = false;
    }

    private void startProgress(final int killDelay){
    	// Shows nothing once terminate has run or the activity is finishing.
    	if (!done && !activity.isFinishing()){
    		progressDialog = new ProgressDialog(activity);
    		
    		// The title bar is removed when label1 is null or empty.
    		if (label1 == null || label1.equals(""))
    			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		progressDialog.setTitle(label1);
    		progressDialog.setMessage(label2);
    		progressDialog.setIndeterminate(true);
    		progressDialog.setInverseBackgroundForced(true);
    		progressDialog.setCancelable(false);
    		progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    		progressDialog.show();
    		
    		// Dismisses the dialog after killDelay ms if terminate has not run yet; a killDelay of
    		// 0 or less means no timeout.
    		rKillProgressDialog = new Runnable() {
    			public void run() {
    				if (done == false) {
    					progressDialog.dismiss();
    					progressDialog = null;
    				}
    			}
    		};
    		
    		if (killDelay > 0)
    			dialogHandler.postDelayed(rKillProgressDialog, killDelay);
    	}
    }
}
