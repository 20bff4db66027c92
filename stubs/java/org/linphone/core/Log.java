/*
 * Stand-in for the SIP/media engine's logger: the parts are joined with spaces into the log.
 */
package org.linphone.core;

public final class Log {
	private static final String TAG = "Linphone";

	private static String join(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object o : parts)
			sb.append(sb.length() == 0 ? "" : " ").append(o);
		return sb.toString();
	}

	public static void d(Object... parts) {
		android.util.Log.d(TAG, join(parts));
	}

	public static void i(Object... parts) {
		android.util.Log.i(TAG, join(parts));
	}

	public static void w(Object... parts) {
		android.util.Log.w(TAG, join(parts));
	}

	public static void e(Object... parts) {
		android.util.Log.e(TAG, join(parts));
	}
}
