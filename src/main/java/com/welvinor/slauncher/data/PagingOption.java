package com.welvinor.slauncher.data;

/**
 * One page of a list request: start is sent as "offset", count as "count".
 */
public class PagingOption {
	public int start;
	public int count;

	public PagingOption(int start, int count) {
		this.start = start;
		this.count = count;
	}
}
