package com.welvinor.slauncher.data;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A comment on a user activity; ts in seconds, userFrom is the author's uid.
 */
public class Comment {
	public String userFrom;
	public String content;
	public int ts;
	public int nlike;

	/** Takes the values present in o; a null o changes nothing. */
	public void setFromJson(JSONObject o) {
		if (o == null)
			return;
		userFrom = User.str(o, "userFrom", userFrom);
		content = User.str(o, "content", content);
		ts = o.optInt("ts", ts);
		nlike = o.optInt("nlike", nlike);
	}

	public static ArrayList<Comment> createArrayFromJson(Object json) {
		return User.list(json, o -> {
			Comment c = new Comment();
			c.setFromJson(o);
			return c;
		});
	}
}
