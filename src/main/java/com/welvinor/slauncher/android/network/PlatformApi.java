/*
 * Client for a form-encoded POST web API: each public method packs its arguments into a
 * StringNameValueMap and passes them to request, which goes through doRequest to build the HTTP
 * call and run it off the calling thread. The calls share state: the server URL, session id,
 * version string and the partner, refcode and app ids, set through setServerUrl, setConfigData or
 * setAppData before requests go out. When no session id is held, request first sends "connect" and
 * makes the real call from that reply's handler. As a ResponseFilter the class also sees replies,
 * storing the session id from a successful connect and noting a successful login.
 */
package com.welvinor.slauncher.android.network;

import com.welvinor.network.ExecuteHttpRequest;
import com.welvinor.network.HttpRequest;
import com.welvinor.network.RequestResult;
import com.welvinor.network.ResponseFilter;
import com.welvinor.network.StringNameValueMap;
import com.welvinor.slauncher.android.AppData;
import com.welvinor.slauncher.android.ConfigData;
import com.welvinor.slauncher.android.ServerMode;
import com.welvinor.slauncher.android.lang.Error;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.PagingOption;
import com.welvinor.util.Utils;

import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;

public class PlatformApi extends ResponseFilter {
	
	private static String TAG = "PlatformApi";
	
	/**
	 * Partner id, refcode and app id are copied in from ConfigData or AppData and sent by login,
	 * register, invitePlayGame and registerOpenIdUser.
	 */
	protected int 			mPartnerId;
	protected int 			mRefcode;
	protected Map<String, String>	mExParams = null;
	protected ServerMode	mServerMode = ServerMode.UNKNOWN;
	
	/**
	 * Base URL handed to every ExecuteHttpRequest; it stays null until setServerUrl runs.
	 */
	private String 			mServerUrl 		= null;
	/**
	 * Null means no session: request will connect first, and doRequest leaves sess_id out of the
	 * body.
	 */
	private String 			mSessionId 		= null;
	
	private int				mAppId;
	/**
	 * Sent as the version field on every request; setConfigData replaces it with the config's app
	 * version.
	 */
	private String			mVersion	= "1";
	
	public PaymentApi		mPaymentApi;
	/**
	 * Set true by a successful login reply in onSuccess; nothing in this class sets it back to
	 * false.
	 */
	private boolean			mIsLogin;
	
	public void setServerUrl(String serverUrl) {
		mServerUrl = serverUrl;
	}
	
	public String getSessionId() {
		return mSessionId;
	}
	
	public void setSessionId(String sessionId) {
		mSessionId = sessionId;
	}
		
	/**
	 * Copies every config value the requests use, including version, extra params and server mode.
	 */
	public void setConfigData(ConfigData config) {
		mVersion = config.getAppVersion();
		mAppId = config.getAppId();
		mPartnerId = config.mPartnerId;
		mRefcode = config.mRefcode;
		mExParams = config.getExParams();
		mServerMode = config.serverMode;
	}
	
	/**
	 * Refreshes only the three ids; version, extra params and server mode keep their earlier
	 * values.
	 */
	public void setAppData(AppData appData) {
		mAppId = appData.getAppId();
		mPartnerId = appData.mPartnerId;
		mRefcode = appData.mRefcode;
	}
	
	/**
	 * Connected means a non-empty session id, so an empty string counts as not connected here,
	 * while request treats only null as missing.
	 */
	public boolean isConnected() {
		return !Utils.isEmpty(mSessionId);
	}
	@Override
	public void onSuccess(RequestResult result, String data) {
		try {
			if (result.code == ErrorMap.SUCCESS.getCode()) {
				if ("connect".equals(data)) {
					// getString throws JSONException when sess_id is absent; the catch below then
					// ends handling and the old session id stays.
					setSessionId(result.values.getString("sess_id"));
					// optString yields an empty string when the reply has no IP field.
					Connection.DelectNetwork(result.values.optString("IP"));
				} else if("login".equals(data)){
					mIsLogin = true;
				} 
						
			} else if(result.code == ErrorMap.SESSION_EXPIRED.getCode()){
				// An expired session is handed to Connection.CheckExpiredConnection together with
				// the data and the reply.
				Connection.CheckExpiredConnection(data,result);
			}
		} catch (JSONException e) {

		}
	}
	
