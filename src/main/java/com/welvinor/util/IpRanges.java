package com.welvinor.util;

import java.util.ArrayList;

/**
 * A list of IPv4 ranges, one "first-last" pair a line (a single address stands for itself).
 */
public class IpRanges {
	private final ArrayList<long[]> mRanges = new ArrayList<long[]>();

	public void Init(String list) {
		mRanges.clear();
		for (String line : list.split("[\\r\\n]+")) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			int dash = line.indexOf('-');
			String first = dash < 0 ? line : line.substring(0, dash);
			String last = dash < 0 ? line : line.substring(dash + 1);
			mRanges.add(new long[] { toLong(first), toLong(last) });
		}
	}

	/** False for anything that is no IPv4 address. */
	public boolean isInRange(String ip) {
		long value;
		try {
			value = toLong(ip);
		} catch (RuntimeException ex) {
			return false;
		}
		for (long[] range : mRanges) {
			if (value >= range[0] && value <= range[1]) {
				return true;
			}
		}
		return false;
	}

	private static long toLong(String ip) {
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) {
			throw new IllegalArgumentException("not an IPv4 address: " + ip);
		}
		long value = 0;
		for (String part : parts) {
			int n = Integer.parseInt(part);
			if (n < 0 || n > 255) {
				throw new IllegalArgumentException("not an IPv4 address: " + ip);
			}
			value = value << 8 | n;
		}
		return value;
	}
}
