// Stand-in for the AppsFlyer install/event tracking SDK's static calls (no tracking service here).
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
    private static String sKey, sCurrency, sUserId;

    public static void setAppsFlyerKey(String key) {
        sKey = key;
    }

    public static void setCurrencyCode(String currency) {
        sCurrency = currency;
    }

    public static void setAppUserId(String userId) {
        sUserId = userId;
    }

    public static void sendTracking(Context context) {
        Log.d("AppsFlyerLib", "install tracked for " + sKey);
    }

    public static void sendTrackingWithEvent(Context context, String event, String value) {
        // Only logs; unlike the real SDK, nothing reaches AppsFlyer's servers.
        Log.d("AppsFlyerLib", "event " + event + "=" + value + " " + sCurrency + " user " + sUserId);
    }
}
