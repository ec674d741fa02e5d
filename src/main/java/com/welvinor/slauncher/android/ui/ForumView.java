/*
 * Shows the current game's forum page in a WebView with pinch zoom, using a fixed fallback address
 * when the game has no "forum" link. The page loads when the view is created and again when an
 * activity result arrives with the refresh request code.
 */
package com.welvinor.slauncher.android.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.SgameSession;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Game;
import com.welvinor.util.Utils;

/**
 * The annotation covers setDisplayZoomControls, which is only called after the runtime Honeycomb
 * check.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ForumView extends Fragment {
    
    Activity mContext;
    WebView mDetail;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getActivity();
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        
        ViewGroup frame = (ViewGroup)inflater.inflate(R.layout.sgame_game_forum, 
                container, false);
        mDetail = (WebView)frame.findViewById(R.id.webDetail);
        mDetail.getSettings().setBuiltInZoomControls(true);
        // On Honeycomb and later the on-screen zoom buttons are hidden while pinch zoom stays
        // enabled.
        if (Utils.hasHoneycomb()) {
            mDetail.getSettings().setDisplayZoomControls(false);
        }
        UpdateView();
        
        return frame;
    }
    
    /**
     * With no session nothing is loaded; with a session but no game, or an empty link, the
     * fallback address is used.
     */
    void UpdateView() {
        SgameSession session = Connection.getSession();
        if (session != null) {
            Game game = session.getGame();
            String url = null;
            if (game != null) {
                url = game.getLink("forum");
            }
            if (Utils.isEmpty(url)) {
                url = "http://forum.example";
            }
            mDetail.loadUrl(url);
           
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, and the result code and data are not checked.
        if (requestCode == Sgame.REFRESH_REQUEST) {
            UpdateView();
        }
    }
}
