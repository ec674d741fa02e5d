/*
 * Sends a prepaid card top-up for the signed-in user. The spinner picks the card type, the serial
 * and PIN are read and trimmed, and Connection.AddCardTicket sends them together with the current
 * user's name. A wait overlay is shown before the request. Replies reach mRequestHandler, which
 * turns them into SHOW_ALERT_MSG or ERROR_MSG messages posted to mHandler. mHandler passes each
 * message to SgameHandler and then hides the overlay. On success, if the home activity is shown as
 * a dialog, it finishes with the result code and the server message.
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
import android.widget.Spinner;

import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.User;

public class PayCardView extends Fragment implements View.OnClickListener {
	
	/**
	 * Static, so each new instance's onCreate replaces the handler that every callback posts to.
	 */
	static Handler mHandler;
	Connection.IRequestHandler mRequestHandler;
	EditText txtAccount;
	EditText txtSerial;
	EditText txtPincode;
	Spinner  spCards;
	Button   btnAddCard;
	String   strCardType;
	/**
	 * These are the labels shown in the spinner, and onClick maps the selected one to a card type
	 * code.
	 */
	private String[] payCard = new String[] {"VIETTEL", "VINAPHONE", "MOBIPHONE", "ONCASH" };
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	        
	    mHandler = new Handler() 
	    {
	    	@Override
	    	public void handleMessage(Message msg)
	    	{	    	
				SgameHandler.handleMessage(getActivity(), msg);
				// Runs after every message, success or error, so any reply clears the wait
				// overlay.
				setWaitScreen(false);
	    	}
	    };
	    mRequestHandler = new Connection.IRequestHandler()
        {
            // Callback
            @Override
            public void onError(com.welvinor.slauncher.android.lang.Error error, String data)
            {
                // The error code goes in arg1 and the error text as the message object.
                mHandler.sendMessage(
                    mHandler.obtainMessage( SgameHandler.SHOW_ALERT_MSG, error.getCode(), 0, error.toString())
                );
            }

            @Override
            public void onComplete(RequestResult result)
            {
                // Any code other than the success code becomes an ERROR_MSG carrying the server's
                // message.
                if(result.code == ErrorMap.SUCCESS.getCode())
                {
                    String msg = "N\u1ea1p th\u1ebb th\u00e0nh c\u00f4ng.";
                    
                    // optInt gives 0 when "amount" is absent, so the amount suffix is added only
                    // for a positive value.
                    int  gamecoin = result.values.optInt("amount");
                    if(gamecoin > 0)
                        msg += "B\u1ea1n nh\u1eadn \u0111\u01b0\u1ee3c " + Integer.toString(gamecoin) + " VND";
                
                    mHandler.sendMessage(
                        mHandler.obtainMessage( SgameHandler.SHOW_ALERT_MSG, result.code, 0, msg)
                    );  
                    
                    SgameHomeActivity activity = (SgameHomeActivity) getActivity();
                    // In dialog mode the callback thread pauses two seconds after posting the
                    // alert, then finishes the activity, and an interruption of that pause is
                    // ignored.
                    if(activity.isShowDialog())
                    {
                        
                        try 
                        {
							Thread.sleep(2000);
						} 
                        catch (InterruptedException e) 
						{
						}
                        
                        Intent i = new Intent();
                        i.putExtra("message", result.message);

                        // The request's result code becomes the activity result, and the server
                        // message is put in the "message" extra.
                        activity.setResult(result.code, i);
                        activity.finish();
                    }
                }
                else
                   mHandler.sendMessage(
                        mHandler.obtainMessage(SgameHandler.ERROR_MSG, result.code, 0, result.message)
                   );  
            }
        };
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    ViewGroup frame = (ViewGroup) inflater.inflate(R.layout.sgame_paycard, container, false);
	    txtAccount = (EditText) frame.findViewById(R.id.txtAccount);
	    txtSerial  = (EditText) frame.findViewById(R.id.txtSerial);
	    txtPincode = (EditText) frame.findViewById(R.id.txtPincode);
	    btnAddCard = (Button)   frame.findViewById(R.id.btnAddCard);
	    spCards    = (Spinner)  frame.findViewById(R.id.spCards);
	    spCards.setAdapter(new SpinnerAdapter(getActivity(), R.layout.sgame_spinner_item, payCard, null));
        
	    // The account field is only prefilled here. onClick reads the username from the current
	    // user again and does not use this field.
	    User user = Connection.getCurrentUser();	   
	    if(user != null) 
	    {
	        txtAccount.setText(user.username);
	    }
	   
	    btnAddCard.setOnClickListener(this);
	    return frame;
	}
		
	void setWaitScreen(boolean set)
    {
        View frame   = this.getView();
        // If the layout has no overlay view, nothing changes.
        View waitView = frame.findViewById(R.id.card_pay_wait);
        if(waitView != null)
            waitView.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v)
    {
        String account   = null;
        User user        = Connection.getCurrentUser();       
        if(user != null)
            account= user.username;
        
        String pincode   = txtPincode.getText().toString();
        pincode          = pincode.trim();
        String serial    = txtSerial.getText().toString();
        serial           = serial.trim();
        
        // With nothing selected, no overlay is shown and no request is sent.
        Object item = spCards.getSelectedItem ();
        if(item != null)
        {
            String itemValue = item.toString();
            // Two labels map to short codes, and any other label is lowercased, so a label "ABC"
            // would become "abc".
            if(itemValue.equals("VINAPHONE"))
                strCardType = "vnp";
            else if(item.equals("MOBIPHONE"))
                strCardType = "vms";
            else
                strCardType = itemValue.toLowerCase();

            // The overlay stays up until mHandler handles the message built from the reply.
            setWaitScreen(true);       
            Connection.AddCardTicket(
                                    account,
                                    pincode,
                                    serial,
                                    this.strCardType,
                                    null,
                                        mRequestHandler,
                                        false
                                    );
        }
    }
}
