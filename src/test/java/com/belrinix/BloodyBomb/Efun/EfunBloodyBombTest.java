package com.belrinix.BloodyBomb.Efun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;
import com.welvinor.TestEnv;
import com.welvinor.slauncher.android.SGameLauncherClient;
import com.welvinor.slauncher.android.SgameButton;
import com.welvinor.slauncher.android.lang.Error;
import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.yctamquoc.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EfunBloodyBombTest.ShadowGame.class)
public class EfunBloodyBombTest {
    /** Records what reaches the native game library, and on which thread. */
    @Implements(EfunBloodyBomb.class)
    public static class ShadowGame extends ShadowActivity {
        static final List<String> natives = new CopyOnWriteArrayList<>();

        @Implementation
        public void nativeInit(int channelId, int appId) {
            natives.add("init " + channelId + " " + appId);
        }

        @Implementation
        public void nativeLoginSucceed(String account, int uid, String sessionId) {
            natives.add("login " + account + " " + uid + " " + sessionId + " " + Thread.currentThread().getName());
        }

        @Implementation
        public void nativeLoginFail() {
            natives.add("login failed");
        }

        @Implementation
        public void nativeChargeSucceed() {
            natives.add("charge");
        }
    }

    @Before
    public void reset() {
        ShadowGame.natives.clear();
        TalkingDataGA.events.clear();
        TDGAAccount.current = null;
        TestEnv.useServers();
    }

