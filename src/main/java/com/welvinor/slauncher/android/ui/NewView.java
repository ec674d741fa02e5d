/*
 * Shows the currently selected news item from the shared news adapter in a WebView. onCreateView
 * looks up the adapter stored as "news" in StoreManager, builds an HTML header from the item's
 * photo, title, author, time and summary, and shows it at once. When the item has no content yet,
 * it requests the detail and reloads the page with header plus content once the reply arrives.
 * Errors go through a static Handler to SgameHandler, and a refresh result clears the adapter and
 * reloads it from offset 0.
 */
package com.welvinor.slauncher.android.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.network.SgameJsonHttpResponseHandler;
import com.welvinor.slauncher.data.News;
import com.welvinor.slauncher.data.StoreManager;
import com.welvinor.util.Utils;

import java.util.Locale;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NewView extends Fragment implements View.OnClickListener {

    NewsAdapter mAdapter;
    Activity mContext;
    News mNews;
    WebView mDetail;
    /**
     * Static so the response callback can post through NewView.mHandler. Each onCreate replaces
     * it, so it refers to the handler of the most recently created fragment.
     */
    static Handler mHandler;
    String mDesc;

    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SgameHandler.handleMessage(getActivity(), msg);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.sgame_news_detail, container, false);

        // Requires an adapter stored under "news" whose current position names a valid item.
        mAdapter = (NewsAdapter) StoreManager.lookup("news");

        mNews = mAdapter.getItem(mAdapter.getCurrentItemPosition());
        mDetail = (WebView) layout.findViewById(R.id.webDetail);
        mDetail.getSettings().setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from Honeycomb on; with it, pinch zoom works without
        // the on-screen zoom buttons.
        if(Utils.hasHoneycomb()) {
            mDetail.getSettings().setDisplayZoomControls(false);
        }
        // The five %s slots are, in order, photo URL, title, author, formatted time and summary;
        // htmlText escapes each value before insertion.
        String sformat = "<img src=\"%s\" align=\"middle\" style=\"height:128px;\" /><br /><span id=\"title\" style=\"font-size:Large;font-weight:bold;\">%s</span> <br /><span id=\"time\" style=\"font-size:Medium;\">From:%s, Date:%s</span> <br /><span id=\"desc\" style=\"font-size:Medium;font-weight:bold;\">%s</span><br />";

        mDesc = String.format(Locale.US, sformat, htmlText(mNews.photo), htmlText(mNews.title), htmlText(mNews.author),
                htmlText(Utils.dateFormat(mNews.ctime, "yyyy-MM-dd HH:mm")), htmlText(mNews.summary));

        // Content is fetched only when missing and is then stored on the News item, so later
        // openings of the same item skip the request.
        if(Utils.isEmpty(mNews.content)) {
            mDetail.loadDataWithBaseURL("", mDesc, "text/html", "UTF-8", "");

            // Fetch the full content and append it to the header once it arrives.
            mAdapter.mApi.getNewsDetail(mNews.id, new SgameJsonHttpResponseHandler() {
                @Override
                public void onSuccess(RequestResult r, String data) {
                    Object obj = r.values.opt("news");
                    if(obj != null) {
                        mNews.content = (String)((JSONObject)obj).opt("content");
                        // The load is posted to the UI thread because WebView calls must run
                        // there.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDetail.loadDataWithBaseURL("", mDesc + mNews.content, "text/html", "UTF-8", "");
                            }
                        });
                    }
                    else {
                        // A reply without a news object is reported as an error with the reply
                        // code in arg1.
                        NewView.mHandler.sendMessage(NewView.mHandler.obtainMessage(SgameHandler.ERROR_MSG, r.code, 0, r.message));
                    }
                }

                @Override
                public void onFailure(com.welvinor.slauncher.android.lang.Error e, String s, String url) {
                    NewView.mHandler.sendMessage(NewView.mHandler.obtainMessage(SgameHandler.ERROR_MSG, e.toString()));
                }
            }, false);
        }
        else {
            mDetail.loadDataWithBaseURL("", mDesc + mNews.content, "text/html", "UTF-8", "");
        }

        return layout;
    }

    /**
     * null becomes the text "null" before escaping. For example, "a<b" becomes "a&lt;b".
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the refresh request code is handled: the adapter is emptied and reloaded from
        // offset 0, while the shown article stays as it is.
        if(requestCode == Sgame.REFRESH_REQUEST) {
            mAdapter.clear();
            mAdapter.load(0);
        }
    }
}
