package com.welvinor.slauncher.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvinor.TestEnv;
import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.lang.Error;
import com.welvinor.slauncher.android.social.Connection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher home: its screens against the stand-in platform server. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Before
    public void setUp() {
        TestEnv.useServers();
    }

    static String register(String prefix) {
        String name = prefix + System.nanoTime() % 100000000;
        boolean[] done = {false};
        Connection.RegisterSgameAccount(name, "secret12", name + "@example.com", "0912345678", false,
                new Connection.IRequestHandler() {
                    public void onComplete(RequestResult value) { done[0] = true; }
                    public void onError(Error error, String description) { throw new AssertionError(description); }
                });
        TestEnv.waitFor(() -> done[0]);
        return name;
    }

    static ActivityController<SgameHomeActivity> start(Integer view) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SgameHomeActivity.class);
        if (view != null) i.putExtra("view", view);
        return Robolectric.buildActivity(SgameHomeActivity.class, i).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(SgameHomeActivity home) {
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static Fragment go(SgameHomeActivity home, int id) {
        home.onSideNavigationItemClick(id, "");
        return shown(home);
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void homeNavigationAndLogout() {
        if (Sgame.isInitialized()) Sgame.logout();
        ActivityController<SgameHomeActivity> c = start(null);
        SgameHomeActivity home = c.get();
        assertEquals(SLoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(shown(home));

        String name = register("home");
        c.pause().resume();
        Fragment profile = shown(home);
        assertTrue(profile instanceof ProfileView);
        assertEquals(name, text(profile, R.id.tvUserName));
        View sideMenu = home.findViewById(R.id.side_navigation_view);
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
        ListView items = (ListView) ((android.view.ViewGroup) sideMenu).getChildAt(0);
        assertEquals("News", items.getItemAtPosition(3));
        items.performItemClick(null, 3, 3);
        assertTrue(shown(home) instanceof NewsView);
        assertFalse(sideMenu.isShown());
        home.findViewById(R.id.title_btn_home).performClick();
        home.onBackPressed();
        assertFalse(sideMenu.isShown());

        // refresh re-delivers to the current view
        profile = go(home, R.id.sgame_menu_home);
        Connection.getCurrentUser().displayname = "Renamed";
        go(home, R.id.sgame_menu_refresh);
        assertSame(profile, shown(home));
        assertEquals("Renamed", text(profile, R.id.tvDisplayName));

        // logout returns to the login dialog
        go(home, R.id.sgame_menu_logout);
        assertFalse(Connection.isLogin());
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(1000, shadowOf(home).getNextStartedActivityForResult().requestCode);

        // quit
        shadowOf(home).clickMenuItem(R.id.sgame_menu_quit);
        assertEquals(2, shadowOf(home).getResultCode());
        assertTrue(home.isFinishing());
    }
}