	@Override
	public void onFailure(Error err, String content, String path) {

	}

	/**
	 * Builds one POST whose form body holds the caller's fields plus version and, when a session
	 * exists, sess_id, so a caller-supplied map itself gains these entries. The request starts on
	 * a new cached thread pool, so this returns before any reply arrives. An exception while
	 * building is sent to the callback as an EXCEPTION error, and the returned request may then be
	 * null.
	 */
	protected ExecuteHttpRequest doRequest(String apiName, StringNameValueMap params, SgameJsonHttpResponseHandler callback, boolean sequence) {
		HttpRequest httpRequest = new HttpRequest();
		ExecuteHttpRequest request = null;
		
		try {
			httpRequest.setPath(apiName);
			httpRequest.setHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
			httpRequest.setHeader("Accept","*/*");
			httpRequest.setMethod("POST");	
			StringEntity entity;
			
			// getGameList and the connect calls pass null, so a fresh map is made to carry
			// version.
			if(params == null){
				params = new StringNameValueMap();
			}

			params.Add("version",mVersion);
				
			// A connect sent while no session exists goes out without sess_id.
			if(mSessionId != null) {
				params.Add("sess_id",mSessionId);
			}
			
			entity = new StringEntity(params.getURLEncodeString());
			httpRequest.setBody(entity);
			request = new ExecuteHttpRequest(mServerUrl,apiName,httpRequest,callback);
			// Registering this object on the callback lets onSuccess above see the reply, which is
			// how a connect reply's session id gets stored.
			if (callback != null) { callback.AddFilter(this); }
			Executors.newCachedThreadPool().execute(request);	
		} catch (Exception ex) {
			callback.onFailure(new Error(ErrorMap.EXCEPTION, ex), null, apiName);
		}
		
		return request;
	}
	
	/**
	 * Used by every API method. With a session, the call goes straight to doRequest and its
	 * ExecuteHttpRequest is returned. Without one, a connect is sent and null is returned; the
	 * real call is made from the connect handler's onSuccess, and a connect failure goes to the
	 * caller's callback with the connect path.
	 */
	public ExecuteHttpRequest request(final String apiName, final StringNameValueMap params, final SgameJsonHttpResponseHandler callback, boolean sequence) {
		ExecuteHttpRequest request = null;
		//  if don't have session. create it
		if (mSessionId == null) {
			doRequest("connect", null, new SgameJsonHttpResponseHandler() {
				public final void onSuccess(RequestResult result, String data) {
					// Runs whatever code the connect reply carried; SgameJsonHttpResponseHandler
					// calls its filter before this method, so a sess_id stored by the filter hook
					// is already set when doRequest reads it.
					doRequest(apiName, params, callback, true);
				}
				
				@Override
				public void onFailure(Error error, String content, String data) {
					callback.onFailure(error, content, data);
				}
			}, false);
		} else {
			request = doRequest(apiName, params, callback, sequence);
		}
		return request;
	 }

	/**
	 * Sends connect without the session check, so on success the filter replaces any session id
	 * already held.
	 */
	public ExecuteHttpRequest connect(SgameJsonHttpResponseHandler callback, boolean sequence) {
		return doRequest("connect", null, callback, sequence);
	}
	
	/**
	 * Login sends partner id, refcode and app id as separate fields, while register packs the
	 * first two into one pid value.
	 */
	public ExecuteHttpRequest login(String username, String password, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("u", username);
		params.Add("p", password);
		params.Add("pid", mPartnerId);

		params.Add("refcode", mRefcode);
		params.Add("gid", mAppId);
		return request("login", params, callback, sequence);
	}
	
	public ExecuteHttpRequest getUser(int uid, String fieldset, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		// A uid of 0 leaves the field out, so the request carries no uid at all.
		if (uid != 0) {
			params.Add("uid", uid);
		}
		if (fieldset != null) {
			params.Add("fields", fieldset);
		}
		return request("user/basic_info", params, callback, sequence);
	}

	public ExecuteHttpRequest updateUser(StringNameValueMap params, SgameJsonHttpResponseHandler callback, boolean sequence){
		return request("user/up_basic_info", params, callback, sequence);
	}
	
