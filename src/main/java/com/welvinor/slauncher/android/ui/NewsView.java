/*
 * Shows a searchable, paged news list whose NewsAdapter is kept in StoreManager under the "news"
 * key, so a recreated fragment reuses the items already loaded. onCreate fetches any stored
 * adapter and points it at this instance's Handler. onCreateView creates, registers and loads page
 * 0 only when no adapter was found. Typing in the search box or pressing the search button stores
 * a "keyword" load option, clears the adapter and reloads from page 0. Tapping a row records its
 * position in the adapter and asks SgameHomeActivity to open the news detail screen.
 */
package com.welvinor.slauncher.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.welvinor.MLog;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.StoreManager;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class NewsView extends Fragment implements android.view.View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Created anew for each fragment instance, which is why a reused adapter must be given it
     * through setHandler.
     */
    Handler       		mHandler;
	NewsAdapter   		mAdapter;
	ListView      		mListView;
	EditText            mTxtSearch;
	Button              mButtonSearch;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    mHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg)
			{
				// ADD_ARRAY messages carry an ArrayList of fetched items, which are appended
				// before the message also goes to the shared SgameHandler.
				if(msg.what == SgameHandler.ADD_ARRAY)
				    mAdapter.addAll((ArrayList) msg.obj);

				SgameHandler.handleMessage(getActivity(), msg);
			}
		};

		// Null the first time the screen is shown, and then onCreateView builds the adapter.
		mAdapter = (NewsAdapter) StoreManager.lookup("news");
		if(mAdapter != null)
		{
		    mAdapter.setHandler(mHandler);
		}
		
	}
	
	@Override
	public void onAttach(Activity activity)
	{
	    super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    ViewGroup frame = (ViewGroup) inflater.inflate(R.layout.sgame_news, container, false); 
	    mListView                        = (ListView) frame.findViewById(R.id.lvNews);
        mButtonSearch                    = (Button) frame.findViewById(R.id.btnNewsSearch);        
        mTxtSearch                       = (EditText) frame.findViewById(R.id.txtSearch);
        mTxtSearch.addTextChangedListener(filterTextWatcher);
		
		// The new adapter is registered in StoreManager before loading starts, so later instances
		// of this fragment find it in onCreate.
		if(mAdapter == null)
		{
		    mAdapter = new NewsAdapter(getActivity(), Connection.getInstance(), mHandler);
		    StoreManager.add("news", mAdapter);
		    mAdapter.load(0);
		}
		
	    // The adapter receives the list's scroll events as well as supplying its rows.
	    mListView.setOnScrollListener(mAdapter);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mButtonSearch.setOnClickListener(this);

		return frame;
	}
	
	 private TextWatcher filterTextWatcher = new TextWatcher()
	 { 		
		@Override
		public void afterTextChanged(Editable s)
		{			    
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		    
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		    try
		    {
		        String strOld           = "";
		        String strNew           = s.toString();
		        // A reload happens only when the text differs from the stored keyword. For
		        // example, with no options strOld is "", so typing "a" reloads, and clearing the
		        // box back to "" after that reloads again. When options exist, that same Bundle is
		        // updated with the new keyword.
		        Bundle options          = mAdapter.getLoadOptions();
                if(options != null)
                    strOld = options.getString("keyword");
                
                if(strNew.equals(strOld) == false)
                {
                    if(options == null)
                        options = new Bundle();
                    
                    options.putString("keyword", strNew);
                    mAdapter.clear();
                    mAdapter.setLoadOptions(options);
                    mAdapter.load(0);
                }
            }
		    catch(Exception e)
		    {
		        // Any failure during the reload is logged and dropped, so typing goes on.
		        MLog.e("NewsView", e.toString());
            }
		}    
	  };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        mAdapter.setCurrentItemPosition(position);
        SgameHomeActivity activity = (SgameHomeActivity) getActivity();
        activity.onSideNavigationItemClick(R.id.sgame_menu_news_detail, "");
    }

    @Override
    public void onClick(View v)
    {
        // Unlike the text watcher, this always reloads, even for an unchanged keyword, and
        // replaces the load options with a new Bundle that holds only the keyword.
        Bundle options = new Bundle();
        options.putString("keyword", mTxtSearch.getText().toString());
        mAdapter.setLoadOptions(options);
        mAdapter.clear();
        mAdapter.load(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Reloads from page 0 and keeps the current load options, such as the keyword.
        if(requestCode == Sgame.REFRESH_REQUEST)
        {
            mAdapter.clear();
            mAdapter.load(0);
        }
    }
}
