/*
 * Wraps two HTTP clients, one for the platform server and one for the payment server, behind
 * static methods that log users in, register accounts, read users, friends and game data, and
 * forward payment calls. The constructor must run before any other method: it builds both clients,
 * links them to each other, sets their server URLs and config, sets up RSA crypto when keys are
 * given, and loads saved credentials. Every successful login or registration goes through
 * UpdateUserSession, which fills the shared credentials, session and session ids on both clients,
 * saves the credentials to disk, then refreshes the user and game in the background. All state is
 * static and shared by every caller, and results come back through the small listener interfaces
 * declared here.
 */
package com.welvinor.slauncher.android.social;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.appsflyer.AppsFlyerLib;
import com.welvinor.MLog;
import com.welvinor.network.AsyncHttpResponseHandler;
import com.welvinor.network.Credentials;
import com.welvinor.network.PairValue;
import com.welvinor.network.RequestResult;
import com.welvinor.network.StringNameValueMap;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.AppData;
import com.welvinor.slauncher.android.ConfigData;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.SgameSession;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.lang.SimpleAPIStatus;
import com.welvinor.slauncher.android.network.PaymentApi;
import com.welvinor.slauncher.android.network.PlatformApi;
import com.welvinor.slauncher.android.network.SgameJsonHttpResponseHandler;
import com.welvinor.slauncher.android.util.CacheDisk;
import com.welvinor.slauncher.data.Friend;
import com.welvinor.slauncher.data.Game;
import com.welvinor.slauncher.data.PagingOption;
import com.welvinor.slauncher.data.PagingResult;
import com.welvinor.slauncher.data.User;
import com.welvinor.util.CryptoRSA;
import com.welvinor.util.IpRanges;
import com.welvinor.util.StringEncrypt;
import com.welvinor.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides APIs to interact with Server Sgame.
 *
 */
public class Connection extends CommonAPIBase {
    /** The m platform api. */
    private static PlatformApi mPlatformApi;

    /** The m payment api. */
    private static PaymentApi mPaymentApi;

    /** The m session. */
    private static final SgameSession mSession = new SgameSession();

    /** The instance. */
    private static Connection sInstance;

    /** The key mixed into the request hashes. */
    private static String mKey = "YOUR_HASH_KEY";

    // value for Session;
    /** The m credentials. */
    private static Credentials mCredentials;

    /** The m context. */
    private static Context mContext;

    /** The m device id. */
    private static String mDeviceId;

    /** The m crypto. */
    private static CryptoRSA mCrypto;

    /** The m game id. */
    private static int mGameId;

    /** The request count. */
    private static int mRequestCount;

    /** The request time. */
    private static Date mRequestTime;

    /** The m my ip. */
    public static String mMyIP;

    /** The User accounts. */
    static HashMap<String, String> mUserAccounts;

    /** The app data. */
    private static AppData mAppData;

    /** The event install. */
    public static String EVENT_INSTALL = "install";

    /** The event register. */
    public static String EVENT_REGISTER = "registration";

    /** The event login. */
    public static String EVENT_LOGIN = "login";

    /** The event purchase. */
    public static String EVENT_PURCHASE = "purchase";

    /** The event share facebook. */
    public static String EVENT_SHARE_FACEBOOK = "share-facebook";

    /** The event share invite. */
    public static String EVENT_SHARE_INVITE = "invite-facebook";

    /** The Constant ACCOUNT_SGAME. */
    public static String ACCOUNT_SGAME = "sgame";

    /** The Constant ACCOUNT_DEVICEID. */
    public static String ACCOUNT_DEVICEID = "deviceid";

    /** The Constant TAG. */
    private static final String TAG = "Connection";

    /**
     * Gets the single instance of Connection.
     *
     * @return single instance of Connection
     */
    public static Connection getInstance() {
        // Returns null until the constructor has run once; each construction overwrites it, so the
        // most recently built Connection is the one returned.
        return sInstance;
    }

    /**
     * I release handler.
     */
    public interface IReleaseHandler {

        /**
         * Close.
         */
        void Close();
    }

    /**
     * Gets the platform api.
     *
     * @return the platform api
     */
    public static PlatformApi getPlatformApi() {
        // Null until the constructor runs; this is the same client that every static platform
        // method here sends through.
        return mPlatformApi;
    }

    /**
     * Gets the payment api.
     *
     * @return the payment api
     */
    public static PaymentApi getPaymentApi() {
        // Null until the constructor runs; this is the same client that every static payment
        // method here sends through.
        return mPaymentApi;
    }

    /**
     * Checks if is login.
     *
     * @return true, if is login
     */
    public static boolean isLogin() {
        // Requires Sgame to be initialized and the shared session to report a login; both must
        // hold, so a session restored before initialization still counts as logged out.
        return Sgame.isInitialized() && mSession != null && mSession.isLogin();
    }

    /**
     * Gets the session.
     *
     * @return the session
     */
    public static SgameSession getSession() {
        // The reference is final and set at class load, so login and logout change its contents
        // but never replace the object.
        return mSession;
    }

    /**
     * Gets the current user.
     *
     * @return the current user
     */
    public static User getCurrentUser() {
        // Makes no request and reads only the session, so the result is null before any login and
        // after logout; the callback overload refreshes from the server.
        return mSession.getUser();
    }

    /**
     * Gets the app data.
     *
     * @return the app data
     */
    public static AppData getAppData() {
        return mAppData;
    }

    /**
     * Sets the app data.
     *
     * @param appdata the new app data
     */
    public static void setAppData(AppData appdata) {
        // Null app data is stored but not passed to the clients, so they keep their previous app
        // data and mGameId keeps its value; a non-null value needs the constructor to have run,
        // since both clients are dereferenced.
        if (appdata != null) {
            mPlatformApi.setAppData(appdata);
            mPaymentApi.setAppData(appdata);
            // mGameId is what GetGameData fetches when called without an appId, so setting new app
            // data switches the game loaded after the next login.
            mGameId = appdata.mAppId;
        }
        mAppData = appdata;
    }

    /**
     * Instantiates a new connection.
     *
     * @param context
     *            the context
     * @param device_id
     *            the device_id
     * @param param
     *            the param
     * @throws InvalidConfigurationException
     *             the invalid configuration exception
     */

