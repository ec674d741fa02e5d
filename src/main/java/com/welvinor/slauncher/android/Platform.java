/*
 * An eager singleton holding the application context and a ready flag for the launcher code. Its
 * other methods report fixed device, market and SDK values.
 */
package com.welvinor.slauncher.android;

import android.content.Context;
import android.os.Build;

/**
 * The platform's process-wide state: ready once initialize has run.
 */
public class Platform {
    private static final String SDK_VERSION = "1.0";
    private static final Platform sInstance = new Platform();

    private Context mContext;
    private boolean mReady;
    private int mLoadingLayout, mCloseButton, mCoinBlue, mCoinWhite;

    public static Platform getInstance() {
        return sInstance;
    }

    public void initialize(Context context, int appId, ServerMode serverMode, String consumerKey, String consumerSecret) {
        // Keeping the application context instead of the one passed in avoids holding an Activity
        // for the life of the process.
        mContext = context.getApplicationContext();
        // Set on every call; calling initialize again replaces the context and the platform stays
        // ready.
        mReady = true;
    }

    public boolean isReady() {
        return mReady;
    }

    /** The device id (also the user name of the play-now account); "" before initialize. */
    public String getDeviceId() {
        // Until initialize has stored a context, no device id can be read, so the empty string is
        // returned.
        return mContext == null ? "" : SGameLauncherClient.getDeviceId(mContext);
    }

    public String getDeviceName() {
        // Joins the manufacturer and the model with one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public Sgame.MarketCode getMarketCode() {
        // Always SGAME, whatever the configuration.
        return Sgame.MarketCode.SGAME;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public void registerResources(int loadingLayout, int closeButton, int coinBlue, int coinWhite) {
        mLoadingLayout = loadingLayout;
        mCloseButton = closeButton;
        mCoinBlue = coinBlue;
        mCoinWhite = coinWhite;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void stop() {
    }

    public void restart() {
    }

    public void destroy() {
    }

    /** The platform shows no screen of its own, so back is never taken. */
    public boolean onBackPressed() {
        return false;
    }
}