	public ExecuteHttpRequest postActivity(String content, String toId, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		// Posts always use type "1"; to is added only for a non-null target id.
		params.Add("type", "1");
		params.Add("content", content);
		if (toId != null) {
			params.Add("to", toId);
		}
		return request("activity/post", params, callback, sequence);
	}
	
	public ExecuteHttpRequest getActivity(String Id, PagingOption paging, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("id", Id);
		// PagingOption start becomes offset and its count becomes count, the same mapping every
		// paged call here uses.
		params.Add("offset", paging.start);
		params.Add("count", paging.count);
		return request("activity/detail", params, callback, sequence);
	}
	
	public ExecuteHttpRequest getComments(String Id, PagingOption paging, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("target", Id);
		params.Add("offset", paging.start);
		params.Add("count", paging.count);
		return request("comment", params, callback, sequence);
	}
	
	public ExecuteHttpRequest commentActivity(String content, String target, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("target",target);
		params.Add("content",content);
		return request("comment/add", params, callback, sequence);
	}
	
	public ExecuteHttpRequest likeActivity(String target, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("target", target);
		return request("activity/like", params, callback, sequence);
	}
	
	public ExecuteHttpRequest acceptFriendRequest(int uid, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		// Friend calls send uid as its decimal string, e.g. 42 becomes "42".
		params.Add("uid", Integer.toString(uid));
		return request("friend/confirm", params, callback, sequence);
	}
	
	public ExecuteHttpRequest declineFriendRequest(int uid, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("uid", Integer.toString(uid));
		return request("friend/decline", params, callback, sequence);
	}
	
	public ExecuteHttpRequest requestFriend(int uid, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("uid", Integer.toString(uid));
		return request("friend/request", params, callback, sequence);
	}
	
	public ExecuteHttpRequest requestNoConfirmFriend(int uid, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("uid", Integer.toString(uid));
		return request("friend/noconfirm", params, callback, sequence);
	}
	
	public ExecuteHttpRequest cancelFriendRequest(int uid, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("uid", Integer.toString(uid));
		return request("friend/cancel", params, callback, sequence);
	}
	
	public ExecuteHttpRequest unfriendRequest(int uid, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("uid", Integer.toString(uid));
		return request("friend/unfriend", params, callback, sequence);
	}
	
	public ExecuteHttpRequest searchUserPlayed(String keyword, String gameId, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("key_word", keyword);
		params.Add("game_play", gameId);
		return request("user/samegame", params, callback, sequence);
	}
	
	public ExecuteHttpRequest searchUserNotPlayed(String keyword, String gameId, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("key_word", keyword);
		params.Add("game_played", gameId);
		return request("user/friendnotplayedgame", params, callback, sequence);
	}
	
	public ExecuteHttpRequest searchUser(String searchField, String keyword, PagingOption paging, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		// The key_word field is sent only when both strings are non-empty; "all" sends the keyword
		// alone, any other field is prefixed, so "name" and "an" give "name:an".
		if(!Utils.isEmpty(searchField) && !Utils.isEmpty(keyword))
			params.Add("key_word", searchField.equals("all") ? keyword : searchField + ":" + keyword);
		params.Add("offset", paging.start);
		params.Add("count", paging.count);
		return request("user/search", params, callback, sequence);
	}
	
	public ExecuteHttpRequest pushContacts(String data, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("data", data);
		return request("push_contact", params, callback, sequence);
	}
	
	public ExecuteHttpRequest register(String username, String password, String email, String mobile, String fullname, String hash, String deviceUserData, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("username", username);
		params.Add("password", password);
		params.Add("fullname", fullname);
		params.Add("email", email);
		params.Add("mobile", mobile);
		// Refcode goes above bit 17 and partner id below it: partner 5, refcode 3 gives 3<<17 =
		// 393216, OR 5 = 393221. A partner id of 131072 or more overlaps the refcode bits, and a
		// refcode of 16384 or more reaches the sign bit.
		params.Add("pid", Integer.toString(mPartnerId | (mRefcode << 17)));
		params.Add("gid", Integer.toString(mAppId));
		params.Add("device_user", deviceUserData);
		params.Add("hash", hash);
		return request("register", params, callback, sequence);
	}
	
