/*
 * Pages a feed of user activities into a list. load asks PlatformApi for one page, optionally for
 * a single user. The response handler caches the users and games that came with the page, then
 * posts the parsed activities and any errors to the shared Handler rather than touching the list
 * itself. It calls finishLoading on both the success and the failure path. getView draws each row
 * from those caches, and clicks on the like, comment and game views are forwarded to the Handler
 * as ON_CLICK messages.
 */
package com.welvinor.slauncher.android.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.lang.Error;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.network.PlatformApi;
import com.welvinor.slauncher.android.network.SgameJsonHttpResponseHandler;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Game;
import com.welvinor.slauncher.data.PagingAdaptor;
import com.welvinor.slauncher.data.PagingOption;
import com.welvinor.slauncher.data.User;
import com.welvinor.slauncher.data.UserActivity;
import com.welvinor.util.ImageLoader;
import com.welvinor.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;

public class ActivitiesAdapter extends PagingAdaptor<UserActivity> {
	static String TAG = "ActivitiesAdapter";
	PlatformApi mApi;
	public ImageLoader mImageLoader;
	SgameJsonHttpResponseHandler mRequestHandler;
	OnClickListener mOnClickHandler;
	/**
	 * 0 loads the whole feed; any other value limits load to that user's activities, passed as a
	 * decimal string.
	 */
	public int mUserId = 0;
	public ActivitiesAdapter(Context context, Connection connection,
			Handler handler) {
		super(context, connection, handler);
		mApi = Connection.getInstance().getPlatformApi();
		mImageLoader = new ImageLoader(mContext.getApplicationContext());
		mRequestHandler = new SgameJsonHttpResponseHandler() {
			
			public void onSuccess(RequestResult result, String path) {
				if (result.code == ErrorMap.SUCCESS.getCode()) {
					try {
						// total is optional: when present it replaces mTotalCount, otherwise the
						// previous count is kept.
						Object ob = result.values.opt("total");
						if (ob!=null) mTotalCount = (Integer ) ob;
						//update users to cache
						ArrayList<User> users = User.createArrayFromJson(result.values.get("users"));
						User.putCache(users);
						//update games to cache
						ArrayList<Game> games = Game.createArrayFromJson(result.values.get("games"));
						Game.putCache(games);
						//add activities
						ArrayList<UserActivity> arr = UserActivity.createArrayFromJson(result.values.get("activities"));
					    // arg1 carries the number of new items and obj the list itself; a null
					    // list posts nothing, but loading still finishes below.
					    if (arr != null)
					      mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ADD_ARRAY, arr.size(),0, arr));
					} catch (JSONException e) {
						mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, new Error(ErrorMap.PARSE_ERROR, e).toString()));
					}
				} else {
					// An empty result sets the total to the items already held, and is still
					// reported as ERROR_MSG with its code in arg1.
					if (result.code == ErrorMap.RESULT_EMPTY.getCode()){
					  mTotalCount = getTotalSize();
					}
					mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG,
							result.code, 0, result.message));
				}
				finishLoading();
			}
			
			public void onFailure(Error error, String data, String path) {
				// A null error only ends loading, without any message.
				if (error != null)
					mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, error.toString()));
			    finishLoading();
			}
		};
		// One listener is shared by every row; it relies on each clicked view's tag being the
		// Integer row position set in getView.
		mOnClickHandler = new OnClickListener() {
			@Override
			public void onClick(View v) {
			   // view id and item position go to the handler
			   mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ON_CLICK,v.getId(), (Integer ) v.getTag()));
			}
		};
	}
	@Override
	public boolean load(int offset) {
		// The base class decides whether a load may start; when it refuses, no request is sent and
		// false is returned.
		if (super.load(offset) == false) return false;
		PagingOption paging = new PagingOption(offset, mPageSize);
		String uid = null;
		if (mUserId != 0)
			 uid = Integer.toString(mUserId);
		mApi.getActivities(uid, paging, mRequestHandler, true);
		return true;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserActivity record = getItem(position);
		View vi = convertView;
		// Recycled rows keep their old contents, so every field below is set on each call,
		// including the blank branches.
		if (convertView == null)
			vi = mInflater.inflate(R.layout.sgame_activity_item, null);
		ImageView imgAvatar = (ImageView) vi.findViewById(R.id.imgAvatar);
		ImageView imgGame = (ImageView) vi.findViewById(R.id.imgGame);
		TextView tvTime = (TextView) vi.findViewById(R.id.tvDateTime);
		Button btnLike = (Button) vi.findViewById(R.id.btnLike);
		Button btnComment = (Button) vi.findViewById(R.id.btnComment);
		TextView tvUserName = (TextView) vi.findViewById(R.id.tvUserName);
		TextView tvContent = (TextView) vi.findViewById(R.id.tvContent);
		TextView tvStatus = (TextView) vi.findViewById(R.id.tvStatus);
		// The row's sender is looked up in the user cache; a miss shows a blank name and the empty
		// frame.
		User user = User.userCache.get(record.userFrom);
		if (user != null) {
			tvUserName.setText(user.displayname);
			if (!Utils.isEmpty(user.avatar))
			  mImageLoader.DisplayImage(user.avatar,imgAvatar);
			else
				imgAvatar.setImageResource(R.drawable.sgame_frame_empty);
		}
		else{
			tvUserName.setText("");
			imgAvatar.setImageResource(R.drawable.sgame_frame_empty);
		}
			
		btnLike.setOnClickListener(mOnClickHandler);
		btnLike.setTag(position);
		// An activity that is already liked gets a disabled like button.
		btnLike.setEnabled(!record.liked);
		btnComment.setOnClickListener(mOnClickHandler);
		btnComment.setTag(position);
		tvTime.setText(Utils.dateFormat(record.ts, "yyyy-MM-dd HH:mm"));
		
		// Built by concatenation, e.g. nlike 3 and ncomment 2 give "3 likes,2 comments".
		String status = Integer.toString(record.nlike);
		status+=" likes,";
		status+=Integer.toString(record.ncomment);
		status+=" comments";
		tvStatus.setText(status);
		
		// Type 1 shows the content text; type 6 uses content as a key into the game cache and
		// needs a cached user. Other rows show no content and no game image.
		if (record.type == 1){
			tvContent.setText(record.content);
			imgGame.setVisibility(View.GONE);
		}
		else if (record.type == 6 && user != null)
		{
			Game game = Game.gameCache.get(record.content);
			String playedText = user.displayname+" played game ";
			// The icon is cleared first, so a recycled row shows no earlier game's icon when this
			// game is not cached or has no icon.
			imgGame.setImageDrawable(null);
			if (game != null){
				playedText+=game.name;
				
				if (!Utils.isEmpty(game.icon))
				  mImageLoader.DisplayImage(game.icon, imgGame);
			}
			imgGame.setVisibility(View.VISIBLE);
			tvContent.setText(playedText);
		}
		else {
			tvContent.setText("");
			imgGame.setVisibility(View.GONE);
		}
		// The game image gets its position tag and listener even when it is hidden.
		imgGame.setTag( position);
		imgGame.setOnClickListener(mOnClickHandler);
		
		return vi;
	}
}
