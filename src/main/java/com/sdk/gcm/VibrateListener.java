/*
 * Listener for push-delivered ads: when the banner loads, it shows the ad and vibrates for 500 ms
 * using the receiver's stored context; failures and closing need no action.
 */
package com.sdk.gcm;

import android.content.Context;
import android.os.Vibrator;

final class VibrateListener implements AdListener {
    final GcmBroadcastReceiver receiver;
    private final AdDisplayManager adManager;

    VibrateListener (GcmBroadcastReceiver receiver, AdDisplayManager adManager) {
        this.receiver = receiver;
        this.adManager = adManager;
    }

    @Override
    public final void onLoaded() {
        adManager.show();
        ((Vibrator) receiver.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
    }

    @Override
    public final void onFailed() {

    }

    @Override
    public final void onClosed() {

    }
}
