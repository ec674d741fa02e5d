/*
 * Process-wide facade for the launcher SDK that keeps all its state in static fields. The
 * two-argument initialize reads social and payment URLs from manifest meta-data. Only when
 * Platform is not ready does it run the full initialize. That stores the context, starts Platform
 * and the social session, then builds ConfigData, fills partner id and refcode through LoadConfig
 * and opens the Connection. Lifecycle calls forward to Platform, and the getters return the
 * context, config and connection set during initialization, so initialize must come first.
 */
package com.welvinor.slauncher.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.welvinor.MLog;
import com.welvinor.slauncher.android.facebook.FacebookSession;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.social.CommonAPIBase;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.android.social.InvalidConfigurationException;
import com.welvinor.slauncher.android.social.InvalidParameterException;
import com.welvinor.slauncher.data.Game;
import com.welvinor.slauncher.data.StoreManager;
import com.welvinor.slauncher.data.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Sgame extends CommonAPIBase {
    /** values for the result status */
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_OK = 1;
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_EXIT = 2;

    /** values for the request id/code */
    public static final int REFRESH_REQUEST = 0;
    public static final int LOGIN_REQUEST = 1000;
    public static final int SHOW_COMMUNITY_REQUEST = 1001;
    public static final int SHOW_USER_PROFILE = 1002;
    public static final int SHOW_FRIENDS_PICKER = 1003;
    public static final int FACEBOOK_LOGIN = 1004;
    public static final int FACEBOOK_REQUEST = 1005;
    public static final int FACEBOOK_FRIENDS_PICKER = 1006;
    public static final int FACEBOOK_SHARE = 1007;
    public static final int FACEBOOK_INVITE = 1008;

    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 2000;

    /** Callbacks for platform login and splash events. */
    public interface PlatformListener {
        void onLoginCancel();

        void onLoginComplete(String userInfo);

        void onLoginError(com.welvinor.slauncher.android.lang.Error error);

        void onLoginRequired();

        void onSplashComplete();
    }

    public interface OnLogoutComplete {
        void onCancel();

        void onSuccess();
    }

    public enum MarketCode {
        SGAME, GOOGLE_ANDROID_MARKET;

        /**
         * Trims and lowercases before comparing. For example, " AMKT " gives
         * GOOGLE_ANDROID_MARKET, null or blank gives SGAME, and any other text logs a warning and
         * also gives SGAME.
         */
        public static MarketCode fromString(String argMarketCode) {
            MarketCode marketCode = SGAME;
            if (argMarketCode == null || argMarketCode.trim().length() == 0)
                marketCode = SGAME;
            else {
                String lowCaseMarketCode = argMarketCode.trim().toLowerCase();
                if (lowCaseMarketCode.equals("amkt")) {
                    marketCode = GOOGLE_ANDROID_MARKET;
                } 
                else if (lowCaseMarketCode.equals("sgame")){
                    marketCode = SGAME;
                }
                else
                    MLog.w("Sgame", "unknown market code:" + argMarketCode);
            }
            return marketCode;
        }

        /**
         * Yields the same codes fromString accepts, so a code survives a round trip through both.
         */
        @Override
        public String toString() {
            String marketCode = "sgame";
            switch (this) {
                case SGAME:
                    marketCode = "sgame";
                    break;
                case GOOGLE_ANDROID_MARKET:
                    marketCode = "amkt";
                    break;
                default:
                    break;
            }
            return marketCode;
        }
    }

    private static final String TAG = "Sgame";

    public static Game mCurGame; 
    static Sgame mInstance = null;
    /**
     * Obtained once at class load. Every lifecycle and readiness call goes through it.
     */
    static Platform mPlatform = Platform.getInstance();
    /**
     * mConnection, mContext and mConfigData stay null until initialize assigns them.
     */
    private static Connection mConnection = null;
    private static Context mContext;
    private static Activity mRootActivity = null;
    public  static Activity currentActivity = null;
    private static ConfigData mConfigData;

    /**
     * Turns true on the first full initialize and decides whether the init params get saved.
     * mShowed is the flag driven by IsShowed and onHideSgame.
     */
    private static AtomicBoolean mInitial = new AtomicBoolean(false);
    private static final AtomicBoolean mShowed = new AtomicBoolean(false);

    static {
        // The instance exists from class load, so getInstance's null branch runs only if mInstance
        // is cleared.
        mInstance = new Sgame();
    }

    public static MarketCode getMarketCode() {
        return mPlatform.getMarketCode();
    }
    public static String getSdkVersion() {
        return mPlatform.getSdkVersion();
    }
    
    public static Sgame getInstance() {
        if (mInstance == null) {
            mInstance = new Sgame();
        }

        return mInstance;
    }
  //-------------------------------------------------------------------------------------------------
  public static boolean savePartnerId(Context context, String partnerId_, String refcode_){
      boolean ret  = false;
      if(context!=null){
          SharedPreferences preferences = context.getSharedPreferences("partner", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = preferences.edit();
          editor.putString("refcode", refcode_);
          editor.putString("partnerId", partnerId_);
          editor.commit();
          ret = true;
      }
      return ret;
  }
  
  /**
   * Reads through the static mContext and returns false until initialize has set it. As in
   * SGameLauncherClient, a valid partnerId followed by a bad refcode leaves config.mPartnerId
   * already assigned.
   */
  private static boolean readPartnerId(ConfigData config){
      boolean bret = false;
      if(mContext!=null){
          SharedPreferences pref = mContext.getSharedPreferences("partner",Context.MODE_PRIVATE);
          String refcode = pref.getString("refcode", null);
          String partnerId = pref.getString("partnerId", null);
          MLog.d("Sgame",String .format("readPartnerId:partnerId=%s,refcode=%s", partnerId, refcode));
          if(refcode!=null&&partnerId!=null){
             try {
                 config.mPartnerId = Integer.parseInt(partnerId);
                 config.mRefcode = Integer.parseInt(refcode);
                 bret = true;
             } catch (NumberFormatException ex) {
                 // a non-numeric saved value: gs.ini is read instead
             }
          }
      }           
      return bret;
  }
  
  /**
   * Loads partner id and refcode from the saved preferences, or else from the gs.ini asset.
   * */
  public static boolean LoadConfig(ConfigData config) {

      try {
          if(readPartnerId(config)) 
              return true;
          
          InputStream is = mContext.getAssets().open("gs.ini");
          BufferedReader bs = new BufferedReader(new InputStreamReader(is));

          String line = bs.readLine();
          while (line != null) {
              int eqIndx = line.indexOf('=');
              if (eqIndx > 0) {
                  try {
                      String param = line.substring(0, eqIndx);
                      String value = line.substring(eqIndx + 1);
                      if (param.equalsIgnoreCase("partnerid")) {
                          config.mPartnerId = Integer.parseInt(value);
                      } else if (param.equalsIgnoreCase("refcode")) {
                          config.mRefcode = Integer.parseInt(value);
                      } 

                  } catch (NumberFormatException ex) {

                  }
              }
              line = bs.readLine();
          }
          bs.close();
          // True even when gs.ini held neither key. False only when the asset cannot be opened or
          // read.
          return true;
      } catch (IOException ex) {
          ex.printStackTrace();
          return false;
      }
      
    }
  
  /**
   * Server mode, app version "1" and the consumer key and secret are fixed here. Only the URLs
   * come from the manifest, each with a default. Every exception is caught and logged, and the
   * result is Platform's readiness afterwards.
   */
  public static boolean initialize(Context context,int appId)
  {
    Sgame slauncher = Sgame.getInstance();
        try {
          if (!Sgame.getInstance().isInitialized()) {
            HashMap<String, String> exParams = new HashMap<String, String>();
            // metaData is null when the manifest declares no meta-data. The getString calls then
            // throw, and the catch below handles it.
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            slauncher.initialize(
                    context,
                    ServerMode.PRODUCTION,
                    appId,
                    "1",
                    null,
                    "", // consumer key, consumer secret
                    exParams,
                            meta.getString("com.welvinor.slauncher.social_url", "https://203.0.113.10"), // social url
                    meta.getString("com.welvinor.slauncher.payment_url", "https://payment.example/PayClient.ashx"));
        }
      }
      catch (Exception ex){
          Log.e("Service",String.valueOf(ex.getMessage()));
      }
      return Sgame.getInstance().isInitialized();
  }
    public final void initialize(Context context, ServerMode serverMode, int appId,
            String appVersion, String socialConsumerKey, String socialConsumerSecret,
            HashMap<String, String> exParams, String socialUrl, String paymentUrl)
            throws InvalidParameterException {
        // mContext must be set first, because the protected initialize passes it to ErrorMap,
        // LoadConfig and Connection.
        mContext = context;
        mPlatform.initialize(context, appId, serverMode, socialConsumerKey, socialConsumerSecret);
        FacebookSession.getInstance().Init(context);
        initialize(serverMode, appId, appVersion, socialConsumerKey, socialConsumerSecret,
                   exParams, socialUrl, paymentUrl);
        // Only the first call in the process, or the first after mInitial is reset, writes
        // initParams. Later calls still rebuild the config and connection but leave the saved
        // params as they were. serverMode is stored as its ordinal.
        if (mInitial.compareAndSet(false, true)) {
            // save the initialized params
            SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(
                    "initParams", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("serverMode", serverMode.ordinal());
            editor.putString("appId", Integer.toString(appId));
            editor.putString("appVersion", appVersion);
            editor.putString("socialConsumerKey", socialConsumerKey);
            editor.putString("socialConsumerSecret", socialConsumerSecret);
            editor.commit();
            // Entries are copied into a separate "exParams" file only when the map is non-empty.
            // Stored keys absent from the map are left in place.
            if (null != exParams && exParams.size() > 0) {
                prefs = mContext.getApplicationContext().getSharedPreferences("exParams", Context.MODE_PRIVATE);
                editor = prefs.edit();
                Iterator<Map.Entry<String, String>> iterator = exParams.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> map = iterator.next();
                    editor.putString(map.getKey(), map.getValue());
                }
                editor.commit();
            }
        }
        MLog.d(TAG, "Initializing Sgame NDK version: " + getSDKVersion());
    }

    /**
     * Builds a fresh ConfigData on every call. The result of LoadConfig is not checked, so partner
     * id and refcode keep ConfigData's own values when both sources fail. If Connection throws,
     * mConnection keeps its previous value, which is null on the first run.
     */
    protected void initialize(ServerMode serverMode, int appId, String appVersion,
            String socialConsumerKey, String socialConsumerSecret, HashMap<String, String> exParams,
            String socialUrl, String paymentUrl) {
        mConfigData = new ConfigData();
        mConfigData.serverMode = serverMode;
        mConfigData.setAppId(appId);
        mConfigData.setSocialUrl(socialUrl);
        mConfigData.setPaymentUrl(paymentUrl);
        mConfigData.setAppVersion(appVersion);
        mConfigData.setConsumerKey(socialConsumerKey);
        mConfigData.setConsumerSecret(socialConsumerSecret);
        mConfigData.setExParams(exParams);
        
        ErrorMap.Init(mContext);
 
        try {
            LoadConfig(mConfigData);
            mConnection = new Connection(mContext, mPlatform.getDeviceId(), mConfigData);
        } catch (InvalidConfigurationException e) {
            MLog.e(TAG, "exception", e);
        }
    }

    public final String getSDKVersion() {
        return mPlatform.getSdkVersion();
    }

    /**
     * These getters read mConfigData and so need initialize to have run.
     */
    public final String getAppVersion() {
        return mConfigData.getAppVersion();
    }

    public final int getAppId() {
        return mConfigData.getAppId();
    }

    public final String getSocialUrl() {
        return mConfigData.getSocialUrl();
    }

    /**
     * Clears the cached data and the current user data.
     */
    public static void logout() {
        Connection.logout();
        StoreManager.ClearAll();
        User.clearCache();
    }

    public static void hideSplashScreen() {
        
    }

    public static void onPause() {
        mPlatform.pause();
    }

    public static void onResume() {
        mPlatform.resume();
    }

    public static void onStart(Activity activity) {
        currentActivity = activity;
    }

    public static void onStop() {
        mPlatform.stop();
    }

    public static void onDestroy() {
        mPlatform.destroy();
    }

    public static void onRestart() {
        mPlatform.restart();
    }

    /**
     * Returns true only while the flag is false, and sets it to showed. For example,
     * IsShowed(true) returns true the first time and false afterwards until onHideSgame clears the
     * flag. IsShowed(false) returns true and leaves the flag false.
     */
    public static boolean IsShowed(boolean showed) {
        return mShowed.compareAndSet(false, showed);
    }

    public static void onHideSgame() {
        mShowed.set(false);
    }

    public static boolean onBackPressed() {
        return mPlatform.onBackPressed();
    }

    /**
     * Reports Platform's readiness, not mInitial.
     */
    public static boolean isInitialized() {
        return mPlatform.isReady();
    }

    /**
     * Sets both the root and the current activity. onStart and setCurrentActivity change only the
     * current one.
     */
    public static Activity setMainActivity(Activity activity) {
        mRootActivity = activity;
        currentActivity = activity;
        return activity;
    }

    public static Activity getMainActivity() {
        return mRootActivity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }
    
    public static void setCurrentActivity(Activity activity){
        currentActivity = activity;
    }

    public static void registerResources(int loadingLayout, int closeButton, int coinBlue, int coinWhite) {
        mPlatform.registerResources(loadingLayout, closeButton, coinBlue, coinWhite);
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Returns an empty string when no context has been stored yet.
     */
    public static String getResourceString(int id) {
        if (mContext == null) {
            MLog.e(TAG, "getString - context is null. Please call Sgame.initialize first");
            return "";
        }
        return mContext.getString(id);
    }

    /**
     * False when there is no context, no ConnectivityManager or no active network. Otherwise it
     * reports whether the active network is connected.
     */
    public static boolean isNetworkConnected() {
        boolean networkOk = false;
        if (mContext == null) {
            MLog.e(TAG, "hasNetwork - context is null. Please call Sgame.initialize first");
        } else if (mContext != null) {
            ConnectivityManager connectMan =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectMan != null) {
                NetworkInfo netinfo = connectMan.getActiveNetworkInfo();
                if (netinfo != null)
                    networkOk = netinfo.isConnected();
            }
        }
        return networkOk;
    }

    public static Connection getConnection() {
        return mConnection;
    }

    public static ConfigData getConfig() {
        return mConfigData;
    }

    /**
     * Hands out the flag object itself. A caller that resets it lets the next initialize save the
     * params again.
     */
    public static AtomicBoolean isInitial() {
        return mInitial;
    }

	
}
