// Stand-in for the device: the start command's host run (README "Start"), with Robolectric as the Android host.
package com.welvinor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the stand-in servers, points the app's server settings at them, launches the launcher
 * activity and brings up each activity the app starts in turn, printing what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlatformServer platform = PlatformServer.startShared();
        AdServer ads = new AdServer();
        Bundle meta = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("com.welvinor.slauncher.social_url", platform.socialUrl());
        meta.putString("com.welvinor.slauncher.payment_url", platform.paymentUrl());
        meta.putString("com.qs.apptracking.ads_url", ads.url());
        shadowOf(app).setComponentNameAndServiceForBindService(InAppBillingService.COMPONENT,
                new InAppBillingService(app));
        String game = meta.getString("com.qs.apptracking.main_act");

        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null) {
            String name = next.getComponent() == null ? null : next.getComponent().getClassName();
            // An intent with no component or a class outside com., such as a market link, ends the
            // run instead of opening another app as a device would.
            if (name == null || !name.startsWith("com.")) {
                System.out.println("[host] outside the app: " + next);
                break;
            }
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next)
                    .setup().get();
            System.out.println("[host] activity " + name);
            // The game activity gets 2 seconds and any other 12; when waitForNext gives up it
            // returns null and the loop ends.
            next = waitForNext(activity, name.equals(game) ? 2000 : 12000);
        }
        ads.stop();
        System.out.println("[host] done");
    }

    /** Runs the app until it starts another activity; a dialog left showing is printed and closed with Back. */
    private static Intent waitForNext(Activity activity, long limit) throws InterruptedException {
        long start = System.currentTimeMillis();
        boolean printed = false;
        Dialog closed = null;
        while (System.currentTimeMillis() - start < limit) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                if (!printed) print("  shows", activity.getWindow().getDecorView());
                return started;
            }
            if (!printed && System.currentTimeMillis() - start > 1500) {
                print("  shows", activity.getWindow().getDecorView());
                printed = true;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (printed && dialog != null && dialog != closed && dialog.isShowing()) {
                print("  dialog", dialog.getWindow().getDecorView());
                System.out.println("  [host] Back pressed on the dialog, as a player would");
                closed = dialog;
                // Each new showing dialog gets one Back press, only after the view has been
                // printed (1.5 seconds in), where a device would wait for the player.
                dialog.onBackPressed();
            }
            Thread.sleep(50);
        }
        if (!printed) print("  shows", activity.getWindow().getDecorView());
        return null;
    }

    private static void print(String what, View root) {
        List<String> texts = new ArrayList<String>();
        int[] images = {0};
        collect(root, texts, images);
        System.out.println(what + ": " + (texts.isEmpty() ? "(no text)" : String.join(" | ", texts))
                + (images[0] > 0 ? " [" + images[0] + " images]" : ""));
    }

    private static void collect(View view, List<String> texts, int[] images) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            images[0]++;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts, images);
        }
    }
}
