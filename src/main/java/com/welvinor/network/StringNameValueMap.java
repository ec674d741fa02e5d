/*
 * Collects form fields and serializes them as a URL-encoded request body, in insertion order.
 */
package com.welvinor.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form parameters in the order they were added; adding a name again replaces its value.
 */
public class StringNameValueMap {
	private final LinkedHashMap<String, String> mValues = new LinkedHashMap<String, String>();

	/**
	 * Replacing a name keeps its original position, as LinkedHashMap does for an existing key.
	 */
	public void Add(String name, String value) {
		mValues.put(name, value);
	}

	public void Add(String name, int value) {
		mValues.put(name, Integer.toString(value));
	}

	public String Get(String name) {
		return mValues.get(name);
	}

	/**
	 * The form body "name=value&..." with UTF-8 URL encoding; a null value is sent empty.
	 */
	public String getURLEncodeString() throws UnsupportedEncodingException {
		// For example, Add("q", "a b") then Add("n", null) gives q=a+b&n=, because URLEncoder
		// writes a space as +.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : mValues.entrySet()) {
			// The separator goes before every pair except the first.
			if (sb.length() > 0) {
				sb.append('&');
			}
			String value = e.getValue() == null ? "" : e.getValue();
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		return sb.toString();
	}
}
