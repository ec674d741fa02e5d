/*
 * Holds one login session: the user, session id, session data, game and cookie store. Only Init
 * and isLogin are synchronized; the other accessors are not.
 */
package com.welvinor.slauncher.android;

import com.welvinor.slauncher.data.Game;
import com.welvinor.slauncher.data.SessionData;
import com.welvinor.slauncher.data.User;

import org.apache.http.client.CookieStore;

public final class SgameSession {
	private CookieStore mCookies;
	private String mSessionId;
	private User mUser ;
	private SessionData mOauthSession;
	private Game mGame = null;
	/**
	 * Also puts the user into User's cache, which setUser does not do.
	 */
	public final synchronized void Init(User u, String sessionId){
		mUser = u;
		mSessionId = sessionId;
		User.putCache(u);
	}

	public String getSessionId() {
		return mSessionId;
	}

	public final synchronized boolean isLogin() {
		// A user whose uid is 0 counts as logged out.
		return mUser!=null && mUser.uid !=0 ;
	}

	public final CookieStore getCookieStore() {
		return mCookies;
	}

	public final User getUser() {
		return mUser;
	}
	
	public final void setUser(User u) {
		mUser = u;
	}
	
	
	public final void setSessionData(SessionData session) {
		mOauthSession = session;
	}

	
	
	public final SessionData getSessionData() {
		return mOauthSession;
	}
	
	public final Game getGame () {
		return mGame;
	}
	
	
	public final void  setGame(Game g) {
		mGame = g;
	}
}
