/*
 * Timer task scheduled by showNotification: after the delay it releases the wake lock and cancels
 * its own Timer so that the timer thread ends.
 */
package com.sdk.gcm;

import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

final class WakeLockReleaseTask extends TimerTask {
    final GcmBroadcastReceiver receiver;
    private final PowerManager.WakeLock wakeLock;
    private final Timer timer;

    WakeLockReleaseTask(GcmBroadcastReceiver receiver, PowerManager.WakeLock wakeLock, Timer timer) {
        this.receiver = receiver;
        this.wakeLock = wakeLock;
        this.timer = timer;
    }

    @Override
    public final void run() {
        wakeLock.release();
        timer.cancel();
    }
}
