package com.welvinor.slauncher.data;

import java.util.HashMap;

/**
 * Keeps objects (the list adapters) by name, so re-created views reuse them.
 */
public final class StoreManager {
	private static final HashMap<String, Object> sStore = new HashMap<String, Object>();

	private StoreManager() {
	}

	public static synchronized void add(String name, Object value) {
		sStore.put(name, value);
	}

	public static synchronized Object lookup(String name) {
		return sStore.get(name);
	}

	public static synchronized void ClearAll() {
		sStore.clear();
	}
}
