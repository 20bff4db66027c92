package com.zentaria.ipdoor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.IpdoorLauncherActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start: runs the app as its variant under Robolectric, which here plays Android. It opens the
 * launcher activity, does what the app asks (AndroidHost), prints the screen whenever it changes,
 * and takes a person's input on standard input:
 *
 *   tap X | long X        tap or long-tap a view, by id name or visible text
 *   type X TEXT           type into a field
 *   pick X N|TEXT         pick an item of a list or spinner
 *   in LIST N COMMAND     one of the commands above, on a view inside item N of a list
 *   back | show | png FILE | wait MS | quit
 *   board ...             type to the daughter board's stand-in (stubs/board/Board.java)
 *   key N                 a key code from the device, such as the Easy board's sensors
 *   crash                 an exception that nothing catches (the app's crash handler relaunches it)
 *
 * Run it with the script 'start' (README). It is not a test, and the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private AndroidHost host;
	private String lastScreen = "";
	private Toast lastToast;

	@Test
	public void run() throws Exception {
		File dir = new File(System.getProperty("start.dir", "target/start"));
		dir.mkdirs();
		File id = new File(dir, "android_id");
		if (!id.exists())
			Files.write(id.toPath(), UUID.randomUUID().toString().replace("-", "").substring(0, 16).getBytes());
		// the app's log (logcat) goes to the state folder
		org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new FileOutputStream(new File(dir, "log"), true), true);
		host = new AndroidHost(false);
		// the device's storage outlives a run: its database and files are kept in the state folder
		File data = new File(dir, "data");
		copy(data, host.app.getDataDir());
		// and keeps its path, as /data/data does: the app stores files' full paths in its database
		File paths = new File(dir, "data.paths");
		for (String old : paths.exists() ? Files.readAllLines(paths.toPath()) : new java.util.ArrayList<String>())
			if (!new File(old).exists()) {
				new File(old).getParentFile().mkdirs();
				Files.deleteIfExists(new File(old).toPath()); // a link left by an earlier run
				Files.createSymbolicLink(new File(old).toPath(), host.app.getDataDir().toPath());
			}
		Files.write(paths.toPath(), (host.app.getDataDir() + "\n").getBytes(), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		// so does its SD card (the database's daily copy, the logos, downloads)
		new File(dir, "sdcard").mkdirs();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(new File(dir, "sdcard").toPath());
		Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, new String(Files.readAllBytes(id.toPath())).trim());
		// the device's link: Ethernet on a door station or wall monitor, Wi-Fi (wlan0) on a phone
		boolean phone = com.zentaria.ipdoor.ui.Static.isIpdoorMobileMonitor();
		((android.net.wifi.WifiManager) host.app.getSystemService(android.content.Context.WIFI_SERVICE)).setWifiEnabled(phone);
		shadowOf((android.net.ConnectivityManager) host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, phone
						? android.net.ConnectivityManager.TYPE_WIFI : android.net.ConnectivityManager.TYPE_ETHERNET, 0, true, android.net.NetworkInfo.State.CONNECTED));

		final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
		Thread reader = new Thread("stdin") {
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
					String line;
					while ((line = r.readLine()) != null)
						input.add(line);
				} catch (Exception e) {
					// end of input
				}
				input.add("quit");
			}
		};
		reader.setDaemon(true);
		reader.start();

		// the device's screen: a portrait door station, a landscape wall monitor, a phone
		org.robolectric.RuntimeEnvironment.setQualifiers(com.zentaria.ipdoor.ui.Static.isIpdoorTarga() ? "w480dp-h800dp-port"
				: com.zentaria.ipdoor.ui.Static.isIpdoorMobileMonitor() ? "w360dp-h640dp-port" : "w1024dp-h600dp-land");
		if (System.getProperty("ipdoor.gpio") != null)
			org.robolectric.shadows.ShadowBuild.setDevice("astar-y3"); // the 'Easy' board, whose pins are files
		else if (!com.zentaria.ipdoor.ui.Static.isIpdoorMobileMonitor())
			startBoard();
		// what the device keeps when the process ends, by quit or by a crash: its storage, and an
		// alarm the app set (the crash handler's relaunch), which the script 'start' opens a second later
		File relaunch = new File(dir, "relaunch");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (board != null)
				board.destroy();
			try {
				copy(new File(host.app.getDataDir(), "databases"), new File(data, "databases"));
				copy(new File(host.app.getDataDir(), "files"), new File(data, "files"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = org.robolectric.Shadows.shadowOf(
						(android.app.AlarmManager) host.app.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm();
				if (alarm != null && alarm.operation != null && org.robolectric.Shadows.shadowOf(alarm.operation).isActivity())
					Files.write(relaunch.toPath(), org.robolectric.Shadows.shadowOf(alarm.operation).getSavedIntent().toUri(0).getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		if (relaunch.exists()) {
			host.app.startActivity(android.content.Intent.parseUri(new String(Files.readAllBytes(relaunch.toPath())), 0)
					.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
			relaunch.delete();
			host.step();
		} else if (phone)
			host.launch(IpdoorLauncherActivity.class); // a person opens the phone's app
		else { // a fixed device is powered on: its boot receiver opens the launcher
			host.app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED));
			host.step();
		}
		while (true) {
			try {
				host.step();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			printIfChanged(false);
			String line = input.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			if (line == null || line.trim().isEmpty())
				continue;
			if (line.trim().equals("quit"))
				break;
			try {
				command(line.trim());
				host.step();
			} catch (Throwable e) {
				say("! " + e);
			}
			printIfChanged(false);
		}
		host.shutdown();
		say("quit");
		System.exit(0);
	}

	private void command(String line) throws Exception {
		String[] w = line.split(" ", 3);
		String verb = w[0];
		switch (verb) {
			case "tap":
				target(rest(line, 1)).performClick();
				break;
			case "long":
				if (w.length == 3 && target(w[1]) instanceof AdapterView) // an item of a list
					pick(target(w[1]), w[2], true);
				else
					target(rest(line, 1)).performLongClick();
				break;
			case "type": { // the field takes the focus, the text, and loses the focus when the person moves on
				View v = target(w[1]);
				v.requestFocus();
				((TextView) v).setText(w.length > 2 ? w[2] : "");
				v.clearFocus();
				break;
			}
			case "pick":
				pick(target(w[1]), w.length > 2 ? w[2] : "0", false);
				break;
			case "in": { // a view inside a shown item of a list: the row is where the command looks
				String[] r = line.split(" ", 4);
				AdapterView<?> list = (AdapterView<?>) target(r[1]);
				int pos = Integer.parseInt(r[2]);
				if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
					list.setSelection(pos); // scrolled to it, as a person would
					host.run(100);
				}
				if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition())
					throw new IllegalArgumentException("no item " + pos);
				row = list.getChildAt(pos - list.getFirstVisiblePosition());
				try {
					command(r[3]);
				} finally {
					row = null;
				}
				break;
			}
			case "back":
				back();
				break;
			case "key":
				host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, Integer.parseInt(w[1])));
				break;
			case "crash": // a fault of the app: an exception that nothing catches, on a thread of its own
				new Thread(() -> {
					throw new IllegalStateException("crash (start command)");
				}).start();
				break;
			case "board":
				if (board == null)
					throw new IllegalStateException("no daughter board on this device");
				board.getOutputStream().write((rest(line, 1) + "\n").getBytes());
				board.getOutputStream().flush();
				break;
			case "show":
				printIfChanged(true);
				break;
			case "png":
				png(new File(rest(line, 1)));
				break;
			case "wait":
				host.run(Long.parseLong(w[1]));
				break;
			default:
				say("? tap X | long X | type X TEXT | pick X N|TEXT | in LIST N COMMAND | back | show | png FILE | wait MS | quit");
		}
	}

	private static String rest(String line, int words) {
		String[] w = line.split(" ", words + 1);
		return w.length > words ? w[words] : "";
	}

	private Process board;

	/** The daughter board's stand-in, where the device's board is (ipdoor.peer.address, port 80). */
	private void startBoard() throws Exception {
		board = new ProcessBuilder("java", "stubs/board/Board.java", System.getProperty("ipdoor.peer.address", "127.0.0.1"), "80")
				.redirectErrorStream(true).start();
		final BufferedReader r = new BufferedReader(new InputStreamReader(board.getInputStream()));
		say(r.readLine());
		Thread t = new Thread("board") {
			public void run() {
				try {
					String line;
					while ((line = r.readLine()) != null)
						say(line);
				} catch (Exception e) {
					// board gone
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** The newest dialog that is still showing: it is in front, modal. */
	private Dialog dialog() {
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing())
				return shown.get(i);
		return null;
	}

	/** The list item that a command 'in' acts in. */
	private View row;

	private View root() {
		if (row != null)
			return row;
		Dialog d = dialog();
		if (d != null)
			return d.getWindow().getDecorView();
		Activity a = host.top();
		return a == null ? null : a.getWindow().getDecorView();
	}

	private void back() {
		Dialog d = dialog();
		if (d != null) {
			d.onBackPressed();
			return;
		}
		Activity a = host.top();
		if (a != null && !a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
				| a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
			return;
	}

	/**
	 * A shown view by its id name, else by the text it shows, outside lists' items (the command
	 * 'in' looks inside one); in an item, also by its kind (ImageButton), as the rows shown name it.
	 */
	private View target(String what) {
		View root = root();
		if (root == null)
			throw new IllegalStateException("no screen");
		int own = host.app.getResources().getIdentifier(what, "id", host.app.getPackageName());
		int id = own != 0 ? own : host.app.getResources().getIdentifier(what, "id", "android");
		View v = id == 0 ? null : find(root, x -> x.getId() == id);
		if (v == null && (v = find(root, x -> x instanceof TextView && ((TextView) x).getText().toString().trim().equalsIgnoreCase(what))) != null)
			v = clickable(v);
		if (v == null && row != null)
			v = find(root, x -> x.getClass().getSimpleName().equals(what));
		if (v == null)
			throw new IllegalArgumentException("no view " + what);
		return v;
	}

	private static View find(View v, java.util.function.Predicate<View> p) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null)
					return f;
			}
		return null;
	}

	/** What takes a tap on a text: the clickable view around it, within a list's row, else the text. */
	private static View clickable(View v) {
		View p = v;
		while (p != null && !p.isClickable() && p.getParent() instanceof View && !(p.getParent() instanceof AdapterView))
			p = (View) p.getParent();
		return p != null && p.isClickable() ? p : v;
	}

	private void pick(View v, String which, boolean longPress) {
		AdapterView<?> list = (AdapterView<?>) v;
		int pos = -1;
		try {
			pos = Integer.parseInt(which);
		} catch (NumberFormatException e) {
			for (int i = 0; i < list.getAdapter().getCount() && pos < 0; i++)
				if (texts(list.getAdapter().getView(i, null, list)).toLowerCase().contains(which.toLowerCase()))
					pos = i;
		}
		if (pos < 0 || pos >= list.getAdapter().getCount())
			throw new IllegalArgumentException("no item " + which);
		if (longPress)
			list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
		else if (list instanceof Spinner)
			((Spinner) list).setSelection(pos);
		else
			list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
	}

	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append(' ');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private void printIfChanged(boolean always) {
		Toast t = ShadowToast.getLatestToast();
		if (t != null && t != lastToast) {
			lastToast = t;
			say("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Activity a = host.top();
		if (a == null)
			return;
		Dialog d = dialog();
		StringBuilder sb = new StringBuilder("== " + a.getClass().getSimpleName() + (d != null ? " + dialog" : "") + "\n");
		describe(a.getWindow().getDecorView(), sb, "  ");
		if (d != null) {
			sb.append("  -- dialog").append(d.getWindow().getAttributes().getTitle() != null ? "" : "").append('\n');
			describe(d.getWindow().getDecorView(), sb, "  ");
		}
		String screen = sb.toString();
		if (always || !screen.equals(lastScreen))
			say(screen.trim());
		lastScreen = screen;
	}

	private void describe(View v, StringBuilder sb, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String name = v.getId() > 0 ? idName(v.getId()) : null;
		if (v instanceof TextView) {
			String text = ((TextView) v).getText().toString().replace('\n', ' ');
			if (v instanceof EditText && text.isEmpty() && ((TextView) v).getHint() != null)
				text = "(" + ((TextView) v).getHint() + ")";
			if (!text.isEmpty() || name != null)
				sb.append(indent).append(name == null ? "" : name + ": ").append(text)
						.append(v instanceof Checkable ? (((Checkable) v).isChecked() ? " [x]" : " [ ]") : "").append('\n');
		} else if (v instanceof ImageView && (name != null || v.isClickable())) {
			sb.append(indent).append('[').append(name != null ? name : v.getClass().getSimpleName()).append("]\n");
		} else if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			sb.append(indent).append(name == null ? "list" : name).append(" (").append(list.getCount()).append(" items)\n");
			for (int i = 0; i < list.getCount() && i < 50; i++) {
				sb.append(indent).append("  #").append(i).append('\n');
				describe(list.getAdapter().getView(i, null, (ViewGroup) list), sb, indent + "    ");
			}
			return;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				describe(((ViewGroup) v).getChildAt(i), sb, v instanceof AdapterView ? indent + "  " : indent);
	}

	private String idName(int id) {
		if (id >>> 24 == 0)
			return null; // not a resource's id: a list row gives its views their position
		try {
			return host.app.getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return null;
		}
	}

	private void png(File file) throws Exception {
		View v = root();
		int w = Math.max(v.getWidth(), 1), h = Math.max(v.getHeight(), 1);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		say("saved " + file.getAbsolutePath());
	}

	private static void copy(File from, File to) throws java.io.IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles() != null ? from.listFiles() : new File[0]) // gone meanwhile: nothing
				copy(f, new File(to, f.getName()));
		} else if (from.exists()) {
			try {
				Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			} catch (java.nio.file.NoSuchFileException e) {
				// a file the app deleted meanwhile
			}
		}
	}

	private static void say(String s) {
		System.out.println(s);
		System.out.flush();
	}
}
