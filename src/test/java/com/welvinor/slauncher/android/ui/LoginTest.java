/*
 * Robolectric tests that drive the launcher's sign-in screens against the test servers chosen by
 * TestEnv: the SLoginActivity chooser, SgameLoginActivity, SgameRegisterActivity, the Facebook
 * login, and the Facebook share and invite activities. Each test clicks real views, then reads the
 * started intents, result codes, alerts and toasts through Robolectric shadows. Server calls
 * finish asynchronously, so the helpers wait with TestEnv.waitFor: call() for a direct Connection
 * request, and awaitFinish() for a screen that closes after a reply. The results seen here are 1
 * after a login, 2 after Quit and RESULT_CANCELED after Close.
 */
package com.welvinor.slauncher.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.welvinor.TestEnv;
import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.SGameLauncherClient;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.facebook.FBInviteActivity;
import com.welvinor.slauncher.android.facebook.FBShareActivity;
import com.welvinor.slauncher.android.lang.Error;
import com.welvinor.slauncher.android.social.Connection;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() {
        TestEnv.useServers();
        Sgame.initialize(RuntimeEnvironment.getApplication(), 40);
        // Facebook's active session is static, so it is cleared here and again in tearDown.
        // Otherwise an open session from one Facebook test would change what the chooser and the
        // request notice do in the next test.
        Session.setActiveSession(null);
    }

    @After
    public void tearDown() {
        Session.setActiveSession(null);
    }

    /**
     * Appends System.nanoTime() so that names made in one run differ from those already on the
     * shared test server; "u" becomes, say, "u81234567890123".
     */
    private static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /** Gives this device a new play-now account name. */
    private static String newDevice() {
        // The chooser's play-now alert and its result name the account by this ANDROID_ID, so a
        // fresh value gives each test a device account that no earlier run used.
        String id = unique("dev");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        return id;
    }

    private static void call(java.util.function.Consumer<Connection.IRequestHandler> request) {
        // A one-element array, because the anonymous handler can only capture effectively final
        // locals yet must flip the flag.
        boolean[] done = {false};
        request.accept(new Connection.IRequestHandler() {
            public void onComplete(RequestResult value) { done[0] = true; }
            public void onError(Error error, String description) { throw new AssertionError(String.valueOf(error)); }
        });
        // Blocks until onComplete sets the flag; after that, callers can read the login or
        // registration it made through Connection.
        TestEnv.waitFor(() -> done[0]);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    private static String startedClass(Activity a) {
        // Takes the next started-for-result intent off the shadow's queue, so successive calls
        // check successive starts in order, as the first test does after two clicks.
        return shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName();
    }

    /** The OK of SLoginActivity's alerts (its only button). */
    private static void okAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // SLoginActivity puts its one OK on the negative button, so that is the button clicked.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    private static void awaitFinish(Activity a) {
        // Polls, because a screen finishes only after an asynchronous server reply.
        TestEnv.waitFor(a::isFinishing);
    }

    @Test
    public void chooserOpensScreensAndPlaysNowWithDeviceAccount() {
        String device = newDevice();
        // saved credentials of a Sgame account would send play-now to the account login
        call(h -> Connection.RegisterOpenIdUser(unique("fb"), "facebook", "", "", h));
        // setupActivity takes the chooser through create, start and resume, so its buttons can be
        // clicked at once.
        SLoginActivity chooser = Robolectric.setupActivity(SLoginActivity.class);
        chooser.findViewById(R.id.LoginButton).performClick();
        // Login and Sign me up each start their screen for a result, and startedClass takes those
        // starts in the order they were clicked.
        assertEquals(SgameLoginActivity.class.getName(), startedClass(chooser));
        chooser.findViewById(R.id.SignMeUpButton).performClick();
        assertEquals(SgameRegisterActivity.class.getName(), startedClass(chooser));

        chooser.findViewById(R.id.btnPlayNow).performClick();
        // Play now first shows an alert naming the device's account; the screen finishes only
        // after OK.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(device));
        okAlert();
        // the result is read as the screen closes: one set after that would be lost
        awaitFinish(chooser);
        // 1 is the code the chooser returns after a login, and the result intent names the device
        // ID as userName.
        assertEquals(1, shadowOf(chooser).getResultCode());
        assertEquals(device, shadowOf(chooser).getResultIntent().getStringExtra("userName"));
    }

    @Test
    public void accountLoginChecksFieldsThenLogsIn() {
        String name = unique("u");
        // Registering logs the new account in and saves its credentials, and those saved
        // credentials fill the login form below.
        call(h -> Connection.RegisterSgameAccount(name, "pass123", "", "", false, h));
        SgameLoginActivity login = Robolectric.setupActivity(SgameLoginActivity.class);
        // the saved credentials of the last login fill the form
        assertEquals(name, ((EditText) login.findViewById(R.id.UsernameEditText)).getText().toString());
        assertEquals("pass123", ((EditText) login.findViewById(R.id.PasswordEditText)).getText().toString());

        // With both fields empty, the check fails before any request: each field gets its own
        // error and the form stays visible.
        type(login, R.id.UsernameEditText, "");
        type(login, R.id.PasswordEditText, "");
        login.findViewById(R.id.LoginButton).performClick();
        assertEquals(login.getString(R.string.sgame_user_name_invalid_1), error(login, R.id.UsernameEditText));
        assertEquals(login.getString(R.string.sgame_password_invalid_2), error(login, R.id.PasswordEditText));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());

        type(login, R.id.UsernameEditText, name);
        type(login, R.id.PasswordEditText, "wrong");
        // A well-formed login hides the form (GONE) while the request runs and shows it again when
        // the reply comes. Here the reply brings the server's wrong-password toast and leaves the
        // screen open.
        login.findViewById(R.id.LoginButton).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.login_form).getVisibility());
        TestEnv.waitFor(() -> login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Wrong password"));
        assertFalse(login.isFinishing());

        type(login, R.id.PasswordEditText, "pass123");
        login.findViewById(R.id.LoginButton).performClick();
        // The right password finishes the screen with 1 and makes the account Connection's current
        // user.
        awaitFinish(login);
        assertEquals(1, shadowOf(login).getResultCode());
        assertEquals(name, Connection.getCurrentUser().username);
    }

    @Test
    public void accountLoginLinksCloseAndQuit() {
        SgameLoginActivity login = Robolectric.setupActivity(SgameLoginActivity.class);
        // The forgot-password link opens a web page through an ACTION_VIEW intent, not an activity
        // started for a result.
        login.findViewById(R.id.ForgetPasswordLink).performClick();
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getData().toString().contains("forgotpass"));
        // Close ends the screen as cancelled.
        login.findViewById(R.id.Login_Close).performClick();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());

        // Quit from the menu ends either screen with 2, a code apart from a login's 1;
        // clickMenuItem returns true when the item was handled.
        for (Activity a : new Activity[] {Robolectric.setupActivity(SgameLoginActivity.class),
                Robolectric.setupActivity(SLoginActivity.class)}) {
            assertTrue(shadowOf(a).clickMenuItem(R.id.sgame_menu_quit));
            assertTrue(a.isFinishing());
            assertEquals(2, shadowOf(a).getResultCode());
        }
    }

    /**
     * Fills all five fields, so only the fields a test changes afterwards can fail. The passwords
     * match as "pw" and the email is built from the name, so an empty name leaves just the
     * username check to fail.
     */
    private static SgameRegisterActivity fillRegister(SgameRegisterActivity reg, String name) {
        type(reg, R.id.RegUsernameEditText, name);
        type(reg, R.id.RegPasswordEditText, "pw");
        type(reg, R.id.RegPassword2EditText, "pw");
        type(reg, R.id.RegEmailEditText, name + "@example.com");
        type(reg, R.id.RegMobileEditText, "0912345678");
        return reg;
    }

    @Test
    public void registerCreatesAccountOrShowsServerError() {
        String name = unique("r");
        SLoginActivity chooser = Robolectric.setupActivity(SLoginActivity.class);
        chooser.findViewById(R.id.SignMeUpButton).performClick();
        // The intent is taken off the queue, not just inspected, so the register screen is built
        // from it and its result can be handed back to the chooser below.
        Intent started = shadowOf(chooser).getNextStartedActivity();
        SgameRegisterActivity reg = fillRegister(
                Robolectric.buildActivity(SgameRegisterActivity.class, started).setup().get(), "");
        reg.findViewById(R.id.RegisterButton).performClick();
        // An empty username is reported on its own field.
        assertEquals(reg.getString(R.string.sgame_user_name_invalid_1), error(reg, R.id.RegUsernameEditText));
        type(reg, R.id.RegUsernameEditText, name);
        type(reg, R.id.RegPasswordEditText, "other");
        reg.findViewById(R.id.RegisterButton).performClick();
        // Mismatched passwords are reported on the second password field, and the button stays
        // enabled.
        assertEquals(reg.getString(R.string.sgame_password_not_match), error(reg, R.id.RegPassword2EditText));
        assertTrue(reg.findViewById(R.id.RegisterButton).isEnabled());

        type(reg, R.id.RegPasswordEditText, "pw");
        reg.findViewById(R.id.RegisterButton).performClick();
        awaitFinish(reg);
        // A successful registration returns 1 and leaves the new account logged in with Sgame
        // credentials.
        assertEquals(1, shadowOf(reg).getResultCode());
        assertEquals(name, Connection.getCurrentUser().username);
        assertEquals(Connection.ACCOUNT_SGAME, Connection.getCredentials().userType);
        // Feeding that result back to the chooser makes it finish with 1 too, so a login made on a
        // child screen closes the chooser as well.
        shadowOf(chooser).receiveResult(started, shadowOf(reg).getResultCode(), null);
        assertTrue(chooser.isFinishing());
        assertEquals(1, shadowOf(chooser).getResultCode());

        SgameRegisterActivity again = fillRegister(Robolectric.setupActivity(SgameRegisterActivity.class), name);
        again.findViewById(R.id.RegisterButton).performClick();
        // The button is disabled while the request runs, so its return to enabled marks the
        // server's reply. Here that reply is a duplicate-name refusal, which keeps the screen
        // open.
        TestEnv.waitFor(() -> again.findViewById(R.id.RegisterButton).isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Username already exists"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void registerConvertsPlayNowAccount() {
        String device = newDevice();
        call(h -> Connection.RegisterOpenIdUser(device, Connection.ACCOUNT_DEVICEID, "", "", h));
        // The device account's uid, which the conversion must keep.
        int uid = Connection.getCurrentUser().uid;
        String name = unique("c");
        SgameRegisterActivity reg = fillRegister(Robolectric.setupActivity(SgameRegisterActivity.class), name);
        // With the convert box ticked, registration turns the logged-in device account into the
        // new named account: the same uid with a new username.
        reg.<android.widget.CheckBox>findViewById(R.id.RegConvertCheckBox).setChecked(true);
        reg.findViewById(R.id.RegisterButton).performClick();
        awaitFinish(reg);
        assertEquals(1, shadowOf(reg).getResultCode());
        assertEquals(uid, Connection.getCurrentUser().uid);
        assertEquals(name, Connection.getCurrentUser().username);

        // the device account is now the new account: play-now says so (server error code 2)
        call(h -> Connection.RegisterOpenIdUser(unique("fb"), "facebook", "", "", h));
        SLoginActivity chooser = Robolectric.setupActivity(SLoginActivity.class);
        chooser.findViewById(R.id.btnPlayNow).performClick();
        // Play now's first alert is the usual notice. After OK, the server reports the device
        // account as converted, which shows a second alert in place of a login, and the chooser
        // stays open.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        okAlert();
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notice);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Bạn đã chuyển tài khoản"));
        assertFalse(chooser.isFinishing());
    }

    /**
     * Opens a Session from a ready-made access token and waits, since opening is asynchronous. It
     * then makes that session the active one, so the screens under test find it through Session.
     */
    private static Session openFacebookSession() {
        Session session = new Session(RuntimeEnvironment.getApplication());
        session.open(AccessToken.createFromExistingAccessToken("token", null, null, AccessTokenSource.TEST_USER,
                Arrays.asList("public_profile")), null);
        TestEnv.waitFor(session::isOpened);
        Session.setActiveSession(session);
        return session;
    }

    @Test
    public void facebookLoginRegistersTheFacebookUser() {
        SLoginActivity chooser = Robolectric.setupActivity(SLoginActivity.class);
        LoginButton button = chooser.findViewById(R.id.LoginFacebookButton);
        button.performClick();
        // The Facebook button starts Facebook's own login activity for a result.
        assertEquals("com.facebook.LoginActivity", startedClass(chooser));

        // Facebook's login and user request can't be reached: an opened session and the user stand for them
        Session session = openFacebookSession();
        GraphUser user = GraphObject.Factory.create(GraphUser.class);
        String id = unique("1000");
        user.setId(id);
        user.setName("Face Book");
        user.setUsername("face.book");
        // Handing the user to the button's callback starts the launcher's registration of that
        // Facebook user, whose alert shows once the server replies.
        button.getUserInfoChangedCallback().onUserInfoFetched(user);
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(chooser.getString(R.string.sgame_RegisterFacebookUser),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        okAlert(); // closes the screen at once
        awaitFinish(chooser);
        assertEquals(1, shadowOf(chooser).getResultCode());
        // The Facebook ID, not the name, comes back as userName, and the saved credentials are of
        // type facebook.
        assertEquals(id, shadowOf(chooser).getResultIntent().getStringExtra("userName"));
        assertEquals("facebook", Connection.getCredentials().userType);

        // a Facebook request notice: OK opens the Facebook login only while no Facebook session is open
        Intent launch = new Intent(chooser, SgameHomeActivity.class).putExtra("extra_launch_uri", "fbrpc://facebook/nativethirdparty?"
                + "app_id=1&target_url=" + android.net.Uri.encode("https://apps.facebook.com/game/?request_ids=11%2C12&ref=notif"));
        // Runs once with the session open, where OK starts nothing, and then with it closed, where
        // OK starts SLoginActivity with request code 1004.
        for (boolean open : new boolean[] {true, false}) {
            if (!open) session.close();
            SgameHomeActivity home = Robolectric.buildActivity(SgameHomeActivity.class, launch).setup().get();
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(chooser.getString(R.string.sgame_facebook_requests, 2), shadowOf(notice).getMessage().toString());
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestEnv.waitFor(() -> true);
            IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
            // Folds the started activity into "code class", or null when nothing started, so one
            // assertion covers both passes.
            assertEquals(open ? null : "1004 " + SLoginActivity.class.getName(),
                    next == null ? null : next.requestCode + " " + next.intent.getComponent().getClassName());
        }
    }

    /** Starts the activity the caller asked for; its Facebook dialog shows. */
    private static Activity startFrom(Activity caller, Class<? extends Activity> type, int requestCode) {
        // Checks the class and request code of the next start together and builds that activity
        // from the very same intent. It then expects the activity to show its Facebook dialog on
        // setup.
        IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName() + " " + requestCode, next.intent.getComponent().getClassName() + " " + next.requestCode);
        Activity started = Robolectric.buildActivity(type, next.intent).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return started;
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null; used on a
     * WebDialog's decor view to read the URL it loaded.
     */
    private static WebView webViewOf(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webViewOf(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }

    @Test
    public void shareAndInviteOpenFacebookDialogs() {
        openFacebookSession();
        Activity game = Robolectric.setupActivity(Activity.class);
        SGameLauncherClient client = SGameLauncherClient.getInstance(game);
        // Request code 1000 is passed through to the started FBShareActivity, which startFrom
        // checks.
        client.ShowShareDialog(game, "Play with me", null, 1000);
        Activity share = startFrom(game, FBShareActivity.class, 1000);
        WebDialog feed = (WebDialog) ShadowDialog.getLatestDialog();
        String url = shadowOf(webViewOf(feed.getWindow().getDecorView())).getLastLoadedUrl();
        // The feed dialog's URL carries the message percent-encoded, so "Play with me" appears as
        // Play%20with%20me.
        assertTrue(url, url.contains("dialog/feed") && url.contains("Play%20with%20me"));
        Bundle reply = new Bundle();
        reply.putString("post_id", "1_2");
        // Completing the feed with a post_id returns RESULT_OK and hands that post_id back in the
        // result intent.
        feed.getOnCompleteListener().onComplete(reply, null);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertEquals("1_2", shadowOf(share).getResultIntent().getStringExtra("post_id"));

        client.ShowInviteDialog(game, "Join me", 4);
        Activity invite = startFrom(game, FBInviteActivity.class, 4);
        WebDialog requests = (WebDialog) ShadowDialog.getLatestDialog();
        url = shadowOf(webViewOf(requests.getWindow().getDecorView())).getLastLoadedUrl();
        // The request dialog's URL holds the message and a refcode parameter.
        assertTrue(url, url.contains("dialog/apprequests") && url.contains("Join%20me") && url.contains("refcode"));
        // An empty bundle, with no request ID in it, ends the invite as cancelled with no result
        // intent.
        requests.getOnCompleteListener().onComplete(new Bundle(), null);
        assertTrue(invite.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(invite).getResultCode());
        assertNull(shadowOf(invite).getResultIntent());
    }
}
