/*
 * Drives a Facebook post from a short-lived activity. onCreate reuses an open session or opens
 * one, and the session callback call starts share once the session is open. share either shows the
 * feed dialog or uploads a photo after asking for publish permission. Every path ends in
 * onComplete, which sets the activity result and finishes; mStarted stops repeated open-session
 * callbacks from posting twice.
 */
package com.welvinor.slauncher.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.welvinor.slauncher.android.social.Connection;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares the caller's message (and image) to the user's Facebook feed, logging in to Facebook
 * first when needed. Returns RESULT_OK with the Facebook reply ("post_id"), else RESULT_CANCELED.
 */
public class FBShareActivity extends Activity implements Session.StatusCallback, WebDialog.OnCompleteListener {
    /**
     * Set just before a dialog or upload starts; later opened states, such as a token update, then
     * do nothing.
     */
    boolean mStarted;
    /**
     * Makes sure the publish permission is asked for at most once per activity.
     */
    boolean mAskedPublish;
    /**
     * Names the AppsFlyer event that onComplete sends after a successful post; subclasses replace
     * it.
     */
    String mEvent = Connection.EVENT_SHARE_FACEBOOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            // An already open session won't call back by itself, so share starts here, and the
            // callback is added only for later state changes.
            session.addCallback(this);
            share(session);
        } else {
            // Opens the cached Facebook login, or Facebook's login screen.
            Session.openActiveSession(this, true, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity so the shared session stops calling into it after it is
        // destroyed.
        super.onDestroy();
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        if (session != null) {
            // Forwards the result of Facebook's login screen or permission request, which the
            // session needs in order to change state and call back.
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // After the permission request the session reports an opened state again; mStarted is
        // still false then, so share runs a second time and takes the upload path.
        if (state.isOpened()) {
            if (!mStarted) {
                share(session);
            }
        } else if (state.isClosed()) {
            // A closed session, for example after a failed or refused login, ends with
            // RESULT_CANCELED.
            onComplete(null, null);
        }
    }

    /** Opens the feed dialog; an image is posted as a photo with the message as its caption. */
    void share(Session session) {
        Intent it = getIntent();
        String message = it.getStringExtra("message");
        String image = it.getStringExtra(Intent.EXTRA_STREAM);
        if (image == null) {
            mStarted = true;
            // The feed post names the app by its label and links to its store page, built from the
            // package extra.
            new WebDialog.FeedDialogBuilder(this, session).setName(getApplicationInfo().loadLabel(getPackageManager()).toString())
                    .setDescription(message).setLink("https://play.google.com/store/apps/details?id=" + it.getStringExtra("package"))
                    .setOnCompleteListener(this).build().show();
        } else if (!session.isPermissionGranted("publish_actions") && !mAskedPublish) {
            // The photo upload needs the publish permission; the session callback comes back here.
            mAskedPublish = true;
            session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, "publish_actions"));
        } else {
            // Also reached on the second pass when the permission was refused, because
            // mAskedPublish is set by then; the upload runs anyway and its reply decides the
            // result.
            mStarted = true;
            try {
                Request request = Request.newUploadPhotoRequest(session, new File(image), new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        GraphObject reply = response.getGraphObject();
                        Bundle values = new Bundle();
                        // Only an error-free reply with a graph object yields post_id; otherwise
                        // values stays empty and onComplete reports RESULT_CANCELED.
                        if (response.getError() == null && reply != null) {
                            values.putString("post_id", String.valueOf(reply.getProperty("id")));
                        }
                        onComplete(values, null);
                    }
                });
                request.getParameters().putString("caption", message);
                request.executeAsync();
            } catch (FileNotFoundException e) {
                // If the image file is missing, the activity ends canceled.
                onComplete(null, new FacebookException(e));
            }
        }
    }

    /** The dialog's (or upload's) reply: any value means it was posted. */
    @Override
    public void onComplete(Bundle values, FacebookException error) {
        // Stops a later call, such as a session closing after the result is set, from replacing
        // the result already given.
        if (isFinishing()) {
            return;
        }
        if (error == null && values != null && !values.isEmpty()) {
            // Only successful posts are tracked, under the event in mEvent.
            AppsFlyerLib.sendTrackingWithEvent(this, mEvent, "");
            setResult(RESULT_OK, new Intent().putExtras(values));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
