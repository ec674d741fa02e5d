/*
 * Runs HttpUtils.httpGet on a background thread and passes the body, or null on any failure, to
 * the callback on the UI thread. execute expects a String array with the URL first, followed by
 * header name/value pairs.
 */
package com.sdk.gcm;

import android.os.AsyncTask;

public final class HttpGetTask extends AsyncTask {
    StringCallback callback;

    public HttpGetTask(StringCallback callback) {
        this.callback = callback;
    }

    private static String fetch(String ... params) {
        String result = null;
        try {
            result = HttpUtils.httpGet(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        // The varargs arrive as the array given to execute, so callers must pass a String[] for
        // this cast to hold.
        return fetch((String[]) objects);
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (callback != null) callback.onResponse((String) result);
    }
}
