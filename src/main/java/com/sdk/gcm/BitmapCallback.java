/*
 * Receives the result of a BitmapLoadTask on the main thread.
 */
package com.sdk.gcm;

import android.graphics.Bitmap;

public abstract class BitmapCallback {
    /** Gets the loaded bitmap, or null when the download or decoding failed. */
    public abstract void onBitmapLoaded(Bitmap bm);
}
