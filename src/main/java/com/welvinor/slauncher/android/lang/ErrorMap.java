/*
 * Enum of error codes with their texts, read through getCode and getMessage; Error wraps an entry
 * into an exception.
 */
package com.welvinor.slauncher.android.lang;

import android.content.Context;

import com.welvinor.slauncher.R;

/**
 * Error codes. Positive ones are a server reply's err_code + 1 (SUCCESS is err_code 0; 2 is a
 * play-now account already converted); the negative ones arise in the client.
 */
public enum ErrorMap {
	/**
	 * Example of the err_code + 1 rule: a reply err_code of 3 gives code 4, which is
	 * SESSION_EXPIRED.
	 */
	SUCCESS(1, R.string.sgame_error_success),
	FAILED(3, R.string.sgame_error_failed),
	SESSION_EXPIRED(4, R.string.sgame_error_session_expired),
	RESULT_EMPTY(5, R.string.sgame_error_result_empty),
	EXCEPTION(-1, R.string.sgame_error_exception),
	PARSE_ERROR(-2, R.string.sgame_error_parse),
	INVALID_CONFIGURATION(-3, R.string.sgame_error_invalid_configuration),
	INVALID_DATA(-4, R.string.sgame_error_invalid_data),
	NETWORK_UNAVAILABLE(-5, R.string.sgame_error_network_unavailable),
	NO_AUTH_TOKEN(-6, R.string.sgame_error_no_auth_token),
	SGAME_NOT_INITIALIZED(-7, R.string.sgame_error_not_initialized),
	COMMON_APIINVALID_SESSION(-8, R.string.sgame_error_invalid_session);

	private final int mCode;
	private final int mResId;
	/**
	 * Starts as the constant's name, such as "FAILED", so getMessage returns that until Init has
	 * loaded the resource text.
	 */
	private String mMessage = name();

	ErrorMap(int code, int resId) {
		mCode = code;
		mResId = resId;
	}

	/** Loads the texts of the errors from the resources. */
	public static void Init(Context context) {
		// Writes into the shared enum constants, so one call with any Context sets the messages
		// for every later reader.
		for (ErrorMap e : values()) {
			e.mMessage = context.getString(e.mResId);
		}
	}

	public int getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
