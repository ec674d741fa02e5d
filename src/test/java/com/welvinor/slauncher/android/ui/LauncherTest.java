/*
 * Runs the launcher home activity and its fragments end to end against the stub platform server
 * that TestEnv starts. setUp resets stored data and client settings before each test. Each test
 * then registers its own users and logs in before starting the activity, because a home started
 * without a user opens the login screen instead. The static helpers, which FriendsInviteTest also
 * uses, turn callback-based calls into blocking waits with TestEnv.waitFor. Navigation goes
 * through onSideNavigationItemClick and then idles the main looper before reading the fragment in
 * R.id.content.
 */
package com.welvinor.slauncher.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvinor.TestEnv;
import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.SGameLauncherClient;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.SgameButton;
import com.welvinor.slauncher.android.lang.Error;
import com.welvinor.slauncher.android.network.SgameJsonHttpResponseHandler;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Friend;
import com.welvinor.slauncher.data.Game;
import com.welvinor.slauncher.data.News;
import com.welvinor.slauncher.data.PagingAdaptor;
import com.welvinor.slauncher.data.PagingOption;
import com.welvinor.slauncher.data.StoreManager;
import com.welvinor.slauncher.data.User;
import com.welvinor.slauncher.data.UserActivity;
import com.welvinor.stubs.PlatformServer;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

