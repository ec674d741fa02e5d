// Stand-in for TalkingData's game analytics entry point: keeps the set-up, the resumed page and the events it is told.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TalkingDataGA {
	public static String appId;
	public static String channelId;
	public static Activity resumed;
	/** Every event in the order told, e.g. "onEvent ev {k1=v1}" or "onUse sword 2". */
	public static final List<String> events = new ArrayList<String>();

	/**
	 * Only keeps the ids; the real init starts sending sessions to TalkingData.
	 */
	public static void init(Context context, String id, String channel) {
		appId = id;
		channelId = channel;
	}

	public static void onResume(Activity page) {
		resumed = page;
	}

	public static void onPause(Activity page) {
		if (resumed == page) {
			resumed = null;
		}
	}

	public static void onEvent(String eventId, Map<String, Object> data) {
		record("onEvent", eventId, data);
	}

	static synchronized void record(String name, Object... args) {
		StringBuilder sb = new StringBuilder(name);
		for (Object a : args) {
			sb.append(' ').append(a);
		}
		events.add(sb.toString());
	}
}
