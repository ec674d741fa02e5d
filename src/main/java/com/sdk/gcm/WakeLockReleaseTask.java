package com.sdk.gcm;

import android.os.PowerManager;

import java.util.TimerTask;

final class WakeLockReleaseTask extends TimerTask {
    final GcmBroadcastReceiver receiver;
    private final PowerManager.WakeLock wakeLock;

    WakeLockReleaseTask(GcmBroadcastReceiver receiver, PowerManager.WakeLock wakeLock) {
        this.receiver = receiver;
        this.wakeLock = wakeLock;
    }

    @Override
    public final void run() {
        wakeLock.release();
    }
}
