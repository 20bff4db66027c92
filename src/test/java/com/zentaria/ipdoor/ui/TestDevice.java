package com.zentaria.ipdoor.ui;

import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

/** Puts the device in the state a test starts from. */
public class TestDevice {
	/** The role the versionName's first letter gives: t, m or p (IpdoorApplication.onCreate). */
	public static void as(String variant) {
		Static.devType = variant;
		Static.applType = variant.equals("t") ? 0 : 1;
		Static.applSubType = variant.equals("t") ? 0 : variant.equals("p") ? 2 : 1;
	}

	/** What a new process starts with: the app's static state of a previous test is gone. */
	public static void freshProcess() {
		Static.targa = null;
		MonitorActivity.instance = null;
		IpdoorConfig.destroy();
		Static.menu = null;
		Static.call = null;
		Static.listDevices = null;
		Static.autoAddressDoneFromRemote = Static.autoAddressDoneLocally = Static.autoAddressAbort = false;
		IpdoorSpeech.instance = null;
		try {
			Static.disconnectDB(); // the last test's database, closed with it
		} catch (IllegalStateException e) {
			// already closed
		}
	}

	/** Past its first install: the wizard does not open. */
	public static void installed() {
		freshProcess();
		Static.connectDB(RuntimeEnvironment.getApplication());
		setting(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "factory_reset", 0);
	}

	/** A number-valued preference, as the settings screens store it. */
	public static void setting(String group, String name, int value) {
		Static.connectDB(RuntimeEnvironment.getApplication());
		IpdoorPreferences.setInteger_(group, name, value);
	}

	/**
	 * This device (a door station at 127.0.0.1) in a system with a monitor named "Hall" at
	 * 127.0.0.1, SIP port 5070, which bell 1 calls. Returns the monitor.
	 */
	public static IpdoorSystemConfig.SystemConfigDevice doorWithMonitor() {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "door");
		installed();
		IpdoorConfig.create(ctx);
		IpdoorSystemConfig system = new IpdoorSystemConfig();
		system.getFromDB();
		system.addDevice(ctx, 1, 0, "android-door", "127.0.0.1", 1, 0, "ipdoor", "", 0, "", "", "", 1);
		IpdoorSystemConfig.SystemConfigDevice monitor = system.addDevice(ctx, 2, 1, "android-hall", "127.0.0.1", 1, 0, "ipdoor", "", 5070, "", "", "", 0);
		monitor.displayName = "Hall";
		system.saveToDB();
		IpdoorBellsConfig bells = new IpdoorBellsConfig();
		IpdoorBellsConfig.IpdoorBellConfig bell = new IpdoorBellsConfig.IpdoorBellConfig(1, "Hall");
		bell.contacts.add(new ContactWithTimeBands(monitor.index, "", -1));
		bells.bells.add(bell);
		bells.saveToDB();
		return monitor;
	}

	/**
	 * This device (a monitor at 127.0.0.1) in a system with a door station at
	 * 127.0.0.1, SIP port 5070, which it shows. Returns the door station.
	 */
	public static IpdoorSystemConfig.SystemConfigDevice monitorWithDoor() {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		as("m");
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "hall");
		installed();
		IpdoorConfig.create(ctx);
		IpdoorSystemConfig system = new IpdoorSystemConfig();
		system.getFromDB();
		IpdoorSystemConfig.SystemConfigDevice door = system.addDevice(ctx, 1, 0, "android-door", "127.0.0.1", 1, 0, "ipdoor", "", 5070, "", "", "", 1);
		system.addDevice(ctx, 2, 1, "android-hall", "127.0.0.1", 1, 0, "ipdoor", "", 0, "", "", "", 0);
		system.saveToDB();
		IpdoorMonitorConfig monitor = new IpdoorMonitorConfig();
		monitor.targas.add(door.index);
		monitor.saveToDB();
		return door;
	}
}
