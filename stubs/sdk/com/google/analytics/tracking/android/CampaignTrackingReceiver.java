// Stand-in for Google Analytics v2's install-referrer receiver: the analytics service is not rebuilt, so it records nothing.
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    /**
     * Drops the referrer, which the real receiver passes on to Google Analytics.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
