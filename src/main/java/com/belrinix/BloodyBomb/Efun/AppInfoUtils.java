/*
 * Builds the app's expansion file name from its installed version code and package name.
 */
package com.belrinix.BloodyBomb.Efun;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppInfoUtils {
	private AppInfoUtils() {}

	/**
	 * Name of this app's main expansion file in the obb folder: main.<versionCode>.<package>.obb.
	 */
	public static String getObbFileName(Context context) {
		// Stays 0 if the package lookup fails, which gives main.0.<package>.obb.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e("ej", "getObbFileName:" + e);
		}
		return "main." + versionCode + "." + context.getPackageName() + ".obb";
	}
}
