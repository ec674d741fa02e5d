/*
 * Keeps a push's title, message and link across the icon download, then calls showNotification
 * with the downloaded icon; a failed download passes null, and the notification still goes out
 * without a large icon.
 */
package com.sdk.gcm;

import android.graphics.Bitmap;

final class BitmapNotifyCallback extends BitmapCallback {
    final GcmBroadcastReceiver receiver;
    private final String title;
    private final String message;
    private final String link;

    BitmapNotifyCallback(GcmBroadcastReceiver recv, String title, String message, String link) {
        this.receiver = recv;
        this.title = title;
        this.message = message;
        this.link = link;
    }

    @Override
    public final void onBitmapLoaded(Bitmap bm) {
        receiver.showNotification(title, message, link, bm);
    }
}