    public Connection(Context context, String device_id, ConfigData param) throws InvalidConfigurationException {
        mRequestTime = new Date();
        // Published before the rest of setup; the login callbacks reach the instance method
        // UpdateUserSession through this reference.
        sInstance = this;
        // Puts the shared session into a state with a null user and a null session id, so building
        // a second Connection drops the previous login.
        mSession.Init(null, null);
        mPlatformApi = new PlatformApi();
        mPaymentApi = new PaymentApi();
        // Each client gets a reference to the other, set both ways before any request can be made.
        mPlatformApi.mPaymentApi = mPaymentApi;
        mPaymentApi.mPlatformApi = mPlatformApi;

        // RSA crypto is only built when both consumer key and secret are non-empty; if its Init
        // fails, mCrypto is reset to null and the payment client never receives a crypto object.
        if (!Utils.isEmpty(param.mConsumerKey) && !Utils.isEmpty(param.mConsumerSecret)) {
            mCrypto = new CryptoRSA();
            if (mCrypto.Init(context, param.mConsumerKey, param.mConsumerSecret)) {
                mPaymentApi.setCrypto(mCrypto);
            } else {
                mCrypto = null;
            }
        }

        // The platform and payment clients talk to different servers, both taken from the same
        // ConfigData.
        mPlatformApi.setServerUrl(param.getSocialUrl());
        mPaymentApi.setServerUrl(param.getPaymentUrl());

        mPlatformApi.setConfigData(param);
        mPaymentApi.setConfigData(param);

        // mContext must be set before getCredentials below, because loading reads the cached
        // credentials file through it.
        mContext = context;
        mDeviceId = device_id;
        mGameId = param.mAppId;

        // Loads saved credentials from disk, or creates empty ones, so mCredentials is non-null
        // afterwards and UpdateUserSession always has an object to fill.
        getCredentials();
        MLog.d(TAG, "constructor of USLoginRegHandler called");

        // Sets up AppsFlyer tracking with VND as the currency code and sends the install tracking
        // call using the application context rather than the passed context.
        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_KEY");
        AppsFlyerLib.setCurrencyCode("VND");
        AppsFlyerLib.sendTracking(context.getApplicationContext());
    }

