/*
 * Runs registration and reporting off the main thread. doInBackground asks the messaging service
 * for a registration id, sends it with an HTTP GET and returns the reply text. onPostExecute then
 * passes that text to the callback on the main thread.
 */
package com.sdk.gcm;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/** Gets this device's push registration id and sends it with the package name to the ad server. */
public final class GcmRegisterTask extends AsyncTask {
    private final Context context;
    private final String registerUrl, senderId;
    StringCallback callback;

    public GcmRegisterTask(Context context, String registerUrl, String senderId, StringCallback callback) {
        this.context = context;
        this.registerUrl = registerUrl;
        this.senderId = senderId;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        try {
            // register blocks on the network, so it must stay in doInBackground.
            String regId = GoogleCloudMessaging.getInstance(context).register(senderId);
            // Uri's builder encodes both query values and appends them after any query the url
            // already has.
            return HttpUtils.httpGet(Uri.parse(registerUrl).buildUpon()
                    .appendQueryParameter("package_name", context.getPackageName())
                    .appendQueryParameter("reg_id", regId).build().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, whether in registration or in the request, reaches the callback as
            // null.
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (callback != null) callback.onResponse((String) result);
    }
}
