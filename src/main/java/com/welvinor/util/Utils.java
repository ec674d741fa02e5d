package com.welvinor.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Utils {
	private Utils() {}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static String dateFormat(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/** seconds: a time in seconds since the epoch. */
	public static String dateFormat(long seconds, String pattern) {
		return dateFormat(new Date(seconds * 1000L), pattern);
	}

	public static boolean isMobileNumber(String s) {
		return s != null && Patterns.PHONE.matcher(s.trim()).matches();
	}

	public static boolean isValidEmail(String s) {
		return s != null && Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches();
	}

	/** Opens the user's mail app with the recipients, subject and body filled in. */
	public static void SendEmail(Context context, ArrayList<String> to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to.toArray(new String[to.size()]));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		Intent chooser = Intent.createChooser(intent, subject);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/** "a=b&c=d" into its decoded names and values; a part without '=' gets an empty value. */
	public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			map.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}
}
