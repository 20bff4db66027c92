package com.zentaria.ipdoor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: it starts the activities that the app asks
 * for, starts, binds and stops its services (HostContextShadow hands the requests over), finishes
 * what the app finishes, and keeps the main looper turning with the clock following real time.
 * The external apps the code binds to are not installed.
 */
public class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final Map<ActivityController<? extends Activity>, Object[]> resultTo = new HashMap<>();
	private final List<org.robolectric.shadows.ShadowActivity.IntentForResult> asked = new ArrayList<>();
	static AndroidHost current;
	private long lastStep = System.currentTimeMillis();

	private volatile Throwable crash;
	/** threads that ran before the app: the test's own and the host's */
	private final java.util.Set<Thread> before = new java.util.HashSet<>();

	/** For a test: a crash of any of the app's threads fails the test instead of ending the process. */
	public AndroidHost() {
		this(true);
	}

	public AndroidHost(boolean catchCrashes) {
		current = this;
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // a spinner tells of a change only, after layout
		before.addAll(Thread.getAllStackTraces().keySet());
		// media: any sound the app plays lasts three seconds
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
				source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
		if (catchCrashes)
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
				e.printStackTrace();
				crash = e;
			});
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
			try {
				if (condition.getAsBoolean())
					return true;
			} catch (RuntimeException e) {
				// read while the app was writing it (a device saved before its accounts): asked again
			}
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
		if (crash != null)
			throw new AssertionError("the app crashed", crash);
		long now = System.currentTimeMillis();
		if (now > lastStep)
			ShadowSystemClock.advanceBy(Duration.ofMillis(now - lastStep));
		lastStep = now;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		surfaces();
		frame();
		for (int n = 0; n < 10000; n++) {
			requests();
			if (looper.isIdle()) // nothing due (a message sent to the front of the queue is due at time 0)
				break;
			looper.runOneTask();
		}
	}

	private android.speech.tts.TextToSpeech speech;

	private android.graphics.Bitmap screen;

	/** The screen is drawn when it changed, as a device draws its frames: scrolls and slides move on. */
	private void frame() {
		Activity a = top();
		if (a == null || a.isDestroyed() || !a.getWindow().getDecorView().isDirty())
			return;
		android.view.View d = a.getWindow().getDecorView();
		if (d.getWidth() <= 0 || d.getHeight() <= 0)
			return;
		if (screen == null || screen.getWidth() != d.getWidth() || screen.getHeight() != d.getHeight())
			screen = android.graphics.Bitmap.createBitmap(d.getWidth(), d.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		d.draw(new android.graphics.Canvas(screen));
	}

	private final java.util.Set<android.view.SurfaceView> surfaces = new java.util.HashSet<>();

	/**
	 * A surface view that is visible and laid out gets its surface, and loses it when it goes, as
	 * on a device. A GL view's own renderer is not called: no video is rendered here.
	 */
	private void surfaces() {
		java.util.Set<android.view.SurfaceView> shown = new java.util.HashSet<>();
		for (ActivityController<? extends Activity> a : activities)
			if (!a.get().isDestroyed())
				collect(a.get().getWindow().getDecorView(), shown);
		for (android.view.SurfaceView v : shown)
			if (surfaces.add(v)) {
				org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(v).getFakeSurfaceHolder();
				for (android.view.SurfaceHolder.Callback c : new ArrayList<>(h.getCallbacks())) {
					if (c == v && v instanceof android.opengl.GLSurfaceView)
						continue;
					c.surfaceCreated(h);
					c.surfaceChanged(h, android.graphics.PixelFormat.RGB_565, Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1));
				}
			}
		for (android.view.SurfaceView v : new ArrayList<>(surfaces))
			if (!shown.contains(v)) {
				surfaces.remove(v);
				org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(v).getFakeSurfaceHolder();
				for (android.view.SurfaceHolder.Callback c : new ArrayList<>(h.getCallbacks()))
					if (c != v || !(v instanceof android.opengl.GLSurfaceView))
						c.surfaceDestroyed(h);
			}
	}

	private static void collect(android.view.View v, java.util.Set<android.view.SurfaceView> out) {
		if (v.getVisibility() == android.view.View.GONE) // an invisible layout keeps its place: its surface views keep theirs
			return;
		if (v instanceof android.view.SurfaceView && v.getVisibility() == android.view.View.VISIBLE && v.isAttachedToWindow())
			out.add((android.view.SurfaceView) v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), out);
	}

	/** Does what the app asked since the last time: stop services, start and finish activities. */
	private void requests() {
		// speech: a new text-to-speech client hears that the engine is ready
		android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts != null && tts != speech) {
			speech = tts;
			android.speech.tts.TextToSpeech.OnInitListener l = shadowOf(tts).getOnInitListener();
			if (l != null)
				l.onInit(android.speech.tts.TextToSpeech.SUCCESS);
		}
		Intent i;
		while (shadowOf(app).getNextStartedService() != null)
			; // started through startService(Intent), in order
		while (shadowOf(app).getNextStoppedService() != null)
			;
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
			Object[] to = resultTo.remove(a);
			if (to != null && activities.contains(to[0]))
				shadowOf(((ActivityController<?>) to[0]).get()).callOnActivityResult((Integer) to[1], shadowOf(a.get()).getResultCode(), shadowOf(a.get()).getResultIntent());
			if (wasTop && top != null)
				top.restart().resume();
		}
	}

	/** A running service of the app: whether it was started, who is bound to it. */
	private static class Running {
		Service service;
		boolean started;
		final Map<Intent.FilterComparison, android.os.IBinder> binders = new HashMap<>();
		final Map<ServiceConnection, Intent> connections = new HashMap<>();
	}

	private final Map<ComponentName, Running> running = new HashMap<>();

	/** The running service, made (attached, then created) if needed. */
	private Running running(Intent intent) {
		Running r = running.get(intent.getComponent());
		if (r == null) {
			r = new Running();
			r.service = Robolectric.buildService(load(intent.getComponent().getClassName()).asSubclass(Service.class), intent).get();
			running.put(intent.getComponent(), r);
			r.service.onCreate();
		}
		return r;
	}

	void startService(Intent intent) {
		Running r = running(intent);
		r.started = true;
		r.service.onStartCommand(intent, 0, 1);
	}

	void stopService(ComponentName c) {
		Running r = running.get(c);
		if (r == null)
			return;
		r.started = false;
		if (r.connections.isEmpty())
			destroy(c, r);
	}

	void bindService(final Intent intent, final ServiceConnection conn, final Thread asker) {
		final Running r = running(intent);
		Intent.FilterComparison key = new Intent.FilterComparison(intent);
		if (!r.binders.containsKey(key))
			r.binders.put(key, r.service.onBind(intent));
		r.connections.put(conn, intent);
		final android.os.IBinder binder = r.binders.get(key);
		final ComponentName c = intent.getComponent();
		// the binder comes back on the main loop's next turn, as on a device; a binding asked on
		// another thread comes back once that thread stops running, behind what it asked right after
		// the binding (the start that follows it), as that thread runs on while the system answers
		final Runnable connect = () -> new android.os.Handler(Looper.getMainLooper()).post(() -> conn.onServiceConnected(c, binder));
		if (asker == Looper.getMainLooper().getThread())
			connect.run();
		else
			new Thread(() -> {
				while (asker.getState() == Thread.State.RUNNABLE)
					java.util.concurrent.locks.LockSupport.parkNanos(1000000);
				connect.run();
			}).start();
	}

	void unbindService(ServiceConnection conn) {
		for (Map.Entry<ComponentName, Running> e : new ArrayList<>(running.entrySet())) {
			Running r = e.getValue();
			if (r.connections.remove(conn) != null && r.connections.isEmpty()) {
				r.service.onUnbind(null);
				if (!r.started)
					destroy(e.getKey(), r);
			}
		}
	}

	private void destroy(ComponentName c, Running r) {
		running.remove(c);
		r.service.onDestroy();
	}

	/** Activities of other apps that the app opened. */
	public final List<Intent> otherApps = new java.util.concurrent.CopyOnWriteArrayList<>();

	private void start(Intent i) {
		if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName())) {
			otherApps.add(i);
			return;
		}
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
		// an activity started for a result answers its caller, the top one, when it finishes
		int requestCode = -1;
		if (top != null)
			for (org.robolectric.shadows.ShadowActivity.IntentForResult r; (r = shadowOf(top.get()).getNextStartedActivityForResult()) != null; )
				asked.add(r);
		for (org.robolectric.shadows.ShadowActivity.IntentForResult r : asked)
			if (r.intent.filterEquals(i)) {
				asked.remove(r);
				requestCode = r.requestCode;
				break;
			}
		if (top != null)
			top.pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, i);
		activities.add(c);
		if (requestCode >= 0)
			resultTo.put(c, new Object[] { top, requestCode });
		c.setup();
		if (top != null && !top.get().isFinishing())
			top.stop();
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
				// the executors it holds stop with the process (a stopped worker would be replaced, and its tasks run on)
				for (Class<?> c = a.get().getClass(); c != Activity.class; c = c.getSuperclass())
					for (java.lang.reflect.Field f : c.getDeclaredFields())
						if (java.util.concurrent.ExecutorService.class.isAssignableFrom(f.getType()) && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
							f.setAccessible(true);
							if (f.get(a.get()) != null)
								((java.util.concurrent.ExecutorService) f.get(a.get())).shutdownNow();
						}
			} catch (RuntimeException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		activities.clear();
		try {
			step();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		pause(1200); // the activities' threads see that they are to stop, before the services go
		for (Map.Entry<ComponentName, Running> e : new ArrayList<>(running.entrySet()))
			destroy(e.getKey(), e.getValue());
		current = null;
		// the process ends: its threads, its web server and its SIP port go with it
		com.zentaria.ipdoor.services.IpdoorHTTPD.getInstance().stop();
		org.linphone.LinphoneManager.destroy();
		try { // and the listeners of its SIP engine, kept in a static list
			java.lang.reflect.Field listeners = org.linphone.LinphoneManager.class.getDeclaredField("listeners");
			listeners.setAccessible(true);
			((List<?>) listeners.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t != Thread.currentThread() && !t.getName().startsWith("test ") && !t.getName().equals("process reaper"))
				try {
					t.setUncaughtExceptionHandler((dead, e) -> { });
					if (t.getName().startsWith("AsyncTask #"))
						t.interrupt(); // a stopped idle worker would stay in the pool's hand-off queue and take the next task with it
					else
						t.stop();
				} catch (UnsupportedOperationException e) {
					t.interrupt();
				}
		try { // and the queue of its serial background tasks, which a stopped task may have left waiting
			Object serial = android.os.AsyncTask.SERIAL_EXECUTOR;
			java.lang.reflect.Field tasks = serial.getClass().getDeclaredField("mTasks"), active = serial.getClass().getDeclaredField("mActive");
			tasks.setAccessible(true);
			active.setAccessible(true);
			synchronized (serial) {
				((java.util.Collection<?>) tasks.get(serial)).clear();
				active.set(serial, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
