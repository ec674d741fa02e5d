/*
 * Holds one ad, downloads its banner through load, and launches AdActivity through show. load
 * starts a BitmapLoadTask whose BannerLoadCallback attaches the bitmap, puts the ad into the
 * shared adCache under its hashCode and reports onLoaded or onFailed. show passes the same
 * hashCode as "ad_id" so AdActivity can find the ad. show does nothing until load has stored an
 * active ad.
 */
package com.sdk.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Will manage to load and display ads to screen.
 */
public final class AdDisplayManager {
    AdListener listener;

    /**
     * Shared by every manager; entries are added when a banner loads and are not removed here.
     */
    public static HashMap<Integer, Ad> adCache = new HashMap<Integer, Ad>();

    Ad ad;
    private Context context;

    public AdDisplayManager (Context context) {
        this.context = context;
    }

    public final void show () {
        if (ad != null && ad.isActive()) {
            AdActivity.listener = listener;
            Intent intent = new Intent(context, AdActivity.class);
            intent.putExtra("ad_id", ad.hashCode());
            // Required because the context may be a receiver or application context rather than an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // The fade transition applies only when the context is an Activity; otherwise the cast
            // throws and the exception is ignored.
            try {
                ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } catch (Exception ex) {}
        }
    }

    public final void load (Ad ad) {
        this.ad = ad;
        // An inactive ad, or one without a banner URL, is stored but starts no download, so the
        // listener gets no callback.
        if (ad != null && ad.isActive() && !TextUtils.isEmpty(ad.banner)) {
            new BitmapLoadTask(new BannerLoadCallback(this)).execute(new String[]{ad.banner});
        }
    }

    public final void setListener(AdListener listener) {
        this.listener = listener;
    }
}
