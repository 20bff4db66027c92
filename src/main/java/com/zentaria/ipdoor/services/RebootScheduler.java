/*
 * Checks hourly on a single-thread executor whether a reboot was requested through
 * Static.scheduleReboot, then retries up to ten times, a minute apart, until no call is active and
 * the presence condition holds, and reboots. start schedules the check once; stop cancels it so a
 * later start can schedule it again.
 */
package com.zentaria.ipdoor.services;

import android.util.Log;

import com.zentaria.ipdoor.ui.Static;
import com.zentaria.ipdoor.ui.TargaActivity;
import com.zentaria.ipdoor.utils.IpdoorLog;
import com.zentaria.ipdoor.utils.Utils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.linphone.LinphoneManager;

public class RebootScheduler {
	private static final int TIMEOUT = 3600;

	private ScheduledFuture<?> tsk;
	private ScheduledThreadPoolExecutor checker;
	private TargaActivity tactivity;

	public RebootScheduler(TargaActivity activity) {
		tactivity = activity;
		checker = new ScheduledThreadPoolExecutor(1);
	}

	public RebootScheduler() {
		this(null);
	}

	public void start() {
		if (Static.isIpdoorMobileMonitor())
			return;

		// The first check runs one hour (3600 s) after start, then every hour; calling start again
		// while scheduled does nothing.
		if (tsk == null)
			tsk = checker.scheduleAtFixedRate(new Run(), TIMEOUT, TIMEOUT, TimeUnit.SECONDS);
	}

	public void stop() {
		if (tsk != null) {
			tsk.cancel(false);
			tsk = null;
		}
		if (checker != null) {
			checker.purge();
		}
	}

	private class Run implements Runnable {
		private static final long IN_CALL_DELAY = 60000l;
		private static final int MAX_TENTATIVES = 10;

		private boolean done = false;
		private int count = 0;

		@Override
		public void run() {
			if (Static.scheduleReboot == false) {
				Log.i("Ipdoor","reboot scheduler: don't reboot");
				return;
			}

			Log.e("Ipdoor","reboot scheduler: prepare to reboot");
			// Clearing the flag first means one request leads to one series of attempts, even when
			// no reboot follows.
			Static.scheduleReboot = false;
			count = 0;

			try {
				while (!done && count < MAX_TENTATIVES) {
					if (LinphoneManager.getLc() == null)
						break;
					
					// With an activity, the device must be a Targa with no proximity presence;
					// without one, it must be a monitor. Any other combination keeps this false,
					// so the loop waits out its ten tries, about ten minutes.
					boolean presenceCond = 
						(RebootScheduler.this.tactivity != null
							&& Static.isIpdoorTarga() == true
							&& RebootScheduler.this.tactivity.proxSensorPresence == false)
						|| (RebootScheduler.this.tactivity == null 
							&& Static.isIpdoorMonitor() == true);
					
					boolean callCond = LinphoneManager.getLc().getCallsNb() <= 0;

					if (callCond && presenceCond) {
						Log.e("Ipdoor","reboot scheduler: reboot condition true");
						IpdoorLog.getInstance().add(Log.DEBUG, "RebootScheduler: reboot duo to not camera in call");
						Utils.rebootDevice();
						done = true;
					} else {
						Log.e("Ipdoor","reboot scheduler: reboot condition false");
						Thread.sleep(IN_CALL_DELAY);
						done = false;
						count++;
					}
				}
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
