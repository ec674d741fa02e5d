package com.welvinor.slauncher.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.welvinor.slauncher.android.social.Connection;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Base of the paged list adapters. Subclasses override load(offset), send a request only when
 * super.load(offset) agrees, and post each page to mHandler, whose view hands it to addAll. As the
 * list's scroll listener it asks for the next page when the list is scrolled to its end while
 * fewer items are held than mTotalCount.
 */
public abstract class PagingAdaptor<T> extends BaseAdapter
		implements AbsListView.OnScrollListener, Filterable {
	protected Context mContext;
	protected Handler mHandler;
	protected LayoutInflater mInflater;
	protected Bundle mLoadOptions;
	protected int mPageSize = 10;
	/** Number of items on the server ("total"). */
	protected int mTotalCount;
	private final ArrayList<T> mItems = new ArrayList<T>();
	/** Items matching the filter text, or null when no filter is set. */
	private ArrayList<T> mShown;
	private String mFilterText = "";
	private Filter mFilter;
	private boolean mLoading;
	private int mCurrentItemPosition;

	public PagingAdaptor(Context context, Connection connection, Handler handler) {
		mContext = context;
		mHandler = handler;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Whether a page at offset may be requested now: not while one is loading, nor past the total
	 * (offset 0 always starts over). A true return starts the wait for the page.
	 */
	public boolean load(int offset) {
		if (mLoading || (offset > 0 && offset >= mTotalCount))
			return false;
		mLoading = true;
		return true;
	}

	public void finishLoading() {
		mLoading = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& mItems.size() < mTotalCount)
			load(mItems.size());
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void add(T item) {
		insert(item, mItems.size());
	}

	public void insert(T item, int index) {
		mItems.add(index, item);
		refresh();
	}

	/** Appends a loaded page, which ends the wait for it. */
	public void addAll(ArrayList<T> items) {
		mLoading = false;
		if (items != null)
			mItems.addAll(items);
		refresh();
	}

	/** Drops every item; the list starts over, so a new first page may be requested at once. */
	public void clear() {
		mItems.clear();
		mLoading = false;
		refresh();
	}

	public ArrayList<T> getItems() {
		return new ArrayList<T>(mItems);
	}

	/** Number of loaded items. */
	public int getTotalSize() {
		return mItems.size();
	}

	public void setTotalCount(int total) {
		mTotalCount = total;
	}

	@Override
	public int getCount() {
		return (mShown != null ? mShown : mItems).size();
	}

	@Override
	public T getItem(int position) {
		return (mShown != null ? mShown : mItems).get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public Bundle getLoadOptions() {
		return mLoadOptions;
	}

	public void setLoadOptions(Bundle options) {
		mLoadOptions = options;
	}

	public int getCurrentItemPosition() {
		return mCurrentItemPosition;
	}

	public void setCurrentItemPosition(int position) {
		mCurrentItemPosition = position;
	}

	/** Keeps the items whose text (toString) holds the filter text, ignoring case. */
	@Override
	public Filter getFilter() {
		if (mFilter == null)
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					results.values = constraint == null ? "" : constraint.toString();
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					mFilterText = (String) results.values;
					refresh();
				}
			};
		return mFilter;
	}

	private void refresh() {
		if (mFilterText.length() == 0) {
			mShown = null;
		} else {
			String text = mFilterText.toLowerCase(Locale.ROOT);
			mShown = new ArrayList<T>();
			for (T item : mItems)
				if (String.valueOf(item).toLowerCase(Locale.ROOT).contains(text))
					mShown.add(item);
		}
		notifyDataSetChanged();
	}
}
