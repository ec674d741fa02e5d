/*
 * Drives the start ad: once its banner loads, it cancels the timeout and shows the ad. On a failed
 * load, or when the ad is closed, it opens the main activity, which startMainActivity's
 * mainStarted check keeps to a single launch.
 */
package com.sdk.gcm;

import android.util.Log;

final class StartAdListener implements AdListener {
    final AdsManager manager;

    StartAdListener(AdsManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onLoaded() {
        Log.d("ads", "Ads loads");
        if (manager.timeoutTimer != null) manager.timeoutTimer.cancel();
        manager.startAdManager.show();
    }

    @Override
    public final void onFailed() {
        Log.d("ads", "Ads load failed");
        manager.startMainActivity();
    }

    @Override
    public final void onClosed() {
        if (!manager.mainStarted)
            manager.startMainActivity();
    }
}
