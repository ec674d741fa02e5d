/*
 * The callback contract a caller attaches with AsyncHttpResponseHandler.AddFilter to observe
 * parsed replies.
 */
package com.welvinor.network;

import com.welvinor.slauncher.android.lang.Error;

/**
 * Sees each reply before the handler's own callbacks.
 */
public abstract class ResponseFilter {
	public abstract void onSuccess(RequestResult result, String data);

	public abstract void onFailure(Error error, String content, String data);
}
