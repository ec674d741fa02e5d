package com.welvinor.util;

import java.security.MessageDigest;

/**
 * Hashes for request checks.
 */
public final class StringEncrypt {
	private StringEncrypt() {}

	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String md5Encode(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
