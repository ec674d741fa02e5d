/*
 * Callback that turns a raw HTTP reply into a RequestResult: the two-string onSuccess parses the
 * body as JSON and onError wraps a thrown error. Each outcome goes first to the optional response
 * filter, then to this object's own onSuccess or onFailure, which subclasses override; here both
 * do nothing.
 */
package com.welvinor.slauncher.android.network;

import com.welvinor.MLog;
import com.welvinor.network.AsyncHttpResponseHandler;
import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.android.lang.Error;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.lang.JsonObject;
import com.welvinor.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SgameJsonHttpResponseHandler extends AsyncHttpResponseHandler{
	
	private String TAG = "SgameJsonHttpResponseHandler";
	public SgameJsonHttpResponseHandler()
	{
		
	}
	public SgameJsonHttpResponseHandler(Object userData) {
		mUserData = userData;
	}
	
	public void onSuccess(RequestResult result, String data) {}
	public void onFailure(Error error, String content, String data) {}
		
	/**
	 * Copies err_code, msg and the whole JSON object, then adds one to the code: err_code 0
	 * becomes 1, and a missing err_code reads as 0 and also becomes 1.
	 */
	public RequestResult ParseResultData(JSONObject inData) {
		RequestResult outData = new RequestResult();
		outData.code = inData.optInt("err_code");
		outData.message = inData.optString("msg");
		outData.values = inData;
		outData.code ++;
		return outData;
	}
	
	@Override
	public void onSuccess(String content, String data) {
		Object jsonResponse;
		MLog.d(TAG,  "onSuccess " + data + ":" + content);
		try {
			if (Utils.isEmpty(content)) {
				Error err = new Error(ErrorMap.PARSE_ERROR.getCode(),"Unexpectedly received an object response");
				if (mResponseFilter != null) {
					mResponseFilter.onFailure(err, content, data);
				}
				onFailure(err, content, data);
			} else {
				// The raw text goes to the one-argument onSuccess before any parsing is tried.
				onSuccess(content);
				jsonResponse = JsonObject.getJsonObject(content);
				if (jsonResponse instanceof JSONObject) {
					RequestResult result;
					
					result = ParseResultData((JSONObject) jsonResponse);
					
					if (mResponseFilter != null) {
						mResponseFilter.onSuccess(result, data);
					}
					onSuccess(result, data);
				} else {
					Error err = new Error(ErrorMap.PARSE_ERROR.getCode(),"Unexpectedly received an object response");
					if (mResponseFilter != null) {
						mResponseFilter.onFailure(err, content, data);
					}
					onFailure(err, content, data);
				}
			}
		} catch (JSONException ex) {
			MLog.e(TAG, "fail to parse the response to JSON Object: " + content);
			if (mResponseFilter != null) {
				mResponseFilter.onFailure(new Error(ErrorMap.PARSE_ERROR, ex), content, data);
			}
			onFailure(new Error(ErrorMap.PARSE_ERROR, ex), content, data);
		}
	}
	
	/**
	 * Wraps a thrown error as an EXCEPTION Error, logs it, then reports it to the filter and to
	 * onFailure in that order.
	 */
	public void onError(Throwable error, String content, String data) {
		Error err = new Error(ErrorMap.EXCEPTION, error);
		MLog.e(TAG, "onFailure " + data + ":" + content, error);
		if (mResponseFilter != null) {
			mResponseFilter.onFailure(err, content, data);
		}
		onFailure(err, content, data);
	}
}
