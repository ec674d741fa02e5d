/*
 * Each test first clears Platform's mReady flag, so that SGameLauncherClient starts up again, and
 * then calls setClientData(ctx, 40) to select app 40. call and ok turn the callback-based
 * Connection API into blocking calls. They pass a handler that stores the RequestResult or Error,
 * and run the main looper with TestEnv.waitFor until it is set; ok also requires code 1. newUser
 * registers and logs in a new user and waits for the data that login fetches, so later requests in
 * the test run signed in. Connection and Platform keep static state, so within a test each call
 * builds on what the previous one left.
 */
package com.welvinor.slauncher.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import com.welvinor.TestEnv;
import com.welvinor.network.AsyncHttpResponseHandler;
import com.welvinor.network.PairValue;
import com.welvinor.network.RequestResult;
import com.welvinor.network.ResponseFilter;
import com.welvinor.network.StringNameValueMap;
import com.welvinor.slauncher.android.lang.Error;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.lang.SimpleAPIStatus;
import com.welvinor.slauncher.android.network.SgameJsonHttpResponseHandler;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Game;
import com.welvinor.slauncher.data.PagingOption;
import com.welvinor.stubs.PlatformServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The platform SDK core: start-up, session, login, expiry and payment, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SgameCoreTest {
    private Context ctx;
    private PlatformServer server;
    private SGameLauncherClient client;

    /** Starts the SDK as the game does in a new process. */
    @Before
    public void setUp() throws Exception {
        server = TestEnv.useServers();
        ctx = RuntimeEnvironment.getApplication();
        // Platform.getInstance() is shared state; clearing its private mReady flag makes the
        // SGameLauncherClient built next go through start-up again.
        Field ready = Platform.class.getDeclaredField("mReady");
        ready.setAccessible(true);
        ready.set(Platform.getInstance(), false);
        client = new SGameLauncherClient(ctx);
        client.setClientData(ctx, 40);
    }

    /** The request's RequestResult, or its Error. */
    private static Object call(Consumer<Connection.IRequestHandler> request) {
        // The one-element array lets the anonymous handler write the outcome; either callback sets
        // it, so the wait ends on success or error, and fails after ten seconds if neither comes.
        Object[] out = {null};
        request.accept(new Connection.IRequestHandler() {
            public void onComplete(RequestResult value) { out[0] = value; }
            public void onError(Error error, String message) { out[0] = error; }
        });
        TestEnv.waitFor(() -> out[0] != null);
        return out[0];
    }

    private static RequestResult ok(Consumer<Connection.IRequestHandler> request) {
        Object out = call(request);
        assertTrue(String.valueOf(out), out instanceof RequestResult);
        // The server's message is used as the assertion text, so a wrong code shows the reason.
        assertEquals(((RequestResult) out).message, 1, ((RequestResult) out).code);
        return (RequestResult) out;
    }

    /** Registers and logs in a new user; waits for the user and game data that login fetches. */
    private String newUser(String password) {
        String name = "core" + System.nanoTime();
        ok(h -> client.Register(name, password, "", name + "@mail.test", "", h));
        // Clearing the game first lets the wait below tell this login's game fetch from an earlier
        // one.
        Connection.getSession().setGame(null);
        ok(h -> client.Login(name, password, h));
        // Both conditions are checked because the game and user fetches finish separately; the
        // email proves the current user is the new one.
        TestEnv.waitFor(() -> Connection.getSession().getGame() != null
                && (name + "@mail.test").equals(Connection.getCurrentUser().email));
        return name;
    }

    @Test
    public void startUpReadsSettingsAndPartnerIds() {
        assertTrue(Sgame.isInitialized());
        assertEquals(server.socialUrl(), Sgame.getConfig().getSocialUrl());
        assertEquals(server.paymentUrl(), Sgame.getConfig().getPaymentUrl());
        // gs.ini gives the partner ids when none are saved
        assertEquals(1, Sgame.getConfig().mPartnerId);
        AppData app = Connection.getAppData();
        assertEquals(40, app.mAppId);
        assertEquals(40, Game.curGame.gameid);
        assertEquals("yctamquoc", Game.curGame.name);

        // Saved ids 7 and 3 take effect once setClientData reads them again.
        assertTrue(SGameLauncherClient.savePartnerId(ctx, "7", "3"));
        client.setClientData(ctx, 40);
        assertEquals(7, Connection.getAppData().mPartnerId);
        assertEquals(3, Connection.getAppData().mRefcode);
        // setServerId reports success and stores the id in the app data.
        assertTrue(client.setServerId(5));
        assertEquals(5, Connection.getAppData().mServerId);

        // The device id is read from Settings.Secure ANDROID_ID both by the client and by
        // Platform.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        assertEquals("device-1", SGameLauncherClient.getDeviceId(ctx));
        assertEquals("device-1", Platform.getInstance().getDeviceId());
    }

    @Test
    public void serverModeFromInt() {
        assertEquals(ServerMode.PRODUCTION, ServerMode.fromInt(2));
        assertEquals(ServerMode.STAGING, ServerMode.fromInt(3));
        assertEquals(ServerMode.DEVELOPMENT, ServerMode.fromInt(4));
        // 5 is outside codes 2 to 4 and maps to UNKNOWN.
        assertEquals(ServerMode.UNKNOWN, ServerMode.fromInt(5));
    }

    @Test
    public void connectThenLoginSavesSessionAndCredentials() throws Exception {
        String name = newUser("secret1");
        Sgame.logout();
        assertFalse(Connection.isLogin());

        boolean[] connected = {false};
        // Connect opens a session before any login; its id is kept to check that login reuses it.
        Connection.Connect(new com.welvinor.slauncher.android.network.SgameJsonHttpResponseHandler() {
            @Override
            public void onSuccess(RequestResult result, String data) { connected[0] = result.code == 1; }
        });
        TestEnv.waitFor(() -> connected[0]);
        String session = Connection.getPlatformApi().getSessionId();
        assertTrue(session != null);
        assertTrue("127.0.0.1 is in the sgame_key ranges", Connection.mIsLocalIP);

        // A wrong password comes back as an Error with code FAILED and the server's description,
        // and leaves no one logged in.
        Error wrong = (Error) call(h -> client.Login(name, "nope", h));
        assertEquals(ErrorMap.FAILED.getCode(), wrong.getCode());
        assertEquals("Wrong password", wrong.getDescription());
        assertFalse(Connection.isLogin());

        ok(h -> client.Login(name, "secret1", h));
        assertTrue(Connection.isLogin());
        assertEquals(name, Connection.getCurrentUser().username);
        // The login reuses the session Connect opened instead of starting a new one.
        assertEquals(session, Connection.getSession().getSessionId());

        // the saved credentials come back from disk
        Connection.getCredentials().setOAuthTokenSecret("changed");
        assertTrue(Connection.loadCredentials());
        assertEquals(name, Connection.getCredentials().getOAuthToken());
        assertEquals("secret1", Connection.getCredentials().getOAuthTokenSecret());
        assertEquals(Connection.ACCOUNT_SGAME, Connection.getCredentials().userType);

        // after another login no file keeps the first account's password
        newUser("other2");
        // Bytes are read as ISO-8859-1, so every byte becomes one char and the text search works
        // on any file content.
        for (File f : ctx.getFilesDir().listFiles()) {
            assertFalse(f.getName(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("secret1"));
        }
    }

    @Test
    public void badSavedPartnerIdsFallBackToTheAsset() throws Exception {
        // abc is not a number and the refcode is empty, so both are ignored and the asset's value
        // 1 is used for partner id and refcode.
        assertTrue(SGameLauncherClient.savePartnerId(ctx, "abc", ""));
        Field ready = Platform.class.getDeclaredField("mReady");
        ready.setAccessible(true);
        ready.set(Platform.getInstance(), false);
        client = new SGameLauncherClient(ctx);
        assertEquals(1, Sgame.getConfig().mPartnerId);
        client.setClientData(ctx, 40);
        assertEquals(1, Connection.getAppData().mPartnerId);
        assertEquals(1, Connection.getAppData().mRefcode);
    }

    @Test
    public void listsComeFromWhatTheCallerAsks() {
        newUser("pw1234");
        RequestResult[] games = {null};
        // new String gives a distinct instance, so the filter must be matched by content, not by
        // reference.
        Connection.getPlatformApi().getGames(new String("played"), null, new PagingOption(0, 10), new SgameJsonHttpResponseHandler() {
            @Override
            public void onSuccess(RequestResult result, String data) { games[0] = result; }
        }, false);
        TestEnv.waitFor(() -> games[0] != null);
        // A new user has played no games, so the list is empty.
        assertEquals(games[0].message, 0, games[0].values.optJSONArray("games").length()); // none played yet

        List<Object> out = new ArrayList<>();
        Connection.OnGetServerListComplete servers = new Connection.OnGetServerListComplete() {
            public void onSuccess(ArrayList<PairValue> list) { out.add(list.size()); }
            public void onError(Error error) { out.add(error.getCode()); }
        };
        // Game 41 is expected to have a server list and 99 not; the replies may arrive in either
        // order, so the check only needs both outcomes present.
        Connection.GetGameServerList(41, servers);
        Connection.GetGameServerList(99, servers);
        TestEnv.waitFor(() -> out.size() == 2);
        assertTrue(out.toString(), out.contains(1) && out.contains(ErrorMap.FAILED.getCode()));
    }

    /** Connection.getFriends' status, friends and total. */
    private static Object[] friends(StringNameValueMap filters) {
        Object[] out = new Object[3];
        Connection.getFriends(filters, 0, 10, (status, error, list, start, total) -> {
            out[1] = list;
            out[2] = total;
            out[0] = status;
        });
        TestEnv.waitFor(() -> out[0] != null);
        return out;
    }

    @Test
    public void friendsAndUsersReportServerErrors() {
        String a = newUser("pw1234");
        int uidA = Connection.getCurrentUser().uid;
        String b = newUser("pw1234");
        // User b sends a friend request to a; after a logs back in, searching a's friends for b's
        // name finds exactly one entry, with total 1.
        ok(h -> Connection.SendPlatformRequest(null, "friend/request", bundle("uid", Integer.toString(uidA)), h, false));
        ok(h -> client.Login(a, "pw1234", h));
        StringNameValueMap filters = new StringNameValueMap();
        filters.Add("keyword", b);
        Object[] requests = friends(filters);
        assertEquals(SimpleAPIStatus.success, requests[0]);
        assertEquals(1, ((List<?>) requests[1]).size());
        assertEquals(1, requests[2]);

        Object[] user = {null};
        // An unknown uid is reported through an error status, not an exception.
        Connection.getUser(999999, (status, error, u) -> user[0] = status);
        TestEnv.waitFor(() -> user[0] != null);
        assertEquals(SimpleAPIStatus.error, user[0]);
        Sgame.logout();
        // With filters null and no one logged in, the friends call also reports an error status.
        assertEquals(SimpleAPIStatus.error, friends(null)[0]);
    }

    private static Bundle bundle(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    @Test
    public void badReplyReachesTheFilterOnce() {
        int[] filtered = {0};
        Error[] failed = {null};
        SgameJsonHttpResponseHandler handler = new SgameJsonHttpResponseHandler() {
            @Override
            public void onFailure(Error error, String content, String data) { failed[0] = error; }
        };
        handler.AddFilter(new ResponseFilter() {
            public void onSuccess(RequestResult result, String data) {}
            public void onFailure(Error error, String content, String data) { filtered[0]++; }
        });
        // A JSON array arrives where an object is expected: the parse failure must reach the
        // filter once and the handler's onFailure with PARSE_ERROR.
        handler.onSuccess("[]", "game");
        assertEquals(1, filtered[0]);
        assertEquals(ErrorMap.PARSE_ERROR.getCode(), failed[0].getCode());
    }

    @Test
    public void logoutEndsTheSession() {
        newUser("pw1234");
        // The server logout comes first, then Sgame.logout clears local state; afterwards the
        // wallet call fails with NO_AUTH_TOKEN.
        ok(h -> client.Logout(h));
        Sgame.logout();
        assertFalse(Connection.isLogin());
        assertFalse(Connection.getPlatformApi().isConnected());
        Object out = call(h -> Connection.GetCurentUserWallet(h, false));
        assertEquals(ErrorMap.NO_AUTH_TOKEN.getCode(), ((Error) out).getCode());
    }

    @Test
    public void expiredSessionLogsInAgain() {
        String name = newUser("pw1234");
        String old = Connection.getPlatformApi().getSessionId();
        // The server drops every session, so the next request finds this user's session gone.
        server.expireSessions();

        Object wallet = call(h -> Connection.GetCurentUserWallet(h, false));
        // The expired reply comes back as a RequestResult with the SESSION_EXPIRED code, not as an
        // Error; the SDK then logs in again by itself, which the new session id below shows.
        assertEquals(ErrorMap.SESSION_EXPIRED.getCode(), ((RequestResult) wallet).code);
        TestEnv.waitFor(() -> Connection.getSession().getSessionId() != null
                && !old.equals(Connection.getSession().getSessionId()));
        assertTrue(Connection.isLogin());
        assertEquals(name, Connection.getCurrentUser().username);
        ok(h -> Connection.GetCurentUserWallet(h, false));
    }

    @Test
    public void paymentCalls() throws Exception {
        String name = newUser("pw1234");
        int uid = Connection.getCurrentUser().uid;
        // A card worth 50000 is registered under serial and pin made from the uid, so each test
        // user gets its own card.
        server.addCard("viettel", "S" + uid, "P" + uid, 50000);

        RequestResult card = ok(h -> client.AddCardTicket(uid, "hero", "S" + uid, "P" + uid, "viettel", h));
        assertEquals(50000, card.values.getInt("amount"));
        RequestResult again = (RequestResult) call(h -> client.AddCardTicket(uid, "hero", "S" + uid, "P" + uid, "viettel", h));
        // Redeeming the same card again is refused, with FAILED as the result code.
        assertEquals(ErrorMap.FAILED.getCode(), again.code);

        ok(h -> client.AddCoin(uid, "hero", "1", 100, h));
        // Starting from the card's 50000, AddCoin takes 10000 from the cash, leaving 40000 both on
        // the server and in the wallet reply.
        assertEquals(40000, server.cash(name));
        assertEquals(40000, ok(h -> Connection.GetCurentUserWallet(h, false)).values.getInt("cash"));

        // purchase verification, as GooglePayView sends it; an order counts once (220)
        String purchase = "{\"orderId\":\"o" + uid + "\",\"productId\":\"sgame_1gold\",\"purchaseState\":0}";
        Bundle bundle = new Bundle();
        // The purchase JSON is sent Base64-encoded in the purchase field, as GooglePayView sends
        // it.
        bundle.putString("purchase", Base64.encodeToString(purchase.getBytes(), Base64.DEFAULT));
        assertTrue(ok(h -> Connection.SendPaymentRequest(null, "Purchase", bundle, h, false)).values.getInt("amount") > 0);
        assertTrue(server.cash(name) > 40000);
        // Sending the same order a second time gets code 220 instead of another credit.
        assertEquals(220, ((RequestResult) call(h -> Connection.SendPaymentRequest(null, "Purchase", bundle, h, false))).code);

        RequestResult[] changed = {null};
        // The password is changed through the payment API, and the login below proves the new one
        // works.
        Connection.getPaymentApi().changePassword(name, "pw1234", "newpass", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(RequestResult result, String data) { changed[0] = result; }
        }, false);
        TestEnv.waitFor(() -> changed[0] != null);
        assertEquals(1, changed[0].code);
        ok(h -> client.Login(name, "newpass", h));
    }

    @Test
    public void unreachableServerReportsError() {
        Connection.getPlatformApi().setSessionId(null);
        // Port 1 on loopback is not expected to answer, so the login ends in EXCEPTION.
        Connection.getPlatformApi().setServerUrl("http://127.0.0.1:1");
        Object out = call(h -> client.Login("anyone", "pw", h));
        // The URL is set back before the assertion, so later calls see the real server even if the
        // assertion fails.
        Connection.getPlatformApi().setServerUrl(server.socialUrl());
        assertEquals(ErrorMap.EXCEPTION.getCode(), ((Error) out).getCode());
    }
}
