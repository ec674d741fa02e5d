/*
 * Wraps android.util.Log so each severity is written only when LOG_LEVEL is strictly greater than
 * that severity's constant.
 */
package com.belrinix.BloodyBomb.Efun;

import android.util.Log;

public class LogUtil {
	
	private static final int ERROR = 1;
	private static final int WARN = 2;
	private static final int INFO = 3;
	private static final int DEBUG = 4;
	private static final int VERBOSE = 5;
	
	/**
	 * One above VERBOSE lets all five levels through; lowering it to ERROR would silence even e,
	 * because each test uses greater-than.
	 */
	private static int LOG_LEVEL = VERBOSE + 1;
	
	public static void v(String tag, String msg) {
		if (LOG_LEVEL > VERBOSE) {
			Log.v(tag, msg);
		}
	}
	
	public static void d(String tag, String msg) {
		if (LOG_LEVEL > DEBUG) {
			Log.d(tag, msg);
		}
	}
	
	public static void i(String tag, String msg) {
		if (LOG_LEVEL > INFO) {
			Log.i(tag, msg);
		}
	}
	
	public static void w(String tag, String msg) {
		if (LOG_LEVEL > WARN) {
			Log.w(tag, msg);
		}
	}
	
	public static void e(String tag, String msg) {
		if (LOG_LEVEL > ERROR) {
			Log.e(tag, msg);
		}
	}
}