    private static ActivityController<EfunBloodyBomb> start() {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), EfunBloodyBomb.class.getName());
        return Robolectric.buildActivity(EfunBloodyBomb.class, intent).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** doLogin, then a login on the stand-in server and the login screen's result; gives the uid. */
    private static int login(EfunBloodyBomb game) {
        game.doLogin();
        idle();
        ShadowActivity.IntentForResult shown = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.welvinor.slauncher.android.ui.SLoginActivity", shown.intent.getComponent().getClassName());
        assertEquals(3, shown.requestCode);
        boolean[] done = {false};
        Connection.RegisterSgameAccount("game" + System.nanoTime(), "secret12", "g@example.com", "0912345678", false,
                new Connection.IRequestHandler() {
                    public void onComplete(RequestResult value) { done[0] = true; }
                    public void onError(Error error, String description) { throw new AssertionError(description); }
                });
        TestEnv.waitFor(() -> done[0]);
        shadowOf(game).receiveResult(shown.intent, Activity.RESULT_OK, null);
        return Connection.getCurrentUser().uid;
    }

    @Test
    public void startSetsUpSdkAnalyticsAndShortcutOnce() {
        start();
        assertEquals(40, Connection.getAppData().mAppId);
        assertEquals(40, SGameLauncherClient.mAppId);
        assertEquals(List.of("init 1 40"), ShadowGame.natives);
        assertEquals("1", TalkingDataGA.channelId);
        start();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).collect(Collectors.toList());
        assertEquals(1, sent.size());
        Intent shortcut = sent.get(0);
        assertEquals("Tam Quoc", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(EfunBloodyBomb.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void loginResultAddsButtonSetsAccountAndCallsNative() {
        EfunBloodyBomb game = start().get();
        Connection.logout();
        game.doLogin();
        idle();
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        TestEnv.waitFor(() -> ShadowGame.natives.contains("login failed"));
        int uid = login(game);
        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof SgameButton);
        assertEquals("" + uid, TDGAAccount.current.accountId);
        assertEquals("sgame_" + uid, TDGAAccount.current.accountName);
        assertEquals(TDGAAccount.AccountType.TYPE1, TDGAAccount.current.accountType);
        String expected = "login sgame_" + uid + " " + uid + " " + Connection.getSession().getSessionId() + " GLThread";
        TestEnv.waitFor(() -> ShadowGame.natives.contains(expected));
    }

    @Test
    public void resumeReplaysAccountServerAndLevel() {
        ActivityController<EfunBloodyBomb> controller = start();
        int uid = login(controller.get());
        controller.get().doOperation("setgameserver 9");
        controller.get().doOperation("setlevel 4");
        controller.pause().resume();
        assertEquals("sgame_" + uid, TDGAAccount.current.accountName);
        assertEquals("9", TDGAAccount.current.gameServer);
        assertEquals(4, TDGAAccount.current.level);
        assertEquals(controller.get(), TalkingDataGA.resumed);
    }

    @Test
    public void chargeOpensPayCardView() {
        EfunBloodyBomb game = start().get();
        game.doCharge(2, 5, 10000, 100);
        idle();
        ShadowActivity.IntentForResult shown = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.welvinor.slauncher.android.ui.SgameHomeActivity", shown.intent.getComponent().getClassName());
        assertEquals(com.welvinor.slauncher.R.id.sgame_menu_paycards, shown.intent.getIntExtra("view", 0));
        assertEquals(102, shown.requestCode);
    }

    @Test
    public void obbCheckNeedsTheFileOnlyWhenEnabled() throws Exception {
        start().get().doCharge(-123456, 0, 0, 0);
        idle();
        TestEnv.waitFor(() -> ShadowGame.natives.contains("charge"));
        ShadowGame.natives.clear();

        TestEnv.setMeta("checkObb", "checkObbtrue");
        EfunBloodyBomb game = start().get();
        game.doCharge(-123456, 0, 0, 0);
        idle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertTrue(shadowOf(exit).getMessage().toString().contains("Google Play"));
        assertFalse(ShadowGame.natives.contains("charge"));

        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + game.getPackageName());
        assertTrue(new File(dir, "main.1." + game.getPackageName() + ".obb").createNewFile());
        game.doCharge(-123456, 0, 0, 0);
        idle();
        TestEnv.waitFor(() -> ShadowGame.natives.contains("charge"));
    }

    @Test
    public void operationsReachAnalytics() {
        EfunBloodyBomb game = start().get();
        TalkingData.getInstance().setAccount("7", "sgame_7");
        String[] ops = {"setlevel 5", "setage 20", "setgameserver 3", "onreward 10 quest", "onourchase sword 2 9.5",
                "onuse sword 1", "onbegin m1", "oncompleted m1", "onfailed m1 dead", "onevent ev k1 v1 k2"};
        for (String op : ops) {
            assertNull(game.doOperation(op));
        }
        TDGAAccount account = TDGAAccount.current;
        assertEquals(5, account.level);
        assertEquals(20, account.age);
        assertEquals("3", account.gameServer);
        assertEquals(List.of("onReward 10.0 quest", "onPurchase sword 2 9.5", "onUse sword 1", "onBegin m1",
                "onCompleted m1", "onFailed m1 dead", "onEvent ev {k1=v1}"), TalkingDataGA.events);
        game.doOperation("setgender 1");
        assertEquals(TDGAAccount.Gender.MALE, account.gender);
        game.doOperation("setgender 2");
        assertEquals(TDGAAccount.Gender.FEMALE, account.gender);
        game.doOperation("setgender 0");
        assertEquals(TDGAAccount.Gender.UNKNOW, account.gender);
        for (String op : new String[] {"", "setlevel", "onreward 1", "onourchase a 1", "onevent", "bogus 1"}) {
            assertNull(game.doOperation(op));
        }
        assertEquals(5, account.level);
        assertEquals(7, TalkingDataGA.events.size());
    }

    @Test
    public void operationsForServerTimeAndBrowser() {
        EfunBloodyBomb game = start().get();
        game.doOperation("notifygclogingameserver 12");
        assertEquals(12, Connection.getAppData().mServerId);
        assertEquals("-1", game.doOperation("getlogintime"));
        game.doOperation("openBrowser http://forum.example/t/1");
        idle();
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://forum.example/t/1", view.getDataString());
    }

    @Test
    public void shareDialogEntriesStartShareAndInvite() {
        EfunBloodyBomb game = start().get();
        game.doOperation("facebookshare");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.facebookshared).performClick();
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals("com.welvinor.slauncher.android.facebook.FBShareActivity", share.getComponent().getClassName());
        dialog.findViewById(R.id.contactinvite).performClick();
        assertEquals("com.welvinor.slauncher.android.facebook.FBInviteActivity",
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        game.doOperation("sharefriends");
        idle();
        Intent friends = shadowOf(game).getNextStartedActivity();
        assertEquals(share.getComponent(), friends.getComponent());
        assertEquals(share.getStringExtra("message"), friends.getStringExtra("message"));
    }
}
