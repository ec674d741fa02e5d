package com.welvinor.slauncher.android.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner rows of the given strings on a TextView row layout; the selected item is the string.
 * The last argument is not read (callers pass null).
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

	public SpinnerAdapter(Context context, int layoutId, String[] items, Object extra)
	{
		super(context, layoutId, items);
	}
}
