/*
 * Uses the same login flow as FBShareActivity, but share shows a friend request dialog whose data
 * carries the game's ids. The dialog reply goes to the inherited onComplete, which reports it with
 * the invite tracking event.
 */
package com.welvinor.slauncher.android.facebook;

import android.content.Intent;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.welvinor.slauncher.android.social.Connection;

/**
 * Invites the user's Facebook friends to the game with a Facebook request dialog. Returns
 * RESULT_OK with the Facebook reply ("request" and the "to[i]" friend ids), else RESULT_CANCELED.
 */
public class FBInviteActivity extends FBShareActivity {
    @Override
    void share(Session session) {
        mStarted = true;
        // Switches the tracked event so onComplete reports an invite instead of a feed share.
        mEvent = Connection.EVENT_SHARE_INVITE;
        Intent it = getIntent();
        // The ids travel with the request, so the invited friend's game can credit partner and referrer.
        String data = "gameId=" + it.getStringExtra("gameId") + "&partnerId=" + it.getStringExtra("partnerId")
                + "&refcode=" + it.getStringExtra("refcode");
        // With extras gameId 12, partnerId 3 and refcode 7, the data is
        // gameId=12&partnerId=3&refcode=7; a missing extra appears as the text null.
        new WebDialog.RequestsDialogBuilder(this, session).setMessage(it.getStringExtra("message")).setData(data)
                .setOnCompleteListener(this).build().show();
    }
}
