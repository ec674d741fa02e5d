/*
 * Two-way outcome of an API call: success or error.
 */
package com.welvinor.slauncher.android.lang;

public enum SimpleAPIStatus {
	success, error
}
