// Stand-in for TalkingData's TDGAVirtualCurrency: records rewards in TalkingDataGA.events.
package com.tendcloud.tenddata;

public class TDGAVirtualCurrency {
	public static void onReward(double amount, String reason) {
		// Nothing is reported, unlike the real SDK.
		TalkingDataGA.record("onReward", amount, reason);
	}
}
