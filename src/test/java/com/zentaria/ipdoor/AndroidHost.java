package com.zentaria.ipdoor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: it starts the activities and services that
 * the app asks for (Robolectric binds the app's own services: robolectric.bindRealServices),
 * finishes what the app finishes, and keeps the main looper turning with the clock following real
 * time. The external apps the code binds to are not installed.
 */
public class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final Map<String, Service> services = new HashMap<>();
	static AndroidHost current;
	private long lastStep = System.currentTimeMillis();

	public AndroidHost() {
		current = this;
		ShadowApplication sa = shadowOf(app);
		sa.declareComponentUnbindable(new ComponentName("org.onaips.vnc", "org.onaips.vnc.ServerManager"));
		sa.declareComponentUnbindable(new ComponentName("it.this1.onvif_ipcam", "it.this1.onvif_ipcam.OnvifIPCamService"));
	}

	/** Opens an activity as the launcher icon would. */
	public Activity launch(Class<? extends Activity> cls) {
		app.startActivity(new Intent(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		step();
		return top();
	}

	/** Runs the app for that long, doing what it asks meanwhile. */
	public void run(long ms) {
		until(ms, () -> false);
	}

	/** Runs until the condition holds or the time is up; true if it held. */
	public boolean until(long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	/** One turn: the clock moves on as real time did, and the main looper runs what is due. */
	public synchronized void step() {
		long now = System.currentTimeMillis();
		if (now > lastStep)
			ShadowSystemClock.advanceBy(Duration.ofMillis(now - lastStep));
		lastStep = now;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int n = 0; n < 10000; n++) {
			requests();
			Duration next = looper.getNextScheduledTaskTime();
			if (next.isZero() || next.toMillis() > SystemClock.uptimeMillis())
				break;
			looper.runOneTask();
		}
	}

	/** Does what the app asked since the last time: stop services, start and finish activities. */
	private void requests() {
		Intent i;
		while (shadowOf(app).getNextStartedService() != null)
			; // started through startService(Intent), in order
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			Service service = services.remove(i.getComponent().getClassName());
			if (service != null && bound(i.getComponent()) == null)
				service.onDestroy();
		}
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			start(i);
		for (ActivityController<? extends Activity> a : new ArrayList<>(activities)) {
			if (!a.get().isFinishing() && !a.get().isDestroyed())
				continue;
			boolean wasTop = a == last(activities);
			activities.remove(a);
			if (!a.get().isDestroyed()) {
				if (wasTop)
					a.pause();
				a.stop().destroy();
			}
			ActivityController<? extends Activity> top = last(activities);
			if (wasTop && top != null)
				top.restart().resume();
		}
	}

	/** A service start, run on the main thread: the service is made first when none runs. */
	void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		Service service = services.get(name);
		if (service == null)
			service = bound(intent.getComponent());
		if (service == null)
			service = Robolectric.buildService(load(name).asSubclass(Service.class), intent).create().get();
		services.put(name, service);
		service.onStartCommand(intent, 0, 1);
	}

	private void start(Intent i) {
		Class<? extends Activity> cls = load(i.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> top = last(activities);
		for (ActivityController<? extends Activity> a : activities) {
			boolean clearTop = (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
			if (a.get().getClass() == cls && (clearTop || a == top || (i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)) {
				// the one there comes to the front with the new intent
				while (last(activities) != a) {
					ActivityController<? extends Activity> above = last(activities);
					activities.remove(above);
					above.pause().stop().destroy();
				}
				if (a != top)
					a.restart();
				a.newIntent(i).resume();
				return;
			}
		}
		if (top != null)
			top.pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, i);
		activities.add(c);
		c.setup();
		if (top != null && !top.get().isFinishing())
			top.stop();
	}

	/** The service that Robolectric created for a binding, if any. */
	private Service bound(ComponentName component) {
		Object record = boundRecord(component);
		if (record == null)
			return null;
		try {
			return (Service) field(record, "service");
		} catch (Exception e) {
			return null;
		}
	}

	private Object boundRecord(ComponentName component) {
		try {
			Object si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
			Object real = field(si, "realBoundServices");
			return ((Map<?, ?>) field(real, "records")).get(component);
		} catch (Exception e) {
			return null;
		}
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static <T> T last(List<T> l) {
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	private static Class<?> load(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("not an app class: " + name);
		}
	}

	/** The running activity of that class, or null. */
	public <T extends Activity> T find(Class<T> cls) {
		for (ActivityController<? extends Activity> a : activities)
			if (cls.isInstance(a.get()))
				return cls.cast(a.get());
		return null;
	}

	/** The activity in front. */
	public Activity top() {
		ActivityController<? extends Activity> c = last(activities);
		return c == null ? null : c.get();
	}

	/** Stops everything the app runs. */
	public synchronized void shutdown() {
		for (int k = activities.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> a = activities.get(k);
			try {
				if (!a.get().isDestroyed())
					(k == activities.size() - 1 ? a.pause() : a).stop().destroy();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		activities.clear();
		try {
			step();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		for (Service s : services.values())
			s.onDestroy();
		services.clear();
		current = null;
	}
}
