/*
 * Reuses FriendRequestsView's screen. A separate store key keeps the two lists and their pages
 * apart, and the base onCreateView calls newAdapter when none is stored.
 */
package com.welvinor.slauncher.android.ui;

import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Friend;
import com.welvinor.slauncher.data.PagingAdaptor;

/**
 * Suggested friends, each with a friend request button: the requests screen over its own adapter.
 */
public class FriendsSuggestedView extends FriendRequestsView {

	@Override
	String storeKey() {
		return "friends-suggested";
	}

	@Override
	PagingAdaptor<Friend> newAdapter() {
		return new FriendSuggestedAdapter(getActivity(), Connection.getInstance(), mHandler);
	}
}
