package org.linphone;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.IpdoorServices;
import com.zentaria.ipdoor.ui.IpdoorApplication;
import com.zentaria.ipdoor.ui.Static;

/**
 * The service that keeps the app running: it brings up the database and the device's
 * configuration, the SIP core, the network watch and the app's servers, and takes them down when
 * it stops.
 */
public class LinphoneService extends Service {
	private static final int NOTIFICATION_ID = 1;
	/** started by a push message, the app quits unless it is opened or called within this time */
	private static final int APP_QUIT_DELAY_MS = 60000;
	private static LinphoneService instance;
	private static volatile boolean ready;

	private final Handler handler = new Handler();
	private final Runnable appQuitTask = new Runnable() {
		public void run() {
			if (LinphoneManager.getLc() == null || LinphoneManager.getLc().getCallsNb() == 0)
				IpdoorApplication.getInstance().quit();
		}
	};

	/** The running service, or null. */
	public static LinphoneService getInstance() {
		return instance;
	}

	public static boolean isReady() {
		return ready;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		IpdoorServices services = IpdoorServices.getInstance(this);
		services.initialize();
		LinphoneManager.createAndStart(this);
		NetworkManager.initialize(this);
		services.startNetServices();
		sendNotification(R.drawable.status_orange, R.string.notification_started);
		if (Static.isIpdoorMobileMonitor() && Static.startedByPushNotification)
			handler.postDelayed(appQuitTask, APP_QUIT_DELAY_MS);
		ready = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Shows the service's state in the status bar. */
	public void sendNotification(int iconResId, int textResId) {
		Notification n = new Notification.Builder(this).setSmallIcon(iconResId)
				.setContentTitle(getString(R.string.app_name)).setContentText(getString(textResId)).build();
		startForeground(NOTIFICATION_ID, n);
	}

	/** The app was opened: it stays. */
	public void interruptAppQuitTask() {
		handler.removeCallbacks(appQuitTask);
	}

	@Override
	public void onDestroy() {
		ready = false;
		handler.removeCallbacks(appQuitTask);
		NetworkManager.destroy();
		if (IpdoorServices.getInstance() != null)
			IpdoorServices.getInstance().destroy();
		LinphoneManager.destroy();
		instance = null;
		super.onDestroy();
	}
}
