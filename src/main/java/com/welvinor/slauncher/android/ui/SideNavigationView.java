/*
 * Full-screen FrameLayout overlay that starts hidden and holds a fixed-width list at its left
 * edge. setMenuItems parses a menu XML resource into parallel lists of ids and titles, and
 * toggleMenu and hideMenu switch visibility. A click on a list row goes to onItemClick, which
 * hides the overlay and reports the row's id and title. A click on the uncovered part of the
 * overlay reaches onClick and only hides it.
 */
package com.welvinor.slauncher.android.ui;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.welvinor.MLog;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Side menu over the whole screen: the items of a menu resource in a list on the left. A picked
 * item hides the menu and goes to the callback with its id and title; a touch beside the list
 * hides it.
 */
public class SideNavigationView extends FrameLayout implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Namespace of the android: attributes read from the menu XML.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	private ListView mList;
	private ArrayList<Integer> mIds = new ArrayList<Integer>();
	private ISideNavigationCallback mCallback;

	public SideNavigationView(Context context)
	{
		super(context);
		// Semi-transparent black dims the screen behind the list.
		setBackgroundColor(0x80000000);
		setOnClickListener(this);
		// Hidden until toggleMenu first shows it.
		setVisibility(View.GONE);

		mList = new ListView(context);
		mList.setBackgroundColor(Color.WHITE);
		mList.setOnItemClickListener(this);
		// 240 density-independent pixels; at density 2.0 the list is 480 pixels wide.
		int width = (int) (240 * context.getResources().getDisplayMetrics().density);
		addView(mList, new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public void setMenuClickCallback(ISideNavigationCallback callback)
	{
		mCallback = callback;
	}

	/**
	 * Shows the items (android:id, android:title) of the given menu resource.
	 */
	public void setMenuItems(int menuId)
	{
		// Cleared so a second menu replaces the first. mIds and the titles list are filled in step
		// and share positions.
		mIds.clear();
		ArrayList<String> titles = new ArrayList<String>();
		XmlResourceParser xml = getResources().getXml(menuId);
		try {
			for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next())
			{
				// Only item start tags count, nested ones included; menu and group tags are
				// skipped.
				if (e != XmlPullParser.START_TAG || !xml.getName().equals("item"))
					continue;
				// An item without an android:id gets id 0.
				mIds.add(xml.getAttributeResourceValue(ANDROID, "id", 0));
				int title = xml.getAttributeResourceValue(ANDROID, "title", 0);
				// A title given as a string resource is looked up; a literal title is used as
				// written.
				titles.add(title != 0 ? getResources().getString(title) : xml.getAttributeValue(ANDROID, "title"));
			}
		} catch (Exception e) {
			// A parse error is logged, and the items read so far are still shown.
			MLog.e("SideNavigationView", "bad menu", e);
		} finally {
			xml.close();
		}
		mList.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, titles));
	}

	public void toggleMenu()
	{
		// Each call flips the overlay between shown and gone.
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
		// position indexes mIds, which was filled in the same order as the adapter's titles.
		if (mCallback != null)
			mCallback.onSideNavigationItemClick(mIds.get(position), (String) parent.getItemAtPosition(position));
	}

	@Override
	public void onClick(View v)
	{
		// Reached only for touches outside the list, since the list handles its own row clicks.
		hideMenu();
	}
}
