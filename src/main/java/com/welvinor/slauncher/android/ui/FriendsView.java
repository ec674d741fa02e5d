/*
 * Shows a searchable list of friends backed by a FriendAdapter kept in StoreManager under
 * "friends", so a recreated fragment reuses the stored adapter instead of creating and loading a
 * new one. Loaded pages arrive as ADD_ARRAY messages on the fragment's handler, which appends them
 * to the adapter before passing every message to SgameHandler. Typing in the search box filters
 * the adapter, and tapping a friend opens the friend wall, fetching the user first when it is not
 * cached. onCreate must run before onCreateView, because the handler it builds is handed to any
 * newly created adapter.
 */
package com.welvinor.slauncher.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.lang.SimpleAPIStatus;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Friend;
import com.welvinor.slauncher.data.StoreManager;
import com.welvinor.slauncher.data.User;

import java.util.ArrayList;

/**
 * FriendsView
 * 
 */
@SuppressLint("HandlerLeak")
public class  FriendsView extends Fragment implements AdapterView.OnItemClickListener {
	
	private ListView mListView;
	private FriendAdapter mAdapter;
	private EditText mTxtSearchName;
	Handler mHandler;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// The default Handler binds to the looper of the thread running onCreate, so messages
		// posted from network callbacks are handled there; ADD_ARRAY is appended before
		// SgameHandler sees the message.
		mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg){
            	if (msg.what == SgameHandler.ADD_ARRAY)
            	{
            		// add loaded friends to the adapter
            		mAdapter.addAll((ArrayList<Friend>)msg.obj);
            	}
            	SgameHandler.handleMessage(getActivity(), msg);
            }
        };
        
        // 判断是否已经存在DataStorage
      	mAdapter = (FriendAdapter)StoreManager.lookup("friends");
      	// A stored adapter still posts to the handler of an earlier fragment instance, so
      	// setHandler redirects it here; when none is stored, onCreateView creates one.
      	if (mAdapter != null)
        	mAdapter.setHandler(mHandler);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup frame = (ViewGroup)inflater.inflate(R.layout.sgame_friends, container, false);
        mListView = (ListView)frame.findViewById(R.id.listFriend);
        mTxtSearchName = (EditText)frame.findViewById(R.id.txtSearchName);
        mTxtSearchName.addTextChangedListener(filterTextWatcher);
        // Only a freshly created adapter loads page zero; a reused adapter keeps the rows it
        // already holds.
        if (mAdapter == null)
		{
        	mAdapter = new FriendAdapter(getActivity(), Connection.getInstance(), mHandler);
        	StoreManager.add("friends", mAdapter);
        	mAdapter.load(0);
		}
        
        // The same adapter serves as scroll listener, data source and filter target.
        mListView.setOnScrollListener(mAdapter);
	    mListView.setAdapter(mAdapter);
	    mListView.setOnItemClickListener(this);
	    mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
	    return frame;
	}
	/*
	 * Text change listener
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Each keystroke re-filters on the whole current text, so deleting characters widens
            // the match again.
            mAdapter.getFilter().filter(s);
            mAdapter.notifyDataSetChanged();
        }

    };
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Friend friend = mAdapter.getItem(position);
		
		// get cached user
		final User user = User.userCache.get(friend.getId());
		// The hosting activity must be a SgameHomeActivity, otherwise this cast throws
		// ClassCastException.
		final SgameHomeActivity activity = (SgameHomeActivity)getActivity();
		// Cached user: go to the wall with the uid. Otherwise fetch the user, cache it, make it
		// User.mCurUser, then go to the wall with a null argument; a failed fetch shows its error.
		if (user == null)
		{
			// get user infomation
			Connection.getUser(friend.uid, new Connection.IGetUserCallback() {
				@Override
				public void onComplete(SimpleAPIStatus apiStatus,
						com.welvinor.slauncher.android.lang.Error error, User user) {
					// A null user counts as failure; the error's text goes out as an ERROR_MSG for
					// SgameHandler to show.
					if (user == null) {
						mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, error.toString()));
						return;
					}
					User.putCache(user);
					User.mCurUser = user;
					
					// call ui
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// forward to wall fragment
							activity.onSideNavigationItemClick(R.id.sgame_menu_friend_wall, null);
						}
					});
				}
			});
		}
		else
		{
			// The uid is passed as a decimal string, e.g. uid 42 becomes "42".
			activity.onSideNavigationItemClick(R.id.sgame_menu_friend_wall, Integer.toString(user.uid));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REFRESH_REQUEST is handled: the list is emptied and reloaded from offset zero;
		// other request codes are ignored.
		switch(requestCode) {
			case Sgame.REFRESH_REQUEST:
				mAdapter.clear();
				mAdapter.load(0);
				break;
		}
	}
}
