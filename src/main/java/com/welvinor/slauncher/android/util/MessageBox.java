package com.welvinor.slauncher.android.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Simple message dialogs.
 */
public final class MessageBox {

	public static void Alert(Context context, String message)
	{
		new AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
