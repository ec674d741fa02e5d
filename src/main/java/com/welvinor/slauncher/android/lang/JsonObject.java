/*
 * Static helper that turns reply text into whatever JSON value it starts with.
 */
package com.welvinor.slauncher.android.lang;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Parses reply text into a JSON value (JSONObject, JSONArray, String, Number, Boolean or NULL).
 */
public final class JsonObject {
	private JsonObject() {}

	public static Object getJsonObject(String text) throws JSONException {
		// Only the first value is read and anything after it is ignored; empty text throws
		// JSONException.
		return new JSONTokener(text).nextValue();
	}
}
