/*
 * Activity that only inflates the activity_pay layout and does nothing else.
 */
package com.sdk.gcm;

import android.app.Activity;
import android.os.Bundle;

import com.welvinor.yctamquoc.R;

public class StartPointActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInState) {
		super.onCreate(savedInState);
		setContentView(R.layout.activity_pay);
	}
}
