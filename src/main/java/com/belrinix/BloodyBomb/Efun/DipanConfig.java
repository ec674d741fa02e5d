/*
 * Holds global mutable static settings with starting values, plus four fixed request codes; any
 * class may read or overwrite the public fields.
 */
package com.belrinix.BloodyBomb.Efun;

public class DipanConfig {
	public static int APPID = 0;
	public static int APPKEY = 0;
	public static String LOGIN_STRING = "";
	public static String DIPAN_UNAME = "";
	public static String DIPAN_USERNAME = "";
	public static String DIPAN_PASSWORD = "";
	public static int mPartnerId = 1;
	public static int mRefcode = 0;
	public static int mGameId = 33;
	public static int mServerId = 20001;
	
	private static int DIPAN_UID = 0;

	/**
	 * The codes are distinct, 1 through 4, so each request kind can be told apart.
	 */
	public static final int DIPAN_LOGIN_REQUEST = 0x0001;
	public static final int DIPAN_REGISTER_REQUEST = 0x0002;
	public static final int DIPAN_PAYMENT_REQUEST = 0x0003;
	public static final int DIPAN_SENDPHOTO_REQUEST = 0x0004;
}
