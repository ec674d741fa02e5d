/*
 * A mutable result filled by AsyncHttpResponseHandler.onSuccess and passed to the filter and then
 * the subclass.
 */
package com.welvinor.network;

import org.json.JSONObject;

/**
 * A parsed reply: code (the server's err_code + 1, so 1 is success), its msg and the whole JSON.
 */
public class RequestResult {
	public int code;
	public String message;
	public JSONObject values;
}
