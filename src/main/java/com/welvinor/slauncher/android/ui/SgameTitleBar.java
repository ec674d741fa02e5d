/*
 * Holds the title's root view and reaches its items by id. One call wires a shared click listener
 * to every leaf view that has an id, and the setters change one item's visibility or selected
 * state.
 */
package com.welvinor.slauncher.android.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps the custom title layout. Its items are found by view id; buttons whose ids are menu ids
 * act as tabs.
 */
public class SgameTitleBar {
	ViewGroup mTitle;

	public SgameTitleBar(Activity activity, ViewGroup title)
	{
		mTitle = title;
	}

	/**
	 * Every item (each view of the title that is not a container) reports its clicks to listener.
	 */
	public void setItemsOnClickListener(View.OnClickListener listener)
	{
		setOnClickListener(mTitle, listener);
	}

	/**
	 * Walks the view tree depth first. Containers never get the listener themselves, and leaves
	 * without an id are skipped, so such a view stays unclickable.
	 */
	private void setOnClickListener(ViewGroup group, View.OnClickListener listener)
	{
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup)
				setOnClickListener((ViewGroup) child, listener);
			else if (child.getId() != View.NO_ID)
				child.setOnClickListener(listener);
		}
	}

	public void setItemVisibility(int id, int visibility)
	{
		// An id not found in the title is ignored.
		View item = mTitle.findViewById(id);
		if (item != null)
			item.setVisibility(visibility);
	}

	public void setItemSelected(int id, boolean selected)
	{
		View item = mTitle.findViewById(id);
		if (item != null)
			item.setSelected(selected);
	}
}
