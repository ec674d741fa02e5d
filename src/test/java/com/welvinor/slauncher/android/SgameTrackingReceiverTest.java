/*
 * Checks the install-referrer broadcast receiver through Robolectric ordered broadcasts. Each test
 * sends one intent, reads back the result code the receiver set, and in the success case reloads
 * the launcher config to see the stored ids. The tests cover the result codes 1, -4 and -3.
 */
package com.welvinor.slauncher.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SgameTrackingReceiverTest {
    /**
     * Robolectric's application context, used both to send the broadcasts and to reload the config
     * in the success test.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Sends the intent as an ordered broadcast to the receiver and returns its result code. */
    private int send(Intent intent) {
        // A one-element array, because the anonymous result receiver cannot assign a local
        // variable; it stays 0 if the final receiver never runs.
        final int[] code = {0};
        // Making the intent explicit delivers it to the receiver under test whatever its action,
        // so the wrong-action case still reaches it and gets a code back.
        intent.setClass(ctx, SgameTrackingReceiver.class);
        ctx.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                code[0] = getResultCode();
            }
        }, null, 0, null, null);
        // Ordered broadcasts are queued on the main looper, so it must be idled before the final
        // receiver has written the code.
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }

    @Test
    public void referrerIsSavedAndLoaded() {
        // The extra is URL-encoded: %3D is "=" and %26 is "&", so it decodes to
        // utm_source=x&refcode=7&partnerid=9.
        Intent i = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dx%26refcode%3D7%26partnerid%3D9");
        assertEquals(1, send(i));
        // The values are checked only after LoadConfig, so the receiver must have stored them, not
        // just parsed them.
        SGameLauncherClient.LoadConfig(ctx);
        assertEquals(9, SGameLauncherClient.mPartnerId);
        assertEquals(7, SGameLauncherClient.mRefcode);
    }

    @Test
    public void wrongActionOrNoReferrerGivesMinus4() {
        assertEquals(-4, send(new Intent("other").putExtra("referrer", "refcode%3D7%26partnerid%3D9")));
        assertEquals(-4, send(new Intent("com.android.vending.INSTALL_REFERRER")));
    }

    @Test
    public void strayPercentSignGivesMinus3() {
        // The bare "%of" is not a valid percent escape, and that alone turns an otherwise plain
        // referrer into -3.
        assertEquals(-3, send(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad&utm_content=50%off")));
    }
}
