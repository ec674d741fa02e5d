/*
 * Paged list adapter for the user's friends, with invite-to-game and unfriend buttons on each row.
 * load asks the platform API for one page using the status and keyword from the load options. The
 * shared mRequestHandler turns replies into messages on mHandler carrying new friends or errors.
 * Row buttons carry their position as a tag, so onClick finds the Friend, marks a status bit and
 * sends its request through the same handler.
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

public class FriendAdapter extends PagingAdaptor<Friend>
	implements View.OnClickListener {

	/**
	 * Taken from Connection in the constructor; shared by page loads and row actions.
	 */
	PlatformApi mApi;

	public ImageLoader mImageLoader;
	
	public FriendAdapter(Context context, Connection connection, Handler dataHandler) {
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
			// Status defaults to 1 when no option is set or the value is not an integer: "abc"
			// gives 1, "2" gives 2.
			int status = 1;
			String keyword = null;
			if (mLoadOptions != null) {
				String statusValue = mLoadOptions.getString("status");
				if (statusValue != null) {
					try {
						status = Integer.parseInt(statusValue);
					} catch (NumberFormatException e) {
						status = 1;
					}
				}
				keyword = mLoadOptions.getString("keyword");
			}
			
			mApi.getFriends(status, keyword, option, mRequestHandler, false);
			return true;
		}
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so every child view, listener and tag is set again below for
		// the new position.
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.sgame_friend_item, null);
		}

		ImageView imgAvatarFriend;
		TextView tvNameFriend;
		TextView tvDisplayName;
		TextView tvShortDesc;
		Button btnInvite;
		Button btUnfriend;
		imgAvatarFriend = (ImageView)view.findViewById(R.id.imgAvatar);
		tvNameFriend = (TextView)view.findViewById(R.id.tvUserName);
		tvDisplayName = (TextView)view.findViewById(R.id.tvDisplayName);
		tvShortDesc = (TextView)view.findViewById(R.id.tvShortDesc);
		btnInvite = (Button)view.findViewById(R.id.btInvite);
		btUnfriend = (Button)view.findViewById(R.id.btUnfriend);
		
		btnInvite.setOnClickListener(this);
		btUnfriend.setOnClickListener(this);
		// Positions are stored as tags on both buttons and the row so onClick can map a click back
		// to its item.
		btnInvite.setTag(Integer.valueOf(position));
		btUnfriend.setTag(Integer.valueOf(position));
		view.setTag(Integer.valueOf(position));
		Friend item = getItem(position);
		// Builds e.g. "(3 games played, 1 mutual friend, 2 mutual games)"; with no mutual friends
		// only "(1 game played)". Counts of 0 or 1 games use the singular word.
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
		// 0x10000: invite sent, 0x20000: unfriend sent
		btnInvite.setEnabled((item.status & 0x10000) == 0);
		// The flags live in the item, not the view, so a recycled row shows each friend's own sent
		// requests.
		btUnfriend.setEnabled((item.status & 0x20000) == 0);
		
		return view;
	}
	
	/**
	 * One handler serves both page loads (tag "friend") and invite/unfriend replies. A page sends
	 * what=1 with the list size and the list. Other successful tags send nothing here.
	 * finishLoading runs on every outcome but an invite or unfriend reply, which may come while a
	 * page is loading.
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
						if (friendList != null) {
							mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ADD_ARRAY, friendList.size(), 0, friendList));
						}
						else {
							// OK
							mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.MSG_STRINGID, R.string.sgame_request_success, 0));
						}
					}
				} catch (JSONException e) {
					mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, ErrorMap.PARSE_ERROR.getMessage()));
				}				
			}
			else {
				// Failed
				mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, result.code, 0, result.message));
			}
			// The tag check runs after the message is sent, for success and error replies alike.
			if (!tag.equals("invite_game/invite") && !tag.equals("friend/unfriend")) {
				finishLoading();
			}
		}
		@Override 
		public void onFailure(com.welvinor.slauncher.android.lang.Error error, String data, String tag) {
			if (!tag.equals("invite_game/invite") && !tag.equals("friend/unfriend")) {
				finishLoading();
			}
			mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, error.toString()));
		}
	};
	
	@Override
	public void onClick(View v) {
		// Disabled at once to block repeat taps; the status bit set below keeps it disabled when
		// the row is redrawn.
		v.setEnabled(false);
		int id = v.getId();
		// The position tag was set in getView for this row.
		int position = (Integer)v.getTag();
		Friend friend = getItem(position);
		if (id == R.id.btInvite) {
			friend.status |= 0x10000;
			mApi.invitePlayGame(friend.uid, mRequestHandler, false);
		}
		else if (id == R.id.btUnfriend) {
			friend.status |= 0x20000;
			mApi.unfriendRequest(friend.uid, mRequestHandler, false);
		}
	}
}
