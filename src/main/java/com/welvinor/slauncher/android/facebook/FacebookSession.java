/*
 * Holds one shared Facebook session and user for the whole app, reached through getInstance. Init
 * restores a cached session at start. UpdateSession replaces both after a login and also makes the
 * session the SDK's active one. ShowNotifyDialog reads them to decide whether confirming a
 * requests dialog should open the login screen.
 */
package com.welvinor.slauncher.android.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.ui.SLoginActivity;

/**
 * Keeps the user's Facebook session and user, for the Facebook login, share and invite screens.
 */
public class FacebookSession {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static FacebookSession sInstance;

    /**
     * Package-visible so the dialog's listener can test it; null until Init or UpdateSession sets
     * a session.
     */
    Session mSession;
    GraphUser mUser;

    /**
     * Synchronized so that two threads calling it first at the same moment cannot build two
     * instances.
     */
    public static synchronized FacebookSession getInstance() {
        if (sInstance == null) {
            sInstance = new FacebookSession();
        }
        return sInstance;
    }

    /**
     * Opens the Facebook session saved by an earlier login, if any, so share and invite need no
     * new login.
     */
    public void Init(Context context) {
        mSession = Session.openActiveSessionFromCache(context);
    }

    /**
     * Called after a Facebook login with the opened session and the fetched user.
     */
    public static void UpdateSession(Session session, GraphUser user) {
        FacebookSession fb = getInstance();
        fb.mSession = session;
        fb.mUser = user;
        // Making it the SDK's active session lets later SDK calls that use the active session pick
        // up this login.
        Session.setActiveSession(session);
    }

    /**
     * Tells the user about the Facebook requests named in a "fbrpc:" launch URI (its target_url
     * carries request_ids). Without a Facebook login, OK opens the login screen for requestCode.
     */
    public static void ShowNotifyDialog(final Activity activity, String launchUri, final int requestCode) {
        String target = Uri.parse(launchUri).getQueryParameter("target_url");
        // The target_url parameter is itself a URL, and getQueryParameter decodes it so its own
        // request_ids can be read. Example: request_ids "11,22,33" gives a count of 3 in the
        // message below.
        String ids = target == null ? null : Uri.parse(target).getQueryParameter("request_ids");
        // A missing target_url, or missing or empty request_ids, shows no dialog at all.
        if (ids == null || ids.length() == 0) {
            return;
        }
        final FacebookSession fb = getInstance();
        String msg = activity.getString(R.string.sgame_facebook_requests, ids.split(",").length);
        new AlertDialog.Builder(activity).setTitle("Facebook").setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With a user and an open session, OK only closes the dialog. Otherwise
                        // the login screen's result comes back to activity under requestCode.
                        if (fb.mUser == null || fb.mSession == null || !fb.mSession.isOpened()) {
                            activity.startActivityForResult(new Intent(activity, SLoginActivity.class), requestCode);
                        }
                    }
                }).show();
    }
}
