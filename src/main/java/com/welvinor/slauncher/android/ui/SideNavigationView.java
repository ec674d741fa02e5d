package com.welvinor.slauncher.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;

/**
 * Side menu over the whole screen: the items of a menu resource in a list on the left. A picked
 * item hides the menu and goes to the callback with its id and title; a touch beside the list
 * hides it.
 */
public class SideNavigationView extends FrameLayout implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	private ListView mList;
	private ArrayList<MenuItem> mItems = new ArrayList<MenuItem>();
	private ISideNavigationCallback mCallback;

	public SideNavigationView(Context context)
	{
		super(context);
		setBackgroundColor(0x80000000);
		setOnClickListener(this);
		setVisibility(View.GONE);

		mList = new ListView(context);
		mList.setBackgroundColor(Color.WHITE);
		mList.setOnItemClickListener(this);
		int width = (int) (240 * context.getResources().getDisplayMetrics().density);
		addView(mList, new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public void setMenuClickCallback(ISideNavigationCallback callback)
	{
		mCallback = callback;
	}

	/**
	 * Shows the items of the given menu resource.
	 */
	public void setMenuItems(int menuId)
	{
		Menu menu = new PopupMenu(getContext(), this).getMenu();
		new MenuInflater(getContext()).inflate(menuId, menu);
		mItems.clear();
		ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
		for (int i = 0; i < menu.size(); i++)
		{
			mItems.add(menu.getItem(i));
			titles.add(menu.getItem(i).getTitle());
		}
		mList.setAdapter(new ArrayAdapter<CharSequence>(getContext(),
				android.R.layout.simple_list_item_1, titles));
	}

	public void toggleMenu()
	{
		setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void hideMenu()
	{
		setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		hideMenu();
		MenuItem item = mItems.get(position);
		if (mCallback != null)
			mCallback.onSideNavigationItemClick(item.getItemId(), item.getTitle().toString());
	}

	@Override
	public void onClick(View v)
	{
		hideMenu();
	}
}
