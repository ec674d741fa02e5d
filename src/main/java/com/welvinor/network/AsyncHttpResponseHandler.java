/*
 * Turns a raw reply into a RequestResult and routes it. ExecuteHttpRequest calls onSuccess(String,
 * String) or onError through deliver, and subclasses override the typed onSuccess or onFailure. A
 * ResponseFilter, when set, sees each parsed result before the subclass does. The filter and user
 * data are plain fields without locking, so set them before the request runs.
 */
package com.welvinor.network;

import android.os.Handler;
import android.os.Looper;

import com.welvinor.slauncher.android.lang.Error;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.lang.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the reply of an ExecuteHttpRequest. Built on a looper thread, its callbacks run on the
 * main looper; otherwise on the request's own thread. The data argument is the API name the
 * request was made with.
 */
public class AsyncHttpResponseHandler {
	protected ResponseFilter mResponseFilter;
	protected Object mUserData;
	private final Handler mHandler = Looper.myLooper() != null ? new Handler(Looper.getMainLooper()) : null;

	public AsyncHttpResponseHandler() {
	}

	public AsyncHttpResponseHandler(Object userData) {
		mUserData = userData;
	}

	public void AddFilter(ResponseFilter filter) {
		mResponseFilter = filter;
	}

	public void setUserData(Object userData) {
		mUserData = userData;
	}

	/** Runs the callback where this handler delivers. */
	void deliver(Runnable callback) {
		// mHandler was fixed at construction, so the thread a handler delivers on cannot change
		// later.
		if (mHandler != null) {
			mHandler.post(callback);
		} else {
			callback.run();
		}
	}

	/** Raw reply text, before it is parsed. */
	public void onSuccess(String content) {
	}

	/**
	 * Parses the reply into a RequestResult (code = err_code + 1) and hands it to the filter, then
	 * to onSuccess(RequestResult, String).
	 */
	public void onSuccess(String content, String data) {
		RequestResult result = new RequestResult();
		try {
			Object json = JsonObject.getJsonObject(content);
			// A parsed value that is not a JSONObject takes the same path as malformed text.
			if (!(json instanceof JSONObject)) {
				throw new JSONException("not a JSON object");
			}
			result.values = (JSONObject) json;
			// optInt gives 0 for a missing err_code, so both err_code 0 and a reply without the
			// field give code 1; err_code -1 gives 0.
			result.code = result.values.optInt("err_code") + 1;
			result.message = result.values.optString("msg");
		} catch (JSONException ex) {
			// Parse failures skip the filter and go straight to onFailure with the raw content.
			onFailure(new Error(ErrorMap.PARSE_ERROR, ex), content, data);
			return;
		}
		if (mResponseFilter != null) {
			mResponseFilter.onSuccess(result, data);
		}
		onSuccess(result, data);
	}

	public void onSuccess(RequestResult result, String data) {
	}

	/** The request failed before a reply could be read. */
	public void onError(Throwable error, String content, String data) {
		// Wraps transport failures as ErrorMap.EXCEPTION, so subclasses handle them in onFailure
		// just like parse errors.
		onFailure(new Error(ErrorMap.EXCEPTION, error), content, data);
	}

	public void onFailure(Error error, String content, String data) {
	}
}
