/*
 * Robolectric tests of GooglePayView's in-app purchase flow. setUp starts the shared server,
 * initialises Sgame with app id 40 and registers a new account so that requests run signed in. It
 * then binds the test's InAppBillingService to the billing component and adds GooglePayView to a
 * FragmentActivity. buy drives the Buy button through the purchase screen and returns its result
 * through onActivityResult with request code 1100. owned shows what the billing service still
 * holds, and own and verify reach the server check directly.
 */
package com.welvinor.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.welvinor.TestEnv;
import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.lang.Error;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.android.ui.GooglePayView;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    InAppBillingService billing;
    FragmentActivity activity;
    GooglePayView view;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        TestEnv.useServers();
        Sgame.initialize(app, 40);
        boolean[] done = {false};
        // The System.nanoTime suffix gives every run a new account name; an error reply fails the
        // test from inside the callback.
        Connection.RegisterSgameAccount("pay" + System.nanoTime(), "secret12", "pay@example.com", "0912345678", false,
                new Connection.IRequestHandler() {
                    public void onComplete(RequestResult value) { done[0] = true; }
                    public void onError(Error error, String message) { throw new AssertionError(message); }
                });
        TestEnv.waitFor(() -> done[0]);

        billing = new InAppBillingService(app);
        // From here on, binding to InAppBillingService.COMPONENT yields this object, so the view's
        // billing calls reach it.
        shadowOf(app).setComponentNameAndServiceForBindService(InAppBillingService.COMPONENT, billing);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        view = new GooglePayView();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, view).commit();
        // The fragment's view exists right away, so the tests can look up its widgets.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Drains the main looper once, so callbacks queued while the view set up run before any
        // test.
        TestEnv.waitFor(() -> true);
    }

    static boolean alerted(String part) {
        // Searches every dialog shown so far, not only the latest, and matches any substring of
        // the message.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(part))
                return true;
        return false;
    }

    List<String> owned() throws Exception {
        // Lists the purchase data still owned; a consumed purchase drops out, which is how the
        // tests tell consumed from refused.
        return billing.getPurchases(IabHelper.API_VERSION, activity.getPackageName(), IabHelper.ITEM_TYPE, null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    /** Clicks Buy, checks the store's screen was started, and hands back how that screen ends. */
    void buy() {
        View btn = view.getView().findViewById(R.id.btnBuy);
        btn.performClick();
        // Between the click and the result, the button stays disabled and the wait indicator stays
        // visible.
        assertFalse(btn.isEnabled());
        assertEquals(View.VISIBLE, view.getView().findViewById(R.id.google_pay_wait).getVisibility());
        assertEquals(1100, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Instrumentation.ActivityResult r = billing.purchaseScreenResult();
        // The screen's result is delivered by hand with the same code 1100 as the request;
        // afterwards the button and wait indicator must be back to normal.
        view.onActivityResult(1100, r.getResultCode(), r.getResultData());
        assertTrue(btn.isEnabled());
        assertEquals(View.GONE, view.getView().findViewById(R.id.google_pay_wait).getVisibility());
    }

    @Test
    public void listsTheFivePacks() {
        Spinner list = (Spinner) view.getView().findViewById(R.id.list_iab_products);
        // One row per pack, checked in order from 1 USD to 100 USD.
        assertEquals(5, list.getAdapter().getCount());
        String[] names = {"1 USD", "5 USD", "10 USD", "50 USD", "100 USD"};
        for (int i = 0; i < 5; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.product_name)).getText().toString());
        }
        assertFalse(alerted("Error"));
    }

    @Test
    public void unpaidPurchaseEndsInFailureAlert() throws Exception {
        buy();
        // Without setPaid the purchase screen ends unpaid, so the view shows its failure alert and
        // nothing is owned.
        assertTrue(alerted("Giao dịch lỗi"));
        assertTrue(owned().isEmpty());
    }

    @Test
    public void paidPurchaseIsRefusedBySignatureCheck() throws Exception {
        // A paid purchase gets as far as the signature check and is refused there, so it stays
        // owned (one entry) instead of being consumed.
        billing.setPaid(true);
        buy();
        assertTrue(alerted("Giao dịch lỗi: Purchase signature verification failed"));
        assertEquals(1, owned().size());
    }

    Purchase own(String sku) throws Exception {
        billing.setPaid(true);
        // Calls the billing service directly, so the purchase exists without the view; its data is
        // read from the same purchase screen result that buy uses.
        billing.getBuyIntent(IabHelper.API_VERSION, activity.getPackageName(), sku, IabHelper.ITEM_TYPE, "payload");
        return new Purchase(billing.purchaseScreenResult().getResultData().getStringExtra("INAPP_PURCHASE_DATA"));
    }

    /** GooglePayView's own verification request, answered by the payment stand-in server. */
    void verify(Purchase p, Connection.IRequestHandler handler) throws Exception {
        // The method is private, so it is reached by reflection.
        Method m = GooglePayView.class.getDeclaredMethod("verifyDeveloperPayload", Purchase.class, Connection.IRequestHandler.class);
        m.setAccessible(true);
        m.invoke(view, p, handler);
    }

    @Test
    public void serverVerificationDecidesConsumption() throws Exception {
        // refused without an amount: stays owned
        Purchase bad = own("sgame_xgold");
        // Without an amount the server refuses the purchase; ConsumeRequestHandler then shows the
        // error toast and the purchase stays owned.
        verify(bad, view.new ConsumeRequestHandler(bad));
        TestEnv.waitFor(() -> ShadowToast.showedToast("Xác thực mua sản phẩm lỗi:Invalid purchase"));

        // already verified (code 220): consumed
        Purchase again = own("sgame_5gold");
        boolean[] first = {false};
        // The first verify, with a plain handler, makes the server record the order; verifying the
        // same purchase again gets code 220, which still ends in a consume.
        verify(again, new Connection.IRequestHandler() {
            public void onComplete(RequestResult r) { first[0] = true; }
            public void onError(Error e, String m) { throw new AssertionError(m); }
        });
        TestEnv.waitFor(() -> first[0]);
        verify(again, view.new ConsumeRequestHandler(again));
        TestEnv.waitFor(() -> alerted("Xác thực mua thành công: sgame_5gold"));

        // verified: consumed, credited coins reported
        Purchase good = own("sgame_1gold");
        verify(good, view.new ConsumeRequestHandler(good));
        TestEnv.waitFor(() -> alerted("Xác thực mua thành công: sgame_1gold"));
        // Verifying sgame_1gold reports 200 coins credited.
        assertTrue(alerted("Bạn đã nạp thành công 200 xu"));
        // Only the refused purchase is still owned, so the other two were consumed.
        assertEquals(List.of(bad.getOriginalJson()), owned());
    }
}
