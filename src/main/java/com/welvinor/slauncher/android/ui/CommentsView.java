/*
 * Shows one activity's comments in a popup with a box for posting. The constructor puts a header
 * holding the title and close button into the list. It then attaches a CommentAdapter that reports
 * to a Handler, and either loads the first page or reuses the comments already stored on the
 * activity. The Handler appends loaded pages or puts a newly posted comment at the top, then
 * updates the title counts. A post goes from onClick through commentActivity to mRequestHandler,
 * which builds the comment and sends INSERT_OBJ. dismiss writes the loaded comments back to the
 * activity and refreshes the "activities" adapter if one is registered.
 */
package com.welvinor.slauncher.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.network.SgameJsonHttpResponseHandler;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Comment;
import com.welvinor.slauncher.data.StoreManager;
import com.welvinor.slauncher.data.UserActivity;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class CommentsView extends PopupWindow implements
		View.OnClickListener {
	boolean mPosting;

	Context mContext;
	CommentAdapter mAdapter;
	SgameJsonHttpResponseHandler mRequestHandler;
	EditText txtPost;
	Button btnPost, btnClose;
	TextView tvTitle;
	UserActivity mUserActivity;
	Handler mHandler;
	ListView mListComments;

	public CommentsView(View contentView, int width, int height,
			UserActivity activity) {
		super(contentView, width, height);

		mContext = contentView.getContext();
		mUserActivity = activity;

		// Set content view
		setContentView(contentView);

		// Closes the popup window when touch outside of it - when looses focus
		setOutsideTouchable(true);
		setFocusable(true);

		setClippingEnabled(true);
		setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.sgame_frame_smoke));

		// The header is inflated separately and added to the list, so it scrolls with the
		// comments; it is added before setAdapter, which older ListView versions require.
		ViewGroup header = (ViewGroup) View.inflate(mContext,
				R.layout.sgame_comment_header, null);
		btnClose = (Button) header.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(this);

		mListComments = (ListView)contentView.findViewById(R.id.listComments);
		tvTitle = (TextView) header.findViewById(R.id.tvTitle);
		mListComments.addHeaderView(header);
		txtPost = (EditText) contentView.findViewById(R.id.txtComment);
		txtPost.setFocusableInTouchMode(true);
		btnPost = (Button) contentView.findViewById(R.id.btnPost);
		btnPost.setOnClickListener(this);

		tvTitle.setText(String.format("%d likes, %d comments", activity.nlike,
				activity.ncomment));

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String str;
				ArrayList<Comment> comments;

				// Every message passes through SgameHandler first, but only ADD_ARRAY and
				// INSERT_OBJ go on to update the title.
				SgameHandler.handleMessage(mContext, msg);
				switch (msg.what) {
				case SgameHandler.ADD_ARRAY:
					comments = (ArrayList<Comment>) msg.obj;
					mAdapter.addAll(comments);
					break;
				case SgameHandler.INSERT_OBJ:
					mUserActivity.addComment((Comment) msg.obj);
					// Index 0 puts the new comment at the top, and the input box is cleared only
					// after the post succeeded.
					mAdapter.insert((Comment) msg.obj, 0);
					txtPost.setText("");
					break;
				default:
					return;
				}

				// The comment count only grows: with ncomment 3 and 5 rows loaded it becomes 5,
				// while 8 with 5 rows stays 8.
				if (mUserActivity.ncomment < mAdapter.getCount())
					mUserActivity.ncomment = mAdapter.getCount();
				
				str = String.format("%d likes, %d comments", mUserActivity.nlike,
						mUserActivity.ncomment);
				tvTitle.setText(str);
			}
		};

		// The adapter is created after mHandler because it posts its results to it.
		mAdapter = new CommentAdapter(mContext, Connection.getInstance(), mHandler);
		mListComments.setAdapter(mAdapter);

		Bundle bundleCommentsLoadOptions = new Bundle();
		bundleCommentsLoadOptions.putString("id", activity.id);
		mAdapter.setLoadOptions(bundleCommentsLoadOptions);

		// The activity's own count seeds the total until a response reports "total".
		mAdapter.setTotalCount(mUserActivity.ncomment);
		// A null list means the comments were never loaded, so a request is sent; otherwise the
		// stored list is shown without one.
		if (mUserActivity.comments == null)
			mAdapter.load(0);
		else
			mAdapter.addAll(mUserActivity.comments);
		// The adapter itself receives the list's scroll events for paging.
		mListComments.setOnScrollListener(mAdapter);

		mRequestHandler = new SgameJsonHttpResponseHandler() {
			@Override
			public void onSuccess(RequestResult result, String request) {
				if (result.code == ErrorMap.SUCCESS.getCode()) {
					mPosting = false;

					String text = txtPost.getText().toString();
					// The comment is built locally from the text box, the current user and the
					// current time, and then setFromJson applies the fields from the response's
					// "comments" object.
					Comment comment = new Comment();

					// The timestamp is whole seconds since the epoch, narrowed to int.
					comment.ts = (int) (new Date().getTime() / 1000);
					comment.userFrom = Integer.toString(Connection.getCurrentUser().uid);
					comment.content = text;
					comment.setFromJson((JSONObject)result.values.opt("comments"));
					mHandler.sendMessage(mHandler.obtainMessage(
							SgameHandler.INSERT_OBJ, comment));
				} else {
					mPosting = false;
					mHandler.sendMessage(mHandler.obtainMessage(
							SgameHandler.ERROR_MSG, result.code, 0, result.message));
				}
			}

			@Override
			public void onFailure(com.welvinor.slauncher.android.lang.Error error, String errmsg, String url) {
				mPosting = false;
				mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG,
						error.toString()));
			}
		};

	}

	@Override
	public void onClick(View v) {
		// Any other click is taken as the post button.
		if (v.getId() == R.id.btn_close) {
			dismiss();
			return;
		}

		String text = txtPost.getText().toString();
		// Empty input is ignored without a request.
		if (text.length() == 0)
			return;
		// mPosting blocks a second post while one is pending; every response path clears it.
		if (mPosting)
			return;
		mPosting = true;

		// The request reuses the adapter's platform API instance.
		mAdapter.mApi.commentActivity(text, mUserActivity.id, mRequestHandler,
				false);
	}

	@Override
	public void dismiss() {
		// The stored list is replaced only when none exists or the adapter holds more, so stored 5
		// and loaded 7 replaces it, while a shorter list never overwrites.
		if (mUserActivity.comments == null
				|| mAdapter.getCount() > mUserActivity.comments.size())
			mUserActivity.comments = mAdapter.getItems();
		
		// The feed adapter registered as "activities" is refreshed so it shows the new counts;
		// when none is registered, this step is skipped.
		ActivitiesAdapter adapter = (ActivitiesAdapter)StoreManager.lookup("activities");
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.dismiss();
	}
}
