package com.welvinor.slauncher.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A platform user; JSON keys are the field names. cash is in hundredths.
 */
public class User {
	/** Users by uid as a string. */
	public static Map<String, User> userCache = new HashMap<String, User>();
	public static User mCurUser;

	public int uid;
	public String username;
	public String displayname;
	public String avatar;
	public String email;
	public String phone;
	public String slogan;
	public String accountType;
	public int cash;
	/** Bit 2: wallet loaded; 0x40000: friend request sent. */
	private int mFieldMask;

	public void setFromJson(JSONObject o) {
		uid = o.optInt("uid", uid);
		username = str(o, "username", username);
		displayname = str(o, "displayname", displayname);
		avatar = str(o, "avatar", avatar);
		email = str(o, "email", email);
		phone = str(o, "phone", phone);
		slogan = str(o, "slogan", slogan);
		accountType = str(o, "accountType", accountType);
		if (o.has("cash"))
			setCash(o.optInt("cash"));
	}

	public void setCash(int cash) {
		this.cash = cash;
		mFieldMask |= 2;
	}

	public int getFieldMask() {
		return mFieldMask;
	}

	/** Adds the given bits to the mask. */
	public void setFieldMask(int mask) {
		mFieldMask |= mask;
	}

	public static ArrayList<User> createArrayFromJson(Object json) {
		return list(json, o -> {
			User u = new User();
			u.setFromJson(o);
			return u;
		});
	}

	public static synchronized void putCache(User user) {
		if (user != null)
			userCache.put(Integer.toString(user.uid), user);
	}

	public static void putCache(ArrayList<User> users) {
		if (users != null)
			for (User u : users)
				putCache(u);
	}

	public static synchronized void clearCache() {
		userCache.clear();
	}

	/** The string at key, or def when it is missing or null. */
	static String str(JSONObject o, String key, String def) {
		return o.isNull(key) ? def : o.optString(key);
	}

	/** The objects of a JSON array, each made by make; null when json is not an array. */
	static <T> ArrayList<T> list(Object json, Function<JSONObject, T> make) {
		if (!(json instanceof JSONArray))
			return null;
		JSONArray arr = (JSONArray) json;
		ArrayList<T> items = new ArrayList<T>();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			if (o != null)
				items.add(make.apply(o));
		}
		return items;
	}
}
