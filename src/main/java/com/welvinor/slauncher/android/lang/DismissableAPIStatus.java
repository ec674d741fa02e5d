/*
 * Outcome of an API call that the user may also dismiss: success, error or dismiss.
 */
package com.welvinor.slauncher.android.lang;

public enum DismissableAPIStatus {
	success, error, dismiss
}
