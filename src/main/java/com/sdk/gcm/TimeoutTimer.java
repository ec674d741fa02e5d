/*
 * One-shot 10 s countdown whose tick interval equals its length, started by AdsManager while the
 * ad request runs. If the main activity is still unopened when it ends, onFinish opens it. It is
 * cancelled when the start ad loads or AdsManager is destroyed.
 */
package com.sdk.gcm;

import android.os.CountDownTimer;

final class TimeoutTimer extends CountDownTimer {
    final AdsManager manager;

    public TimeoutTimer (AdsManager manager) {
        super(10000, 10000);
        this.manager = manager;
    }

    @Override
    public final void onFinish() {
        if (!manager.mainStarted)
            manager.startMainActivity();
    }

    @Override
    public final void onTick(long time) {

    }
}
