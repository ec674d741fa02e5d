/*
 * A Serializable holder of login fields. The user id and type are public fields, while the token,
 * secret and consumer key go through getters and setters.
 */
package com.welvinor.network;

import java.io.Serializable;

/**
 * The saved login: user name (token), password (token secret), consumer key and account type.
 */
public class Credentials implements Serializable {
	/**
	 * Fixed so that serialized instances still read back after compatible changes, such as adding
	 * a field.
	 */
	private static final long serialVersionUID = 1L;

	public int userId;
	public String userType;
	private String mOAuthToken;
	private String mOAuthTokenSecret;
	private String mConsumerKey;

	public String getOAuthToken() {
		return mOAuthToken;
	}

	public void setOAuthToken(String token) {
		mOAuthToken = token;
	}

	public String getOAuthTokenSecret() {
		return mOAuthTokenSecret;
	}

	public void setOAuthTokenSecret(String secret) {
		mOAuthTokenSecret = secret;
	}

	public String getConsumerKey() {
		return mConsumerKey;
	}

	public void setConsumerKey(String key) {
		mConsumerKey = key;
	}
}
