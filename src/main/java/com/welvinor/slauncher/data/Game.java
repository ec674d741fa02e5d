package com.welvinor.slauncher.data;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A game of the platform: id is the string key of gameCache, gameid the app id. Its Android
 * package and links (web, forum, store) decide between installing and playing.
 */
public class Game {
	public static Game curGame;
	public static String curGameId;
	/** Games by id. */
	public static Map<String, Game> gameCache = new HashMap<String, Game>();

	public String id;
	public int gameid;
	public String name;
	public String icon;
	public String photo;
	public String desc;
	/** HTML. */
	public String story;
	public String publisher;
	public String type;
	/** Publishing time in seconds. */
	public long dpublish;
	private String mPackage;
	private JSONObject mLinks;

	public static Game createFromJson(JSONObject o) {
		Game g = new Game();
		g.id = User.str(o, "id", null);
		g.gameid = o.optInt("gameid");
		g.name = User.str(o, "name", null);
		g.icon = User.str(o, "icon", null);
		g.photo = User.str(o, "photo", null);
		g.desc = User.str(o, "desc", null);
		g.story = User.str(o, "story", null);
		g.publisher = User.str(o, "publisher", null);
		g.type = User.str(o, "type", null);
		g.dpublish = o.optLong("dpublish");
		g.mPackage = User.str(o, "package", null);
		g.mLinks = o.optJSONObject("links");
		return g;
	}

	public static ArrayList<Game> createArrayFromJson(Object json) {
		return User.list(json, Game::createFromJson);
	}

	public static synchronized void putCache(ArrayList<Game> games) {
		if (games != null)
			for (Game g : games)
				gameCache.put(g.id, g);
	}

	public static synchronized Game getCache(String id) {
		return gameCache.get(id);
	}

	/** The cached game with the given app id. */
	public static synchronized Game getCache(int gameid) {
		for (Game g : gameCache.values())
			if (g.gameid == gameid)
				return g;
		return null;
	}

	/** The link named key ("web", "forum", "store"); null asks for the link to invite with (store). */
	public String getLink(String key) {
		return mLinks == null ? null : User.str(mLinks, key == null ? "store" : key, null);
	}

	/** True when the game has an Android package that is not installed on the device. */
	public boolean installable(Context context) {
		if (TextUtils.isEmpty(mPackage))
			return false;
		try {
			context.getPackageManager().getPackageInfo(mPackage, 0);
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	/** Opens the store page to install the game, else launches it, else opens its web page. */
	public void openLink(Context context) {
		boolean install = installable(context);
		Intent intent = install || TextUtils.isEmpty(mPackage) ? null
				: context.getPackageManager().getLaunchIntentForPackage(mPackage);
		if (intent == null) {
			String url = getLink(install ? "store" : "web");
			if (TextUtils.isEmpty(url) && install)
				url = "market://details?id=" + mPackage;
			if (TextUtils.isEmpty(url))
				return;
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
}
