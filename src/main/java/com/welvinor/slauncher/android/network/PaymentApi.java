/*
 * Sends payment-server calls as form-encoded POST requests on a shared thread pool. Each wrapper
 * puts its own fields into a fresh map and hands it to request. request adds api, version and the
 * session id, encodes the body, attaches mPlatformApi as a filter on the handler and starts the
 * request. The setters must run before the first call, since mServerUrl is the target and
 * mSessionId is sent only once set. Results and failures reach the caller only through the
 * handler.
 */
package com.welvinor.slauncher.android.network;

import com.welvinor.network.AsyncHttpResponseHandler;
import com.welvinor.network.ExecuteHttpRequest;
import com.welvinor.network.HttpRequest;
import com.welvinor.network.StringNameValueMap;
import com.welvinor.slauncher.android.AppData;
import com.welvinor.slauncher.android.ConfigData;
import com.welvinor.slauncher.android.lang.Error;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.util.CryptoRSA;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.entity.StringEntity;

/**
 * Client of the payment server: every call is a form POST to the payment url whose field "api"
 * names the call; sess_id goes along once a session exists. Replies pass the PlatformApi filter
 * first, so an expired session is noticed here too.
 */
public class PaymentApi {
	/**
	 * A cached pool gives every request a pooled thread and reuses idle ones, so calls run in
	 * parallel and may finish in any order.
	 */
	private static final ExecutorService sThreadPool = Executors.newCachedThreadPool();

	public PlatformApi		mPlatformApi;
	private String			mServerUrl;
	private String			mSessionId;
	/**
	 * Sent as the version field; it stays "1" until setConfigData copies the app version.
	 */
	private String			mVersion = "1";
	private AppData			mAppData;
	private CryptoRSA		mCrypto;

	public void setServerUrl(String serverUrl) {
		mServerUrl = serverUrl;
	}

	public void setSessionId(String sessionId) {
		mSessionId = sessionId;
	}

	public void setConfigData(ConfigData config) {
		mVersion = config.getAppVersion();
	}

	public void setAppData(AppData appData) {
		mAppData = appData;
	}

	public void setCrypto(CryptoRSA crypto) {
		mCrypto = crypto;
	}

	/**
	 * Adds api, version and sess_id to params (a null map becomes an empty one) and sends them.
	 * Setup failures go to the handler's onFailure and return null.
	 */
	public ExecuteHttpRequest request(String apiName, StringNameValueMap params, AsyncHttpResponseHandler handler, boolean sequence) {
		try {
			// The given map is filled in place, so a caller's own map also gains api, version and
			// sess_id.
			if (params == null) {
				params = new StringNameValueMap();
			}
			params.Add("api", apiName);
			params.Add("version", mVersion);
			// Before a session exists, the request simply goes out without sess_id.
			if (mSessionId != null) {
				params.Add("sess_id", mSessionId);
			}
			HttpRequest httpRequest = new HttpRequest();
			httpRequest.setPath("");
			httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			httpRequest.setHeader("Accept", "*/*");
			httpRequest.setMethod("POST");
			httpRequest.setBody(new StringEntity(params.getURLEncodeString()));
			ExecuteHttpRequest request = new ExecuteHttpRequest(mServerUrl, apiName, httpRequest, handler);
			// The filter is added before the request starts, so no reply can arrive unfiltered.
			if (handler != null && mPlatformApi != null) {
				handler.AddFilter(mPlatformApi);
			}
			// Runs asynchronously: the method returns at once, before any reply.
			sThreadPool.execute(request);
			return request;
		} catch (Exception ex) {
			// Any failure while building the request, such as encoding the body, is reported
			// through onFailure as EXCEPTION with the exception's message. With no handler, the
			// failure is silent.
			if (handler != null) {
				handler.onFailure(new Error(ErrorMap.EXCEPTION, ex), null, apiName);
			}
			// Callers must allow for null, which means the request was never started.
			return null;
		}
	}

	/**
	 * Sends a card's pincode, serial and type with the order id and the target game and game
	 * server.
	 */
	public ExecuteHttpRequest AddCardTicket(String userName, String pincode, String serial, String typeCard, String orderId, int appId, int serverId, AsyncHttpResponseHandler handler, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("userName", userName);
		params.Add("pincode", pincode);
		params.Add("serial", serial);
		params.Add("typeCard", typeCard);
		params.Add("orderId", orderId);
		params.Add("gameId", appId);
		params.Add("gameServerId", serverId);
		return request("AddCardTiket", params, handler, sequence);
	}

	/**
	 * Credits amount coins to userId for a game and server. The ids go as strings here, but as
	 * ints in the card and gift calls.
	 */
	public ExecuteHttpRequest addCoin(int uid, int coin, String gameId, String serverId, AsyncHttpResponseHandler handler, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("userId", uid);
		params.Add("amount", coin);
		params.Add("gameId", gameId);
		params.Add("gameServerId", serverId);
		return request("AddCoin", params, handler, sequence);
	}

	public ExecuteHttpRequest getWallet(int uid, AsyncHttpResponseHandler handler, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("userId", uid);
		return request("GetWallet", params, handler, sequence);
	}

	/**
	 * Field names here are lower case (username, oldpass, newpass), unlike those of the other
	 * calls.
	 */
	public ExecuteHttpRequest changePassword(String userName, String oldPass, String newPass, AsyncHttpResponseHandler handler, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("username", userName);
		params.Add("oldpass", oldPass);
		params.Add("newpass", newPass);
		return request("ChangePassword", params, handler, sequence);
	}

	public ExecuteHttpRequest getServerList(int gameId, AsyncHttpResponseHandler handler, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("gameId", gameId);
		return request("GetServerList", params, handler, sequence);
	}

	public ExecuteHttpRequest AddGift(int appId, int serverId, String gifts, AsyncHttpResponseHandler handler, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("gameId", appId);
		params.Add("gameServerId", serverId);
		params.Add("gifts", gifts);
		return request("AddGift", params, handler, sequence);
	}
}
