/*
 * Shows one user's activities through an ActivitiesAdapter kept in StoreManager under
 * "activities". The handler appends pages and routes row clicks to onRowClick, which likes an
 * activity, opens its comments or moves to the game's detail screen. Only one wall is kept at a
 * time, so showing another user builds a new adapter and replaces the stored one.
 */
package com.welvinor.slauncher.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.network.SgameJsonHttpResponseHandler;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Game;
import com.welvinor.slauncher.data.StoreManager;
import com.welvinor.slauncher.data.User;
import com.welvinor.slauncher.data.UserActivity;

import java.util.ArrayList;

/**
 * A friend's wall: the user's activities with like, comments and the played game.
 */
@SuppressLint("HandlerLeak")
public class FriendWallView extends Fragment {

	/**
	 * Whose wall, as the home activity is given it: the uid, or null for User.mCurUser.
	 */
	static String mUserId;
	private ActivitiesAdapter mAdapter;
	Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// what 1 carries a page of activities, what 100 a click on a row (view id, row position).
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == SgameHandler.ADD_ARRAY)
					mAdapter.addAll((ArrayList<UserActivity>) msg.obj);
				else if (msg.what == SgameHandler.ON_CLICK)
					onRowClick(msg.arg1, mAdapter.getItem(msg.arg2));
				SgameHandler.handleMessage(getActivity(), msg);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup frame = (ViewGroup) inflater.inflate(R.layout.sgame_list, container, false);
		ListView listView = (ListView) frame.findViewById(R.id.lvItems);
		// mUserId must hold a decimal number, or parseInt throws. A null mUserId means the
		// logged-in user, read from User.mCurUser.
		int uid = mUserId != null ? Integer.parseInt(mUserId) : User.mCurUser.uid;

		// The stored adapter is kept while it shows the same user's wall.
		mAdapter = (ActivitiesAdapter) StoreManager.lookup("activities");
		// Example: a stored wall for uid 5 is reused when 5 is shown again and only gets this
		// fragment's handler. Showing uid 8 instead builds a new adapter, stores it under
		// "activities" and loads it from offset 0.
		if (mAdapter == null || mAdapter.mUserId != uid) {
			mAdapter = new ActivitiesAdapter(getActivity(), Connection.getInstance(), mHandler);
			mAdapter.mUserId = uid;
			StoreManager.add("activities", mAdapter);
			mAdapter.load(0);
		}
		else
			mAdapter.setHandler(mHandler);

		listView.setOnScrollListener(mAdapter);
		listView.setAdapter(mAdapter);
		return frame;
	}

	/**
	 * viewId tells which part of the row was tapped, and other ids do nothing. For imgGame the
	 * host must be a SgameHomeActivity, because it is cast to reach its side-navigation handler.
	 */
	void onRowClick(int viewId, final UserActivity activity) {
		if (viewId == R.id.btnLike) {
			// Disabled at once; the count grows when the server has taken the like.
			activity.liked = true;
			mAdapter.notifyDataSetChanged();
			// The like goes out through the adapter's own API object. The reply handler keeps
			// activity so it can update that row.
			mAdapter.mApi.likeActivity(activity.id, new SgameJsonHttpResponseHandler() {
				@Override
				public void onSuccess(RequestResult result, String path) {
					// Only the SUCCESS code counts. Any other code undoes the like and reports the
					// code and the server's message through ERROR_MSG.
					if (result.code == ErrorMap.SUCCESS.getCode())
						activity.nlike++;
					else {
						activity.liked = false;
						mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, result.code, 0, result.message));
					}
					mAdapter.notifyDataSetChanged();
				}

				@Override
				public void onFailure(com.welvinor.slauncher.android.lang.Error error, String data, String path) {
					// A transport failure also undoes the like; the message carries the error's
					// description as text.
					activity.liked = false;
					mAdapter.notifyDataSetChanged();
					mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, String.valueOf(error)));
				}
			}, false);
		}
		else if (viewId == R.id.btnComment) {
			// Opens the comments as a full-size popup centered over this fragment's view.
			View content = View.inflate(getActivity(), R.layout.sgame_comments, null);
			new CommentsView(content, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, activity).showAtLocation(getView(), Gravity.CENTER, 0, 0);
		}
		else if (viewId == R.id.imgGame) {
			// A played-game activity holds the game id, which ActivitiesAdapter has cached.
			Game.curGameId = activity.content;
			((SgameHomeActivity) getActivity()).onSideNavigationItemClick(R.id.sgame_menu_game_detail, "");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 (refresh) reloads from offset 0.
		if (requestCode == Sgame.REFRESH_REQUEST) {
			// Clearing first keeps the first page from being appended to the rows already shown.
			mAdapter.clear();
			mAdapter.load(0);
		}
	}
}
