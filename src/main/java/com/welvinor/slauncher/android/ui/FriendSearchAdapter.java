/*
 * Pages user search results from the server into a list and lets each row send a friend request.
 * load builds a paging window from the offset and mPageSize, adds the keyword and field from the
 * load options, and calls searchUser. mRequestHandler turns replies into messages for the owning
 * handler: a user/search reply sets the total and posts the parsed users, any other successful
 * reply posts a success string, and failures post error text. Page loads and friend requests share
 * this one handler, so only replies other than friend/request end the loading state.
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
import com.welvinor.slauncher.data.PagingAdaptor;
import com.welvinor.slauncher.data.PagingOption;
import com.welvinor.slauncher.data.User;
import com.welvinor.util.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;

public class FriendSearchAdapter extends PagingAdaptor<User> implements
		View.OnClickListener {

	PlatformApi mApi = Connection.getPlatformApi();

	public ImageLoader mImageLoader;

	public FriendSearchAdapter(Context context, Connection connection,
			Handler handler) {
		super(context, connection, handler);
		mImageLoader = new ImageLoader(mContext.getApplicationContext());
	}

	@Override
	public boolean load(int offset) {
		// When super.load refuses to start a load, no request is sent and false tells the caller
		// that nothing began.
		if (super.load(offset)) {
			PagingOption option = new PagingOption(offset, mPageSize);
			String keyword = null, field = null;
			// Without load options, both keyword and field reach searchUser as null.
			if (mLoadOptions != null) {
				keyword = mLoadOptions.getString("keyword");
				field = mLoadOptions.getString("field");
			}
			// search users on server
			mApi.searchUser(field, keyword, option, mRequestHandler, false);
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
		// The listener and tag are reset on every bind because a recycled row may have shown
		// another position; onClick reads the tag back to find the user.
		btnRequest.setOnClickListener(this);
		btnRequest.setTag(position);

		User user = getItem(position);
		String shortDesc = user.slogan;

		// set avatar
		mImageLoader.DisplayImage(user.avatar, imgAvatarFriend);
		tvNameFriend.setText(user.displayname);
		tvDisplayName.setText(user.username);
		tvShortDesc.setText(shortDesc);

		// Disable button while request is pending
		btnRequest.setEnabled((user.getFieldMask() & 0x40000) == 0);

		return friendView;
	}

	SgameJsonHttpResponseHandler mRequestHandler = new SgameJsonHttpResponseHandler() {
		@Override
		public void onSuccess(RequestResult result, String resource) {

			if (result.code == ErrorMap.SUCCESS.getCode()) {
				try {
					if (resource.equals("user/search")) {
						Object o = result.values.opt("total");

						// A reply without a total keeps the previous mTotalCount, and the cast
						// expects the JSON value to be an Integer.
						if (o != null)
							mTotalCount = (Integer) o;

						ArrayList<User> users = User.createArrayFromJson(result.values.get("users"));
						// Users reach the list only through the handler's ADD_ARRAY message, with
						// their count in arg1; nothing is added here.
						if (users != null) {
							mHandler.sendMessage(mHandler.obtainMessage(
									SgameHandler.ADD_ARRAY, users.size(),
									0, users));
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

			// Reached after any reply that is not a transport failure, including error codes and a
			// JSONException. A friend request's reply leaves a page load that is still running.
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

		// Disabling the view at once blocks a second tap before the next bind reads the flag.
		v.setEnabled(false);
		int viewId = v.getId();
		int pos = (Integer) v.getTag();
		User user = getItem(pos);

		if (viewId == R.id.btRequest) {
			user.setFieldMask(0x40000); // update at client
			mApi.requestFriend(user.uid, mRequestHandler, false); // update to server
		}

	}

}
