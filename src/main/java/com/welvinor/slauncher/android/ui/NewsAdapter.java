/*
 * Pages news items from the platform API into a list adapter and binds each item to a row with
 * image, title and summary. load asks the base PagingAdaptor whether a load may start, then
 * requests one page of 20 items, with an optional keyword from mLoadOptions. A single shared
 * response handler records the total count and posts the parsed list to the adapter's handler as
 * ADD_ARRAY. On failure it posts ERROR_MSG and calls finishLoading.
 */
package com.welvinor.slauncher.android.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.network.PlatformApi;
import com.welvinor.slauncher.android.network.SgameJsonHttpResponseHandler;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.News;
import com.welvinor.slauncher.data.PagingAdaptor;
import com.welvinor.slauncher.data.PagingOption;
import com.welvinor.util.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;

public class NewsAdapter extends PagingAdaptor<News> implements View.OnClickListener {
    PlatformApi mApi;
    public ImageLoader mImageLoader;
    SgameJsonHttpResponseHandler mRequestHandler;

    public NewsAdapter(Context context, Connection c, Handler h) {
        super(context, c, h);
        // Page size used for every PagingOption built in load.
        mPageSize = 20;
        mApi = Connection.getPlatformApi();
        mImageLoader = new ImageLoader(mContext.getApplicationContext());
        mRequestHandler = new SgameJsonHttpResponseHandler() {
            @Override
            public void onSuccess(RequestResult r, String data) {
                // Only SUCCESS replies are parsed; any other code is forwarded with the code in
                // arg1.
                if(r.code == ErrorMap.SUCCESS.getCode()) {
                    try {
                        // total is optional. When present it must be an Integer, and it updates
                        // mTotalCount before the page is posted.
                        Object obj = r.values.opt("total");
                        if (obj != null)
                            mTotalCount = (Integer) obj;
                        // The parsed items are handed to the handler rather than added here; a
                        // null list posts nothing.
                        ArrayList<News> list = News.createArrayFromJson(r.values.get("news"));
                        if (list != null)
                            NewsAdapter.this.mHandler.sendMessage(NewsAdapter.this.mHandler.obtainMessage(SgameHandler.ADD_ARRAY, list.size(), 0, list));
                    } catch(JSONException ex)
                    {
                        NewsAdapter.this.mHandler.sendMessage(NewsAdapter.this.mHandler.obtainMessage(SgameHandler.ERROR_MSG, ErrorMap.PARSE_ERROR.getMessage()));
                        finishLoading();
                    }

                } else {
                    NewsAdapter.this.mHandler.sendMessage(NewsAdapter.this.mHandler.obtainMessage(SgameHandler.ERROR_MSG, r.code, 0, r.message));
                    finishLoading();
                }
            }

            @Override
            public void onFailure(com.welvinor.slauncher.android.lang.Error e, String s, String url) {
                finishLoading();
                NewsAdapter.this.mHandler.sendMessage(NewsAdapter.this.mHandler.obtainMessage(SgameHandler.ERROR_MSG, e.toString()));
            }
        };
    }

    @Override
    public boolean load(int offset) {
        // Returns false without sending a request when the base class refuses the load. keyword
        // stays null when no load options are set.
        if(super.load(offset)) {
            PagingOption paging = new PagingOption(offset, mPageSize);
            String keyword = null;
            if(mLoadOptions != null)
                keyword = mLoadOptions.getString("keyword");
            // The paging option is attached to the shared response handler before each request.
            mRequestHandler.setUserData(paging);
            mApi.getNews(keyword, paging, mRequestHandler, false);
            return true;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        News item = getItem(position);

        // Rows are recycled: a new row is inflated only when no convertView is given, and every
        // field is then set for the current item.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.sgame_news_item, null);
        }

        ImageView imgView = (ImageView) convertView.findViewById(R.id.image);
        TextView name = (TextView) convertView.findViewById(R.id.tvName);
        TextView description = (TextView) convertView.findViewById(R.id.tvDescription);

        mImageLoader.DisplayImage(item.photo, imgView);

        name.setText(item.title);
        description.setText(item.summary);
        return convertView;
    }

    @Override
    public void onClick(View view) {

    }
}
