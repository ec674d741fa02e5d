/*
 * Shows a spinner of five fixed in-app products and runs a purchase, server verification and
 * consumption cycle through IabHelper. onCreate fills the adapter and starts billing setup; once
 * setup succeeds, the inventory query queues any products already owned, and each finished
 * purchase queues the new one. onConsumeProdutcs hands queued purchases one at a time to
 * verifyDeveloperPayload, which posts the Base64 purchase JSON to the server.
 * ConsumeRequestHandler turns the reply into Handler messages, and a MSG_GOOGLE_CUNSUMER message
 * makes the handler call consumeAsync. The polling loop and these callbacks share an AtomicBoolean
 * gate that keeps one verification in flight.
 */
package com.welvinor.slauncher.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.welvinor.MLog;
import com.welvinor.googlepay.IabHelper;
import com.welvinor.googlepay.IabResult;
import com.welvinor.googlepay.Inventory;
import com.welvinor.googlepay.ProductItem;
import com.welvinor.googlepay.Purchase;
import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Game;
import com.welvinor.slauncher.data.User;
import com.welvinor.util.StringEncrypt;
import com.welvinor.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("HandlerLeak")
public class GooglePayView extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    static final String TAG = "GooglePayView";
    /**
     * Message what-code that makes the handler consume the Purchase carried in msg.obj; the other
     * codes this class sends are -1 for errors and -3 for success text.
     */
    static final int MSG_GOOGLE_CUNSUMER = 10000;

    ProductAdapter mAdapter;
    ArrayList<ProductItem> mProducts;
    Spinner mProductSpinner;
    Button mBtnBuy;

    Handler mHandler;
    /**
     * Purchases waiting for server verification. The inventory and purchase listeners fill it, and
     * onConsumeProdutcs drains it.
     */
    Queue<Purchase> mQueuePurchase;

    IabHelper mHelper;

    /**
     * True while a verification request is outstanding. onConsumeProdutcs only dequeues while it
     * is false, and the server reply and consume callbacks clear it.
     */
    private AtomicBoolean mConsumeHasBeenCalled = new AtomicBoolean();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SgameHandler.handleMessage(getActivity(), msg);
                // Every message goes to SgameHandler first; the consume code additionally starts
                // consumption of the purchase in msg.obj.
                if(msg.what == MSG_GOOGLE_CUNSUMER)
                {
                    mHelper.consumeAsync((Purchase) msg.obj, mConsumeFinishedListener);
                }
            }
        };

        mQueuePurchase = new ConcurrentLinkedQueue<Purchase>();

        // compute your public key and store it in base64EncodedPublicKey
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";


        mAdapter = new ProductAdapter(getActivity(), Connection.getInstance(), mHandler);

        // The order added here is the spinner order. onClick maps the selected position back to
        // these items, and the inventory query only looks up these product IDs.
        ProductItem p = new ProductItem();
        p.productId = "sgame_1gold";
        p.productName = "1 USD";
        p.productDesc = "1 USD = 200 Xu";
        p.productImg = R.drawable.sgame_product_1gold;
        mAdapter.add(p);

        p = new ProductItem();
        p.productId = "sgame_5gold";
        p.productName = "5 USD";
        p.productDesc = "5 USD = 1000 Xu";
        p.productImg = R.drawable.sgame_product_5gold;
        mAdapter.add(p);

        p = new ProductItem();
        p.productId = "sgame_10gold";
        p.productName = "10 USD";
        p.productDesc = "10 USD = 2000 Xu";
        p.productImg = R.drawable.sgame_product_10gold;
        mAdapter.add(p);

        p = new ProductItem();
        p.productId = "sgame_50gold";
        p.productName = "50 USD";
        p.productDesc = "50 USD = 10000 Xu";
        p.productImg = R.drawable.sgame_product_50gold;
        mAdapter.add(p);

        p = new ProductItem();
        p.productId = "sgame_100gold";
        p.productName = "100 USD";
        p.productDesc = "100 USD = 20000 Xu";
        p.productImg = R.drawable.sgame_product_100gold;
        mAdapter.add(p);

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        MLog.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                MLog.d(TAG, "Setup finished.");

                // On setup failure the inventory is never queried, so purchases that are owned but
                // unconsumed are not queued in this session.
                if (!result.isSuccess()) {
                    complain("Khởi tạo in-app billing lỗi: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                MLog.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(false, mGotInventoryListener);
            }
        });

    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            MLog.d(TAG, "Query inventory finished.");

            // Stops if the helper was cleared before the query finished.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Không thể truy vấn thông tin In-app billing: " + result);
                return;
            }

            MLog.d(TAG, "Query inventory was successful.");
            // Queue every owned product for verification and consumption.
            int n = mAdapter.getCount();
            // Only IDs in the adapter are looked up, so a purchase of any other SKU is never
            // queued.
            for(int i =0; i < n; i++) {
                ProductItem item = mAdapter.getItem(i);
                Purchase p = inventory.getPurchase(item.productId);
                if(p != null)
                    mQueuePurchase.add(p);
            }
            // Runs even when nothing was queued; the loop then ends at once.
            onConsumeProdutcs();
        }
    };

    /**
     * Drains mQueuePurchase by polling. Each pass sleeps one second and dispatches the next
     * purchase only when no verification is outstanding. wait counts passes since the last
     * dispatch. With three queued purchases whose replies each arrive within a second, the loop
     * ends after about three seconds. If a reply never arrives, it stops after 31 sleeps and
     * leaves the rest queued.
     */
    void onConsumeProdutcs() {
        // Cleared on entry, so a gate left set by an earlier run cannot block the new queue.
        mConsumeHasBeenCalled.set(false);
        int miliSecond = 1000;
        int wait = 0;
        // Verify queued purchases one at a time, giving up after about 30 seconds without progress.
        while(mQueuePurchase.size() > 0) {
            if (!mConsumeHasBeenCalled.get()) {
                mConsumeHasBeenCalled.set(true);
                Purchase purchase = mQueuePurchase.remove();
                verifyDeveloperPayload(purchase, new ConsumeRequestHandler(purchase));
                wait = 0;
            }
            try {
                Thread.sleep(miliSecond);
                wait++;
                if(wait > 30) {
                    break;
                }
            } catch (InterruptedException e) {
            }
         }
    }

    /**
     * Handles the server's reply for one purchase. Every reply clears the gate. The purchase is
     * sent back through mHandler for consumption on success, and also on a failed code when the
     * reply credits an amount or the code is 220.
     */
    public class ConsumeRequestHandler implements Connection.IRequestHandler {
        Purchase mPurchase;

        public ConsumeRequestHandler(Purchase p) {
            mPurchase = p;
        }

        @Override
        public void onError(com.welvinor.slauncher.android.lang.Error err, String text) {
            // Reported as code -1 with the error code in arg1. The purchase is not re-queued, so
            // it stays owned until a later inventory query.
            mHandler.sendMessage(mHandler.obtainMessage(-1, err.getCode(), 0, err.getDescription()));
            MLog.d(TAG, String.format("verifyPayload error: %s", err.getDescription()));
            mConsumeHasBeenCalled.set(false);
        }

        @Override
        public void onComplete(RequestResult r) {
            try {
                String msg = "";
                // Cleared before the reply is examined, so the polling loop can dispatch the next
                // purchase while this one is still being consumed.
                mConsumeHasBeenCalled.set(false);
                // optInt gives 0 when the reply has no amount, which skips the credit text below.
                int amount = r.values.optInt("amount");
                if(r.code != ErrorMap.SUCCESS.getCode()) {
                    mHandler.sendMessage(mHandler.obtainMessage(-1, r.code, 0, "Xác thực mua sản phẩm lỗi:" + r.message));
                    // A failed verification still leads to consumption when the reply reports a
                    // credited amount or code 220. Any other failure leaves the purchase
                    // unconsumed.
                    if (amount > 0 || r.code == 220) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_GOOGLE_CUNSUMER, r.code, 0, mPurchase));
                    }
                }
                else {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_GOOGLE_CUNSUMER, r.code, 0, mPurchase));
                    msg = String.format("Xác thực mua thành công %s.", mPurchase.getSku());
                }

                // amount is divided by 100 for display, so 20000 is shown as 200. The credit text
                // is appended after the success text, or stands alone when verification failed.
                if(amount > 0) {
                    String ngame = "";
                    if (Game.curGame != null)
                        ngame = Game.curGame.name;
                    msg += String.format(" Bạn đã nạp thành công %d xu và0 game %s", amount / 100, ngame);
                }
                // Message -3 carries the combined text; nothing is sent when neither branch
                // produced any.
                if (msg.length() > 0)
                    mHandler.sendMessage(mHandler.obtainMessage(-3, r.code, 0, msg));
                MLog.d(TAG, String.format("Verify purchase %s. Error code=%d, msg=%s.", mPurchase.getSku(), r.code, r.message));

            } catch (Exception ex) {
                // Any exception while reading the reply is reported as an EXCEPTION error; the
                // gate has already been cleared by then.
                mHandler.sendMessage(mHandler.obtainMessage(-1, ErrorMap.EXCEPTION.getCode(), 0, ex.getMessage()));
            }
        }
    };


    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            MLog.d(TAG, "Purchase finished");
            MLog.d(TAG, result + ", purchase: " + purchase);
            // The wait screen and buy button are restored before the result checks, so they come
            // back on failure too.
            setWaitScreen(false);
            mBtnBuy.setEnabled(true);
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Giao dịch lỗi: " + result);
                return;
            }

            // A successful purchase joins the same verification queue used for owned items found
            // by the inventory query.
            mQueuePurchase.add(purchase);
            onConsumeProdutcs();
            MLog.d(TAG, "Purchase successful.");
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            MLog.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // A null result or a cleared helper still resets the wait screen and the gate, so the
            // next purchase is not blocked.
            if (mHelper  == null || result == null) {
                setWaitScreen(false);
                mConsumeHasBeenCalled.set(false);
                return;
            }

            if (result.isSuccess()) {
                alert("Xác thực mua thành công: " + purchase.getSku());
            }
            else {
                complain("Lỗi mua hàng hóa: " + result);
            }
            MLog.d(TAG, "End consumption flow.");
            setWaitScreen(false);
            mConsumeHasBeenCalled.set(false);
        }
    };

    /**
     * Builds the developer payload as uid-date-hash, where date is the current time formatted as
     * yyMMddHHmm and hash is the MD5 of uid, product ID and date joined. For example, uid 42 and
     * sgame_1gold hash "42sgame_1gold" followed by the date string. The buy button stays disabled
     * until the purchase listener runs.
     */
    void onBuyProduct(ProductItem product)
    {
        Date date = new Date();
        User curUser = Connection.getCurrentUser();
        String date_str = Utils.dateFormat(date, "yyMMddHHmm");
        String hash_src = String.format("%d%s%s", curUser.uid, product.productId, date_str);
        String hash = StringEncrypt.md5Encode(hash_src);
        String deloperId =  Integer.toString(curUser.uid) + "-" + date_str + "-" + hash;
        setWaitScreen(true);
        mBtnBuy.setEnabled(false);
        // 1100 is the request code handed to the helper; onActivityResult passes every result to
        // the helper first.
        mHelper.launchPurchaseFlow(getActivity(), product.productId, 1100,
                mPurchaseFinishedListener, deloperId);
    }

    /**
     * getView() is null before onCreateView and after the view is destroyed, so this needs the
     * fragment's view to exist.
     */
    void setWaitScreen(boolean set) {
        View view = getView();
        view.findViewById(R.id.google_pay_wait).setVisibility(set ? View.VISIBLE : View.GONE);
    }

    void complain(String message) {
        MLog.e(TAG, "Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        MLog.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.sgame_google_pay, container, false);
        mProductSpinner = (Spinner) layout.findViewById(R.id.list_iab_products);
        mProductSpinner.setAdapter(mAdapter);

        mBtnBuy = (Button)layout.findViewById(R.id.btnBuy);
        mBtnBuy.setOnClickListener(this);
        return layout;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View view) {
        // The selected spinner position indexes the adapter directly, so both rely on the order
        // set in onCreate.
        int pos = mProductSpinner.getSelectedItemPosition();
        ProductItem p = mAdapter.getItem(pos);
        onBuyProduct(p);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Without a helper the result is dropped and not passed to the superclass.
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            MLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Sends the purchase's original JSON, Base64-encoded with default flags, as the "purchase"
     * field of a Purchase payment request; the given handler receives the server's verdict. A null
     * purchase still sends the request, with an empty bundle.
     */
    void verifyDeveloperPayload(Purchase p, Connection.IRequestHandler iRequestHandler) {
        Bundle bundle = new Bundle();
        if(p != null) {
            String payload = p.getDeveloperPayload();
            MLog.d(TAG, String.format("verifyPayload: id=%s, orderId=%s, state=%d, time=%s, payload=%s",
                    p.getSku(), p.getOrderId(), p.getPurchaseState(),
                    Utils.dateFormat(p.getPurchaseTime() / 10000, "yyyy-MM-dd HH:mm:ss"),
                    payload));
            String str = p.getOriginalJson();
            MLog.d(TAG, str);
            byte[] b = str.getBytes();
            str = Base64.encodeToString(b, Base64.DEFAULT);
            bundle.putString("purchase", str);
        }
        Connection.SendPaymentRequest(null, "Purchase", bundle, iRequestHandler, false);
    }
}
