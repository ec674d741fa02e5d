/*
 * Callbacks for a banner that loaded, a banner that failed to load, and an ad dialog that was
 * dismissed.
 */
package com.sdk.gcm;

public interface AdListener {
    void onLoaded();
    void onFailed();
    void onClosed();
}
