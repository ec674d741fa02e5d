/*
 * A bag of settings for initialization: ids, consumer key and secret, server mode, app version,
 * social and payment urls, and extra parameters. Public fields and setters write the same values.
 */
package com.welvinor.slauncher.android;

import java.util.Map;

/**
 * Settings given to Sgame.initialize.
 */
public class ConfigData {
    public int mAppId;
    public int mPartnerId;
    public int mRefcode;
    public String mConsumerKey;
    public String mConsumerSecret;
    /**
     * Stays UNKNOWN until a caller sets the mode.
     */
    public ServerMode serverMode = ServerMode.UNKNOWN;
    private String mAppVersion;
    private String mSocialUrl;
    private String mPaymentUrl;
    private Map<String, String> mExParams;

    public int getAppId() {
        return mAppId;
    }

    public void setAppId(int appId) {
        mAppId = appId;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    public void setConsumerKey(String consumerKey) {
        mConsumerKey = consumerKey;
    }

    public void setConsumerSecret(String consumerSecret) {
        mConsumerSecret = consumerSecret;
    }

    public Map<String, String> getExParams() {
        return mExParams;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show through getExParams.
     */
    public void setExParams(Map<String, String> exParams) {
        mExParams = exParams;
    }

    public String getSocialUrl() {
        return mSocialUrl;
    }

    public void setSocialUrl(String socialUrl) {
        mSocialUrl = socialUrl;
    }

    public String getPaymentUrl() {
        return mPaymentUrl;
    }

    public void setPaymentUrl(String paymentUrl) {
        mPaymentUrl = paymentUrl;
    }
}
