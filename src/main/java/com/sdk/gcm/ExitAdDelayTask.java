/*
 * Run on a plain thread by startMainActivity: waits 2 s, then starts the exit ad's banner
 * download. An interrupt only shortens the wait.
 */
package com.sdk.gcm;

final class ExitAdDelayTask implements Runnable {
    final AdsManager manager;

    ExitAdDelayTask (AdsManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(2000l);
        } catch (InterruptedException ex) {

        }
        manager.exitAdManager.load(manager.exitAd);
    }
}
