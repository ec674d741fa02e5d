// Stand-in for the Play store's billing service: billing supported, nothing owned, purchases end unpaid unless a test calls setPaid(true).
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-process billing service. A host registers it under COMPONENT for bindService (under
 * Robolectric: ShadowApplication.setComponentNameAndServiceForBindService), and hands the result of
 * purchaseScreenResult() to the activity as the store's purchase screen would.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
    public static final ComponentName COMPONENT = new ComponentName("com.android.vending",
            "com.android.vending.billing.InAppBillingService");

    private final Context mContext;
    /** Owned purchases: purchase token -> purchase data. */
    private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
    private boolean mPaid;
    private String mFlowData;
    private int mOrders;

    public InAppBillingService(Context context) {
        mContext = context;
    }

    /** For tests only: whether the purchase screen ends paid. */
    public synchronized void setPaid(boolean paid) {
        mPaid = paid;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always 0, whatever the version, package or type, while the store's answer depends on the
        // API version asked for.
        return 0;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type and continuationToken are ignored: every owned purchase comes in one bundle
        // with no continuation token, while the store pages long lists and keeps each type apart.
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned.values()));
        // The stand-in cannot sign as the store: its signatures are empty.
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(mOwned.size(), "")));
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        mOrders++;
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("orderId", "standin." + mOrders);
        data.put("packageName", packageName);
        data.put("productId", sku);
        data.put("purchaseTime", System.currentTimeMillis());
        data.put("purchaseState", 0);
        data.put("developerPayload", developerPayload);
        data.put("purchaseToken", "token." + mOrders);
        mFlowData = new org.json.JSONObject(data).toString();
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(COMPONENT.getPackageName());
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    /**
     * How the purchase screen of the open flow ends: cancelled (unpaid), or, after setPaid(true),
     * paid with the purchase data, which then is owned.
     */
    public synchronized Instrumentation.ActivityResult purchaseScreenResult() {
        Intent result = new Intent();
        String data = mFlowData;
        mFlowData = null;
        if (!mPaid || data == null) {
            result.putExtra("RESPONSE_CODE", 1);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, result);
        }
        mOwned.put("token." + mOrders, data);
        result.putExtra("RESPONSE_CODE", 0);
        result.putExtra("INAPP_PURCHASE_DATA", data);
        result.putExtra("INAPP_DATA_SIGNATURE", "");
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, result);
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? 0 : 8;
    }
}
