/*
 * Robolectric tests of the launcher's list adapters and profile editing, run against TestEnv's
 * servers. GameAdapter pages the game list: load(offset) starts a request, and the page arrives on
 * the handler as a message whose what is 1. Here the handler adds that page back to the adapter as
 * GamesView would, while the list's scroll listener asks for the next page. FriendAdapter filters
 * by typed text, and EditProfileView uploads a picture picked through the Picks provider and then
 * saves its URL on the user.
 */
package com.welvinor.slauncher.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.welvinor.TestEnv;
import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.android.ui.EditProfileView;
import com.welvinor.slauncher.android.ui.FriendAdapter;
import com.welvinor.slauncher.android.ui.GameAdapter;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagingAdaptorTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Lays the list out tall enough for every row, which calls its scroll listener. */
	private static void layout(ListView list) {
		// A size of 480 by 4000 pixels, both exact, gives room for every row. Once all rows are on
		// screen, the adapter, acting as scroll listener, loads the next page.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
	}

	@Test
	public void gamesPageOnScrollToTheEndUntilTheTotal() {
		TestEnv.useServers();
		Sgame.initialize(app, 40);
		final ArrayList<Integer> pages = new ArrayList<Integer>();
		// A one-element array lets the handler, which is built first, reach the adapter built
		// after it.
		final GameAdapter[] adapter = new GameAdapter[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) { // as GamesView hands a page on
					pages.add(msg.arg1);
					adapter[0].addAll((ArrayList<Game>) msg.obj);
				}
			}
		};
		GameAdapter games = adapter[0] = new GameAdapter(app, Connection.getInstance(), handler);
		// A page size of 2 splits the three games in two: load(0) brings games 0 and 1 and reports
		// a total of 3, and scrolling then loads the third.
		games.mPageSize = 2;
		assertTrue(games.load(0));
		// load returns false while a request is still under way, so a second call with the same
		// offset sends nothing.
		assertFalse("no second request while one is loading", games.load(0));
		TestEnv.waitFor(() -> pages.size() == 1);
		assertEquals(2, games.getCount());
		assertEquals(3, games.mTotalCount);

		ListView list = new ListView(app);
		list.setAdapter(games);
		list.setOnScrollListener(games);
		layout(list);
		TestEnv.waitFor(() -> pages.size() == 2);
		assertEquals("Puzzle Demo", games.getItem(2).name);
		// A second layout shows all three rows, and load(3) returns false because the offset has
		// reached mTotalCount.
		layout(list);
		assertFalse("nothing past the total", games.load(3));

		// the app's own package is installed (Play); another one opens its store page (Install)
		Button own = (Button) games.getView(0, null, list).findViewById(R.id.btnInstall);
		Button other = (Button) games.getView(1, null, list).findViewById(R.id.btnInstall);
		assertEquals("Play", own.getText().toString());
		assertEquals("Install", other.getText().toString());
		// Install opens the game's store page through a market: URI built from its package name.
		other.performClick();
		assertEquals("market://details?id=com.example.racing",
				shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void friendsFilterNarrowsTheListAsTextIsTyped() throws Exception {
		FriendAdapter friends = new FriendAdapter(app, null, new Handler(Looper.getMainLooper()));
		friends.addAll(Friend.createArrayFromJson(new JSONArray("[{uid:1,username:'anna',displayname:'Anna K'},"
				+ "{uid:2,username:'bob',displayname:'Bobby'},{uid:3,username:'jo',displayname:'Joanne'}]")));
		// Matching ignores case and looks at both username and display name: "ANN" keeps anna and
		// Joanne (uid 3), but not Bobby.
		friends.getFilter().filter("ANN");
		TestEnv.waitFor(() -> friends.getCount() == 2);
		assertEquals(3, friends.getItem(1).uid);
		// a page arriving while filtered shows only its matches
		friends.addAll(Friend.createArrayFromJson(new JSONArray("[{uid:4,username:'hannah'},{uid:5,username:'zed'}]")));
		assertEquals(3, friends.getCount());
		// An empty filter brings back all five, so the page added while filtered was kept in full.
		friends.getFilter().filter("");
		TestEnv.waitFor(() -> friends.getCount() == 5);
	}

	/** The picked-image provider: answers the picture's file path, as the media store does. */
	public static class Picks extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; every query answers with this one
		 * path.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] columns, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String sel, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
	}

	@Test
	public void pickedAvatarIsUploadedAndSaved() throws Exception {
		String socialUrl = TestEnv.useServers().socialUrl();
		Sgame.initialize(app, 40);
		String name = "avatar" + System.nanoTime();
		// Registering also logs the account in. The handler ignores the outcome, so the wait below
		// checks the current user instead.
		Connection.RegisterSgameAccount(name, "secret1", name + "@mail.example", "0912345678", false,
				new Connection.IRequestHandler() {
					public void onComplete(RequestResult value) {}
					public void onError(com.welvinor.slauncher.android.lang.Error error, String json) {}
				});
		TestEnv.waitFor(() -> Connection.getCurrentUser() != null && name.equals(Connection.getCurrentUser().username));

		File picture = File.createTempFile("avatar", ".png");
		// A few bytes written to a temporary .png file; the uploaded avatar must serve them back
		// unchanged.
		byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		Files.write(picture.toPath(), bytes);
		Picks.path = picture.getPath();
		Robolectric.setupContentProvider(Picks.class, "picks");
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		EditProfileView view = new EditProfileView();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, view).commit();
		// Runs the commit at once, so the fragment is attached before its onActivityResult is
		// called.
		activity.getSupportFragmentManager().executePendingTransactions();

		// Delivers the picked image as the picker would: request code 100, RESULT_OK and the
		// picture's content URI.
		view.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picks/1")));
		final User user = Connection.getCurrentUser();
		// Once the upload succeeds, the avatar URL points at the social server. Fetching that URL
		// checks the bytes, and getUser checks that the server saved the URL.
		TestEnv.waitFor(() -> user.avatar.startsWith(socialUrl + "/"));
		try (InputStream in = new URL(user.avatar).openStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		final User[] saved = new User[1];
		Connection.getUser(user.uid, (status, error, u) -> saved[0] = u);
		TestEnv.waitFor(() -> saved[0] != null);
		assertEquals(user.avatar, saved[0].avatar);

		RequestResult out = new RequestResult();
		// The session ID here is none, yet uploadFile still returns HTTP 200 and fills out from
		// the reply body.
		assertEquals(200, com.welvinor.util.IOUtils.uploadFile(picture.getPath(), socialUrl + "/upload/photo?sess_id=none", out));
		assertEquals(3, out.values.getInt("err_code")); // the reply of a refused upload still reaches the caller
	}
}
