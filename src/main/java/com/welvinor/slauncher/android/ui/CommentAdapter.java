/*
 * Supplies rows for a paged comment list. load asks the platform API for one page of comments,
 * using the "id" in the load options. The shared response handler caches the users that came with
 * the page and records the reported total. It then posts the parsed comments to the owner's
 * Handler as ADD_ARRAY, or posts ERROR_MSG on failure, and every response path ends in
 * finishLoading. getView fills each row from a comment and its cached author, and a tap on the
 * likes text posts ON_CLICK with the view id and the row position.
 */
package com.welvinor.slauncher.android.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvinor.MLog;
import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.network.PlatformApi;
import com.welvinor.slauncher.android.network.SgameJsonHttpResponseHandler;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Comment;
import com.welvinor.slauncher.data.PagingAdaptor;
import com.welvinor.slauncher.data.PagingOption;
import com.welvinor.slauncher.data.User;
import com.welvinor.util.ImageLoader;
import com.welvinor.util.Utils;

import java.util.ArrayList;

public class CommentAdapter extends PagingAdaptor<Comment> {
	public ImageLoader mImageLoader;
	PlatformApi mApi;
	SgameJsonHttpResponseHandler mRequestHandler;
	View.OnClickListener mOnClickHandler;
	final static String TAG = "CommentAdapter";
	
	public CommentAdapter(Context context, Connection connection,
			Handler hLoadHandler) {
		super(context, connection, hLoadHandler);
		// Each request asks for up to 50 comments, passed as the page size of PagingOption.
		mPageSize = 50;
		mApi = Connection.getPlatformApi();
		mImageLoader = new ImageLoader(mContext.getApplicationContext());
		mRequestHandler = new SgameJsonHttpResponseHandler() {
			@Override
			public void onSuccess(RequestResult result, String request) {
				if (result.code == ErrorMap.SUCCESS.getCode()) {
					// "total" is optional; when it is absent the previous total count is kept.
					Object ob = result.values.opt("total");
					if (ob != null)
						mTotalCount = (Integer) ob;
					// Users are cached before the comments reach the Handler, because getView
					// reads each row's author from User.userCache.
					ArrayList<User> users = User.createArrayFromJson(result.values
							.opt("users"));
					User.putCache(users);
					ob = result.values.opt("comments");
					if (ob != null) {
						ArrayList<Comment> arr = Comment
								.createArrayFromJson(ob);

						// arg1 carries the number of comments in the page and obj carries the list
						// itself.
						if (arr != null)
							mHandler.sendMessage(mHandler.obtainMessage(
									SgameHandler.ADD_ARRAY, arr.size(), 0, arr));
					}
					MLog.d(TAG, String.format("onSuccess %d", mTotalCount));
				} else {
					// A non-success code adds no rows; arg1 carries the code and obj carries the
					// server message.
					mHandler.sendMessage(mHandler.obtainMessage(
							SgameHandler.ERROR_MSG, result.code, 0, result.message));
				}

				finishLoading();
			}

			@Override
			public void onFailure(com.welvinor.slauncher.android.lang.Error error, String errmsg, String url) {
				// A null error posts no message, but loading is still finished.
				if (error != null)
					mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG,
							error.toString()));

				finishLoading();
			}
		};
		mOnClickHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Integer cast relies on getView having tagged the clicked view with its row
				// position.
				mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ON_CLICK, v.getId(), (Integer)v.getTag()));
			}
		};
	}

	
	@Override
	public boolean load(int offset) {
		// When the base class refuses the load, no request is sent and false is returned.
		if (!super.load(offset))
			return false;

		PagingOption option = new PagingOption(offset, mPageSize);
		// Without load options the comments are requested with a null id.
		String actid = null;
		if (mLoadOptions != null)
			actid = mLoadOptions.getString("id");
		mApi.getComments(actid, option, mRequestHandler, true);
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Comment record = getItem(position);
		View view = convertView;
		// Recycled rows are reused, and a layout is inflated only when none is given.
		if (convertView == null) {
			view = mInflater.inflate(R.layout.sgame_comment_item, null);
		}
		ImageView imgAvatar = (ImageView) view.findViewById(R.id.imgAvatar);
		TextView tvTime = (TextView) view.findViewById(R.id.tvDateTime);
		TextView tvUserName = (TextView) view.findViewById(R.id.tvUserName);
		TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
		TextView tvStatus = (TextView) view.findViewById(R.id.tvStatus);
		
		User user = User.userCache.get(record.userFrom);
		// Name and avatar are set only when the author is cached, and an empty avatar URL skips
		// image loading.
		if (user != null) {
			tvUserName.setText(user.displayname);
			if (!Utils.isEmpty(user.avatar))
				mImageLoader.DisplayImage(user.avatar, imgAvatar);
		}
		
		tvTime.setText(Utils.dateFormat(record.ts,  "yyyy-MM-dd HH:mm"));

		tvStatus.setText(Integer.toString(record.nlike) + " likes");
		tvStatus.setClickable(true);
		tvStatus.setOnClickListener(mOnClickHandler);
		// The tag is reset on every bind because recycled views move between positions.
		tvStatus.setTag(Integer.valueOf(position));
		tvContent.setText(record.content);
		return view;
	}
}
