/*
 * Static entry points that open launcher screens from a host Activity and report a failed
 * precondition as a returned Error instead of throwing. Login goes through SLoginActivity. Friend
 * picking and the menu screens go to SgameHomeActivity, with the target menu id in the "view"
 * extra. Results come back to the caller's onActivityResult under the request code it passed. A
 * null return means the screen was started, and showLogoutDialog logs out before reopening login.
 */
package com.welvinor.slauncher.android.social;

import android.app.Activity;
import android.content.Intent;

import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.lang.DismissableAPIStatus;
import com.welvinor.slauncher.android.lang.Error;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.ui.SLoginActivity;
import com.welvinor.slauncher.android.ui.SgameHomeActivity;

import org.json.JSONObject;

public final class SgameService  extends CommonAPIBase{
	private static final String TAG = "Service";
	public interface IRequestComplete{
		void onComplete(DismissableAPIStatus status, Error ex, JSONObject data);
	}
	
	/** Show Sgame user's logout screen **/
	 public static void showLogoutDialog(Activity activity){
		 Sgame.logout();
		 openLoginDialog(activity,Sgame.LOGIN_REQUEST);
	 }
	
	/** Use this function to trigger Login dialog**/
	 public static Error openLoginDialog(Activity activity, int requestCode ){
		// Login needs only initialization, not network, and this check returns before any Intent
		// is built.
		if (!Sgame.isInitialized()) return new Error(ErrorMap.SGAME_NOT_INITIALIZED);
		Intent intent = new Intent(activity, SLoginActivity.class);
		activity.startActivityForResult(intent, requestCode);
		return null;
	}
	
	/** Execute logout **/
	public static void executeLogout(){
		Sgame.logout();
	}
	
	/** Open Sgame friend-picker dialog **/
	public static Error openFriendPicker(Activity activity, int maxFriendsToSelect, int requestCode)
	{
		// Login is checked before the network, so a signed-out user gets the session error even
		// while offline.
		if (!Connection.isLogin()) return getErrorLogin(); 
		if (!Sgame.isNetworkConnected()) return new Error(ErrorMap.NETWORK_UNAVAILABLE);
		Intent intent = new Intent(activity, SgameHomeActivity.class);
		intent.putExtra("maxFriends", maxFriendsToSelect);
		intent.putExtra("view", R.id.sgame_menu_friends);
		activity.startActivityForResult(intent, requestCode);
		
		return null;
	}
	/**
	 * Returns the first failing check as an Error, or null after navigating; a null activity gives
	 * INVALID_DATA before the network is checked.
	 */
	static Error showFragmentView(int menuId, Activity activity, int requestCode){
		Error ex = null;
		if (activity == null) {
			ex = new Error(ErrorMap.INVALID_DATA);
		}else if (!Sgame.isNetworkConnected()){
			ex = new Error(ErrorMap.NETWORK_UNAVAILABLE);
		}
		else{
			// The cast expects the main activity to be a SgameHomeActivity. If the caller is that
			// same instance, the menu switches in place with no new activity and no result. A null
			// or different main activity fails the identity test, and a new screen is started for
			// a result.
			SgameHomeActivity sa = (SgameHomeActivity) Sgame.getMainActivity();
			if (sa == activity)
				sa.onSideNavigationItemClick(menuId, "");
			else{
				Intent intent = new Intent(activity, SgameHomeActivity.class);
				intent.putExtra("view", menuId);
				activity.startActivityForResult(intent, requestCode);
			}
		}
		return ex;
	}
	/** Open Sgame CommunityUI dialog **/
	public static Error showCommunityUI(Activity activity, int requestCode){
		return showFragmentView(R.id.sgame_menu_mywall,activity,requestCode);
	}
	/** Open Sgame launcher home **/
	public static Error showLauncher(Activity activity, int requestCode){
		return showFragmentView(R.id.sgame_menu_home,activity,requestCode);
	}
	
	/** Open Add Card Dialog **/
	public static Error showAddCard(Activity activity, int requestCode){
		return showFragmentView(R.id.sgame_menu_paycards, activity,requestCode);
	}
	/** Open Add Coin Dialog **/
	public static Error showAddCoin(Activity activity, int requestCode){
		return showFragmentView(R.id.sgame_menu_addcoins,activity,requestCode);
	}
}
