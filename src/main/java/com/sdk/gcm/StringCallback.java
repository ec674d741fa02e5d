/*
 * Receives string results from HttpGetTask; implementations must accept null, which means the
 * request failed.
 */
package com.sdk.gcm;

public abstract class StringCallback {
    public abstract void onResponse(String str);
}