/** The launcher home: its screens against the stand-in platform server. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The stub returned by useServers; tests seed it with cards and read back cash and invites
     * from it.
     */
    PlatformServer server;

    @Before
    public void setUp() {
        // The servers are started before the client setup so later calls reach the stub. ClearAll
        // empties the stored data, so each test starts from the users it registers itself.
        server = TestEnv.useServers();
        StoreManager.ClearAll();
        SGameLauncherClient.getInstance(RuntimeEnvironment.getApplication())
                .setClientData(RuntimeEnvironment.getApplication(), 40);
    }

    /** Runs a Connection call and waits for its success. */
    static void call(Consumer<Connection.IRequestHandler> call) {
        // A one-element flag the anonymous handler can set. An error throws with the server's
        // description instead of leaving the wait to spin.
        boolean[] done = {false};
        call.accept(new Connection.IRequestHandler() {
            public void onComplete(RequestResult value) { done[0] = true; }
            public void onError(Error error, String description) { throw new AssertionError(description); }
        });
        TestEnv.waitFor(() -> done[0]);
    }

    /** Registers and logs in a new user; gives the user name. */
    static String register(String prefix) {
        String name = prefix + System.nanoTime() % 100000000;
        call(h -> Connection.RegisterSgameAccount(name, "secret12", name + "@example.com", "0912345678", false, h));
        return name;
    }

    /**
     * A null view opens the default screen. A view id opens that screen directly, in the "back to
     * game" mode the payment test checks.
     */
    static ActivityController<SgameHomeActivity> start(Integer view) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SgameHomeActivity.class);
        if (view != null) i.putExtra("view", view);
        return Robolectric.buildActivity(SgameHomeActivity.class, i).setup();
    }

    static void idle() {
        // Runs the tasks posted to the main thread, such as fragment transactions and click
        // handlers, before the test reads the UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(SgameHomeActivity home) {
        // Idles first so that a just-requested screen change has been committed; the result is
        // null when nothing is shown.
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static Fragment go(SgameHomeActivity home, int id) {
        home.onSideNavigationItemClick(id, "");
        return shown(home);
    }

    /** Runs a platform call as the current user and waits for its success. */
    static RequestResult api(Consumer<SgameJsonHttpResponseHandler> call) {
        // The success path also asserts the platform result code is 1, with the server message as
        // the failure text.
        RequestResult[] done = {null};
        call.accept(new SgameJsonHttpResponseHandler() {
            public void onSuccess(RequestResult r, String path) {
                assertEquals(r.message, 1, r.code);
                done[0] = r;
            }
        });
        TestEnv.waitFor(() -> done[0] != null);
        return done[0];
    }

    static ListView list(Fragment f, int id) {
        return (ListView) f.getView().findViewById(id);
    }

    /** Waits until the list's adapter holds n rows. */
    static PagingAdaptor<?> rows(Fragment f, int id, int n) {
        // Waits for an exact count, because pages load asynchronously and a "greater than" check
        // could pass before the last rows arrive.
        PagingAdaptor<?> a = (PagingAdaptor<?>) list(f, id).getAdapter();
        TestEnv.waitFor(() -> a.getCount() == n);
        return a;
    }

    static View row(Fragment f, int listId, int pos) {
        ListView lv = list(f, listId);
        // Builds a new row view from the adapter, not the on-screen one. Clicks on it run the same
        // handlers without needing a layout pass.
        return lv.getAdapter().getView(pos, null, lv);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void homeNavigationAndLogout() {
        // Logged out first, so starting home must ask for login and show no screen.
        Sgame.logout();
        ActivityController<SgameHomeActivity> c = start(null);
        SgameHomeActivity home = c.get();
        assertEquals(SLoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(shown(home));

        String name = register("home");
        // A pause and resume makes home notice the new login and show the profile.
        c.pause().resume();
        Fragment profile = shown(home);
        assertTrue(profile instanceof ProfileView);
        assertEquals(name, text(profile, R.id.tvUserName));
        View sideMenu = home.findViewById(R.id.side_navigation_view);
        // Started without a view extra, the "back to game" entry stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.sgame_menu_backtogame).getVisibility());

        // profile buttons
        profile.getView().findViewById(R.id.btnProfileAddCoin).performClick();
        assertTrue(shown(home) instanceof CoinsView);
        go(home, R.id.sgame_menu_home).getView().findViewById(R.id.btnProfileEdit).performClick();
        assertTrue(shown(home) instanceof EditProfileView);
        go(home, R.id.sgame_menu_home).getView().findViewById(R.id.btnProfileAddCard).performClick();
        assertTrue(shown(home) instanceof PaymentView);

        // title tabs and the side menu
        home.findViewById(R.id.sgame_menu_games).performClick();
        assertTrue(shown(home) instanceof GamesView);
        assertTrue(home.findViewById(R.id.sgame_menu_games).isSelected());
        assertFalse(home.findViewById(R.id.sgame_menu_home).isSelected());
        home.findViewById(R.id.title_btn_home).performClick();
        assertTrue(sideMenu.isShown());
        // The side menu's item list is its first child; position 3 is News, and choosing it also
        // closes the menu.
        ListView items = (ListView) ((ViewGroup) sideMenu).getChildAt(0);
        assertEquals("News", items.getItemAtPosition(3));
        items.performItemClick(null, 3, 3);
        assertTrue(shown(home) instanceof NewsView);
        assertFalse(sideMenu.isShown());
        home.findViewById(R.id.title_btn_home).performClick();
        // Back closes an open side menu before anything else.
        home.onBackPressed();
        assertFalse(sideMenu.isShown());

        // refresh re-delivers to the current view
        profile = go(home, R.id.sgame_menu_home);
        // The cached user is changed in place. Refresh must re-deliver it to the same fragment
        // instance, not build a new one.
        Connection.getCurrentUser().displayname = "Renamed";
        go(home, R.id.sgame_menu_refresh);
        assertSame(profile, shown(home));
        assertEquals("Renamed", text(profile, R.id.tvDisplayName));

        // logout returns to the login dialog
        go(home, R.id.sgame_menu_logout);
        assertFalse(Connection.isLogin());
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        // After logout the back stack is empty and the login activity is started for result with
        // code 1000.
        assertEquals(1000, shadowOf(home).getNextStartedActivityForResult().requestCode);

        // quit
        shadowOf(home).clickMenuItem(R.id.sgame_menu_quit);
        // Quit finishes the activity with result code 2.
        assertEquals(2, shadowOf(home).getResultCode());
        assertTrue(home.isFinishing());
    }

    @Test
    public void paymentAndCoinsReturnToTheGame() {
        String name = register("pay");
        // Seeds a card worth 20000 whose serial and pin the form below enters.
        server.addCard("viettel", "S" + name, "P1", 20000);
        // Opened with a view extra, home shows only "back to game" and hides the home button and
        // tabs.
        SgameHomeActivity payHome = start(R.id.sgame_menu_paycards).get();
        assertEquals(View.VISIBLE, payHome.findViewById(R.id.sgame_menu_backtogame).getVisibility());
        assertEquals(View.GONE, payHome.findViewById(R.id.title_btn_home).getVisibility());
        assertEquals(View.GONE, payHome.findViewById(R.id.title_tab).getVisibility());
        Fragment pay = shown(payHome);
        // The payment buttons swap a child fragment inside pay_content; idle lets that transaction
        // commit.
        pay.getView().findViewById(R.id.btnPayGoogle).performClick();
        idle();
        assertTrue(pay.getChildFragmentManager().findFragmentById(R.id.pay_content) instanceof GooglePayView);
        pay.getView().findViewById(R.id.btnPayCard).performClick();
        idle();
        View form = pay.getChildFragmentManager().findFragmentById(R.id.pay_content).getView();
        assertEquals("VIETTEL", ((Spinner) form.findViewById(R.id.spCards)).getSelectedItem());
        type(form, R.id.txtSerial, "S" + name);
        type(form, R.id.txtPincode, "P1");
        form.findViewById(R.id.btnAddCard).performClick();
        // A successful card payment finishes the activity with result 1 and credits 20000 to the
        // user on the server.
        TestEnv.waitFor(payHome::isFinishing);
        assertEquals(1, shadowOf(payHome).getResultCode());
        assertEquals(20000, server.cash(name));

        SgameHomeActivity coinHome = start(R.id.sgame_menu_addcoins).get();
        Fragment coins = shown(coinHome);
        go(coinHome, R.id.sgame_menu_refresh);
        // After a refresh the screen shows 200 for the 20000 held on the server.
        TestEnv.waitFor(() -> text(coins, R.id.tvYourCash).equals("200"));
        View add = coins.getView().findViewById(R.id.btn_addcoin);
        // The amounts are tried in order: 0 is rejected as invalid, 50 as below the minimum, and
        // any amount after logout for want of a token. Finally 150 succeeds, finishes with result
        // 1 and leaves 5000 on the server.
        type(coins.getView(), R.id.txtAmount, "0");
        add.performClick();
        assertTrue(ShadowToast.showedToast(coinHome.getText(R.string.sgame_invalid_amount)));
        type(coins.getView(), R.id.txtAmount, "50");
        add.performClick();
        assertTrue(ShadowToast.showedToast(coinHome.getText(R.string.sgame_addcoin_minimum)));
        Sgame.logout(); // signed out while the screen shows
        add.performClick();
        assertTrue(ShadowToast.showedToast(coinHome.getText(R.string.sgame_error_no_auth_token)));
        call(h -> Connection.LoginSgameAccount(name, "secret12", h));
        type(coins.getView(), R.id.txtAmount, "150");
        add.performClick();
        TestEnv.waitFor(coinHome::isFinishing);
        assertEquals(1, shadowOf(coinHome).getResultCode());
        assertEquals(5000, server.cash(name));

        // On any screen opened with a view extra, "back to game" just finishes the activity.
        SgameHomeActivity wall = start(R.id.sgame_menu_mywall).get();
        wall.findViewById(R.id.sgame_menu_backtogame).performClick();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void gamesNewsAndForum() {
        register("games");
        ActivityController<SgameHomeActivity> c = start(null);
        SgameHomeActivity home = c.get();
        Fragment games = go(home, R.id.sgame_menu_games);
        // The order of the three games is not fixed, so the racing and strategy rows are found by
        // id.
        PagingAdaptor<?> all = rows(games, R.id.lvGames, 3);
        int racing = 0, strategy = 0;
        for (int i = 0; i < 3; i++) {
            String id = ((Game) all.getItem(i)).id;
            if (id.equals("g41")) racing = i;
            if (id.equals("g40")) strategy = i;
        }
        // A game whose package is not installed offers Install, and clicking it opens that
        // package's market link.
        TextView install = (TextView) row(games, R.id.lvGames, racing).findViewById(R.id.btnInstall);
        assertEquals("Install", install.getText());
        install.performClick();
        assertEquals("market://details?id=com.example.racing", shadowOf(home).getNextStartedActivity().getDataString());
        ((Game) all.getItem(strategy)).story = null;
        // The strategy game's story was cleared just above. The detail page text then arrives
        // asynchronously, hence the wait on the web view's loaded data.
        list(games, R.id.lvGames).performItemClick(null, strategy, 0);
        Fragment detail = shown(home);
        assertEquals("Strategy Demo", text(detail, R.id.txt_game_title));
        WebView page = detail.getView().findViewById(R.id.webDetail);
        TestEnv.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Three kingdoms"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.title_btn_back).getVisibility());
        // After recreation the detail is still the current screen, so back returns to the games
        // list.
        home = c.recreate().get(); // rotated: the detail stays current
        home.onBackPressed();
        assertTrue(shown(home) instanceof GamesView);

        Fragment news = go(home, R.id.sgame_menu_news);
        rows(news, R.id.lvNews, 3);
        // Typing in the search box filters the three news items down to one.
        type(news.getView(), R.id.txtSearch, "weekend");
        assertEquals("Weekend event", ((News) rows(news, R.id.lvNews, 1).getItem(0)).title);
        list(news, R.id.lvNews).performItemClick(null, 0, 0);
        WebView item = shown(home).getView().findViewById(R.id.webDetail);
        TestEnv.waitFor(() -> shadowOf(item).getLastLoadDataWithBaseURL().data.contains("double coins until Sunday"));
        home.findViewById(R.id.title_btn_back).performClick();
        assertTrue(shown(home) instanceof NewsView);

        WebView forum = go(home, R.id.sgame_menu_forums).getView().findViewById(R.id.webDetail);
        // The forum screen loads a URL into its web view, not data.
        assertNotNull(shadowOf(forum).getLastLoadedUrl());
    }

    @Test
    public void editProfileAndChangePassword() throws Exception {
        register("acct");
        int uid = Connection.getCurrentUser().uid;
        SgameHomeActivity home = start(null).get();
        View edit = go(home, R.id.sgame_menu_account).getView();
        type(edit, R.id.txtDisplayName, "New Name");
        type(edit, R.id.txtStatus, "Hi all");
        edit.findViewById(R.id.btnSaveProfile).performClick();
        TestEnv.waitFor(() -> ShadowToast.showedToast(home.getText(R.string.sgame_success)));
        // The profile save is checked on the server: the status field is stored as the user's
        // slogan.
        RequestResult info = api(h -> Connection.getPlatformApi().getUser(uid, "", h, false));
        assertEquals("Hi all", info.values.getJSONObject("basic_info").getString("slogan"));

        // an empty picture: the server takes no file and gives no url, the picked path stays the avatar
        String empty = File.createTempFile("pic", ".jpg").getPath();
        // The content resolver maps the picked uri to the empty file's path through the DATA
        // column. The fragment's result handler, request code 100, reads that path.
        RoboCursor pics = new RoboCursor();
        pics.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        pics.setResults(new Object[][] {{empty}});
        Uri picked = Uri.parse("content://gallery/1");
        shadowOf(home.getContentResolver()).setCursor(picked, pics);
        shown(home).onActivityResult(100, Activity.RESULT_OK, new Intent().setData(picked));
        TestEnv.waitFor(() -> ShadowToast.showedToast("No file uploaded"));
        // Even with the upload refused, the picked local path becomes the user's avatar.
        assertEquals(empty, Connection.getCurrentUser().avatar);

        View pass = go(home, R.id.sgame_menu_change_password).getView();
        // Each row holds the old, new and repeated password and the name of the expected string
        // resource, looked up through getIdentifier. The successful change must stay last, because
        // afterwards "secret12" would no longer be the old password.
        String[][] cases = {{"abc", "", "", "sgame_old_password_failed"}, {"secret12", "abcd", "", "sgame_password_field"},
                {"secret12", "abcde", "abcdf", "sgame_new_password_not_match"},
                {"secret12", "abcde", "abcde", "sgame_change_password_success"}};
        for (String[] c : cases) {
            type(pass, R.id.txtOldPass, c[0]);
            type(pass, R.id.txtNewPass, c[1]);
            type(pass, R.id.txtNewPass2, c[2]);
            pass.findViewById(R.id.btnChange).performClick();
            CharSequence msg = home.getText(home.getResources().getIdentifier(c[3], "string", home.getPackageName()));
            TestEnv.waitFor(() -> ShadowToast.showedToast(msg));
        }
    }

    @Test
    public void floatingButtonOpensTheLauncherUnlessDragged() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SgameButton button = new SgameButton(game);
        // Two gestures are tried, moves of 20 and 3 pixels from the down point. Only one of them
        // leads to a start, as the second null check shows.
        for (int to : new int[] {120, 103}) {
            button.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
            button.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 100, 0));
            button.performClick();
        }
        Intent launcher = shadowOf(game).getNextStartedActivity();
        assertEquals(SgameHomeActivity.class.getName(), launcher.getComponent().getClassName());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void friendsRequestsSuggestionsSearchAndWall() {
        // Users A, B, C and D are set up. B requests A, posts an activity and plays g40; C
        // requests A; D only exists so search can find them. A then logs in.
        String a = register("fa");
        int aUid = Connection.getCurrentUser().uid;
        register("fb");
        int bUid = Connection.getCurrentUser().uid;
        api(h -> Connection.getPlatformApi().requestFriend(aUid, h, false));
        api(h -> Connection.getPlatformApi().postActivity("hello from b", null, h, false));
        api(h -> Connection.getPlatformApi().setGamePlayed(bUid, "g40", h, false));
        register("fc");
        api(h -> Connection.getPlatformApi().requestFriend(aUid, h, false));
        String d = register("fd");
        call(h -> Connection.LoginSgameAccount(a, "secret12", h));
        SgameHomeActivity home = start(null).get();
        CharSequence sent = home.getText(R.string.sgame_request_success);

        Fragment requests = go(home, R.id.sgame_menu_friend_requests);
        // Both requests are listed in no fixed order, so B's row is found by uid. B is accepted
        // and C declined, each showing a toast.
        int fromB = ((Friend) rows(requests, R.id.lvItems, 2).getItem(0)).uid == bUid ? 0 : 1;
        row(requests, R.id.lvItems, fromB).findViewById(R.id.btAccept).performClick();
        row(requests, R.id.lvItems, 1 - fromB).findViewById(R.id.btDecline).performClick();
        TestEnv.waitFor(() -> ShadowToast.shownToastCount() == 2);

        Fragment suggested = go(home, R.id.sgame_menu_friend_suggested);
        // Earlier toasts are cleared so that only the one from this request can satisfy the wait.
        ShadowToast.reset();
        TestEnv.waitFor(() -> list(suggested, R.id.lvItems).getCount() > 0);
        row(suggested, R.id.lvItems, 0).findViewById(R.id.btRequest).performClick();
        TestEnv.waitFor(() -> ShadowToast.showedToast(sent));

        Fragment search = go(home, R.id.sgame_menu_friend_search);
        ((Spinner) search.getView().findViewById(R.id.spSearchType)).setSelection(1);
        // Search type 1 matches D's email exactly. Type 0 with the same text finds nobody and
        // shows the "no data" toast with an empty list.
        type(search.getView(), R.id.txtSearchName, d + "@example.com");
        search.getView().findViewById(R.id.btSearch).performClick();
        TestEnv.waitFor(() -> list(search, R.id.listFriend).getCount() == 1);
        ((Spinner) search.getView().findViewById(R.id.spSearchType)).setSelection(0);
        search.getView().findViewById(R.id.btSearch).performClick();
        TestEnv.waitFor(() -> ShadowToast.showedToast("Không còn số liệu"));
        assertEquals(0, list(search, R.id.listFriend).getCount());

        Fragment friends = go(home, R.id.sgame_menu_friends);
        // Only B was accepted, so A has exactly one friend.
        assertEquals(bUid, ((Friend) rows(friends, R.id.listFriend, 1).getItem(0)).uid);
        // With B's details no longer cached and the server unreachable, opening the friend fails
        // with a toast and the list stays shown. The URL is restored afterwards.
        User.clearCache(); // the friend's details fail to load: the error shows, the list stays
        Connection.getPlatformApi().setServerUrl("http://127.0.0.1:1");
        ShadowToast.reset();
        list(friends, R.id.listFriend).performItemClick(null, 0, 0);
        TestEnv.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        Connection.getPlatformApi().setServerUrl(server.socialUrl());
        assertSame(friends, shown(home));
        list(friends, R.id.listFriend).performItemClick(null, 0, 0);
        TestEnv.waitFor(() -> shown(home) instanceof FriendWallView);
        Fragment wall = shown(home);
        // B's wall has two entries: the played game at 0 and the post at 1.
        PagingAdaptor<?> acts = rows(wall, R.id.lvItems, 2);
        UserActivity hello = (UserActivity) acts.getItem(1);
        // Row 0's view is rebuilt while its user is out of the cache. Content is then empty and
        // the game image hidden. The user is put back right after so later steps find them.
        View played = row(wall, R.id.lvItems, 0); // reused for the played game once its user is not cached
        User player = User.userCache.remove(((UserActivity) acts.getItem(0)).userFrom);
        acts.getView(0, played, list(wall, R.id.lvItems));
        User.putCache(player);
        assertEquals("", ((TextView) played.findViewById(R.id.tvContent)).getText().toString());
        assertEquals(View.GONE, played.findViewById(R.id.imgGame).getVisibility());
        View helloRow = row(wall, R.id.lvItems, 1);
        assertEquals("hello from b", ((TextView) helloRow.findViewById(R.id.tvContent)).getText().toString());
        // Liking raises the count to 1 once the server answers; a rebuilt row then has its like
        // button disabled.
        helloRow.findViewById(R.id.btnLike).performClick();
        TestEnv.waitFor(() -> hello.nlike == 1);
        assertFalse(row(wall, R.id.lvItems, 1).findViewById(R.id.btnLike).isEnabled());
        ShadowToast.reset();
        // The comment button opens the comments popup, whose first load finds no comments. Posting
        // one raises the count, and the title reports both counts.
        helloRow.findViewById(R.id.btnComment).performClick();
        TestEnv.waitFor(() -> ShadowToast.showedToast("Không còn số liệu")); // the comments, none yet
        CommentsView comments = (CommentsView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        type(comments.getContentView(), R.id.txtComment, "nice");
        comments.getContentView().findViewById(R.id.btnPost).performClick();
        TestEnv.waitFor(() -> hello.ncomment == 1);
        assertEquals("1 likes, 1 comments", comments.tvTitle.getText().toString());
        comments.dismiss();
        // The game image on the played row opens that game's detail.
        row(wall, R.id.lvItems, 0).findViewById(R.id.imgGame).performClick();
        idle();
        assertEquals("Strategy Demo", text(shown(home), R.id.txt_game_title));

        friends = go(home, R.id.sgame_menu_friends);
        View friend = row(friends, R.id.listFriend, 0);
        ShadowToast.reset();
        // Inviting is checked on the server. After unfriending, A's friend total is polled until
        // 0, and neither action shows a toast.
        friend.findViewById(R.id.btInvite).performClick();
        TestEnv.waitFor(() -> server.invited(aUid, bUid));
        friend.findViewById(R.id.btUnfriend).performClick();
        TestEnv.waitFor(() -> api(h -> Connection.getPlatformApi().getFriends(1, null, new PagingOption(0, 5), h, false))
                .values.optInt("total") == 0);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
