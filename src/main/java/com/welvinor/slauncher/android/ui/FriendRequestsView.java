/*
 * Shows a paged list of friends. Its adapter is kept in StoreManager under storeKey, so leaving
 * and re-entering the screen keeps the loaded pages. onCreate reattaches a stored adapter to the
 * new handler, and onCreateView builds and loads a new adapter only when none is stored. The
 * handler appends each page the adapter delivers. FriendsSuggestedView overrides storeKey and
 * newAdapter to reuse this flow.
 */
package com.welvinor.slauncher.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Friend;
import com.welvinor.slauncher.data.PagingAdaptor;
import com.welvinor.slauncher.data.StoreManager;

import java.util.ArrayList;

/**
 * Incoming friend requests, each with accept and decline.
 */
@SuppressLint("HandlerLeak")
public class FriendRequestsView extends Fragment {

	private PagingAdaptor<Friend> mAdapter;
	Handler mHandler;

	/** The name the list's adapter is kept under; FriendsSuggestedView keeps its own. */
	String storeKey() {
		return "friend-requests";
	}

	/**
	 * Passes mHandler to the adapter, so it must only run after onCreate has built the handler.
	 */
	PagingAdaptor<Friend> newAdapter() {
		return new FriendRequestAdapter(getActivity(), Connection.getInstance(), mHandler);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Pages arrive as messages and are added on the thread that created the handler.
				// Every message, pages included, is then passed on to SgameHandler.
				if (msg.what == SgameHandler.ADD_ARRAY)
					mAdapter.addAll((ArrayList<Friend>) msg.obj);
				SgameHandler.handleMessage(getActivity(), msg);
			}
		};

		mAdapter = (PagingAdaptor<Friend>) StoreManager.lookup(storeKey());
		// A stored adapter still points at the previous fragment's handler; switching it sends new
		// pages to this fragment.
		if (mAdapter != null)
			mAdapter.setHandler(mHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup frame = (ViewGroup) inflater.inflate(R.layout.sgame_list, container, false);
		ListView listView = (ListView) frame.findViewById(R.id.lvItems);
		if (mAdapter == null) {
			mAdapter = newAdapter();
			StoreManager.add(storeKey(), mAdapter);
			mAdapter.load(0);
		}
		listView.setOnScrollListener(mAdapter);
		listView.setAdapter(mAdapter);
		return frame;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 (refresh) reloads from offset 0.
		if (requestCode == Sgame.REFRESH_REQUEST) {
			// Clearing first keeps the reloaded first page from being appended after the old rows.
			mAdapter.clear();
			mAdapter.load(0);
		}
	}
}
