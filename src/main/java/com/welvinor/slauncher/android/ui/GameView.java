/*
 * Shows one game's details, taking the game from Game's cache by Game.curGameId, which GamesView
 * sets before opening this screen. A header built from escaped game fields is rendered as HTML in
 * a WebView. If the game lacks a story or a web link, the header is shown at once and full data is
 * fetched; the story is then appended and an UPDATE_OBJ message relabels the button. The button
 * opens the game's link. When the cache has no entry, the inflated layout is returned unbound.
 */
package com.welvinor.slauncher.android.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.welvinor.MLog;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.lang.SimpleAPIStatus;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Game;
import com.welvinor.util.Utils;

import java.util.Locale;

/**
 * GameView
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GameView extends Fragment implements View.OnClickListener {
	Activity mContext;
	Game mGame;
	Button btnPlay;
	TextView tvTitle;
	WebView mDetail;
	String mDesc;
	Handler mHandler;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the network callback can post work to the UI thread through runOnUiThread.
        mContext = getActivity();
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg){
            	// Every message reaches SgameHandler first; UPDATE_OBJ then relabels the button
            	// from the refreshed mGame.
            	SgameHandler.handleMessage(getActivity(), msg);
            	if (msg.what == SgameHandler.UPDATE_OBJ)
            	{
            		btnPlay.setText(mGame.installable(mContext) ? "Install" : "Play");
            	}
            }
        };
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup frame = (ViewGroup)inflater.inflate(R.layout.sgame_game_detail, container, false);
        mDetail = (WebView)frame.findViewById(R.id.webDetail);
        btnPlay = (Button)frame.findViewById(R.id.btn_game_install);
        tvTitle = (TextView)frame.findViewById(R.id.txt_game_title);
        // A null result leaves the title, button and WebView unbound and the button without a
        // listener.
        mGame = Game.getCache(Game.curGameId);
        if (mGame != null)
        {
        	btnPlay.setOnClickListener(this);
        	tvTitle.setText(mGame.name);
        	btnPlay.setText(mGame.installable(mContext) ? "Install" : "Play");
        	
	        mDetail.getSettings().setBuiltInZoomControls(true);
	        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden where the API
	        // allows.
	        if (Utils.hasHoneycomb())
	        {
	        	mDetail.getSettings().setDisplayZoomControls(false);
	        }
        	// Five placeholders in order: image source, title, publisher, date and description.
        	String sformat = "<img src=\"%s\" align=\"middle\" style=\"height:64px;\" /><br /><span id=\"title\" style=\"font-size:Large;font-weight:bold;\">%s</span> <br /><span id=\"time\" style=\"font-size:Medium;\">Publisher:%s, Date:%s</span> <br /><span id=\"desc\" style=\"font-size:Medium;font-weight:bold;\">%s</span><br />";
	        // The photo is preferred and the icon used when the photo is empty; every text field
	        // except the formatted date is HTML-escaped first.
	        mDesc = String.format(Locale.US, sformat, htmlText(Utils.isEmpty(mGame.photo) ? mGame.icon : mGame.photo), 
	        		htmlText(mGame.name), htmlText(mGame.publisher), Utils.dateFormat(mGame.dpublish, "yyyy-MM-dd"), htmlText(mGame.desc));
	        
	        // Either missing piece triggers a full fetch, while the header alone is shown
	        // meanwhile.
	        if (Utils.isEmpty(mGame.story) || Utils.isEmpty(mGame.getLink("web")))
	        {
	        	mDetail.loadDataWithBaseURL("", mDesc, "text/html", "UTF-8", "");
	        	Connection.GetGameData(mGame.id, true, new Connection.IGetGameCallback() {
					@Override
					public void onComplete(SimpleAPIStatus apiStatus,
							com.welvinor.slauncher.android.lang.Error error, Game game) {
						if (game != null)
						{
							mGame = game;
							mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MLog.d("GameView", "runOnUiThread");
									// The story is appended without escaping, so its markup is
									// rendered as HTML.
									mDetail.loadDataWithBaseURL("", mDesc + mGame.story, "text/html", "UTF-8", "");
								}
							});
							// mGame is replaced before this message, so the handler's relabel
							// reads the fetched game.
							mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.UPDATE_OBJ, 0, 0, mGame));
						}
						else
						{
							// A missing error becomes ErrorMap.FAILED so the message always
							// carries a code and description.
							if (error == null) error = new com.welvinor.slauncher.android.lang.Error(ErrorMap.FAILED);
							mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, error.getCode(), 0, error.getDescription()));
						}
					}
				});
	        }
	        else
	        {
	        	mDetail.loadDataWithBaseURL("", mDesc + mGame.story, "text/html", "UTF-8", "");
	        }
        }
	    return frame;
	}
	
	private static String htmlText(String s) {
		// Null passes through, and String.format then prints it as "null".
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	@Override
	public void onClick(View v) {
		// The listener is only attached when a game was found, and the callback only replaces
		// mGame with a non-null game, so mGame is set here.
		mGame.openLink(getActivity());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
