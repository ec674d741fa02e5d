package com.welvinor.slauncher.data;

import java.util.ArrayList;

/**
 * A wall activity: type 1 is a status text in content, type 6 a played game whose id is in content.
 */
public class UserActivity {
	public String id;
	public String userFrom;
	public int type;
	public String content;
	public long ts;
	public int nlike;
	public int ncomment;
	public boolean liked;
	/** Comments loaded earlier, kept for the next opening. */
	public ArrayList<Comment> comments;

	/** Counts a newly posted comment and puts it first among the kept ones. */
	public void addComment(Comment comment) {
		ncomment++;
		if (comments != null)
			comments.add(0, comment);
	}

	public static ArrayList<UserActivity> createArrayFromJson(Object json) {
		return User.list(json, o -> {
			UserActivity a = new UserActivity();
			a.id = User.str(o, "id", null);
			a.userFrom = User.str(o, "userFrom", null);
			a.type = o.optInt("type");
			a.content = User.str(o, "content", null);
			a.ts = o.optLong("ts");
			a.nlike = o.optInt("nlike");
			a.ncomment = o.optInt("ncomment");
			a.liked = o.optBoolean("liked");
			return a;
		});
	}
}
