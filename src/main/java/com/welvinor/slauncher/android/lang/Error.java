/*
 * Exception carrying a numeric code and a text, built either from an ErrorMap entry or from a raw
 * code.
 */
package com.welvinor.slauncher.android.lang;

/**
 * An SDK error: a code (ErrorMap's, or a reply's err_code + 1) and its description.
 */
public class Error extends Exception {
	private static final long serialVersionUID = 1L;
	private final int mCode;
	private final String mDescription;

	public Error(ErrorMap error) {
		this(error.getCode(), error.getMessage());
	}

	public Error(ErrorMap error, Throwable cause) {
		super(cause);
		mCode = error.getCode();
		// The cause's message is appended when present. Example: EXCEPTION with a cause whose
		// message is "timeout" gives EXCEPTION's text followed by ": timeout".
		mDescription = cause == null || cause.getMessage() == null ? error.getMessage() : error.getMessage() + ": " + cause.getMessage();
	}

	public Error(int code, String description) {
		mCode = code;
		mDescription = description;
	}

	public int getCode() {
		return mCode;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * getMessage and toString both return the description, so String.valueOf(error) and a toast
	 * show the same text.
	 */
	@Override
	public String getMessage() {
		return mDescription;
	}

	@Override
	public String toString() {
		return mDescription;
	}
}
