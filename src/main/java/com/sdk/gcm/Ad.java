/*
 * Builds an ad record from a JSON object, copying only the keys that are present, so absent fields
 * keep their defaults (status 0, link and banner null); bitmap is filled later by a banner
 * download. Only status 1 counts as active.
 */
package com.sdk.gcm;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public final class Ad {
    public int status;
    public String link, banner;
    public Bitmap bitmap;

    public static Ad fromJson(JSONObject json) {
        try {
            Ad ad = new Ad();
            if (json.has("status")) {
                ad.status = json.getInt("status");
            }
            if (json.has("link")) ad.link = json.getString("link");
            if (json.has("banner")) ad.banner = json.getString("banner");
            return ad;
        } catch (JSONException ex) {
            ex.printStackTrace();
            // A JSON type error, such as a non-numeric status, gives null, and callers check for
            // that.
            return null;
        }
    }

    public final boolean isActive () {
        return status == 1;
    }
}
