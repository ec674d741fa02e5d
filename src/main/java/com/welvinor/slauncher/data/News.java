package com.welvinor.slauncher.data;

import java.util.ArrayList;

/**
 * A news item; content is fetched on demand. ctime is in seconds.
 */
public class News {
	public String id;
	public String title;
	public String summary;
	public String photo;
	public String author;
	public long ctime;
	public String content;

	public static ArrayList<News> createArrayFromJson(Object json) {
		return User.list(json, o -> {
			News n = new News();
			n.id = User.str(o, "id", null);
			n.title = User.str(o, "title", null);
			n.summary = User.str(o, "summary", null);
			n.photo = User.str(o, "photo", null);
			n.author = User.str(o, "author", null);
			n.ctime = o.optLong("ctime");
			n.content = User.str(o, "content", null);
			return n;
		});
	}
}
