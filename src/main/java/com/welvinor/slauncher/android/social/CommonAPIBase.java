/*
 * Static helpers that each return a new Error built from an ErrorMap code, for the uninitialized
 * state and for invalid-session or not-logged-in checks.
 */
package com.welvinor.slauncher.android.social;

import com.welvinor.slauncher.android.lang.Error;
import com.welvinor.slauncher.android.lang.ErrorMap;

public abstract class CommonAPIBase {
	protected static Error getErrorInitialized(){
		return new Error(ErrorMap.SGAME_NOT_INITIALIZED);
	}
	public static Error getErrorLogin(){
	   return new Error(ErrorMap.COMMON_APIINVALID_SESSION);
	}
	protected static Error getErrorInvalidSession(){
		return new Error(ErrorMap.COMMON_APIINVALID_SESSION);
	}
}
