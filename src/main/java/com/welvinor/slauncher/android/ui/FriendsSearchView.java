/*
 * Shows a searchable list of users. The user picks a field from a spinner and types a keyword. The
 * search button or the keyboard's editor action stores both as load options, clears the adapter
 * and loads from offset 0. The FriendSearchAdapter is kept in StoreManager under "friends-search".
 * A recreated fragment reuses it and only rebinds its handler, while the first creation builds one
 * and loads the first page. Results come back through mHandler, which adds ADD_ARRAY lists to the
 * adapter before passing every message on to SgameHandler.
 */
package com.welvinor.slauncher.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.StoreManager;

import java.util.ArrayList;

@SuppressLint("HandlerLeak") public class FriendsSearchView extends Fragment implements
		AdapterView.OnItemClickListener, TextView.OnEditorActionListener, View.OnClickListener {

	/**
	 * The selected spinner string is sent as the search field, so these values reach the server
	 * unchanged.
	 */
	private String[] searchOptions = 
			new String[] { "username", "email", "phone", "all" };
	private FriendSearchAdapter mAdapter;
	
    private ListView mListView;
    private Spinner mSpSearchOptions;
    private EditText mTxtSearchName;
    private Button mBtnSearch;
    
    Handler mHandler;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				if (msg.what == SgameHandler.ADD_ARRAY)
				{
					// The raw cast depends on the adapter posting an ArrayList of User.
					mAdapter.addAll((ArrayList) msg.obj);
				}
				
				SgameHandler.handleMessage(getActivity(), msg);
			}
			
		};
		
		// Restore data 
		mAdapter = (FriendSearchAdapter) StoreManager.lookup("friends-search");
		// A stored adapter still points at the previous fragment's handler, so it must be switched
		// before any replies arrive.
		if (mAdapter != null)
			mAdapter.setHandler(mHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup frame = (ViewGroup) inflater.inflate(R.layout.sgame_friends_search, container, false);
		
		mListView = (ListView) frame.findViewById(R.id.listFriend);
		mSpSearchOptions = (Spinner) frame.findViewById(R.id.spSearchType);
		mTxtSearchName = (EditText) frame.findViewById(R.id.txtSearchName);
		mBtnSearch = (Button) frame.findViewById(R.id.btSearch);
		mBtnSearch.setOnClickListener(this);
		mTxtSearchName.setOnEditorActionListener(this);
		
		// Populate search options
		mSpSearchOptions.setAdapter(
				new SpinnerAdapter(getActivity(), R.layout.sgame_spinner_item, searchOptions, null));

		// Create new adapter
		if (mAdapter == null) {
			mAdapter = new FriendSearchAdapter(getActivity(), Connection.getInstance(), mHandler);
			StoreManager.add("friends-search", mAdapter);
			
			mAdapter.load(0);
		}
		
		// Assign adapter
		mListView.setOnScrollListener(mAdapter);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		return frame;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		Bundle b = new Bundle();
		b.putString("keyword", mTxtSearchName.getText().toString());
		b.putString("field", (String) mSpSearchOptions.getSelectedItem());
		
		mAdapter.setLoadOptions(b);
		mAdapter.clear();
		mAdapter.load(0);
		// Returning false lets the editor also apply its default action.
		return false;
	}

	@Override
	public void onClick(View v) {
		
		Bundle b = new Bundle();
		
		b.putString("keyword", mTxtSearchName.getText().toString());
		b.putString("field", (String) mSpSearchOptions.getSelectedItem());
		
		mAdapter.setLoadOptions(b);
		mAdapter.clear();
		mAdapter.load(0);

	}	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any REFRESH_REQUEST result reloads from the first page with the current load options,
        // whatever the result code.
        if (requestCode == Sgame.REFRESH_REQUEST)
        {
    		mAdapter.clear();
    		mAdapter.load(0);
        }
    }
}
