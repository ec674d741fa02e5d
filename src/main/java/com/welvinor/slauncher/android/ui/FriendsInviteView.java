/*
 * Lets the user compose an invitation and send it to a comma-separated list of recipients: SMS
 * goes to mobile numbers and email to valid addresses. onCreate builds the UI handler and
 * registers a receiver for the SMS sent-status broadcast, which onDestroy unregisters.
 * onCreateView fills in the message from the activity's extra or from a formatted game invite. The
 * pick button opens a contacts list, whose result fills the recipients field. SendMessage splits
 * the text into SMS parts, strips each recipient down to its address, and the receiver reports
 * each part's status.
 */
package com.welvinor.slauncher.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.AppData;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.Game;
import com.welvinor.util.Utils;

import java.util.ArrayList;

@SuppressLint("HandlerLeak") public class FriendsInviteView extends Fragment implements View.OnClickListener {
	
	/**
	 * Because this field is static, each onCreate replaces the handler for every instance. It
	 * sends SET_TEXTVIEW to the message field and every other message to SgameHandler.
	 */
	static Handler mHandler;
	
	public static final String ACTION_SMS_SENT = "com.welvinor.slauncher.SMS_SENT_ACTION";
	
    private EditText mTxtFriends, mTxtMsg;
    private Button mBtnPickFriends, mBtnSend;
    private TextView mStatusView;
    Activity mContext;
    /**
     * Counts failed SMS part reports since the last SendMessage, which resets it.
     */
    int mErrorCount;
    BroadcastReceiver mSmsReceiver;
    
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mContext = getActivity();
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
				
				case SgameHandler.SET_TEXTVIEW:	// replace the invite message text
					mTxtMsg.setText((String) msg.obj);
					break;
				
