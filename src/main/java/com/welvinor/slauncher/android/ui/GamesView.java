/*
 * Lists games through a GameAdapter stored in StoreManager under "games" and reused across
 * fragment instances; the handler appends ADD_ARRAY pages before delegating every message to
 * SgameHandler. Selecting a game caches it and sets Game.curGameId before asking the activity for
 * the detail screen, which reads that id. A REFRESH_REQUEST result clears the list and reloads it
 * from offset zero.
 */
package com.welvinor.slauncher.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Game;
import com.welvinor.slauncher.data.StoreManager;

import java.util.ArrayList;

/**
 * Games UI: in List view.
 * 
 */
@SuppressLint("HandlerLeak")
public class GamesView extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	ListView mListView;
	GameAdapter mAdapter;
	
	Handler mHandler;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Built on the thread running onCreate, so pages posted by the adapter's response handler
        // are appended there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg){
            	if (msg.what == SgameHandler.ADD_ARRAY)
            	{
            		mAdapter.addAll((ArrayList<Game>)msg.obj);
            	}
            	SgameHandler.handleMessage(getActivity(), msg);
            }
        };
        
        // 判断是否已经存在DataStorage
      	mAdapter = (GameAdapter)StoreManager.lookup("games");
      	// A stored adapter is pointed at this instance's handler; without one, onCreateView
      	// creates and loads a new adapter.
      	if (mAdapter != null)
        	mAdapter.setHandler(mHandler);
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup frame = (ViewGroup)inflater.inflate(R.layout.sgame_games, container, false);
        mListView = (ListView)frame.findViewById(R.id.lvGames);
        
        // Only a new adapter loads page zero; a reused one keeps its rows.
        if (mAdapter == null)
		{
        	mAdapter = new GameAdapter(getActivity(), Connection.getInstance(), mHandler);
        	StoreManager.add("games", mAdapter);
        	mAdapter.load(0);
		}
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(mAdapter);
        mListView.setOnItemClickListener(this);
	    return frame;
	}

	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Game game = mAdapter.getItem(position);
		// The game is cached before curGameId is set, so the detail screen's cache lookup by that
		// id finds it.
		Game.gameCache.put(game.id, game);
		Game.curGameId = game.id;
		
		SgameHomeActivity activity = (SgameHomeActivity)getActivity();
		// The hosting activity must be a SgameHomeActivity; the empty string is the navigation
		// argument.
		activity.onSideNavigationItemClick(R.id.sgame_menu_game_detail, "");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored.
		switch(requestCode) {
			case Sgame.REFRESH_REQUEST:
				mAdapter.clear();
				mAdapter.load(0);
				break;
		}
	}
}
