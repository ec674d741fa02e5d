// Stand-in for TalkingData's TDGAMission: records mission events in TalkingDataGA.events.
package com.tendcloud.tenddata;

public class TDGAMission {
	/**
	 * Nothing is sent on, unlike the real SDK.
	 */
	public static void onBegin(String missionId) {
		TalkingDataGA.record("onBegin", missionId);
	}

	public static void onCompleted(String missionId) {
		TalkingDataGA.record("onCompleted", missionId);
	}

	public static void onFailed(String missionId, String cause) {
		TalkingDataGA.record("onFailed", missionId, cause);
	}
}
