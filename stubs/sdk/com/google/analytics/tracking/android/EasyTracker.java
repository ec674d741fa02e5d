// Stand-in for Google Analytics v2's EasyTracker: the analytics service is not rebuilt, so tracking calls do nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Empty; the real call begins Analytics tracking for the activity.
     */
    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
