// Stand-in for TalkingData's TDGAItem: records item purchases and uses in TalkingDataGA.events.
package com.tendcloud.tenddata;

public class TDGAItem {
	public static void onPurchase(String item, int count, double price) {
		// Records locally only; the real SDK reports to TalkingData.
		TalkingDataGA.record("onPurchase", item, count, price);
	}

	public static void onUse(String item, int count) {
		TalkingDataGA.record("onUse", item, count);
	}
}
