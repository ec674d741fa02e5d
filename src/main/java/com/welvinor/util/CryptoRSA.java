package com.welvinor.util;

import android.content.Context;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * The RSA public key of the payment server, given as the Base64 (X.509) consumer secret.
 */
public class CryptoRSA {
	private PublicKey mPublicKey;

	/** False when the secret is no RSA public key. */
	public boolean Init(Context context, String consumerKey, String consumerSecret) {
		try {
			mPublicKey = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(consumerSecret, Base64.DEFAULT)));
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
