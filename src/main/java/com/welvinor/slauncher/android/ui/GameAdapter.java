/*
 * Paging list adapter for games: load sends one page request through PlatformApi, and the response
 * handler parses the reply and posts the games to the owner's handler as ADD_ARRAY, leaving the
 * appending to the UI side. Optional load options supply the sort clause and keyword for the
 * request. Each row shows the game's icon, name, type and publisher, and description, plus a
 * button whose click opens the game's link.
 */
package com.welvinor.slauncher.android.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.network.PlatformApi;
import com.welvinor.slauncher.android.network.SgameJsonHttpResponseHandler;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Game;
import com.welvinor.slauncher.data.PagingAdaptor;
import com.welvinor.slauncher.data.PagingOption;
import com.welvinor.util.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * GameAdapter
 * 
 */
public class GameAdapter extends PagingAdaptor<Game> implements
		View.OnClickListener {
	PlatformApi mApi = Connection.getPlatformApi();
	public ImageLoader mImageLoader;
	
	public GameAdapter(Context context, Connection connection, Handler handler) {
		super(context, connection, handler);
		mImageLoader = new ImageLoader(mContext.getApplicationContext());
	}
	
	@Override
	public boolean load(int offset) {
		if (super.load(offset))
    	{
			// E.g. offset 0 with mPageSize 20 builds PagingOption(0, 20).
			PagingOption paging = new PagingOption(offset, mPageSize);
			String clause = null;
			String keyword = null;
			if (mLoadOptions != null)
			{
				clause = mLoadOptions.getString("orderby");
				keyword = mLoadOptions.getString("keyword");
			}
			
			// The paging option is stored on the shared response handler before the request is
			// sent.
			mRequestHandler.setUserData(paging);
	        mApi.getGames(clause, keyword, paging, mRequestHandler, false);
	        return true;
    	}
		return false;
		
	}
	SgameJsonHttpResponseHandler mRequestHandler = new SgameJsonHttpResponseHandler()
	{
		@Override
		public void onSuccess(RequestResult result, String data) {
			// Only a SUCCESS code is parsed; any other code is forwarded as ERROR_MSG with the
			// code as arg1, and loading is finished.
			if (result.code == ErrorMap.SUCCESS.getCode())
			{
				try
				{
					// total is optional; when present it is cast to Integer and becomes
					// mTotalCount.
					Object ob = result.values.opt("total");
					if (ob != null) {
						mTotalCount = (Integer)ob;
					}
					// A JSONException while reading games is caught and ignored, so a malformed
					// reply posts nothing.
					ArrayList<Game> arr = Game.createArrayFromJson(result.values.get("games"));
					if (arr != null)
					{
						Game.putCache(arr);
						// arg1 carries the page size of the result; the list itself is appended on
						// the handler's thread by the owning view.
						mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ADD_ARRAY, arr.size(), 0, arr));
					}
				}
				catch(JSONException e) {}
			}
			else
			{
				mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, result.code, 0, result.message));
				finishLoading();
			}
		}
		
		@Override
		public void onFailure(com.welvinor.slauncher.android.lang.Error error, String errorDetail,
				String uri) {
			// Transport failures end the load and report error.toString() as an ERROR_MSG.
			finishLoading();
			mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, error.toString()));
		}
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row is reused; only a missing convertView is inflated, with no parent.
		if (vi == null) {
			vi = this.mInflater.inflate(R.layout.sgame_game_item, null);
		}
		ImageView imgGame = (ImageView)vi.findViewById(R.id.image);
		Button btnInstall = (Button)vi.findViewById(R.id.btnInstall);
		TextView tvNameGame = (TextView)vi.findViewById(R.id.tvName);
		TextView tvInfo = (TextView)vi.findViewById(R.id.tvInfo);
		TextView tvDescription = (TextView)vi.findViewById(R.id.tvDescription);
		
		final Game game = this.getItem(position);
		// display image from cache or network
		mImageLoader.DisplayImage(game.icon, imgGame);
		btnInstall.setOnClickListener(this);
		// The game rides on the button's tag, so the single onClick serves every row.
		btnInstall.setTag(game);
		btnInstall.setText(game.installable(mContext) ? "Install" : "Play");
		
		tvNameGame.setText(game.name);
		// E.g. type "Puzzle" and publisher "Studio" show as "Puzzle, Studio".
		tvInfo.setText(String.format("%s, %s", game.type, game.publisher));
		tvDescription.setText(game.desc);
		return vi;
	}
	@Override
	public void onClick(View v) {
		Game game = (Game)v.getTag();
		// A button without a tag does nothing.
		if (game != null)
		{
			Toast.makeText(mContext, game.name, Toast.LENGTH_LONG).show();
			
			game.openLink(mContext);
		}
	}
}
