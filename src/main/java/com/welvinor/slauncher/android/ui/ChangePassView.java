/*
 * Fragment form for changing the signed-in user's password. onCreateView wires the button only
 * when a user is signed in, and onClick checks the user again. It validates the three fields
 * locally, stops at the first failure, and then sends the change through PaymentApi. The reply is
 * posted to a static Handler that passes every message to SgameHandler with the current activity.
 */
package com.welvinor.slauncher.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welvinor.network.AsyncHttpResponseHandler;
import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.lang.Error;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.network.PaymentApi;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.User;

public class ChangePassView extends Fragment implements OnClickListener{
	PaymentApi mApi;
	Activity mCurActivity;
	EditText txtOldPass;
	EditText txtNewPass;
	EditText txtNewPass2;
	Button btnChange;
	/**
	 * Static, so all instances share it and the latest onCreate replaces it; callbacks post to
	 * whichever handler was set last.
	 */
	static Handler mHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCurActivity = getActivity();
		mHandler= new Handler(){
			@Override
		    public void handleMessage(Message msg) {
		    	// getActivity() is read when the message is handled, not when it was sent.
		    	SgameHandler.handleMessage(getActivity(), msg);
		    }
		};
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
	  ViewGroup frame = (ViewGroup)inflater.inflate(R.layout.sgame_changepass, container, false);
	  txtOldPass = (EditText) frame.findViewById(R.id.txtOldPass);
	  txtNewPass = (EditText) frame.findViewById(R.id.txtNewPass);
	  txtNewPass2 = (EditText) frame.findViewById(R.id.txtNewPass2);
	  btnChange = (Button) frame.findViewById(R.id.btnChange);
	  mApi = Connection.getInstance().getPaymentApi();
	  User user = Connection.getCurrentUser();
	  if (user != null)
	 	  btnChange.setOnClickListener(this);
	  return frame;
	}
	@Override
	public void onClick(View v) {
		User user = Connection.getCurrentUser();
		if (user != null){
			String oldpass = txtOldPass.getText().toString();
			String newpass = txtNewPass.getText().toString();
			String newpass2 = txtNewPass2.getText().toString();
			Context context = getActivity();
			// The old password needs at least 4 characters, e.g. "abc" is refused; passing clears
			// any earlier error mark on that field.
			if (oldpass.length()<=3 ){
				Toast.makeText(context, context.getText(R.string.sgame_old_password_failed), Toast.LENGTH_SHORT).show();
				txtOldPass.setError(context.getText(R.string.sgame_old_password_failed));
				return;
			}
			else
				txtOldPass.setError(null);
			// The new password needs at least 5 characters, e.g. "abcd" is refused.
			if (newpass.length()<=4){
				Toast.makeText(context, context.getText(R.string.sgame_password_field), Toast.LENGTH_SHORT).show();
				txtNewPass.setError(context.getText(R.string.sgame_password_field));
				return;
			}
			// Only exact equality passes; a mismatch shows a toast but marks no field.
			if (!newpass.equals(newpass2)){
				Toast.makeText(context, context.getText(R.string.sgame_new_password_not_match), Toast.LENGTH_SHORT).show();
				return;
			}
			// Sent with the username of the user read at click time.
			mApi.changePassword(user.username, oldpass, newpass, new AsyncHttpResponseHandler(){
				 public void onSuccess (RequestResult result, String path) 
				    {
				    	 // Success posts a string resource id in arg1; any other code goes out as
				    	 // ERROR_MSG with the code in arg1 and the server message as obj.
				    	 if (result.code == ErrorMap.SUCCESS.getCode())
						    	mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.MSG_STRINGID, R.string.sgame_change_password_success,0));
				    	 else
				    		 mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, result.code,0,result.message));
				    }
				    public void onFailure (Error error, String data, String path)
				    {
				    	 // Transport failures use the same ERROR_MSG shape as server errors, with
				    	 // the error's code in arg1.
				    	 mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, error.getCode(),0, error.toString()));
				    }

			}, false);
		}
	}
}
