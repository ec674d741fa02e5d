/*
 * Paged adapter for incoming friend requests, with accept and decline buttons on each row. load
 * requests friends with status 0 and an optional keyword. Page loads and row actions share
 * mRequestHandler, which posts results or errors on mHandler. A button click disables it and sets
 * a bit in the Friend's status so redraws keep it disabled, then calls acceptFriendRequest or
 * unfriendRequest.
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

public class FriendRequestAdapter extends PagingAdaptor<Friend>
	implements View.OnClickListener {

	PlatformApi mApi;

	public ImageLoader mImageLoader;
	
	public FriendRequestAdapter(Context context, Connection connection, Handler dataHandler) {
		super(context, connection, dataHandler);
		mApi = Connection.getPlatformApi();
		mImageLoader = new ImageLoader(mContext.getApplicationContext());
	}

	@Override
	public boolean load(int offset) {
		// The base class decides whether a load may start; when it refuses, no request is sent and
		// false is returned.
		if (super.load(offset)) {
			PagingOption option = new PagingOption(offset, this.mPageSize);
			// Status is fixed at 0 here, unlike the friend list; only the "keyword" option is
			// read, and any "status" option is ignored.
			int status = 0;
			String keyword = null;
			if (mLoadOptions != null) {
				keyword = mLoadOptions.getString("keyword");
			}
			
			mApi.getFriends(status, keyword, option, mRequestHandler, false);
			return true;
		}
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so listeners, tags and texts are set again below for the new
		// position.
		View view = convertView;
		if (view == null)
			view = mInflater.inflate(R.layout.sgame_friendrequest_item, null);

		final ImageView imgAvatarFriend;
		TextView tvNameFriend;
		TextView tvDisplayName;
		TextView tvShortDesc;
		Button btnAccept;
		Button btnDecline;
		imgAvatarFriend = (ImageView)view.findViewById(R.id.imgAvatar);
		tvNameFriend = (TextView)view.findViewById(R.id.tvUserName);
		tvDisplayName = (TextView)view.findViewById(R.id.tvDisplayName);
		tvShortDesc = (TextView)view.findViewById(R.id.tvShortDesc);
		btnAccept = (Button)view.findViewById(R.id.btAccept);
		btnDecline = (Button)view.findViewById(R.id.btDecline);
		
		btnAccept.setOnClickListener(this);
		btnDecline.setOnClickListener(this);
		// Position tags let onClick map a click back to its item; unlike the friend list, the row
		// itself gets no tag.
		btnAccept.setTag(Integer.valueOf(position));
		btnDecline.setTag(Integer.valueOf(position));
		Friend item = getItem(position);
		// Builds e.g. "(2 games played, 3 mutual friends, 1 mutual game)"; counts of 0 or 1 games
		// use the singular word.
		String text = "(" + Integer.toString(item.ngame_played) + (item.ngame_played > 1 ? " games played" : " game played");
		if (item.friend_mutual > 0) {
			text += ", ";
			text += Integer.toString(item.friend_mutual) + (item.friend_mutual != 1 ? " mutual friends, " : " mutual friend, ");
			text += Integer.toString(item.game_mutual) + (item.game_mutual != 1 ? " mutual games" : " mutual game");
		}
		text += ")";
		mImageLoader.DisplayImage(item.avatar, imgAvatarFriend);
		tvNameFriend.setText(item.displayname);
		tvDisplayName.setText(item.username);
		tvShortDesc.setText(text);
		// 0x10000: accept sent, 0x20000: decline sent
		btnAccept.setEnabled((item.status & 0x10000) == 0);
		// The flags live in the item, so a recycled row shows each request's own sent state.
		btnDecline.setEnabled((item.status & 0x20000) == 0);
		
		return view;
	}
	
	
	/**
	 * Page loads use tag "friend" and send what=1 with the list. Any other successful reply, such
	 * as accept or decline, sends what=-2 with sgame_request_success. finishLoading runs on every
	 * outcome but an accept or decline reply, which may come while a page is loading.
	 */
	SgameJsonHttpResponseHandler mRequestHandler =
			new SgameJsonHttpResponseHandler() {
		@Override 
		public void onSuccess(RequestResult result, String tag) {
			if (result.code == ErrorMap.SUCCESS.getCode()) {
				try {
					if (tag.equals("friend")) {
						// opt gives null when "total" is absent, keeping the previous count; a
						// present value is cast to Integer.
						Object total = result.values.opt("total");
						if (total != null) {
							mTotalCount = (Integer)total;
						}
						ArrayList<Friend> friendList = Friend.createArrayFromJson(
                                result.values.get("friends"));
						// A null list sends no message for a page load.
						if (friendList != null) {
							mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ADD_ARRAY, friendList.size(), 0, friendList));
						}
					}
					else {
						// OK
						mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.MSG_STRINGID, R.string.sgame_request_success, 0));
					}
				} catch (JSONException e) {
					mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, ErrorMap.PARSE_ERROR.getMessage()));
				}				
			}
			else {
				// Failed
				mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, result.code, 0, result.message));
			}
			// These tag strings must match those the API uses for acceptFriendRequest and
			// unfriendRequest; any other tag calls finishLoading.
			if (!tag.equals("friend/confirm") && !tag.equals("friend/unfriend")) {
				finishLoading();
			}
		}
		@Override 
		public void onFailure(com.welvinor.slauncher.android.lang.Error error, String data, String tag) {
			if (!tag.equals("friend/confirm") && !tag.equals("friend/unfriend")) {
				finishLoading();
			}
			mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, error.toString()));
		}
	};
	
	@Override
	public void onClick(View v) {
		// Disabled at once to block repeat taps; the status bit set below keeps it disabled on
		// redraw.
		v.setEnabled(false);
		int id = v.getId();
		int position = (Integer)v.getTag();
		Friend friend = getItem(position);
		if (id == R.id.btAccept) {
			friend.status |= 0x10000;
			mApi.acceptFriendRequest(friend.uid, mRequestHandler, false);
		}
		else if (id == R.id.btDecline) {
			friend.status |= 0x20000;
			// Decline uses the same unfriendRequest call as unfriending; only the status bit
			// differs from the accept path.
			mApi.unfriendRequest(friend.uid, mRequestHandler, false);
		}
	}
}
