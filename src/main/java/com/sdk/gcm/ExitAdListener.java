/*
 * Listener for the exit ad; it only logs failures, because AdsManager.onResume shows the exit ad
 * and the main activity is already running.
 */
package com.sdk.gcm;

import android.util.Log;

final class ExitAdListener implements AdListener {
    final AdsManager manager;

    ExitAdListener(AdsManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onLoaded() {

    }

    @Override
    public final void onFailed() {
        Log.d("ads", "Load ads exit failed");
    }

    @Override
    public final void onClosed() {

    }
}
