/*
 * A static pass-through to android.util.Log at fixed levels.
 */
package com.welvinor;

import android.util.Log;

/**
 * Log wrapper used by the slauncher code.
 */
public final class MLog {
	private MLog() {}

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into the text null, so a null message never reaches
		// Log.
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
