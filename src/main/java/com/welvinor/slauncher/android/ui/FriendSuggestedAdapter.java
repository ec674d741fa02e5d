/*
 * Pages suggested friends from the server into a list, and lets each row send a friend request.
 * Each row summarises games played and mutual friends and games. load asks getFriendsSuggested for
 * mPageSize rows from the given offset. mRequestHandler posts a friend/suggest reply's total and
 * parsed friends, a success string for other successful replies, or error text. Page loads and
 * friend requests share this handler, so only replies other than friend/request end the loading
 * state. onClick marks the friend's status so that getView keeps that row's button disabled.
 */
package com.welvinor.slauncher.android.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.network.PlatformApi;
import com.welvinor.slauncher.android.network.SgameJsonHttpResponseHandler;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Friend;
import com.welvinor.slauncher.data.PagingAdaptor;
import com.welvinor.slauncher.data.PagingOption;
import com.welvinor.util.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;

public class FriendSuggestedAdapter extends PagingAdaptor<Friend> implements
		View.OnClickListener {

	PlatformApi mApi = Connection.getPlatformApi();

	public ImageLoader mImageLoader;

	public FriendSuggestedAdapter(Context context, Connection connection,
			Handler handler) {
		super(context, connection, handler);
		mImageLoader = new ImageLoader(mContext.getApplicationContext());
	}

	@Override
	public boolean load(int offset) {
		// When super.load refuses, no request is sent and false is returned.
		if (super.load(offset)) {
			PagingOption option = new PagingOption(offset, mPageSize);

			// load friend from server
			mApi.getFriendsSuggested(option, mRequestHandler, false);
			return true;
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View friendView = convertView;
		if (convertView == null) {
			friendView = mInflater.inflate(R.layout.sgame_user_item, null);
		}

		ImageView imgAvatarFriend = (ImageView) friendView
				.findViewById(R.id.imgAvatar);
		TextView tvNameFriend = (TextView) friendView
				.findViewById(R.id.tvUserName);
		TextView tvDisplayName = (TextView) friendView
				.findViewById(R.id.tvDisplayName);
		TextView tvShortDesc = (TextView) friendView
				.findViewById(R.id.tvShortDesc);
		Button btnRequest = (Button) friendView.findViewById(R.id.btRequest);
		btnRequest.setOnClickListener(this);
		btnRequest.setTag(position);

		Friend friend = getItem(position);
		String shortDesc;

		// The summary is built inside parentheses: 3 games, 2 mutual friends and 1 mutual game
		// give "(3 games played, 2 mutual friends, 1 mutual game)". Only counts above 1 take the
		// plural here, so 0 gives "0 game played".
		shortDesc = "(" + Integer.toString(friend.ngame_played)
				+ ((friend.ngame_played > 1) ? " games played" : " game played");

		// Mutual games are shown only when there is at least one mutual friend.
		if (friend.friend_mutual > 0) {
			shortDesc += ", ";
			shortDesc += Integer.toString(friend.friend_mutual)
					+ ((friend.friend_mutual == 1) ? " mutual friend, "
							: " mutual friends, ");

			shortDesc += Integer.toString(friend.game_mutual)
					+ ((friend.game_mutual == 1) ? " mutual game"
							: " mutual games");
		}
		// Without mutual friends the result is just the game count, for example "(1 game played)".
		shortDesc += ')';

		// set avatar
		mImageLoader.DisplayImage(friend.avatar, imgAvatarFriend);
		tvNameFriend.setText(friend.displayname);
		tvDisplayName.setText(friend.username);
		tvShortDesc.setText(shortDesc);

		// Disable button while request is pending
		btnRequest.setEnabled((friend.status & 0x40000) == 0);

		return friendView;
	}

	SgameJsonHttpResponseHandler mRequestHandler = new SgameJsonHttpResponseHandler() {
		@Override
		public void onSuccess(RequestResult result, String resource) {
			if (result.code == ErrorMap.SUCCESS.getCode()) {
				try {
					if (resource.equals("friend/suggest")) {
						Object o = result.values.opt("total");

						// The total is replaced only when the reply carries one, and the cast
						// expects an Integer.
						if (o != null)
							mTotalCount = (Integer) o;

						ArrayList<Friend> friends = Friend
								.createArrayFromJson(result.values
										.get("friends"));
						// Parsed friends go to the owning handler as ADD_ARRAY, with their count
						// in arg1.
						if (friends != null) {
							mHandler.sendMessage(mHandler.obtainMessage(
									SgameHandler.ADD_ARRAY, friends.size(),
									0, friends));
						}
					} else {
						mHandler.sendMessage(mHandler.obtainMessage(
								SgameHandler.MSG_STRINGID,
								R.string.sgame_request_success, 0));
					}

				} catch (JSONException e) {
					mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, ErrorMap.PARSE_ERROR.getMessage()));
				}
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(
						SgameHandler.ERROR_MSG, result.code, 0, result.message));
			}

			// Also runs for server error codes and after a JSONException, but not for a friend
			// request's reply, which may come while a page is loading.
			if (!resource.equals("friend/request"))
				finishLoading();
		}

		@Override
		public void onFailure(com.welvinor.slauncher.android.lang.Error error, String content, String resource) {
			if (!resource.equals("friend/request"))
				finishLoading();

			mHandler.sendMessage(mHandler.obtainMessage(
					SgameHandler.ERROR_MSG, error.toString()));
		}
	};

	@Override
	public void onClick(View v) {

		v.setEnabled(false);
		int viewId = v.getId();
		// The tag set in getView gives this row's position.
		int pos = (Integer) v.getTag();
		Friend friend = getItem(pos);

		if (viewId == R.id.btRequest) {
			// The |= keeps the other status bits while adding the one that getView tests.
			friend.status |= 0x40000; // update at client
			mApi.requestFriend(friend.uid, mRequestHandler, false); // update to server
		}

	}

}
