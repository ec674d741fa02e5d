// Stand-in for the GCM client (play-services-gcm is not served): gives this app a registration id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** Returns the registration id of this app for the given senders. */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) throw new IOException("MISSING_SENDER");
        String key = context.getPackageName() + ":" + String.join(",", senderIds);
        // Built locally and fixed per package and senders; the real call asks Google's servers.
        return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
    }
}
