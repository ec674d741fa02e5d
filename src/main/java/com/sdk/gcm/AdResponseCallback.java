/*
 * Parses the ad server reply for AdsManager. With status 1 it reads "data", passes the first exit
 * ad to loadExitAd and the first start ad to loadStartAd; from then on, the start ad's load result
 * decides when the main activity opens. Every other outcome (null body, bad JSON, another status,
 * no start entry) falls through to startMainActivity, so the loading screen does not stay up.
 */
package com.sdk.gcm;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdResponseCallback extends StringCallback {
    final AdsManager manager;

    AdResponseCallback(AdsManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onResponse(String result) {
        Log.d("ads", String.valueOf(result));
        if (result != null) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.getInt("status") == 1) {
                    json = json.getJSONObject("data");
                    // Errors in the exit entry are swallowed so that they cannot stop the start
                    // ad.
                    if (json.has("exits")) {
                        try {
                            JSONArray exitJs = json.getJSONArray("exits");
                            manager.loadExitAd(exitJs.getJSONObject(0));
                        } catch (Exception ex) {

                        }
                    }
                    if (json.has("start")) {
                        JSONArray startJs = json.getJSONArray("start");
                        manager.loadStartAd(startJs.getJSONObject(0));
                        // Returns early: the main activity now waits for the start ad's load
                        // result or the timeout.
                        return;
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        manager.startMainActivity();
    }
}
