/*
 * Fragment that shows the signed-in user's cash and moves a typed amount of it into the current
 * game. The wallet is fetched through Connection.GetCurentUserWallet when the user's field mask
 * lacks the 2 bit, and fetched again after a REFRESH_REQUEST result. Both wallet replies and
 * add-coin replies post the new cash as a tvYourCash message to a static Handler. All other
 * messages are handed to SgameHandler.
 */
package com.welvinor.slauncher.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.lang.Error;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.network.PaymentApi;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Game;
import com.welvinor.slauncher.data.User;

@SuppressLint("HandlerLeak")
public class CoinsView extends Fragment implements android.view.View.OnClickListener{
	  EditText txtAmount;
	  Button btnAddCoin;
	  TextView tvYourCash;
	  PaymentApi mPaymentApi;
	  Connection.IRequestHandler mApiHandler;
	  /**
	   * Static and replaced by each onCreate, so replies post to the handler of the most recently
	   * created instance.
	   */
	  static Handler mHandler;
	
	    
	@Override
	  public void  onCreate(Bundle savedInstanceState) {
	   	super.onCreate(savedInstanceState);
	   	mPaymentApi = Connection.getPaymentApi();
	   	mHandler = new Handler(){
		   	public void handleMessage(Message msg){
		   		// what=tvYourCash carries the new cash in arg1; it is stored on the current user
		   		// and shown divided by 100, e.g. 25000 shows 250. With no user signed in it is dropped.
		   		if (msg.what == R.id.tvYourCash){
		   			User user = Connection.getCurrentUser();
		   			if (user != null) {
		   				user.setCash(msg.arg1);
		   				tvYourCash.setText(Integer.toString(user.cash/100));
		   			}
		   		}
		   		else SgameHandler.handleMessage(getActivity(), msg);
		    }
		  };
		  // optString returns an empty string for a missing key; parsing it then throws, the
		  // exception is swallowed, and the label stays as it was.
		  mApiHandler = new Connection.IRequestHandler(){
			  public final void onComplete(RequestResult result) {
				  String scash=result.values.optString("cash");
				  if (scash != null)
				    try  {
				        mHandler.sendMessage(mHandler.obtainMessage(R.id.tvYourCash, Integer.parseInt(scash),0));
 				    } 
					catch (Exception ent) 
					{
					}
				  
			  }
			  public final void onError (Error error, String data)
			    {
			    	// A null error is ignored with no message.
			    	if (error!= null)
			    	 mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, error.toString()));
			    }
		  };
	}
	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
		       Bundle savedInstanceState) 
	  {
	   ViewGroup frame = (ViewGroup)inflater.inflate(R.layout.sgame_coins, container, false);
	   tvYourCash = (TextView) frame.findViewById(R.id.tvYourCash);
	   txtAmount = (EditText) frame.findViewById(R.id.txtAmount);
	   btnAddCoin = (Button)  frame.findViewById(R.id.btn_addcoin);
	   btnAddCoin.setOnClickListener(this);
	   TextView tvGame = (TextView) frame.findViewById(R.id.tvCoinGameName);
	   if (Game.curGame!=null)
	      tvGame.setText(Game.curGame.name);
	   else 
		  tvGame.setText("");
	   User user = Connection.getCurrentUser();
	   tvYourCash.setText("");
	   // When the mask's 2 bit is clear the wallet is fetched and the label fills in later; when
	   // it is set the cash already on the user is shown at once. With no user the label stays
	   // blank.
	   if (user != null)
		   if ((user.getFieldMask() &2)==0)
		     Connection.GetCurentUserWallet(mApiHandler, false);
		   else
			 tvYourCash.setText(Integer.toString(user.cash/100)); 
	   return frame;
	  }
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);
		  // Any result for REFRESH_REQUEST fetches the wallet again, whatever the resultCode.
		  if (requestCode ==Sgame.REFRESH_REQUEST){
			  Connection.GetCurentUserWallet(mApiHandler, false);
		  }
	  }

	@Override
	public void onClick(View v) {
		// amount stays 0 when parsing fails, which leads into the invalid-amount branch below.
		int amount = 0;
		try{
		  amount = Integer.parseInt(txtAmount.getText().toString());
		  // Without a current game no request can be sent, so a long toast is shown and the click
		  // ends here.
		  if (Game.curGame == null){
			  Toast.makeText(getActivity(), "Hãy vào trang https://pay.example/topcoin để chuyển xu",Toast.LENGTH_LONG).show();
		  	  return;
		  }
		}catch (Exception ex){
			Toast.makeText(getActivity(), ex.getMessage(),Toast.LENGTH_LONG).show();
		}
		
		if (amount <= 0)
			Toast.makeText(getActivity(), getActivity().getText(R.string.sgame_invalid_amount),Toast.LENGTH_LONG).show();
		else
		{
			User user = Connection.getCurrentUser();
			if (user == null) {
				Toast.makeText(getActivity(), getActivity().getText(R.string.sgame_error_no_auth_token), Toast.LENGTH_LONG).show();
				return;
			}
			// The comparison is in display units: with cash 25000 (shown 250), typing 50 is
			// refused with the minimum message, while with cash 3000 (shown 30) typing 50 passes
			// this check.
			int cash = user.cash / 100;
			if (amount < 100 && cash>= amount)
		    {
				 Toast.makeText(getActivity(), getActivity().getText(R.string.sgame_addcoin_minimum), Toast.LENGTH_LONG).show();
				return;
            }
			Connection.AddCoinToGame(amount, Game.curGame.gameid, 0, new Connection.IRequestHandler(){
				@Override
				public final void onComplete(RequestResult result) {
					// On success, if the home activity was opened as a dialog, it finishes with
					// the result code and the server message in the "message" extra for its
					// caller.
					if (result.code == ErrorMap.SUCCESS.getCode()){
						mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.MSG_STRINGID,R.string.sgame_addcoin_success, 0, 0));
						// The cast expects this fragment to be hosted by SgameHomeActivity.
						SgameHomeActivity activity =(SgameHomeActivity ) getActivity();
						if  (activity.isShowDialog()){
							Intent i =  new Intent();
                            i.putExtra("message",result.message);
                            activity.setResult(result.code,i);
                            activity.finish();
				        }
					}
			    	else
			    		mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, result.code, 0, result.message ));
			    	// Cash is read after both success and error replies, so a refused add can
			    	// still update the label.
			    	String str = result.values.optString("cash");

		            // optString gives an empty string when "cash" is missing
		            if (str != null && str.length() > 0){
				  	  mHandler.sendMessage(mHandler.obtainMessage(R.id.tvYourCash, Integer.parseInt(str),0));
		            }
				}
				@Override
				public final void onError (Error error, String data)
			    {
			    	// This path posts only the description, while the wallet handler posts
			    	// toString().
			    	if (error!= null)
			    	 mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, error.getDescription()));
			    }
			}, false);
		}
	}
}