    /**
     * Connect.
     *
     * @param handler
     *            the handler
     */
    public static void Connect(final SgameJsonHttpResponseHandler handler) {
        // Exceptions thrown while starting the request are only logged; the handler is not called
        // in that case, so a caller waiting on it gets no callback.
        try {
            mPlatformApi.connect(handler, true);
        } catch (Exception ex) {
            MLog.d(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Checks if is connected.
     *
     * @return true, if is connected
     */
    public boolean isConnected() {
        // An instance method, but it only reads the static platform client, so any instance gives
        // the same answer.
        return mPlatformApi.isConnected();
    }

    /**
     * Relogin.
     *
     * @return the int
     */
    public static int ReLogin() {
        // Retries only when the session still reports a login and credentials exist; returns 1
        // when a retry request was started and 0 otherwise, not whether the retry succeeded.
        if (mSession.isLogin() && mCredentials != null) {
            // Any account type other than "sgame", for example "deviceid", re-registers with the
            // saved token as user name, an empty full name and the saved consumer key as mobile;
            // sgame accounts and those with a null type log in with the saved user name and
            // password.
            if (mCredentials.userType != null && !ACCOUNT_SGAME.equals(mCredentials.userType)) {
                RegisterOpenIdUser(mCredentials.getOAuthToken(), mCredentials.userType, "", mCredentials.getConsumerKey(), new IRequestHandler() {

                    // Both outcomes are ignored; a successful retry shows up only through the
                    // session and credentials that UpdateUserSession refreshes.
                    @Override
                    public void onError(com.welvinor.slauncher.android.lang.Error error, String json) {
                    }

                    @Override
                    public void onComplete(RequestResult value) {
                    }
                });
            } else {
                LoginSgameAccount(mCredentials.getOAuthToken(), mCredentials.getOAuthTokenSecret(), new IRequestHandler() {

                    @Override
                    public void onError(com.welvinor.slauncher.android.lang.Error error, String json) {
                    }

                    @Override
                    public void onComplete(RequestResult value) {
                    }
                });
            }

            return 1;
        }
        return 0;
    }

    /**
     * Called when a reply says the session expired: drops the session id, so the next call
     * connects anew, and logs the saved user in again.
     *
     * @param apiName the api whose reply expired
     * @param result the reply
     */
    public static void CheckExpiredConnection(String apiName, RequestResult result) {
        // The ids are cleared before ReLogin so the retried login is not sent with the expired id;
        // the session itself is left as is, which is what lets ReLogin still see a login and
        // retry.
        mPlatformApi.setSessionId(null);
        mPaymentApi.setSessionId(null);
        ReLogin();
    }

    /**
     * Login.
     *
     * @param userName
     *            the user name
     * @param pass
     *            the pass
     * @param handler
     *            the handler
     */
    public static void LoginSgameAccount(final String userName, final String pass, final IRequestHandler handler) {
        try {
            mPlatformApi.login(userName, pass, new SgameJsonHttpResponseHandler() {
                @Override
                public final void onSuccess(RequestResult value, String json) {
                    MLog.d(TAG, "Succesfully login for user");
                    // A reply can reach onSuccess yet carry a non-success code; that case becomes
                    // an Error built from the server's code and message.
                    if (value.code == ErrorMap.SUCCESS.getCode()) {
                        try {
                            User user = new User();
                            // uid is required: a reply without it throws JSONException here,
                            // before UpdateUserSession, so the session stays unchanged and the
                            // caller gets EXCEPTION.
                            user.uid = value.values.getInt("uid");
                            user.username = userName;
                            // The session and saved credentials are updated before the caller's
                            // handler runs, so handler code already finds the new user in the
                            // session.
                            sInstance.UpdateUserSession(user, pass, ACCOUNT_SGAME, mPlatformApi.getSessionId(), "");

                            handler.onComplete(value);
                        } catch (JSONException ex) {
                            handler.onError(new com.welvinor.slauncher.android.lang.Error(ErrorMap.EXCEPTION, ex), null);
                        }
                    } else {
                        handler.onError(new com.welvinor.slauncher.android.lang.Error(value.code, value.message), null);
                    }
                }

                @Override
                public void onFailure(com.welvinor.slauncher.android.lang.Error error, String json, String path) {
                    MLog.e(TAG, error.getMessage());
                    handler.onError(error, json);
                }
            }, false);
        } catch (Exception ex) {
            // Exceptions raised while building or sending the request reach the handler as
            // EXCEPTION, so the caller always gets exactly one callback from this path.
            MLog.d(TAG, ex.getMessage(), ex);
            handler.onError(new com.welvinor.slauncher.android.lang.Error(ErrorMap.EXCEPTION, ex), null);
        }
    }

    /**
     * Sign up.
     *
     * @param userName
     *            the user name
     * @param password
     *            the password
     * @param email
     *            the email
     * @param mobile
     *            the mobile
     * @param convertUser
     *            the convert user
     * @param handler
     *            the handler
     */
    public static final void RegisterSgameAccount(final String userName, final String password, final String email, final String mobile, final boolean convertUser, final IRequestHandler handler) {
        try {
            Credentials credentials = getCredentials();
            String md5Code = null;
            String userData = "";

            // A device-id account is converted only when the caller asks for it and the saved
            // credentials have type "deviceid"; the hash then also covers the device id and the
            // old user id, and userData names the old account.
            if (convertUser && credentials != null && ACCOUNT_DEVICEID.equals(credentials.userType)) {
                // convert account deviceID --> Sgame account
                md5Code = StringEncrypt.md5Encode(mKey + userName + password + email + mDeviceId + Integer.toString(credentials.userId));
                // For example, saved userId 42 gives "userId=42&userName=" followed by the saved
                // token, then "&deviceId=" and the device id passed to the constructor.
                userData = String.format("userId=%d&userName=%s&deviceId=%s", credentials.userId, credentials.getOAuthToken(), mDeviceId);
            } else {
                // A plain registration hashes the key with user name, password and email
                // concatenated in that order, with no separators.
                md5Code = StringEncrypt.md5Encode(mKey + userName + password + email);
            }
            mPlatformApi.register(userName, password, email, mobile, "", md5Code, userData, new SgameJsonHttpResponseHandler() {
                @Override
                public final void onSuccess(RequestResult value, String json) {
                    MLog.d(TAG, "Succesfully RegisterSgameAccount for user");
                    if (value.code == ErrorMap.SUCCESS.getCode()) {
                        try {
                            User user = new User();
                            user.uid = value.values.getInt("uid");
                            user.username = userName;
                            // displayname is optional in the reply; an empty value is replaced by
                            // the user name inside UpdateUserSession.
                            user.displayname = value.values.optString("displayname");

                            sInstance.UpdateUserSession(user, password, ACCOUNT_SGAME, mPlatformApi.getSessionId(), "");
                            handler.onComplete(value);
                            // Sent after the caller's handler and only for a success code;
                            // UpdateUserSession has already sent a login event, so one
                            // registration produces both a login and a registration event.
                            AppsFlyerLib.sendTrackingWithEvent(mContext, EVENT_REGISTER, "");
                        } catch (JSONException ex) {
                            handler.onError(new com.welvinor.slauncher.android.lang.Error(ErrorMap.EXCEPTION, ex), null);
                        }
                    } else {
                        handler.onError(new com.welvinor.slauncher.android.lang.Error(value.code, value.message), null);
                    }
                }

                @Override
                public void onFailure(com.welvinor.slauncher.android.lang.Error error, String json, String path) {
                    MLog.e(TAG, error.getMessage());
                    handler.onError(error, json.toString());
                }
            }, false);
        } catch (Exception ex) {
            MLog.d(TAG, ex.getMessage(), ex);
            handler.onError(new com.welvinor.slauncher.android.lang.Error(ErrorMap.EXCEPTION, ex), null);
        }
    }

    /**
     * Creates the credentials.
     * 
     * @return the credentials
     */
    public static Credentials createCredentials() {
        return new Credentials();
    }

    /**
     * Checks only the in-memory copy and never reads the disk, so call getCredentials first for an
     * answer that includes saved credentials; both the user name and the password must be
     * non-empty.
     */
    public static boolean IsSavedCredentials() {
        return (mCredentials != null && !Utils.isEmpty(mCredentials.getOAuthToken()) && !Utils.isEmpty(mCredentials.getOAuthTokenSecret()));
    }

    /**
     * Update user session.
     *
     * @param user
     *            the user
     * @param pass
     *            the pass
     * @param accountType
     *            the account type
     * @param sessionId
     *            the session id
     * @param mobileKey
     *            the mobile key
     */
    private boolean UpdateUserSession(User user, String pass, String accountType, String sessionId, String mobileKey) {
        // The OAuth fields are reused: token holds the user name, token secret the password and
        // consumer key the mobile key. mCredentials must be non-null here, which the constructor's
        // getCredentials ensures.
        mCredentials.setOAuthToken(user.username);
        mCredentials.setOAuthTokenSecret(pass);
        mCredentials.setConsumerKey(mobileKey);
        mCredentials.userId = user.uid;
        // Display name falls back to the user name, so the session user never carries an empty
        // display name after a login.
        if (Utils.isEmpty(user.displayname)) {
            user.displayname = user.username;
        }

        // The chained assignment stamps the same account type on the user and on the credentials;
        // ReLogin later picks its login path from credentials.userType.
        mCredentials.userType = user.accountType = accountType;

        // The one session id goes to the session and to both clients, so platform and payment
        // calls run under the same login.
        mSession.Init(user, sessionId);
        mPaymentApi.setSessionId(sessionId);
        mPlatformApi.setSessionId(sessionId);

        // AppsFlyer gets the user id as a string and a login event on every login, relogin and
        // registration.
        AppsFlyerLib.setAppUserId(Integer.toString(user.uid));
        AppsFlyerLib.sendTrackingWithEvent(Connection.mContext, EVENT_LOGIN, "");

        // Credentials are written to disk before the follow-up requests start, so they are saved
        // even if those requests fail.
        SaveCredentials();

        // Refreshes the user from the server with no callback; a successful reply updates the
        // session's user in place.
        getCurrentUser(null);
        // Fetches the game for mGameId; the session is given the result even on failure, when it
        // is null, while Game.curGame is only replaced on success.
        GetGameData(null, false, new IGetGameCallback() {

            @Override
            public void onComplete(SimpleAPIStatus status, com.welvinor.slauncher.android.lang.Error error, Game game) {
                mSession.setGame(game);
                if (game != null && status == SimpleAPIStatus.success) {
                    Game.curGame = game;
                }
            }
        });
        return true;
    }

    /**
     * Register open id user.
     *
     * @param userName
     *            the user name
     * @param accountType
     *            the account type
     * @param fullName
     *            the full name
     * @param mobile
     *            the mobile
     * @param handler
     *            the handler
     */
    public static final void RegisterOpenIdUser(final String userName, final String accountType, String fullName, final String mobile, final IRequestHandler handler) {
        // The hash is computed before the try, so an exception from md5Encode reaches the caller
        // instead of the handler.
        String md5Code = StringEncrypt.md5Encode(mKey + userName + accountType + mDeviceId);
        try {
            mPlatformApi.registerOpenIdUser(userName, accountType, fullName, mDeviceId, mobile, md5Code, new SgameJsonHttpResponseHandler() {
                @Override
                public final void onSuccess(RequestResult value, String json) {
                    MLog.d(TAG, "Succesfully registerOpenIdUser for user");
                    if (value.code == ErrorMap.SUCCESS.getCode()) {
                        try {
                            User user = new User();
                            // optInt and optString return 0 and an empty string for missing fields
                            // instead of throwing, so a success reply without them still updates
                            // the session with uid 0.
                            user.uid = value.values.optInt("userId");
                            user.username = value.values.optString("userName");
                            // The server supplies a password for this account; it is stored as the
                            // token secret like a typed password, which is what lets later saves
                            // and reloads keep it.
                            String passw = value.values.optString("passw");
                            // mobile is stored as the consumer key, which ReLogin passes back as
                            // mobile when it re-registers this account.
                            sInstance.UpdateUserSession(user, passw, accountType, mPlatformApi.getSessionId(), mobile);
                            handler.onComplete(value);
                        } catch (Exception ex) {
                            handler.onError(new com.welvinor.slauncher.android.lang.Error(ErrorMap.EXCEPTION, ex), null);
                        }
                    } else {
                        handler.onError(new com.welvinor.slauncher.android.lang.Error(value.code, value.message), null);
                    }
                }

                @Override
                public void onFailure(com.welvinor.slauncher.android.lang.Error error, String json, String path) {
                    MLog.e(TAG, error.getMessage());
                    handler.onError(error, json);
                }
            }, false);
        } catch (Exception ex) {
            MLog.d(TAG, ex.getMessage(), ex);
            handler.onError(new com.welvinor.slauncher.android.lang.Error(ErrorMap.EXCEPTION, ex), null);
        }
    }

    /**
     * Logout.
     */
    public static void logout() {
        // Clears only the clients' session ids and the session user; saved credentials stay in
        // memory and on disk, so IsSavedCredentials can still return true after logout.
        mPlatformApi.setSessionId(null);
        mPaymentApi.setSessionId(null);
        mSession.setUser(null);
    }

    /**
     * Adds a new cardticket to thecard ticket list.
     *
     * @param userName
     *            the user name
     * @param pincode
     *            the pincode
     * @param serial
     *            the serial
     * @param typeCard
     *            the type card
     * @param orderId
     *            the order id
     * @param handler
     *            the handler
     */
    public static void AddCardTicket(String userName, String pincode, String serial, String typeCard, String orderId, final IRequestHandler handler, boolean sequence) {
        try {
            // Requires setAppData first; without app data the handler gets INVALID_CONFIGURATION
            // and no request is sent.
            if (mAppData == null) {
                handler.onError(new com.welvinor.slauncher.android.lang.Error(ErrorMap.INVALID_CONFIGURATION), null);
            } else {
                // The game and server ids come from the configured app data, not from the
                // arguments.
                mPaymentApi.AddCardTicket(userName, pincode, serial, typeCard, orderId, mAppData.mAppId, mAppData.mServerId, new AsyncHttpResponseHandler() {
                    @Override
                    public final void onSuccess(RequestResult value, String json) {
                        handler.onComplete(value);
                        // The purchase event with value "1" is sent after the handler on every
                        // onSuccess, whatever code the reply carries.
                        AppsFlyerLib.sendTrackingWithEvent(Connection.mContext, EVENT_PURCHASE, "1");
                    }

                    @Override
                    public final void onFailure(com.welvinor.slauncher.android.lang.Error error, String s, String path) {
                        handler.onError(error, s);
                    }
                }, sequence);
            }
        } catch (Exception ex) {
            MLog.d(TAG, ex.getMessage(), ex);
            handler.onError(new com.welvinor.slauncher.android.lang.Error(ErrorMap.EXCEPTION, ex), null);
        }
    }

    /**
     * Adds the coin to game.
     *
     * @param coin
     *            the coin
     * @param gameId
     *            the game id
     * @param serverId
     *            the server id
     * @param handler
     *            the handler
     * @param sequence
     *            the sequence
     */
    public static void AddCoinToGame(int coin, int gameId, int serverId, final IRequestHandler handler, boolean sequence) {
        try {
            // A serverId of zero or below means the configured server; with no app data set, the
            // exception from that lookup is caught below and reaches the handler as EXCEPTION, as
            // does calling this while logged out.
            if (serverId <= 0) {
                serverId = mAppData.mServerId;
            }
            mPaymentApi.addCoin(mSession.getUser().uid, coin, Integer.toString(gameId), Integer.toString(serverId), new AsyncHttpResponseHandler() {
                @Override
                public final void onSuccess(RequestResult value, String json) {
                    handler.onComplete(value);
                }

                @Override
                public final void onFailure(com.welvinor.slauncher.android.lang.Error error, String s, String path) {
                    handler.onError(error, s);
                }
            }, sequence);
        } catch (Exception ex) {
            MLog.d(TAG, ex.getMessage(), ex);
            handler.onError(new com.welvinor.slauncher.android.lang.Error(ErrorMap.EXCEPTION, ex), null);
        }
    }

    /**
     * Gets the curent user wallet.
     *
     * @param handler
     *            the handler
     * @param sequence
     *            the sequence
     */
    public static void GetCurentUserWallet(final IRequestHandler handler, boolean sequence) {
        try {
            // When no user is logged in, the handler gets NO_AUTH_TOKEN with the message "Session
            // is null" and no request is sent.
            if (mSession == null || mSession.getUser() == null) {
                handler.onError(new com.welvinor.slauncher.android.lang.Error(ErrorMap.NO_AUTH_TOKEN.getCode(), "Session is null"), null);
            } else {
                mPaymentApi.getWallet(mSession.getUser().uid, new AsyncHttpResponseHandler() {
                    @Override
                    public final void onSuccess(RequestResult value, String json) {
                        handler.onComplete(value);
                        // The wallet reply may carry an "IP" field; it is passed to DelectNetwork
                        // after the handler, and only while mMyIP is still unset, so the first IP
                        // seen is the one kept.
                        String s = value.values.optString("IP");
                        if (s != null && mMyIP == null) {
                            DelectNetwork(s);
                        }
                    }

                    @Override
                    public final void onFailure(com.welvinor.slauncher.android.lang.Error error, String s, String path) {
                        handler.onError(error, s);
                    }
                }, sequence);
            }
        } catch (Exception ex) {
            MLog.d(TAG, ex.getMessage(), ex);
            handler.onError(new com.welvinor.slauncher.android.lang.Error(ErrorMap.EXCEPTION, ex), null);
        }
    }

    /**
     * Gets the current user.
     *
     * @param onComplete the on complete
     */
    public static void getCurrentUser(final IGetCurrentUserCallback onComplete) {
        // Without a login the callback gets an error status with a null Error and no request is
        // made.
        if (isLogin()) {
            mPlatformApi.getUser(0, null, new SgameJsonHttpResponseHandler(null) {

                @Override
                public void onSuccess(RequestResult value, String json) {
                    com.welvinor.slauncher.android.lang.Error error = null;
                    if (value.code == ErrorMap.SUCCESS.getCode()) {
                        try {
                            // The session's existing User object is updated in place when present,
                            // so other holders of that reference see the new fields.
                            User user = mSession.getUser();
                            if (user == null) {
                                user = new User();
                            }

                            user.setFromJson(value.values.getJSONObject("basic_info"));

                            mSession.setUser(user);

                            if (onComplete != null) {
                                onComplete.onComplete(SimpleAPIStatus.success, error, user);
                            }
                        } catch (JSONException ex) {
                            // A reply lacking a basic_info object reports error status with a null
                            // Error, because error is still null at this point.
                            if (onComplete != null) {
                                onComplete.onComplete(SimpleAPIStatus.error, error, null);
                            }
                        }
                    } else {
                        error = new com.welvinor.slauncher.android.lang.Error(value.code, value.message);
                        if (onComplete != null) {
                            onComplete.onComplete(SimpleAPIStatus.error, error, null);
                        }
                    }
                }

                @Override
                public void onFailure(com.welvinor.slauncher.android.lang.Error error, String json, String path) {
                    if (onComplete != null) {
                        onComplete.onComplete(SimpleAPIStatus.error, error, null);
                    }
                }
            }, false);
        } else {
            MLog.d("People:", "Not Logged in");

            if (onComplete != null) {
                onComplete.onComplete(SimpleAPIStatus.error, null, null);
            }
        }
    }

    /**
     * Gets the user.
     *
     * @param userId the user id
     * @param onComplete the on complete
     */
    public static void getUser(int userId, final IGetUserCallback onComplete) {
        // Unlike getCurrentUser, there is no login check and no success-code check before parsing;
        // a failed reply is only noticed when basic_info is missing.
        mPlatformApi.getUser(userId, null, new SgameJsonHttpResponseHandler(null) {

            @Override
            public void onSuccess(RequestResult value, String json) {
                User user = new User();
                try {
                    user.setFromJson(value.values.getJSONObject("basic_info"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // With a success code, a missing or malformed basic_info is reported as
                    // EXCEPTION; otherwise the server's own code and message are passed on.
                    onComplete.onComplete(SimpleAPIStatus.error, value.code == ErrorMap.SUCCESS.getCode()
                            ? new com.welvinor.slauncher.android.lang.Error(ErrorMap.EXCEPTION, e)
                            : new com.welvinor.slauncher.android.lang.Error(value.code, value.message), null);
                    return;
                }
                onComplete.onComplete(SimpleAPIStatus.success, null, user);
            }

            @Override
            public void onFailure(com.welvinor.slauncher.android.lang.Error error, String json, String path) {
                onComplete.onComplete(SimpleAPIStatus.error, error, null);
            }

        }, false);
    }

    /**
     * Gets the friends.
     *
     * @param filters the filters
     * @param start the start
     * @param pageSize the page size
     * @param onComplete the on complete
     */
    public static void getFriends(StringNameValueMap filters, final int start, final int pageSize, final IGetFriendsCallback onComplete) {
        // status defaults to 0 and is parsed from the "status" filter; a non-numeric value throws
        // NumberFormatException to the caller, since this runs outside any try.
        int status = 0;
        String keyWord = null;
        if (filters != null) {
            if (filters.Get("status") != null) {
                status = Integer.parseInt(filters.Get("status"));
            }
            keyWord = filters.Get("keyword");
        }

        // start and pageSize travel in a PagingOption; start is not read back from the reply but
        // echoed to the callback as pageIndex.
        mPlatformApi.getFriends(status, keyWord, new PagingOption(start, pageSize), new SgameJsonHttpResponseHandler(null) {

            @Override
            public void onSuccess(RequestResult value, String json) {
                ArrayList<Friend> list = null;
                int total = 0;
                try {
                    // get("friends") throws when the key is missing, which becomes an error, while
                    // a missing total just defaults to 0 through optInt.
                    list = Friend.createArrayFromJson(value.values.get("friends"));
                    total = value.values.optInt("total");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    // Errors report -1 for both page index and total, so callers can tell them
                    // apart from a real empty first page.
                    onComplete.onComplete(SimpleAPIStatus.error, value.code == ErrorMap.SUCCESS.getCode()
                            ? new com.welvinor.slauncher.android.lang.Error(ErrorMap.EXCEPTION, e1)
                            : new com.welvinor.slauncher.android.lang.Error(value.code, value.message), null, -1, -1);
                    return;
                }
                // For example getFriends(null, 20, 10, cb) calls back with pageIndex 20 and the
                // total from the reply, whatever size the list has.
                onComplete.onComplete(SimpleAPIStatus.success, null, list, start, total);
                return;
            }

            @Override
            public void onFailure(com.welvinor.slauncher.android.lang.Error error, String json, String path) {
                onComplete.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
            }
        }, false);
    }

    /**
     * Gets the friends with game.
     *
     * @param gameId the game id
     * @param pageSize the page size
     * @param start the start
     * @param onComplete the on complete
     */
    public static void getFriendsWithGame(String gameId, int pageSize, int start, final IGetFriendsCallback onComplete) {

    }

    /**
     * The Interface IGetFriendsCallback.
     */
    public interface IGetFriendsCallback {

        /**
         * On complete.
         *
         * @param status the status
         * @param error the error
         * @param friends the friends
         * @param pageIndex the page index
         * @param total the total
         */
        void onComplete(SimpleAPIStatus status, com.welvinor.slauncher.android.lang.Error error, List<Friend> friends, int pageIndex, int total);
    }

    /**
     * The Interface ISendFriendInvite.
     */
    public interface ISendFriendInvite {

        /**
         * On complete.
         *
         * @param status the status
         * @param error the error
         */
        void onComplete(SimpleAPIStatus status, com.welvinor.slauncher.android.lang.Error error);
    }

    /**
     * Send friend invite to email.
     *
     * @param prefix the prefix
     * @param onComplete the on complete
     */
    public static void SendFriendInviteToEmail(String prefix, final ISendFriendInvite onComplete) {

    }

    /**
     * I get game callback.
     */
    static public interface IGetGameCallback {
        /**
         * game is non-null only when status is success; on error, error may still be null if the
         * failure came from a reply without a games array.
         */
        void onComplete(SimpleAPIStatus status, com.welvinor.slauncher.android.lang.Error error, Game game);
    }

    /**
     * Gets the game data.
     *
     * @param appId the app id
     * @param detail the detail
     * @param onComplete the on complete
     */
    public static void GetGameData(String appId, boolean detail, final IGetGameCallback onComplete) {
        try {
            // fields is always null here and is passed unchanged to both the by-id and the detail
            // request.
            String fields = null;
            SgameJsonHttpResponseHandler handler = null;
            handler = new SgameJsonHttpResponseHandler(null) {
                @Override
                public final void onSuccess(RequestResult value, String json) {
                    Game game = null;
                    SimpleAPIStatus status = SimpleAPIStatus.error;
                    com.welvinor.slauncher.android.lang.Error error = null;

                    // A games array in the reply decides success and only its first element is
                    // used; an empty array makes get(0) throw JSONException, reported as
                    // EXCEPTION.
                    Object ob = value.values.opt("games");
                    if (ob != null && ob instanceof JSONArray) {
                        JSONArray array = (JSONArray) ob;
                        try {
                            JSONObject param = (JSONObject) array.get(0);
                            game = Game.createFromJson(param);
                            status = SimpleAPIStatus.success;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            error = new com.welvinor.slauncher.android.lang.Error(ErrorMap.EXCEPTION, e);
                        }
                    } else {
                        // Any reply without a games array, even one with a success code, is
                        // treated as an error using the reply's code and message.
                        error = new com.welvinor.slauncher.android.lang.Error(value.code, value.message);
                    }

                    onComplete.onComplete(status, error, game);
                }

                @Override
                public final void onFailure(com.welvinor.slauncher.android.lang.Error error, String s, String path) {
                    onComplete.onComplete(SimpleAPIStatus.error, error, null);
                }
            };

            // A null appId fetches the game for mGameId, set by the constructor or setAppData; any
            // other value is sent as the key for the detail request.
            if (appId == null) {
                mPlatformApi.getGameByGameId(Integer.toString(mGameId), fields, handler, false);
            } else {
                mPlatformApi.getGameDetail(appId, fields, handler, false);
            }
        } catch (Exception ex) {
            // Exceptions from starting either request reach the callback as EXCEPTION with a null
            // game.
            MLog.d(TAG, ex.getMessage(), ex);
            onComplete.onComplete(SimpleAPIStatus.error, new com.welvinor.slauncher.android.lang.Error(ErrorMap.EXCEPTION, ex), null);
        }
    }

    /**
     * I request handler.
     */
    public interface IRequestHandler {

        /**
         * On complete.
         *
         * @param value the value
         */
        void onComplete(RequestResult value);

        /**
         * On error.
         *
         * @param error
         *            the error
         * @param message
         *            the message
         */
        void onError(com.welvinor.slauncher.android.lang.Error error, String message);
    }

    /**
     * I login request handler.
     */
    public interface ILoginRequestHandler {

        /**
         * On complete.
         *
         * @param session the session
         * @param credentials the credentials
         * @param cookieStore the cookie store
         */
        void onComplete(SgameSession session, Credentials credentials, CookieStore cookieStore);

        /**
         * On error.
         *
         * @param error the error
         * @param message the message
         */
        void onError(com.welvinor.slauncher.android.lang.Error error, String message);

        /**
         * On complete.
         */
        void onComplete();
    }

    /**
     * Sends a request to pay Server.
     *
     * @param appData the app data
     * @param apiName the api name
     * @param params the params
     * @param handler the handler
     */

    public static void SendAuthenRequest(AppData appData, String apiName, Bundle params, final IRequestHandler handler) {
        // Each Bundle entry is copied with getString, so entries that are not strings arrive as
        // null values; unlike the other two send methods, no user or game fields are added.
        StringNameValueMap values = new StringNameValueMap();
        Set<String> keys = params.keySet();
        Iterator<String> item = keys.iterator();
        while (item.hasNext()) {
            String key = item.next();
            String sVal = params.getString(key);
            values.Add(key, sVal);
        }
        // Always sent with false as the last argument; there is no way to pass a sync flag through
        // this method.
        mPaymentApi.request(apiName, values, new AsyncHttpResponseHandler() {
            @Override
            public final void onSuccess(RequestResult value, String path) {
                handler.onComplete(value);

            }

            @Override
            public final void onFailure(com.welvinor.slauncher.android.lang.Error error, String s, String path) {
                handler.onError(error, s);
            }
        }, false);
    }

    /**
     * Send request.
     *
     * @param appData the app data
     * @param apiName the api name
     * @param params the params
     * @param handler the handler
     * @param sync the sync
     */
    public static void SendPlatformRequest(AppData appData, String apiName, Bundle params, final IRequestHandler handler, boolean sync) {
        StringNameValueMap values = new StringNameValueMap();
        Set<String> keys = params.keySet();
        Iterator<String> item = keys.iterator();
        while (item.hasNext()) {
            String key = item.next();
            String sVal = params.getString(key);
            values.Add(key, sVal);
        }

        // userId is added only for a logged-in user with a positive uid, after the Bundle's own
        // entries.
        User curUser = mSession.getUser();
        if (curUser != null && curUser.uid > 0) {
            values.Add("userId", curUser.uid);
        }

        // A null appData falls back to the app data from setAppData; if both are null, no game,
        // partner, refcode or server fields are sent.
        if (appData == null) {
            appData = mAppData;
        }
        if (appData != null) {
            values.Add("gameId", appData.mAppId);
            values.Add("partnerId", appData.mPartnerId);
            values.Add("refcode", appData.mRefcode);
            values.Add("gameServerId", appData.mServerId);
        }
        // Goes to the platform server through a Sgame JSON handler, with the caller's sync flag
        // passed through unchanged.
        mPlatformApi.request(apiName, values, new SgameJsonHttpResponseHandler(null) {
            @Override
            public final void onSuccess(RequestResult value, String path) {
                handler.onComplete(value);
            }

            @Override
            public final void onFailure(com.welvinor.slauncher.android.lang.Error error, String s, String path) {
                handler.onError(error, s);
            }
        }, sync);
    }

    /**
     * Sends a request to pay Server.
     *
     * @param appData the app data
     * @param apiName the api name
     * @param params the params
     * @param handler the handler
     * @param sync the sync
     */
    public static void SendPaymentRequest(AppData appData, String apiName, Bundle params, final IRequestHandler handler, boolean sync) {
        // Builds exactly the same parameters as SendPlatformRequest; only the target client, the
        // handler type and the server differ.
        StringNameValueMap values = new StringNameValueMap();
        Set<String> keys = params.keySet();
        Iterator<String> item = keys.iterator();
        while (item.hasNext()) {
            String key = item.next();
            String sVal = params.getString(key);
            values.Add(key, sVal);
        }
        User curUser = mSession.getUser();
        if (curUser != null && curUser.uid > 0) {
            values.Add("userId", curUser.uid);
        }

        if (appData == null) {
            appData = mAppData;
        }
        if (appData != null) {
            values.Add("gameId", appData.mAppId);
            values.Add("partnerId", appData.mPartnerId);
            values.Add("refcode", appData.mRefcode);
            values.Add("gameServerId", appData.mServerId);
        }
        mPaymentApi.request(apiName, values, new AsyncHttpResponseHandler(null) {
            @Override
            public final void onSuccess(RequestResult value, String path) {
                handler.onComplete(value);

            }

            @Override
            public final void onFailure(com.welvinor.slauncher.android.lang.Error error, String s, String path) {
                handler.onError(error, s);
            }
        }, sync);
    }

    /**
     * The Interface OnGetServerListComplete.
     */
    public interface OnGetServerListComplete {
        /**
         * servers keeps the order of the reply's numbered keys, each PairValue holding the name
         * then the id; the list may be empty.
         */
        public void onSuccess(ArrayList<PairValue> servers);

        public void onError(com.welvinor.slauncher.android.lang.Error error);
    }

    /**
     * Gets the game server list.
     *
     * @param gameId the game id
     * @param handler the handler
     */
    public static void GetGameServerList(int gameId, final OnGetServerListComplete handler) {
        mPaymentApi.getServerList(gameId, new AsyncHttpResponseHandler() {
            @Override
            public final void onSuccess(RequestResult value, String path) {
                // A non-success code reports the server's code and message and skips the list
                // parsing.
                if (value.code != ErrorMap.SUCCESS.getCode()) {
                    handler.onError(new com.welvinor.slauncher.android.lang.Error(value.code, value.message));
                    return;
                }
                ArrayList<PairValue> servers = new ArrayList<PairValue>();
                // Servers arrive as flat keys name0/id0, name1/id1 and so on; reading stops at the
                // first missing or empty name and at most 100 are read. For example name0=A,
                // id0=3, name1=B, id1=7 and no name2 give [(A,3),(B,7)].
                for (int idx = 0; idx < 100; idx++) {
                    String strkey = String.format("name%d", idx);
                    String name = value.values.optString(strkey);
                    if (Utils.isEmpty(name)) {
                        break;
                    }
                    strkey = String.format("id%d", idx);
                    // A missing id becomes an empty string; the entry is still added, since only
                    // an empty name ends the list.
                    String val = value.values.optString(strkey);
                    servers.add(new PairValue(name, val));
                }
                handler.onSuccess(servers);
            }

            @Override
            public final void onFailure(com.welvinor.slauncher.android.lang.Error error, String s, String path) {
                handler.onError(error);
            }
        }, false);
    }

    /**
     * Like AddCardTicket, requires setAppData first; gifts is sent as given together with the
     * configured game and server ids.
     */
    public static void AddGift(String gifts, final IRequestHandler handler, boolean sequence) {
        try {
            if (mAppData == null) {
                handler.onError(new com.welvinor.slauncher.android.lang.Error(ErrorMap.INVALID_CONFIGURATION), null);
            } else {
                mPaymentApi.AddGift(mAppData.mAppId, mAppData.mServerId, gifts, new AsyncHttpResponseHandler() {
                    @Override
                    public final void onSuccess(RequestResult value, String json) {
                        handler.onComplete(value);
                    }

                    @Override
                    public final void onFailure(com.welvinor.slauncher.android.lang.Error error, String s, String path) {
                        handler.onError(error, s);
                    }
                }, sequence);
            }
        } catch (Exception ex) {
            MLog.d(TAG, ex.getMessage(), ex);
            handler.onError(new com.welvinor.slauncher.android.lang.Error(ErrorMap.EXCEPTION, ex), null);
        }
    }

    /**
     * Gets the my ip.
     *
     * @param handler the handler
     */
    public static void GetMyIP(final IRequestHandler handler) {
        // Sends "myip" with no parameters; the result goes only to the handler and is not stored
        // in mMyIP.
        StringNameValueMap params = new StringNameValueMap();
        try {
            mPaymentApi.request("myip", params, new AsyncHttpResponseHandler() {
                @Override
                public final void onSuccess(RequestResult value, String path) {
                    handler.onComplete(value);
                }

                @Override
                public final void onFailure(com.welvinor.slauncher.android.lang.Error error, String s, String path) {
                    handler.onError(error, s);
                }
            }, false);
        } catch (Exception ex) {
            // Exceptions from starting the request are only logged; the handler is not called in
            // that case.
            MLog.d(TAG, ex.getMessage(), ex);
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // /// Credentials////
    // ////////////////////////////////////////////////////////////////////////

    /**
     * 
     * Gets the credentials.
     * 
     * @return the credentials
     */
    public static Credentials getCredentials() {
        // Reloads from disk whenever the in-memory copy is missing or has no user name, so empty
        // credentials from createCredentials cause a disk read on each call until a login fills
        // them.
        if (mCredentials == null || mCredentials.getOAuthToken() == null) {
            loadCredentials();
        }
        return mCredentials;
    }

    /**
     * 
     * Delete credentials.
     * 
     */
    private synchronized static void deleteCredentials() {
        // The file is deleted only if it loads as a cached object; a null load leaves it, and a
        // failing load is logged and leaves it too.
        try {
            if (CacheDisk.Load(mContext, "__SG_CREDENTIALS") != null) {
                mContext.deleteFile("__SG_CREDENTIALS");
            }
        } catch (Exception exception) {
            MLog.d(TAG, exception.getMessage(), exception);
        }
    }

    /**
     * 
     * Load credentials.
     * 
     */
    public synchronized static boolean loadCredentials() {

        // Returns true only when the credentials file loaded; mCredentials is replaced only in
        // that case.
        boolean result = false;
        try {
            Object value = CacheDisk.Load(mContext, "__SG_CREDENTIALS");
            if (value != null) {
                result = true;
                mCredentials = (Credentials) value;

                // get credential values;
                mUserAccounts = (HashMap<String, String>) CacheDisk.Load(mContext, "_SG_CREDENTIALS");
                if (mUserAccounts != null) {
                    String pass = mUserAccounts.get(mCredentials.getOAuthToken());
                    if (!Utils.isEmpty(pass)) {
                        mCredentials.setOAuthTokenSecret(pass);
                    }
                }
            }
        } catch (Exception exception) {
            MLog.d(TAG, exception.getMessage(), exception);
        }
        // Ensures mCredentials is non-null on return, even after a failed or missing load, which
        // UpdateUserSession relies on.
        if (mCredentials == null) {
            mCredentials = createCredentials();
        }
        return result;
    }

    /**
     * 
     * Save Credentials.
     * 
     */
    private synchronized static void SaveCredentials() {
        try {
            if (mCredentials != null) {
                // Store the credentials in devices memory
                CacheDisk.Save(mContext, "__SG_CREDENTIALS", mCredentials);
                // mUserAccounts maps user name to password: the current password is recorded, or,
                // if the credentials have none, filled back from the map.
                if (mUserAccounts == null) {
                    mUserAccounts = new HashMap<String, String>();
                }
                // Passwords by username are kept in memory only; the file that held them in plain text is removed
                String pass = mCredentials.getOAuthTokenSecret();
                // For example, saving user "a" with password "p" records a to p; a later save of
                // "a" with an empty secret restores "p" into the credentials, but only after the
                // disk write, so the file keeps the empty secret.
                if (!Utils.isEmpty(pass)) {
                    mUserAccounts.put(mCredentials.getOAuthToken(), pass);
                } else {
                    String pass1 = mUserAccounts.get(mCredentials.getOAuthToken());
                    if (pass1 != null) {
                        mCredentials.setOAuthTokenSecret(pass1);
                    }
                }
                mContext.deleteFile("_SG_CREDENTIALS");
            }
        } catch (IOException ioexception) {
            // Only IOException is caught here; any other exception from saving propagates to the
            // code that called UpdateUserSession.
            MLog.d(TAG, "Failed to cache data with error - ", ioexception);
        }

    }

    /**
     * I on get current user callback.
     */
    public interface IGetCurrentUserCallback {

        /**
         * On complete.
         *
         * @param status the status
         * @param error the error
         * @param user the user
         */
        void onComplete(SimpleAPIStatus status, com.welvinor.slauncher.android.lang.Error error, User user);
    }

    /**
     * Used by getUser; user is non-null only when status is success.
     */
    public interface IGetUserCallback {

        void onComplete(SimpleAPIStatus status, com.welvinor.slauncher.android.lang.Error error, User user);
    }

    /**
     * The listener interface for receiving a list of users.
     */
    public interface OnGetUsersComplete {

        /**
         * On success.
         *
         * @param friendList the friend list
         * @param paging the paging
         */
        public void onSuccess(ArrayList<User> friendList, PagingResult paging);

        /**
         * On error.
         *
         * @param error the error
         */
        public void onError(com.welvinor.slauncher.android.lang.Error error);
    }

    /**
     * The listener interface for receiving a single user.
     */
    public interface OnGetUserComplete {

        /**
         * On success.
         *
         * @param user the user
         */
        public void onSuccess(User user);

        /**
         * On error.
         *
         * @param error the error
         */
        public void onError(com.welvinor.slauncher.android.lang.Error error);
    }

    /**
     * Stores the given IP and checks it against the ranges kept in the app resources.
     *
     * @param myip the ip
     * @return 1 if the check ran, 0 otherwise
     */
    public static int DelectNetwork(String myip) {
        // mMyIP is set before the check runs, so it is stored even when the check fails and 0 is
        // returned.
        int ret = 0;
        mMyIP = myip;
        try {
            IpRanges ranges = new IpRanges();
            // The range list comes from the sgame_key string resource, Base64-decoded to a string
            // and handed as is to IpRanges.Init.
            String s1 = mContext.getString(R.string.sgame_key);
            String mlist = new String(Base64.decode(s1, Base64.DEFAULT));
            ranges.Init(mlist);
            // If any step above throws, mIsLocalIP keeps its previous value; the exception is
            // swallowed and only the 0 return shows the failure.
            mIsLocalIP = ranges.isInRange(myip);
            ret = 1;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Stays false until DelectNetwork completes a check; it is set only there.
     */
    public static boolean mIsLocalIP = false;

}
