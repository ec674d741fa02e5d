/*
 * Hosts the launcher's screens as fragments inside one activity, chosen by menu resource ids.
 * Title-bar clicks, side-menu picks, the back key, login results and resume all funnel into
 * onSideNavigationItemClick and then ShowFragment. ShowFragment tracks the current id in
 * mCurrViewId, updates the title bar, and reuses or creates a fragment tagged with that id as a
 * decimal string before pushing it on the back stack. mCurrViewId survives recreation through the
 * saved-state bundle, and onResume uses it to rebuild the view once the user is logged in. A
 * launch whose intent asks for a non-home view switches to dialog mode, which uses a different
 * menu and a back-to-game button.
 */
package com.welvinor.slauncher.android.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.welvinor.MLog;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.SGameLauncherClient;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.facebook.FacebookSession;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.android.social.SgameService;

/**
 * Home screen that shows the views as fragments and offers a side navigation menu.
 */

public class SgameHomeActivity extends FragmentActivity implements View.OnClickListener,
ISideNavigationCallback
{
	/**
	 * Obtained at the end of onCreate and unbound in onDestroy.
	 */
	SGameLauncherClient mSGameClient;

	/**
	 * Bundle key under which mCurrViewId is saved and restored.
	 */
	private String CURR_VIEWID = "currViewId";
	
	private SgameTitleBar mTitleBar;
	private SideNavigationView sideNavigationView;
	/**
	 * Menu id of the shown view; its decimal string is also the fragment and back-stack tag.
	 */
	private int mCurrViewId;
	/**
	 * Set only when the intent names a view other than home; it selects the side menu and the
	 * title-bar items in onCreate.
	 */
	boolean mShowDialog;
	
	protected String TAG = "SgameActivity";

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState);

		// Android requires the custom title feature to be requested before setContentView, and the
		// title layout to be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	
		setContentView(R.layout.sgame_home);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.sgame_title);
		
		// The title bar wraps the nav_title group, and its item clicks are routed to onClick.
		mTitleBar = new SgameTitleBar(this, (ViewGroup)findViewById(R.id.nav_title));
		mTitleBar.setItemsOnClickListener(this);

		// hiden back button in home view
		
		if (savedInstanceState != null)
		{
			// Restores the view shown before recreation; on a fresh start the field stays 0 until
			// the intent or default is applied below.
			mCurrViewId = savedInstanceState.getInt(CURR_VIEWID);
		}
		
		// The back button is shown only on the two detail views, which have a list view to return
		// to.
		if (mCurrViewId == R.id.sgame_menu_game_detail || 
				mCurrViewId == R.id.sgame_menu_news_detail)
		{
			mTitleBar.setItemVisibility(R.id.title_btn_back, View.VISIBLE);
		} 
		else
		{
			mTitleBar.setItemVisibility(R.id.title_btn_back, View.GONE);	
		}

		// The layout's placeholder is swapped for a SideNavigationView built in code that reuses
		// the same id, so later lookups by id still find it.
		View oldView = findViewById(R.id.side_navigation_view);

		sideNavigationView = new SideNavigationView(this);
		sideNavigationView.setId(R.id.side_navigation_view);
		sideNavigationView.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		RelativeLayout frameContent = (RelativeLayout) this.findViewById(R.id.frame_content);
		frameContent.removeView(oldView);
		frameContent.addView(sideNavigationView);
		
		sideNavigationView.setMenuClickCallback(this);
		
		// Read the requested view and the launch URI from the intent
		Intent intent = getIntent();
		Bundle ext = intent.getExtras();
		Object viewExtra = null;
		String launchUri;

		if (ext != null)
		{
			// The "view" extra may be of any type; it is turned into text and decoded below.
			viewExtra = ext.get("view");
			launchUri = ext.getString("extra_launch_uri");
			
			if (launchUri != null) 
				showFacebookRequestNotice(launchUri);
		}
		
		mShowDialog = false;
		
		if(viewExtra!=null)
		{
			// Integer.decode also accepts "0x" or "#" hex; malformed text throws
			// NumberFormatException, which is not caught here.
			Integer viewId = Integer.decode(viewExtra.toString());
			if (viewId != null)
			{
				mCurrViewId = viewId;
				
				// Codes 10 and 105 map to menu ids; for example an extra "105" becomes the
				// contacts-invite id, which is not home, so mShowDialog turns true.
				if (mCurrViewId == 10)
					mCurrViewId = R.id.sgame_menu_home;
				else if (mCurrViewId == 105)
					mCurrViewId = R.id.sgame_menu_contacts_invite;
			}

			if (mCurrViewId != R.id.sgame_menu_home)
			{
				mShowDialog = true;
			}
		}
		else if (savedInstanceState == null)
			mCurrViewId = R.id.sgame_menu_home;

		if(mShowDialog)
		{
			sideNavigationView.setMenuItems(R.menu.sgame_main);

			mTitleBar.setItemVisibility(R.id.sgame_menu_backtogame, View.VISIBLE);
			
			mTitleBar.setItemVisibility(R.id.title_btn_home, View.GONE);
			mTitleBar.setItemVisibility(R.id.title_tab, View.GONE);
		}
		else 
			sideNavigationView.setMenuItems(R.menu.sgame_menuleft);

		Sgame.setMainActivity(this);

		mSGameClient = SGameLauncherClient.getInstance(this);
	}

	public SgameTitleBar getTitleBar()
	{
		return mTitleBar;
	}

	public boolean isShowDialog()
	{
		return mShowDialog;
	}

	/**
	 * Returns without effect for null or for any URI not starting with "fbrpc:".
	 */
	void showFacebookRequestNotice(String launchUri) {

		if (launchUri == null || !launchUri.startsWith("fbrpc:") )
			return;
		
		FacebookSession.ShowNotifyDialog(SgameHomeActivity.this, launchUri, Sgame.FACEBOOK_LOGIN);
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back first closes an open side menu; otherwise detail views return to their list. The
		// default back action is not called, so back never finishes the activity here.
		if(sideNavigationView.isShown())
		{
			sideNavigationView.hideMenu();
		}
		else
		{ // back to game detail view
			if (mCurrViewId == R.id.sgame_menu_game_detail){
				onSideNavigationItemClick(R.id.sgame_menu_games, "");
			} else if (mCurrViewId == R.id.sgame_menu_news_detail){
				onSideNavigationItemClick(R.id.sgame_menu_news, "");
			}
		}
		
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.title_btn_home)
		{
			sideNavigationView.toggleMenu();
		} else if(v.getId() == R.id.title_btn_back) {
			if (mCurrViewId == R.id.sgame_menu_game_detail){
				onSideNavigationItemClick(R.id.sgame_menu_games, "");
			} else if (mCurrViewId == R.id.sgame_menu_news_detail){
				onSideNavigationItemClick(R.id.sgame_menu_news, "");
			}
		}
		else if (v.getId() == R.id.sgame_menu_login){
			// Unlike the side-menu login item, this opens the login screen only when no user is
			// logged in.
			if (!Connection.isLogin()) {
				// request login again
				Intent intent = new Intent(SgameHomeActivity.this, SLoginActivity.class);
				startActivityForResult(intent, Sgame.LOGIN_REQUEST);
			}
		}
		else
		{
			onSideNavigationItemClick(v.getId(), "");
		}
	}
	
	/**
	 * Pops every back-stack entry (the pop runs asynchronously) and resets the current id to home.
	 */
	protected void RemoveAllViews()
	{
		FragmentManager fm = getSupportFragmentManager();

		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		mCurrViewId = R.id.sgame_menu_home;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sgame_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		int i = item.getItemId();
		if (i == R.id.sgame_menu_quit) {
			// Passes RESULT_EXIT to the caller, whereas back-to-game finishes with the default
			// result.
			setResult(Sgame.RESULT_EXIT);
			finish();
		} else if (i == R.id.sgame_menu_backtogame) {
			RemoveAllViews();
			finish();
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}
			
		return result;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			savedInstanceState.putInt(CURR_VIEWID, mCurrViewId);
		}
	
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onSideNavigationItemClick(int itemId, String data) {
		// Logout shows the dialog and clears the views without showing a new fragment.
		if(itemId == R.id.sgame_menu_logout)
		{
			SgameService.showLogoutDialog(SgameHomeActivity.this);
			
			RemoveAllViews();
		}
		else
		{			
			// After starting the login screen, control still falls through to ShowFragment with
			// the login id.
			if (itemId == R.id.sgame_menu_login){
				// request login again
				Intent intent = new Intent(SgameHomeActivity.this, SLoginActivity.class);
				startActivityForResult(intent, Sgame.LOGIN_REQUEST);
			}
			else if (itemId == R.id.sgame_menu_backtogame){
				RemoveAllViews();
				finish();
				return;
			}
			ShowFragment(itemId, data);
		}
	}
	
	private  void ShowFragment(int menuId, String data)
	{
		FragmentManager fm = getSupportFragmentManager();

		try
		{
			Fragment fragment;

			// Refresh leaves mCurrViewId unchanged and sends REFRESH_REQUEST to the current
			// fragment, found by its tag.
			if (menuId == R.id.sgame_menu_refresh)
			{
				String tag = Integer.toString(mCurrViewId);
				fragment = fm.findFragmentByTag(tag);
				
				if (fragment != null) {
					fragment.onActivityResult(Sgame.REFRESH_REQUEST, 0, null);
				}
			}
			else
			{
				String tag = Integer.toString(menuId);
				fragment = fm.findFragmentByTag(tag);
				// The friend-wall user id is passed through a static field before the fragment is
				// reused or created.
				if (menuId == R.id.sgame_menu_friend_wall)
					FriendWallView.mUserId = data;
				
				FragmentTransaction ft = fm.beginTransaction();

				// The old id must be deselected before mCurrViewId is overwritten.
				mTitleBar.setItemSelected(mCurrViewId, false);
				mTitleBar.setItemSelected(menuId, true);
				mCurrViewId = menuId;

				int bnBackVisibility = View.GONE;
				if (mCurrViewId == R.id.sgame_menu_game_detail || 
					mCurrViewId == R.id.sgame_menu_news_detail)
				{
					bnBackVisibility = View.VISIBLE;
				}
				mTitleBar.setItemVisibility(R.id.title_btn_back, bnBackVisibility);
				

				// An existing fragment with the same tag is reused rather than rebuilt.
				if (fragment != null) {
					ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					ft.replace(R.id.content,  fragment, tag);
					
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

					ft.addToBackStack(tag);
					ft.show(fragment);
					
					ft.commit();
				}
				else {
					// An id with no case here, such as the login id, leaves fragment null, so
					// nothing is committed, although the title bar and mCurrViewId have already
					// changed.
					if (menuId == R.id.sgame_menu_games) {
						fragment = new GamesView();
					}
					else if (menuId == R.id.sgame_menu_game_detail){
						fragment = new GameView();
					}
					else if (menuId == R.id.sgame_menu_news) {
						fragment = new NewsView();
					}
					else if (menuId == R.id.sgame_menu_news_detail){
						fragment = new NewView();
					}
					else if (menuId == R.id.sgame_menu_friends) {
						fragment = new FriendsView();
					}
					else if (menuId == R.id.sgame_menu_addcoins) {
						fragment = new CoinsView();
					} 
					else if (menuId == R.id.sgame_menu_paycards) {
						fragment = new PaymentView();
					} 
					else if (menuId == R.id.sgame_menu_mywall ||
							 menuId == R.id.sgame_menu_home) {
						// Home and my-wall both build a ProfileView, but under different tags.
						fragment = new ProfileView();
					} 
					else if (menuId == R.id.sgame_menu_forums) {
						fragment = new ForumView();
					} 
					else if (menuId == R.id.sgame_menu_account) {
						fragment = new EditProfileView();
					} 
					else if (menuId == R.id.sgame_menu_change_password) {
						fragment = new ChangePassView();
					} 
					else if (menuId == R.id.sgame_menu_contacts_invite) {
						fragment = new FriendsInviteView();
					} 
					else if (menuId == R.id.sgame_menu_friend_search) {
						fragment = new FriendsSearchView();
					} else if (menuId == R.id.sgame_menu_friend_requests) {
						fragment = new FriendRequestsView();
					} else if (menuId == R.id.sgame_menu_friend_suggested) {
						fragment = new FriendsSuggestedView();
					} else if (menuId == R.id.sgame_menu_friend_wall) {
						fragment = new FriendWallView();
					}
					
					if (fragment != null) {
						ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
						ft.replace(R.id.content,  fragment, tag);
						
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

						ft.addToBackStack(tag);
						ft.show(fragment);
						
						ft.commit();
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any failure while building or committing the transaction is logged and shown as a
			// toast.
			MLog.e(TAG, ex.getMessage());
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		FragmentManager fm = getSupportFragmentManager();
		
		switch (requestCode)
		{
			case Sgame.LOGIN_REQUEST:
				// On RESULT_EXIT the activity finishes; in every case the current id resets to
				// home, so the onResume that follows shows home if its fragment is missing.
				if(resultCode==Sgame.RESULT_EXIT){
					finish();
				}
				
				mCurrViewId = R.id.sgame_menu_home;
				break;
			default:
				// Other results go to the fragment on top of the back stack, whose entry name
				// equals its fragment tag because addToBackStack used the same tag.
				int nStackCount = fm.getBackStackEntryCount();
				if (nStackCount > 0)
				{
					String tag = fm.getBackStackEntryAt(nStackCount - 1).getName();
					
					if (tag != null) {
						Fragment fragment = fm.findFragmentByTag(tag);
						fragment.onActivityResult(requestCode, resultCode, data);
					}
				}
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Sgame lifecycle calls are forwarded only once it is initialized.
		if (Sgame.isInitialized()) {
			Sgame.onPause();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (Sgame.isInitialized()) {
			Sgame.onResume();
		}

		// Until a user is logged in, each resume opens the login dialog instead of showing a view.
		if (!Connection.isLogin())
		{
			//request login
			SgameService.openLoginDialog(this, Sgame.LOGIN_REQUEST);
		}
		else {
			// Show the current view if it is not shown yet
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentByTag(Integer.toString(mCurrViewId));
			if (fragment == null) {
				// Null data is passed, so the friend-wall user id is cleared if this is the
				// friend-wall view.
				onSideNavigationItemClick(mCurrViewId, null);
			}
		}
	}
		
	@Override
	public void onStart()
	{
		super.onStart();

		if (Sgame.isInitialized()) {
			Sgame.onStart(this);
		}

		// Start track by Google Analytics
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (Sgame.isInitialized()) {
			Sgame.onStop();
		}
		
		// Stop track by Google Analytics
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// stop game
		if (Sgame.isInitialized()) {
			Sgame.onHideSgame();
		}
		
		// Releases the service binding made through the client in onCreate.
		mSGameClient.doUnbindService();
	}
}
