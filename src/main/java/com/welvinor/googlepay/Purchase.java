/*
 * Parses one purchase JSON string into read-only fields that IabHelper and its listeners read.
 */
package com.welvinor.googlepay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON data (kept as given, since the signature
 * covers exactly that text) and the fields read from it.
 */
public class Purchase {
    final String mOriginalJson;
    final String mSku;
    final String mOrderId;
    final String mDeveloperPayload;
    /**
     * Has no getter; IabHelper reads it through package access when consuming the purchase.
     */
    final String mToken;
    final int mPurchaseState;
    final long mPurchaseTime;

    /**
     * Invalid JSON throws JSONException. Missing fields read as the empty string or 0, through
     * optString, optInt and optLong.
     */
    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mOriginalJson = json;
        mSku = o.optString("productId");
        mOrderId = o.optString("orderId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mPurchaseState = o.optInt("purchaseState");
        mPurchaseTime = o.optLong("purchaseTime");
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }
}