				default:
					SgameHandler.handleMessage(getActivity(), msg);
					break;
				}
				
			}
			
		};
		
		//
		// Add SMS broadcast
		//
        mSmsReceiver = new BroadcastReceiver() {
        	
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = null;
                boolean error = true;
                // A result code outside the listed cases leaves message null and error true, so it
                // still counts as a failure and shows in red.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        message = "Message sent!";
                        error = false;
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        message = "Error.";
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        message = "Error: No service.";
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        message = "Error: Null PDU.";
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        message = "Error: Radio off.";
                        break;
                }
                
                if (error)
                	mErrorCount++;
                
                // Each part sends its own broadcast, so the status view shows only the latest
                // part's result.
                mStatusView.setText(message);
                mStatusView.setTextColor( error ? Color.RED: Color.GREEN);
            }
            
        };
        
        // This registration pairs with unregisterReceiver in onDestroy, and both use the same
        // activity.
        mContext.registerReceiver(mSmsReceiver, new IntentFilter(ACTION_SMS_SENT));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mContext.unregisterReceiver(mSmsReceiver);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup main = (ViewGroup) inflater.inflate(R.layout.sgame_friend_invite, container, false);
		
		mTxtMsg = (EditText) main.findViewById(R.id.sgame_invite_message);
		mTxtFriends = (EditText) main.findViewById(R.id.sgame_invite_friends);
		
		mBtnSend = (Button) main.findViewById(R.id.btnFriendInvite);
		mBtnSend.setOnClickListener(this);
		mBtnPickFriends = (Button) main.findViewById(R.id.btnFriendSelect);
		mBtnPickFriends.setOnClickListener(this);
		
		mStatusView = (TextView) main.findViewById(R.id.sgame_sms_status);
		
		
		// A non-empty "message" extra in the hosting activity's intent takes precedence over the
		// generated invite.
		Bundle data = mContext.getIntent().getExtras();
		String strMsg = null;
		
		if (data != null)
			strMsg = data.getString("message");
		if (!Utils.isEmpty(strMsg))
		{
			mTxtMsg.setText(strMsg);
		}
		else
		{
			AppData appData = Connection.getAppData();
			if (appData != null)
			{
				// Falls back to Game.curGame when the app's game is not cached. With neither,
				// the message field stays as inflated.
				Game game = Game.getCache(appData.mAppId);
				if (game == null)
					game = Game.curGame;
				
				if (game != null) {
					
					String content = getText(R.string.sgame_invite_message).toString();
					// The template is filled with the game name and then its link, so its format
					// specifiers must accept two arguments in that order.
					strMsg = String.format(content, game.name, game.getLink(null));
					mTxtMsg.setText(strMsg);
				}
			}
		}
		return main;
	}


	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.btnFriendSelect)
		{
            final Intent intent = new Intent(getActivity(), ContactsListActivity.class);
            // The picker is started from the activity, so the result goes to the activity's
            // onActivityResult; this fragment's onActivityResult sees it only if the activity
            // passes it on.
            getActivity().startActivityForResult(intent, Sgame.SHOW_FRIENDS_PICKER);
		}
		else if (TextUtils.isEmpty(mTxtFriends.getText()))
		{
    		Toast.makeText(mContext, "Please enter a message recipient.",
                    Toast.LENGTH_SHORT).show();
		}
        else if (TextUtils.isEmpty(mTxtMsg.getText()))
        {
    		Toast.makeText(mContext, "Please enter a message body.",
                Toast.LENGTH_SHORT).show();
        }
        else
		{
        	mTxtFriends.setEnabled(false);
        	mTxtMsg.setEnabled(false);
        	
        	String[] recipients = mTxtFriends.getText().toString().split(",");
        	
        	SendMessage(recipients, mTxtMsg.getText().toString());
        	
		}
	}
	
	boolean SendMessage(final String[] recipients, String textMessage) {
		ArrayList<String> messages;
		ArrayList<String> emails = null;
		
		// The count is reset before the early return, so a rejected call still clears it.
		mErrorCount = 0;
		if (recipients == null || Utils.isEmpty(textMessage))
			return false;
		
		SmsManager smsManager = SmsManager.getDefault();
		messages = smsManager.divideMessage(textMessage);
		
        Intent smsIntent = new Intent(ACTION_SMS_SENT);
        ArrayList<PendingIntent> smsSentIntents = new ArrayList<PendingIntent>();
        
        // We need to send an intent per message part
        for (int i = 0; i < messages.size(); i++)
            smsSentIntents.add(PendingIntent.getBroadcast(mContext, 0, smsIntent, 0));

        // At this point we can start sending
        for (int i = 0; i < recipients.length; i++) {
        	
        	String recipient = recipients[i];
        	
        	// Keeps the text after the first '/' and then before the first ']'; for example
        	// "Ann/12345]" becomes "12345", and a plain entry passes unchanged.
        	int index = recipient.indexOf('/');
        	
        	if (index >= 0)
        		recipient = recipient.substring(index + 1);
        	
        	index = recipient.indexOf(']');
        	if (index >= 0)
        		recipient = recipient.substring(0, index);
        	
            // Entries that are neither a mobile number nor a valid email are dropped without
            // notice.
            if (Utils.isMobileNumber(recipient))
            	smsManager.sendMultipartTextMessage(recipient, null,
                        messages, smsSentIntents, null);
            else if (Utils.isValidEmail(recipient)) {
            	if (emails == null)
            		emails = new ArrayList<String>();
            	
            	emails.add(recipient);
            }
        }
        
        // Send email
        if (emails != null && emails.size() > 0)
        {
            String title = "M\u00e1\u00bb\ufffdi b\u00e1\u00ba\u00a1n";
        	// Emails collected from all recipients go out together in one call, with this fixed
        	// subject and the same body as the SMS.
        	Utils.SendEmail(mContext, emails, title, textMessage);
        }
        
        // Every path returns false, so the result does not tell a caller whether anything was
        // sent.
        return false;
        
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == Sgame.SHOW_FRIENDS_PICKER && data != null)
        {
        	ArrayList<String> results = data.getStringArrayListExtra("contacts");
        	
        	if (results != null) {
        		
        		// ArrayList.toString gives "[a, b]", and removing the brackets leaves "a, b",
        		// which onClick later splits on commas.
        		mTxtFriends.setText(results.toString().replace("[", "").replace("]", ""));
        	}
        	
        }
    }
}
