package com.zentaria.ipdoor;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Hands the app's service requests to AndroidHost, queued on the main thread in the order the app
 * makes them, as Android does. A binding to an app that is not installed fails.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextShadow extends ShadowContextImpl {
	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** The app's own service that the intent names, or null. */
	private static ComponentName own(Intent intent) {
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		if (ri == null || ri.serviceInfo == null || !ri.serviceInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName()))
			return null;
		return new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
	}

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		final AndroidHost host = AndroidHost.current;
		final ComponentName c = own(service);
		if (host == null || c == null)
			return super.startService(service);
		final Intent i = new Intent(service).setComponent(c);
		post(() -> host.startService(i));
		return c;
	}

	@Implementation
	@Override
	protected boolean stopService(Intent service) {
		final AndroidHost host = AndroidHost.current;
		final ComponentName c = own(service);
		if (host == null || c == null)
			return super.stopService(service);
		post(() -> host.stopService(c));
		return true;
	}

	@Implementation
	@Override
	protected boolean bindService(Intent service, final ServiceConnection conn, int flags) {
		final AndroidHost host = AndroidHost.current;
		if (host == null)
			return super.bindService(service, conn, flags);
		final ComponentName c = own(service);
		if (c == null)
			return false; // that app is not installed
		final Intent i = new Intent(service).setComponent(c);
		final Thread asker = Thread.currentThread();
		post(() -> host.bindService(i, conn, asker));
		return true;
	}

	@Implementation
	@Override
	protected void unbindService(final ServiceConnection conn) {
		final AndroidHost host = AndroidHost.current;
		if (host == null) {
			super.unbindService(conn);
			return;
		}
		post(() -> host.unbindService(conn));
	}
}
