/*
 * Forwards a tap on the ad image to the owning AdActivity's clickAds, which opens the ad link.
 */
package com.sdk.gcm;

import android.view.View;

final class AdClickListener implements View.OnClickListener {
    final AdActivity activity;

    AdClickListener (AdActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.clickAds(null);
    }
}
