/*
 * Maps a Message to user feedback through the static handleMessage, which picks the text by the
 * message's what code, shows any non-empty text as a short Toast and logs it; with a null context
 * nothing happens.
 */
package com.welvinor.slauncher.android.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.welvinor.MLog;
import com.welvinor.slauncher.android.util.MessageBox;

public class SgameHandler extends Handler {
	public static final int ADD_ARRAY = 1;
	public static final int UPDATE_OBJ = 2;
	public static final int INSERT_OBJ = 3;
	public static final int REMOVE_OBJ = 4;

	public static final int ERROR_MSG = -1;
	public static final int MSG_STRINGID = -2;
	public static final int SUCCESS_MSG = 0;
	public static final int SHOW_ALERT_MSG = -3;

	public static final int ON_CLICK = 100;
	public static final int SET_TEXTVIEW = 101;

    public static void handleMessage(Context context, Message msg)
	{
		String text = "";
		if(context != null) {

			if(msg.what == SgameHandler.ADD_ARRAY)
			{            
				// ADD_ARRAY gives a fixed notice only when arg1 is 0.
				if(msg.arg1 == 0){
					text = "Không còn số liệu";
				}
			}else if(msg.what == SgameHandler.MSG_STRINGID)
			{
				// MSG_STRINGID treats arg1 as a string resource id.
				text = context.getText(msg.arg1).toString();            
			}else if(msg.what == SgameHandler.ERROR_MSG)
			{           
				if(msg.obj != null)
					text = (String)msg.obj;
			}else if(msg.what == SgameHandler.SHOW_ALERT_MSG)
			{           
				if(msg.obj != null)
					text = (String)msg.obj;

				// SHOW_ALERT_MSG shows the text in a message box and then, when non-empty, as a
				// Toast too.
				MessageBox.Alert(context,text);
			}
			if(text.length() > 0) {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
			MLog.d("Message",text);
		}
	}
		
}
