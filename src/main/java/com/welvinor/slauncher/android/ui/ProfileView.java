/*
 * Shows the current user's profile (avatar, status, names, phone, email and a Facebook field) and
 * routes three buttons to other side-navigation screens. UpdateView fills the fields from
 * Connection.getCurrentUser(). It runs on every onResume and when a REFRESH_REQUEST result comes
 * back, so it relies on onCreateView having already found the views. mRequestHandler forwards
 * non-success replies and failures to mHandler as ERROR_MSG messages, which SgameHandler handles.
 */
package com.welvinor.slauncher.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.network.SgameJsonHttpResponseHandler;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.User;
import com.welvinor.util.ImageLoader;
import com.welvinor.util.Utils;

@SuppressLint("HandlerLeak")
public class ProfileView extends Fragment implements android.view.View.OnClickListener
{
    static String TAG = "ProfileView";
    /**
     * Captured in onCreate and used to build the image loader.
     */
    Activity mContextRef;           
    Handler  mHandler;
    User     mUser;
    
    SgameJsonHttpResponseHandler mRequestHandler;
    
    TextView txtSlogan;
    TextView txtUserName;
    TextView txtDisplayName;
    TextView txtFacebook;
    TextView txtMobile;
    TextView txtEmail;
    
    ImageView ivAvatar;
    ImageLoader mImageLoader;
    ViewGroup mFrame;
    
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mContextRef = getActivity();
        mImageLoader = new ImageLoader(mContextRef);
                    
        mHandler = new Handler() 
        {
            @Override
            public void handleMessage(Message msg)
            {               
                SgameHandler.handleMessage(getActivity(), msg);
            }
        };
        
        mRequestHandler = new SgameJsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(RequestResult result, String data) 
            {
                // A successful reply posts nothing, and only other codes raise an error message.
                if(result.code != ErrorMap.SUCCESS.getCode()) 
                    mHandler.sendMessage(
                            mHandler.obtainMessage( SgameHandler.ERROR_MSG, result.code, 0, result.message)
                    );      
            }
              
            @Override
            public void onFailure(com.welvinor.slauncher.android.lang.Error error, String data, String action) 
            {
                mHandler.sendMessage(
                        mHandler.obtainMessage( SgameHandler.ERROR_MSG, error.getCode(), 0, error.toString())
                    );
            }
        };
    }
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        mFrame = (ViewGroup) inflater.inflate(R.layout.sgame_profile, container, false);
    
        ivAvatar       = (ImageView)  mFrame.findViewById(R.id.ivAvatar);
        txtSlogan      = (TextView)   mFrame.findViewById(R.id.tvStatus);
        txtUserName    = (TextView)   mFrame.findViewById(R.id.tvUserName);
        txtDisplayName = (TextView)   mFrame.findViewById(R.id.tvDisplayName);
        this.txtFacebook       = (TextView)   mFrame.findViewById(R.id.tvProfileFacebook);
        this.txtMobile         = (TextView)   mFrame.findViewById(R.id.tvProfileMobile);
        this.txtEmail          = (TextView)   mFrame.findViewById(R.id.tvProfileEmail);
        
          Button btnAddCard = (Button)   mFrame.findViewById(R.id.btnProfileAddCard);
        btnAddCard.setOnClickListener(this);
        
        Button btnAddCoin = (Button)   mFrame.findViewById(R.id.btnProfileAddCoin);
        btnAddCoin.setOnClickListener(this);
        
        Button btnEdit = (Button)   mFrame.findViewById(R.id.btnProfileEdit);
        btnEdit.setOnClickListener(this);
            
          return mFrame;
      }
      
    void UpdateView()
    {
        // With no signed-in user it returns early and leaves the fields as they were.
        mUser = Connection.getCurrentUser();
        if(mUser == null)
            return;
        
        txtSlogan.setText(mUser.slogan);
        txtUserName.setText(mUser.username);
        txtDisplayName.setText(mUser.displayname);
        
        // A non-empty avatar URL is fetched by the image loader, and otherwise the placeholder
        // drawable is shown.
        if(Utils.isEmpty(mUser.avatar) == false)
            mImageLoader.DisplayImage(mUser.avatar, this.ivAvatar);
        else
            this.ivAvatar.setImageResource(R.drawable.sgame_avatar_none);
        
        this.txtMobile.setText(mUser.phone);
        this.txtEmail.setText(mUser.email);
        
        // The constant is placed first so a null accountType gives false. The Facebook field shows
        // the display name only for facebook accounts and is cleared for all others.
        if("facebook".equals(mUser.accountType))
            this.txtFacebook.setText(mUser.displayname);
        else
            this.txtFacebook.setText("");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshing on every resume shows changes made on other screens, such as the account
        // editor.
        UpdateView();
    }

    @Override
    public void onClick(View v)
    {
        // NO_ID stays in place for any unknown view, so such clicks navigate nowhere.
        int menuId = View.NO_ID;
        
        switch(v.getId())
        {
        case R.id.btnProfileAddCard:
            menuId = R.id.sgame_menu_paycards;
            break;
            
        case R.id.btnProfileAddCoin:
            menuId = R.id.sgame_menu_addcoins;
            break;
            
        case R.id.btnProfileEdit:
            menuId = R.id.sgame_menu_account;
            break;
            
        default:
            break;
        }
        
        if(menuId != View.NO_ID)
        {
            // The navigation target comes from Sgame.getMainActivity() rather than this fragment's
            // own activity, cast to SgameHomeActivity.
            SgameHomeActivity activity = (SgameHomeActivity) Sgame.getMainActivity();
            activity.onSideNavigationItemClick(menuId, "");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Refreshes for REFRESH_REQUEST whatever the resultCode.
        if(requestCode == Sgame.REFRESH_REQUEST)
            UpdateView();
    }   
}
