/*
 * A mutable description of one request that ExecuteHttpRequest reads when it runs. The method
 * defaults to GET, and a null body means nothing is written.
 */
package com.welvinor.network;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * What ExecuteHttpRequest sends: method, path under the server url, headers and body.
 */
public class HttpRequest {
	private String mMethod = "GET";
	private String mPath;
	private HttpEntity mBody;
	/**
	 * Keeps headers in insertion order; setting a name again replaces its value.
	 */
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();

	public void setMethod(String method) {
		mMethod = method;
	}

	public String getMethod() {
		return mMethod;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public String getPath() {
		return mPath;
	}

	public void setHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	/**
	 * Returns the live map, so changes made through it reach the request.
	 */
	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	public void setBody(HttpEntity body) {
		mBody = body;
	}

	public HttpEntity getBody() {
		return mBody;
	}
}
