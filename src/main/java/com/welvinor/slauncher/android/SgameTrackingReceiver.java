package com.welvinor.slauncher.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.welvinor.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class SgameTrackingReceiver  extends BroadcastReceiver {
	  final static String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";
	  static final String CAMPAIGN_KEY = "referrer";
	  static String TAG = "TrackingReceiver";
	  @Override
	  public void onReceive(Context context, Intent intent) {

		  String utm = intent.getStringExtra(CAMPAIGN_KEY);
	    Log.d(TAG, String.valueOf(utm));

	    
	    // Result codes are -4 for a wrong action, a missing referrer or fewer than two parameters,
	    // -3 for an encoding or escape error, -2 for a failed save, and 1 for saved.
	    if(!INSTALL_ACTION.equals(intent.getAction()) || utm == null){
	    	
	    	setResultCode(-4);
	    }
	    else {
	    	
		    try {
		    	String rawRefStr = URLDecoder.decode(utm);
				Map<String, String> maps = Utils.splitQuery(rawRefStr);
				
				if(maps.size() < 2){
				
					setResultCode(-4);
					new CampaignTrackingReceiver().onReceive(context, intent);
					return;

				
				}
				// Two parameters do not ensure both keys exist, so a missing one reaches
				// savePartnerId as null.
				String refcode = maps.get("refcode");
				String partnerId = maps.get("partnerid");
				
				Log.d(TAG, String.format("partnerId:%s,refcode=%s",partnerId, refcode));
				boolean result = Sgame.savePartnerId(context, partnerId, refcode);
				
				if(result)
				{
					setResultCode(1);
				}
				else
				{
					setResultCode(-2);
				}
				
				
				
		    } catch (UnsupportedEncodingException e) {
		    	Log.e(TAG, e.getMessage());
		    	setResultCode(-3);		    	
				
			} catch (IllegalArgumentException e) {
				// A '%' not followed by two hex digits
				Log.e(TAG, e.getMessage());
				setResultCode(-3);
			}
			    	
		    // Pass the intent on to the Google Analytics receiver.
		    new CampaignTrackingReceiver().onReceive(context, intent);
	    	
	    }
	    	
	     
	   
	

	  }
}
