/*
 * Downloads an image off the main thread and hands the decoded bitmap to the callback on the main
 * thread.
 */
package com.sdk.gcm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

public final class BitmapLoadTask extends AsyncTask {
    BitmapCallback callback;

    public BitmapLoadTask(BitmapCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        // The url is the first argument passed to execute.
        byte[] bytes = HttpUtils.downloadBytes((String) objects[0]);
        // decodeByteArray returns null for bytes that are not an image, so the callback gets null
        // for both kinds of failure.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (callback != null) callback.onBitmapLoaded((Bitmap) result);
    }
}
