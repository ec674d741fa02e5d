package com.welvinor.slauncher.android.util;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps serializable objects in private files named by their key.
 */
public final class CacheDisk {
	private CacheDisk() {}

	/** The object saved under key, or null when there is none or it can't be read. */
	public static Object Load(Context context, String key) {
		if (!context.getFileStreamPath(key).exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(key));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			return null;
		}
	}

	public static void Save(Context context, String key, Object value) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
		try {
			out.writeObject(value);
		} finally {
			out.close();
		}
	}
}