	public ExecuteHttpRequest getNewsDetail(String id, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("id", id);
		return request("news/detail", params, callback, sequence);
	}
	
	public ExecuteHttpRequest getActivities(String uid, PagingOption paging, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		// A null uid leaves the field out of the request.
		if (uid != null) {
			params.Add("uid", uid);
		}
		params.Add("offset", paging.start);
		params.Add("count", paging.count);
		return request("activity", params, callback, sequence);
	}
	
	public ExecuteHttpRequest getFriends(int status, String keyword, PagingOption paging, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		if (keyword != null) {
			params.Add("key_word", keyword);
		}
		params.Add("status", status);
		params.Add("offset", paging.start);
		params.Add("count", paging.count);
		return request("friend", params, callback, sequence);
	}
	
	public ExecuteHttpRequest getFriendsSuggested(PagingOption paging, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("offset", paging.start);
		params.Add("count", paging.count);
		return request("friend/suggest", params, callback, sequence);
	}
	
	public ExecuteHttpRequest getGameList(SgameJsonHttpResponseHandler callback, boolean sequence) {
		return request("game", null, callback, sequence);
	}
	
	public ExecuteHttpRequest getGameDetail(String Id, String fields, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("id", Id);
		if(fields != null) {
			params.Add("fields", fields);
		}
		return request("game/detail", params, callback, sequence);
	}
	
	public ExecuteHttpRequest getGameByGameId(String gameId, String fields, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		// Same endpoint as getGameDetail, but the game is selected by the gameid field instead of
		// id.
		params.Add("gameid", gameId);
		if (fields != null) {
			params.Add("fields", fields);
		}
		return request("game/detail", params, callback, sequence);
	}
	
	public ExecuteHttpRequest setGamePlayed(int uid, String gameId, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("uid", Integer.toString(uid));
		params.Add("id", gameId);
		return request("game/play", params, callback, sequence);
	}
	
	public ExecuteHttpRequest invitePlayGame(int uid, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		params.Add("uid", Integer.toString(uid));
		// The game named in the invite is always this client's app id.
		params.Add("game_id", mAppId);
		return request("invite_game/invite", params, callback, sequence);
	}

	public ExecuteHttpRequest getGames(String orderby, String keyword, PagingOption paging, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		if (keyword != null) {
			params.Add("keyword", keyword);
		}
		if (orderby != null) {
			params.Add("orderby", orderby);
		}
		// orderdir is fixed at 0 here and in getNews; callers only choose orderby.
		params.Add("orderdir", 0);
		params.Add("offset", paging.start);
		params.Add("count", paging.count);
		// An orderby of "played" switches the endpoint to game/played; any other value, null
		// included, goes to game.
		return "played".equals(orderby) ? request("game/played", params, callback, sequence) : request("game", params, callback, sequence);
	}

	public ExecuteHttpRequest getNews(String keyword, PagingOption paging, SgameJsonHttpResponseHandler callback, boolean sequence) {
		StringNameValueMap params = new StringNameValueMap();
		if (keyword != null) {
			params.Add("keyword", keyword);
		}
		params.Add("orderdir", 0);
		params.Add("offset", paging.start);
		params.Add("count", paging.count);
		return request("news", params, callback, sequence);
	}
	
	public ExecuteHttpRequest registerOpenIdUser(String userName, String accountType, String fullName, String deviceId, String mobile, String hash, SgameJsonHttpResponseHandler callback, boolean sequence){
		StringNameValueMap params = new StringNameValueMap();
		// A null userName returns null at once: nothing is sent and the callback is never called.
		if(userName == null)
			return null;
		else{
			params.Add("userName", userName);
			params.Add("accountType", accountType);
			// mobile is sent only when non-empty; the other fields are sent even if null or empty.
			if (!Utils.isEmpty(mobile)) {
				params.Add("mobile", mobile);
			}
			params.Add("deviceId", deviceId);
			params.Add("fullName", fullName);
			params.Add("gameId", mAppId);
			params.Add("partnerId", mPartnerId);
			params.Add("refcode", mRefcode);
			params.Add("hash", hash);
			return request("login/openid", params, callback, sequence);
		}
	}
	
	
}
