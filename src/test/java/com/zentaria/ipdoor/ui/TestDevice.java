package com.zentaria.ipdoor.ui;

import org.robolectric.RuntimeEnvironment;

/** Puts the device in the state a test starts from. */
public class TestDevice {
	/** The role the versionName's first letter gives: t, m or p (IpdoorApplication.onCreate). */
	public static void as(String variant) {
		Static.devType = variant;
		Static.applType = variant.equals("t") ? 0 : 1;
		Static.applSubType = variant.equals("t") ? 0 : variant.equals("p") ? 2 : 1;
	}

	/** Past its first install: the wizard does not open. */
	public static void installed() {
		Static.connectDB(RuntimeEnvironment.getApplication());
		setting(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "factory_reset", 0);
	}

	/** A number-valued preference, as the settings screens store it. */
	public static void setting(String group, String name, int value) {
		Static.connectDB(RuntimeEnvironment.getApplication());
		IpdoorPreferences.setInteger_(group, name, value);
	}
}
