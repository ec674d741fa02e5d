/*
 * Robolectric tests of the ad launcher flow. AdsManager is opened by the launcher intent and asks
 * the ad server whose URL is in the manifest setting. It then either starts AdActivity with a
 * start ad or starts EfunBloodyBomb at once. Every test gets a new AdServer in setUp, can edit its
 * ads map before launching to shape the reply, and has it stopped in tearDown. The helpers chain
 * together: launch builds the activity, waitStarted runs the main looper until an intent is
 * queued, and showAd builds AdActivity from that intent and returns the ad layout from its dialog.
 */
package com.sdk.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belrinix.BloodyBomb.Efun.EfunBloodyBomb;
import com.welvinor.TestEnv;
import com.welvinor.stubs.AdServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Read once per test, since JUnit builds a new AdsTest instance for every test method.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        // This runs before each test's launch, so AdsManager reads this server's URL; a test that
        // sets the key again before launching replaces it.
        TestEnv.setMeta("com.qs.apptracking.ads_url", server.url());
    }

    @After
    public void tearDown() {
        // Runs even when an assertion failed, so no test leaves its server running.
        server.stop();
    }

    /** Starts AdsManager as the launcher icon does. */
    private ActivityController<AdsManager> launch() {
        // The launcher intent gives AdsManager the same action and categories as a start from the
        // home screen; setup() then drives create, start and resume.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        return Robolectric.buildActivity(AdsManager.class, intent).setup();
    }

    private static Intent waitStarted(Activity a) {
        // peek leaves the intent queued, so the get below returns and removes that same intent;
        // waitFor fails the test after ten seconds.
        TestEnv.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertStarts(Class<?> cls, Intent intent) {
        // Only the target class name is compared; the package of the component is not checked.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    /** Shows the ad screen of a started AdActivity intent; returns its image and close views. */
    private static ViewGroup showAd(Intent intent) {
        // setup() makes AdActivity show its ad in a dialog, which ShadowDialog then hands back as
        // the latest one.
        Robolectric.buildActivity(AdActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first child of the dialog's content frame is the ad layout: the tests use its child
        // 0 as the image and child 1 as the close view.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void noNetworkStartsGameAtOnce() {
        // With no active network the game intent is already queued when setup returns, so it is
        // read directly without waiting.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AdsManager a = launch().get();
        assertStarts(EfunBloodyBomb.class, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void startAdShownThenGameOnClose() {
        AdsManager a = launch().get();
        Intent adIntent = waitStarted(a);
        assertStarts(AdActivity.class, adIntent);
        // While the start ad is up, nothing else may be queued: the game must wait for the close.
        assertNull(shadowOf(a).peekNextStartedActivity());
        ViewGroup views = showAd(adIntent);
        assertNotNull(((ImageView) views.getChildAt(0)).getDrawable());
        // Clicking child 1, the close view, is what lets the game start.
        views.getChildAt(1).performClick();
        assertStarts(EfunBloodyBomb.class, waitStarted(a));
    }

    @Test
    public void failedBannerStartsGame() throws Exception {
        // A banner URL the test expects not to load: a failed image download must still lead to
        // the game.
        server.ads.get("start").put("banner", server.url() + "missing.png");
        assertStarts(EfunBloodyBomb.class, waitStarted(launch().get()));
    }

    @Test
    public void replyWithoutStartAdStartsGame() {
        // Without the start entry the reply carries no start ad, so AdsManager goes straight on to
        // the game.
        server.ads.remove("start");
        assertStarts(EfunBloodyBomb.class, waitStarted(launch().get()));
    }

    @Test
    public void timeoutStartsGame() throws Exception {
        // The socket listens with a backlog of 1 but is never accepted on, so a connection can
        // wait in the queue with no reply; only AdsManager's own timer can end the wait.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TestEnv.setMeta("com.qs.apptracking.ads_url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            AdsManager a = launch().get();
            // idleFor moves the main looper's clock forward instead of sleeping: nothing has
            // started after 9 seconds, but the game starts by 10, so the fallback fires after more
            // than 9 and at most 10 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
            assertNull(shadowOf(a).peekNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertStarts(EfunBloodyBomb.class, shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void returningAfterGameShowsExitAdAndFinishes() {
        // With no start ad the game starts first, and the exit ad is the one shown on return.
        server.ads.remove("start");
        ActivityController<AdsManager> c = launch();
        AdsManager a = c.get();
        assertStarts(EfunBloodyBomb.class, waitStarted(a));
        // The return below is expected to show the exit ad only once its bitmap has loaded, so the
        // test waits for that first.
        TestEnv.waitFor(() -> a.exitAd.bitmap != null);
        // Drives the lifecycle that coming back from the game goes through: pause, stop, restart,
        // start, resume.
        c.pause().stop().restart().start().resume();
        Intent exit = shadowOf(a).getNextStartedActivity();
        assertStarts(AdActivity.class, exit);
        // The ad travels by id: the ad_id extra carries exitAd's hashCode, the same kind of key
        // the click test uses with AdDisplayManager.adCache.
        assertEquals(a.exitAd.hashCode(), exit.getIntExtra("ad_id", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void adClickOpensStoreOrBrowser() {
        // Installs the store package with a launcher entry so that an ad click can be resolved to
        // that store activity.
        ComponentName store = new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
        PackageInfo pi = new PackageInfo();
        pi.packageName = store.getPackageName();
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(store, main);

        AdsManager a = launch().get();
        Intent adIntent = waitStarted(a);
        ImageView image = (ImageView) showAd(adIntent).getChildAt(0);
        image.performClick();
        // Clicks start activities through the application context, so the application's queue is
        // read here, not the activity's.
        Intent click = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(store, click.getComponent());
        // The default link opens as a market details URL for the advertised package id.
        assertEquals("market://details?id=com.example.game", click.getDataString());

        // The cached ad is edited in place, so the same image's next click uses an http link and
        // gives an implicit ACTION_VIEW with no component.
        AdDisplayManager.adCache.get(adIntent.getIntExtra("ad_id", 0)).link = "http://ads.example/promo";
        image.performClick();
        click = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertNull(click.getComponent());
        assertEquals("http://ads.example/promo", click.getDataString());
    }

    @Test
    public void firstLaunchRegistersDeviceOnce() {
        launch();
        // The register flag in the com.qs.adsManager preferences marks a finished registration;
        // after the second launch the server must still hold exactly one.
        TestEnv.waitFor(() -> ctx.getSharedPreferences("com.qs.adsManager", Context.MODE_PRIVATE).getBoolean("register", false));
        assertEquals(1, server.registered.size());
        waitStarted(launch().get());
        assertEquals(1, server.registered.size());
    }

    @Test
    public void pushShowsNotificationAndBannerAd() {
        // A broadcast shaped like a push delivery, limited to this package, carrying title,
        // message, link, icon URL and banner URL.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(ctx.getPackageName())
                .putExtra("title", "T").putExtra("message", "New level").putExtra("link", "http://ads.example/promo")
                .putExtra("icon_url", server.bannerUrl("icon")).putExtra("banner", server.bannerUrl("push"));
        ctx.sendBroadcast(push);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the test waits for it; its large icon
        // shows that the icon URL was fetched.
        TestEnv.waitFor(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New level", shadowOf(n).getContentText());
        assertNotNull(n.getLargeIcon());
        TestEnv.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertStarts(AdActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // After the notification, the banner opens AdActivity and the device vibrates for 500 ms.
        assertEquals(500, shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void startPointShowsItsScreen() {
        Activity a = Robolectric.buildActivity(StartPointActivity.class).setup().get();
        // Only checks that the activity set some content view.
        assertTrue(((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
    }
}
