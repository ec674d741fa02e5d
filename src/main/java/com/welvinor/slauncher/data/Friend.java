package com.welvinor.slauncher.data;

import java.util.ArrayList;

/**
 * A friend list row; status is the server status plus client flags (0x10000 invite/accept sent,
 * 0x20000 unfriend/decline sent, 0x40000 request sent).
 */
public class Friend {
	public int uid;
	public String username;
	public String displayname;
	public String avatar;
	public int status;
	public int friend_mutual;
	public int game_mutual;
	public int ngame_played;

	/** The User.userCache key. */
	public String getId() {
		return Integer.toString(uid);
	}

	/** The text the friends filter matches. */
	@Override
	public String toString() {
		return displayname + " " + username;
	}

	public static ArrayList<Friend> createArrayFromJson(Object json) {
		return User.list(json, o -> {
			Friend f = new Friend();
			f.uid = o.optInt("uid");
			f.username = User.str(o, "username", null);
			f.displayname = User.str(o, "displayname", null);
			f.avatar = User.str(o, "avatar", null);
			f.status = o.optInt("status");
			f.friend_mutual = o.optInt("friend_mutual");
			f.game_mutual = o.optInt("game_mutual");
			f.ngame_played = o.optInt("ngame_played");
			return f;
		});
	}
}
