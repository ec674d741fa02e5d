/*
 * Handles the registration reply: status 1 stores "register" = true in AdsManager's preferences so
 * that onCreate skips registration next time. A null, malformed or other-status reply leaves the
 * flag unset, so registration runs again on the next online launch.
 */
package com.sdk.gcm;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

final class RegisterCallback extends StringCallback {
    final AdsManager manager;

    RegisterCallback(AdsManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onResponse(String result) {
        Log.d("ads", "Ket qua: " + result);
        try {
            if (result != null) {
                JSONObject json = new JSONObject(result);
                if (json.getInt("status") == 1) {
                    // Registered
                    manager.getPrefs().edit().putBoolean("register", true).commit();
                }

            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
