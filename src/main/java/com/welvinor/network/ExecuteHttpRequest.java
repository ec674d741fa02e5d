/*
 * Runs one blocking HTTP exchange as a Runnable, so it belongs on a worker thread. It builds the
 * connection from the HttpRequest, writes any body, reads the reply and passes the outcome through
 * the handler's deliver, so callbacks land where the handler chose. Each instance reports exactly
 * once, either onSuccess or onError, unless the handler is null.
 */
package com.welvinor.network;

import com.welvinor.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends an HttpRequest to serverUrl + "/" + its path (the server url alone for an empty path) and
 * hands the reply text, or the failure, to the handler with the API name as data. It goes through
 * HttpURLConnection: Apache HttpClient's own client can't start beside the org.apache.http classes
 * that Android's framework carries.
 */
public class ExecuteHttpRequest implements Runnable {
	/**
	 * In milliseconds, applied separately to connecting and to each read, so a stalled server
	 * fails after 30 seconds in either phase.
	 */
	private static final int TIMEOUT = 30000;

	private final String mServerUrl;
	private final String mApiName;
	private final HttpRequest mRequest;
	private final AsyncHttpResponseHandler mHandler;

	public ExecuteHttpRequest(String serverUrl, String apiName, HttpRequest request, AsyncHttpResponseHandler handler) {
		mServerUrl = serverUrl;
		mApiName = apiName;
		mRequest = request;
		mHandler = handler;
	}

	@Override
	public void run() {
		String path = mRequest.getPath();
		// Stays empty when the failure comes before any body is read, so onError may get empty
		// content.
		String content = "";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(Utils.isEmpty(path) ? mServerUrl : mServerUrl + "/" + path).openConnection();
			try {
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				conn.setRequestMethod(mRequest.getMethod());
				for (Map.Entry<String, String> header : mRequest.getHeaders().entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
				if (mRequest.getBody() != null) {
					conn.setDoOutput(true);
					OutputStream out = conn.getOutputStream();
					mRequest.getBody().writeTo(out);
					out.close();
				}
				int status = conn.getResponseCode();
				// Status 400 and above carry their body on the error stream; getErrorStream can
				// return null, which the check below allows for.
				InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
				if (in != null) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// read returns -1 at the end of the stream; the loop also stops on 0.
					for (int n; (n = in.read(buffer)) > 0;) {
						bytes.write(buffer, 0, n);
					}
					in.close();
					content = bytes.toString("UTF-8");
				}
				// Thrown after the body is read, so onError receives the server's error text as
				// content, for example the body of a 404 reply.
				if (status >= 300) {
					throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
				}
			} finally {
				// Runs on every path, releasing the connection even when writing or reading
				// throws.
				conn.disconnect();
			}
		} catch (final Exception ex) {
			if (mHandler != null) {
				final String reply = content;
				mHandler.deliver(new Runnable() {
					public void run() {
						mHandler.onError(ex, reply, mApiName);
					}
				});
			}
			return;
		}
		if (mHandler != null) {
			final String reply = content;
			mHandler.deliver(new Runnable() {
				public void run() {
					mHandler.onSuccess(reply, mApiName);
				}
			});
		}
	}
}
