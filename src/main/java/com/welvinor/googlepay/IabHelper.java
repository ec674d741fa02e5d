/*
 * Wraps the Play billing service for one app. startSetup binds the service and stores its binder
 * in mService, and every later call reaches it through service(). Until setup has connected, those
 * calls throw IllegalStateException, which becomes an ERROR_REMOTE result. Queries and consumes
 * run the blocking binder calls on a new thread and post the listener back through mMainHandler. A
 * purchase takes two steps: launchPurchaseFlow records the request code and listener, and
 * handleActivityResult, fed from the activity's onActivityResult, matches them and verifies the
 * returned data with verifySignature before building a Purchase.
 */
package com.welvinor.googlepay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.welvinor.MLog;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing through the Play store's billing service (API version 3, managed "inapp" items).
 * Purchases are accepted only when their signature checks out with the given public key.
 * Listeners are called on the main thread.
 */
public class IabHelper {
    static final String TAG = "IabHelper";
    static final int API_VERSION = 3;
    static final String ITEM_TYPE = "inapp";

    // Response codes of the billing service, and IabHelper's own (negative) ones.
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int ERROR_REMOTE = -1001;
    static final int ERROR_BAD_RESPONSE = -1002;
    static final int ERROR_VERIFICATION = -1003;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    final Context mContext;
    final String mPublicKey;
    final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the service connection writes it on the main thread while the worker
     * threads of queryInventoryAsync and consumeAsync read it.
     */
    volatile IInAppBillingService mService;
    /**
     * Holds the code of the pending purchase flow; handleActivityResult compares incoming results
     * against it.
     */
    int mRequestCode;
    /**
     * Non-null only while a purchase flow is pending; handleActivityResult clears it so the same
     * result is not taken twice.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
        mPublicKey = base64PublicKey;
    }

    /** Binds the Play store's billing service and checks that it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface can return null, and that case is reported below as billing
                // unavailable.
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
                } else {
                    try {
                        // Any non-zero code, such as 3 for billing unavailable, is passed on
                        // unchanged, so isFailure reports it.
                        int code = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE);
                        result = new IabResult(code, code == RESULT_OK ? "Setup successful" : "Billing not supported");
                    } catch (Exception e) {
                        result = new IabResult(ERROR_REMOTE, "Billing service error: " + e);
                    }
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the field makes service() throw, so calls after a disconnect fail at
                // once instead of using the old binder.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // bindService returns false when no service answers the intent; the listener is then
        // called right away on the calling thread.
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    /**
     * Queries the owned purchases on a worker thread; purchases whose signature fails are left out.
     * Inventory holds purchases only, so item details are not fetched whatever querySkuDetails says.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result = new IabResult(RESULT_OK, "Inventory refresh successful");
                try {
                    String token = null;
                    do {
                        // Each page of owned items can carry a continuation token; passing null
                        // asks for the first page.
                        Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE, token);
                        int code = owned.getInt("RESPONSE_CODE", ERROR_BAD_RESPONSE);
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The two lists pair up by index, data i with signature i. A missing list
                        // or a size mismatch ends the query as ERROR_BAD_RESPONSE, and purchases
                        // from earlier pages stay in the inventory.
                        if (code != RESULT_OK || data == null || signatures == null || data.size() != signatures.size()) {
                            result = new IabResult(code != RESULT_OK ? code : ERROR_BAD_RESPONSE, "Error refreshing inventory");
                            break;
                        }
                        for (int i = 0; i < data.size(); i++) {
                            if (verifySignature(data.get(i), signatures.get(i))) {
                                Purchase p = new Purchase(data.get(i));
                                // If a SKU appears twice, the later purchase replaces the earlier
                                // one.
                                inventory.mPurchases.put(p.getSku(), p);
                            } else {
                                MLog.e(TAG, "Purchase signature verification failed: " + data.get(i));
                            }
                        }
                        token = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (token != null);
                } catch (Exception e) {
                    // Covers service() throwing before setup, binder failures and a JSONException
                    // from Purchase, so one unparsable item fails the whole query.
                    result = new IabResult(ERROR_REMOTE, "Error refreshing inventory: " + e);
                }
                // A final copy is needed because the posted Runnable can only capture final
                // locals.
                final IabResult res = result;
                // Posting makes the listener run on the main thread, whichever worker finished the
                // work.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(res, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the store's purchase screen for the SKU; its result must be handed to
     * handleActivityResult, which then calls the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
        // The binder call runs on the caller's thread, and failures are reported to the listener
        // directly on that thread rather than through mMainHandler.
        try {
            Bundle buy = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE, developerPayload);
            int code = buy.getInt("RESPONSE_CODE", ERROR_BAD_RESPONSE);
            PendingIntent intent = buy.getParcelable("BUY_INTENT");
            if (code != RESULT_OK || intent == null) {
                listener.onIabPurchaseFinished(new IabResult(code != RESULT_OK ? code : ERROR_BAD_RESPONSE, "Unable to buy item " + sku), null);
                return;
            }
            // These are stored before the screen starts so handleActivityResult can match the
            // reply; use a request code that the activity uses for nothing else.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Clears a listener that was stored just before startIntentSenderForResult threw, so a
            // later result is not matched to this failed flow.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(ERROR_REMOTE, "Failed to start the purchase: " + e), null);
        }
    }

    /**
     * Finishes the purchase flow with the store screen's result. Returns false when the result is
     * not the flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving when no flow is pending, are left for the
        // caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so the listener is called at most once per flow.
        mPurchaseListener = null;
        // A missing RESPONSE_CODE extra counts as OK, and the activity result code then decides.
        // For example, with the extra absent and resultCode RESULT_CANCELED, the code becomes
        // RESULT_USER_CANCELED (1).
        int code = data == null ? ERROR_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", RESULT_OK);
        if (code == RESULT_OK && resultCode != Activity.RESULT_OK)
            code = RESULT_USER_CANCELED;
        if (code != RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(code, code == RESULT_USER_CANCELED ? "Purchase canceled" : "Purchase failed"), null);
            return true;
        }
        String json = data.getStringExtra("INAPP_PURCHASE_DATA");
        // A null signature also fails, because verifySignature returns false on any exception.
        if (json == null || !verifySignature(json, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_VERIFICATION, "Purchase signature verification failed"), null);
            return true;
        }
        try {
            listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Purchase successful"), new Purchase(json));
        } catch (JSONException e) {
            // The data was signed but does not parse as JSON, so no Purchase can be built.
            listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "Bad purchase data"), null);
        }
        return true;
    }

    /** Consumes the purchase on a worker thread, so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Uses the token read from the purchase JSON; if that field was missing, the
                    // empty string is sent as is.
                    int code = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
                    result = new IabResult(code, (code == RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(ERROR_REMOTE, "Error consuming " + purchase.getSku() + ": " + e);
                }
                final IabResult res = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, res);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the volatile field once, so the null check and the returned value agree even if a
     * disconnect clears the field in between.
     */
    IInAppBillingService service() {
        IInAppBillingService service = mService;
        if (service == null)
            throw new IllegalStateException("Billing is not set up");
        return service;
    }

    /** Checks the store's SHA1withRSA signature of the purchase data with the X.509 public key. */
    boolean verifySignature(String data, String signature) {
        try {
            // The key is decoded and parsed on every call. A malformed key, bad Base64 or a null
            // argument throws, and that is reported as a failed check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // Verifies the exact UTF-8 bytes of the JSON text, which is why Purchase keeps the
            // original string.
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            MLog.e(TAG, "Signature check failed: " + e);
            return false;
        }
    }
}
