/*
 * Receives a manager's banner download and attaches it to the manager's ad; even a null result
 * overwrites ad.bitmap. The ad goes into adCache under its hashCode only when decoding succeeded,
 * so AdActivity finds only ads that have a bitmap. The listener then hears onLoaded or onFailed.
 */
package com.sdk.gcm;

import android.graphics.Bitmap;
import android.util.Log;

final class BannerLoadCallback extends BitmapCallback {
    final AdDisplayManager manager;

    BannerLoadCallback(AdDisplayManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onBitmapLoaded(Bitmap bm) {
        Log.d("ads", "Banner: " + bm);
        manager.ad.bitmap = bm;
        if (bm != null) {
            AdDisplayManager.adCache.put(manager.ad.hashCode(), manager.ad);
        }
        if (bm != null && manager.listener != null)
            manager.listener.onLoaded();
        else if (bm == null && manager.listener != null)
            manager.listener.onFailed();
    }
}
