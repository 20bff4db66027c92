package com.zentaria.ipdoor;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Lets AndroidHost start a service in the order Android does: the start is queued on the main
 * thread when the app asks for it, behind a binding asked for before it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextShadow extends ShadowContextImpl {
	@Implementation
	@Override
	protected ComponentName startService(final Intent service) {
		ComponentName c = super.startService(service);
		final AndroidHost host = AndroidHost.current;
		if (host != null) {
			final Intent copy = new Intent(service);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					host.startService(copy);
				}
			});
		}
		return c;
	}
}
