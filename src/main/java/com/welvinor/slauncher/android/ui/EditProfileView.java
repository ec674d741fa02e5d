/*
 * Lets the signed-in user edit display name, email and slogan, and pick a gallery picture as
 * avatar, sending each change to the platform API. The fragment fills its fields from Connection's
 * current user when the view is created and on every resume. It writes edits back into that same
 * User object before sending them, so anything else reading the current user sees the new values.
 * A picked image is shown at once, uploaded on a background thread, and the URL the server returns
 * is then saved with updateUser. Replies reach the UI through mHandler, which hands every message
 * to SgameHandler.
 */
package com.welvinor.slauncher.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvinor.network.RequestResult;
import com.welvinor.network.StringNameValueMap;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.lang.ErrorMap;
import com.welvinor.slauncher.android.network.PlatformApi;
import com.welvinor.slauncher.android.network.SgameJsonHttpResponseHandler;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.User;
import com.welvinor.util.IOUtils;
import com.welvinor.util.ImageLoader;
import com.welvinor.util.Utils;

import java.net.HttpURLConnection;

public class EditProfileView extends Fragment 
        implements View.OnClickListener {
    
    /**
     * Host activity captured in onCreate; used for the dialog, toasts and runOnUiThread calls made
     * from the upload thread.
     */
    FragmentActivity mContext;
    /**
     * Created on the UI thread in onCreate, so messages sent from network callbacks or the upload
     * thread are handled on the UI thread.
     */
    Handler mHandler;
    /**
     * Progress dialog shown while an upload runs; a new one is assigned on each pick.
     */
    ProgressDialog dialog = null;
    TextView tvUserName;
    EditText txtDisplayName;
    EditText txtEmail;
    EditText txtStatus;
    ImageView imgAvatar;
    Button btnUpdate;
    Button btnSelectPicture;
    /**
     * Local path of the last picked image; it is displayed by UpdateView only when the user has no
     * avatar value.
     */
    String mPicturePath;
    ImageLoader mImageLoader;
    TextView messageText;
    /**
     * Set in onCreateView, so onClick and the upload thread depend on the view having been created
     * first.
     */
    PlatformApi mApi;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getActivity();
        mImageLoader = new ImageLoader(mContext);
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	// Every message, success or error, is passed to SgameHandler together with the
            	// activity current at handling time.
            	SgameHandler.handleMessage(getActivity(), msg);     	
            }
        };
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        ViewGroup frame = (ViewGroup)inflater.inflate(R.layout.sgame_editprofile, 
                container, false);
        imgAvatar = (ImageView)frame.findViewById(R.id.ivAvatar);
        tvUserName = (TextView)frame.findViewById(R.id.tvUserName);
        txtDisplayName = (EditText)frame.findViewById(R.id.txtDisplayName);
        txtEmail = (EditText)frame.findViewById(R.id.txtEmail);
        txtStatus = (EditText)frame.findViewById(R.id.txtStatus);
        btnUpdate = (Button)frame.findViewById(R.id.btnSaveProfile);
        btnSelectPicture = (Button)frame.findViewById(R.id.btnTakePicture);
        messageText = (TextView)frame.findViewById(R.id.tvMessage);
        mApi = Connection.getPlatformApi();
        // Cleared so the status line only shows text produced by an upload in this view.
        messageText.setText("");
        btnUpdate.setOnClickListener(this);
        btnSelectPicture.setOnClickListener(this); 
        
       
        // Fields are filled here and again in onResume, so the form reflects the current user
        // after returning from other screens or the picker.
        UpdateView();
        return frame;
    }
    
    /**
     * Copies the current user into the form; with no user the text fields are blanked but the
     * avatar image is left as it was. Because this also runs from onResume, unsaved text in the
     * fields is replaced by the stored user values. Avatar choice: the user's avatar, else the
     * picked local path, else nothing is loaded.
     */
    void UpdateView() {
        User user = Connection.getCurrentUser();
        if (user != null) {
            tvUserName.setText(user.username);
            txtDisplayName.setText(user.displayname);
            txtEmail.setText(user.email);
            txtStatus.setText(user.slogan);
            if(!Utils.isEmpty(user.avatar)) {
                mImageLoader.DisplayImage(user.avatar, imgAvatar);
            }
            else if(!Utils.isEmpty(mPicturePath)) {
                mImageLoader.DisplayImage(mPicturePath, imgAvatar);
            }
        }
        else {
            tvUserName.setText("");
            txtDisplayName.setText("");
            txtEmail.setText("");
            txtStatus.setText("");
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        UpdateView();      
    }
    
    /**
     * Request code shared by the pick intent in onClick and the check in onActivityResult; the two
     * must match for a picked image to be processed.
     */
    private static final int RESULT_LOAD_IMAGE = 100;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
   
        // Only a successful pick that returned data is handled; a cancelled pick or another
        // request code leaves everything unchanged.
        if (requestCode == RESULT_LOAD_IMAGE && 
                resultCode == Activity.RESULT_OK && data != null) {
        // Let's read picked image data - its URI
            Uri selectedImage = data.getData();
            
            // Let's read picked image path using content resolver
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            // Declared outside the try so the finally block can close it whether the query or the
            // later setup throws.
            Cursor cursor = null;
            try {
	            cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	            // A cursor with no row for the URI skips everything, so nothing is shown or
	            // uploaded.
	            if(cursor.moveToFirst()){
	        	    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	                // The DATA column holds a filesystem path, which uploadFile below reads from.
	                mPicturePath = cursor.getString(columnIndex);
	                mImageLoader.DisplayImage(mPicturePath, imgAvatar);
	                
	                User user = Connection.getCurrentUser();
	                if (user != null) {
	                    // The avatar is set to the local path right away so UpdateView shows the
	                    // picked image before the upload ends; it is replaced by the server URL on
	                    // success.
	                    user.avatar = mPicturePath;
	                }
	                
	                // Indeterminate dialog with an empty title; it is dismissed by the upload
	                // thread once uploadFile returns.
	                dialog = ProgressDialog.show(mContext, "", 
	                        "Uploading file...", true);
	                
	                // The upload runs off the UI thread because uploadFile performs network I/O;
	                // UI changes inside go through runOnUiThread or mHandler.
	                new Thread(new Runnable() {
	                      public void run() {
	                    	 mContext.runOnUiThread(new Runnable() {
	                             public void run() {
	                            	  messageText.setText("uploading started.....");
	                              }
	                          });   
	                    	 int code;
	                    	 RequestResult response = new RequestResult();
	                         // The session id from the platform API goes in the query string;
	                         // size=128 and version=1 are fixed parameters of the upload endpoint.
	                         final String url = String.format("%s/upload/photo?size=128&sess_id=%s&version=1", Sgame.getConfig().getSocialUrl(), mApi.getSessionId());
	                         code = IOUtils.uploadFile(mPicturePath, url, response);    
	                         
	                         // 200 is the HTTP OK status of the upload
	                         if(code == HttpURLConnection.HTTP_OK) {
	                        	 // An HTTP 200 alone is not success: code takes the server's
	                        	 // err_code (optInt gives 0 when it is absent), or -2 when no JSON
	                        	 // values were parsed.
	                        	 if (response.values != null) response.code = response.values.optInt("err_code");
	                        	 else response.code = -2;
	                        	 
	                        	 User user = Connection.getCurrentUser();
	                        	 // The avatar URL is saved to the profile only when the server
	                        	 // returned a non-empty url; otherwise the local path set earlier
	                        	 // stays on the user.
	                        	 if (user != null && response.values != null && !Utils.isEmpty(response.values.optString("url"))) {
	                        		 user.avatar = response.values.optString("url");
	                        		 
	                        		 StringNameValueMap params = new StringNameValueMap();
	                        		 params.Add("uid", user.uid);
	                        		 params.Add("avatar", user.avatar);
	                        		 // A second request stores the new avatar URL on the profile;
	                        		 // its outcome is reported separately through mHandler,
	                        		 // independent of the toast below.
	                        		 mApi.updateUser(params, new SgameJsonHttpResponseHandler() {
	                            		 @Override 
	                                     public void onSuccess(RequestResult result, String data) {
	                                         if (result.code == ErrorMap.SUCCESS.getCode()) {
	                                         	 mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.MSG_STRINGID, R.string.sgame_success, 0));
	                                         }
	                                         else {
	                                         	 // Failed
	                                         	 mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, result.code, 0, result.message));
	                                         }
	                            		 }
	                                     @Override 
	                                     public void onFailure(com.welvinor.slauncher.android.lang.Error error, String data, String tag) {
	                                         mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, error.toString()));
	                                     }
	                            	 }, false);            	 
	                        	 }
	                         }
	                         else {
	                        	 // Any status other than 200 gives code -1, which selects the
	                        	 // error text below.
	                        	 response.code = -1;
	                         }
	                         
	                         // Reached on every path after uploadFile returns, whether or not the
	                         // avatar update was sent.
	                         dialog.dismiss();  
	                         // Copied into a final local so the UI-thread runnable can read it.
	                         final RequestResult finalResponse = response;
	                         mContext.runOnUiThread(new Runnable() {
	              				public void run() {
	              					Toast.makeText(mContext, finalResponse.message, Toast.LENGTH_LONG).show();
	              					// Only code 0 selects the first text; -1, -2 or any non-zero
	              					// err_code select the second. Example: status 200 with
	              					// err_code 3 gives code 3, so the second text is shown.
	              					if (finalResponse.code == 0) {
	                                    messageText.setText("T\u00e1\u00ba\u00a3i file l\u00c3\u00aan server th\u00c3\u00a0nh c\u00c3\u00b4ng");                                                               
	                                }
	                                else {
	                                    messageText.setText("T\u00e1\u00ba\u00a3i file l\u00c3\u00aan server l\u00e1\u00bb\u2014i");                                                             
	                                }
	              				}
	              			});
	                      }
	                }).start();     
	            }
            } catch (Exception e) {
                // An exception in the query or in the dialog and thread setup becomes a toast;
                // exceptions thrown later inside the upload thread are not caught here.
                Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }      
    }
    
  
    @Override
    public void onClick(View v) {
        // With no current user both buttons do nothing.
        User user = Connection.getCurrentUser();
        if (user != null) {
        	int id = v.getId();
	        if (id == R.id.btnSaveProfile) {
                // Edits go into the shared User object before the request, so they stay in memory
                // even if the server rejects them.
                user.displayname = txtDisplayName.getText().toString();
                user.email = txtEmail.getText().toString();
                user.slogan = txtStatus.getText().toString();
		        
		        StringNameValueMap params = new StringNameValueMap();
           		 params.Add("uid", user.uid);
           		 params.Add("slogan", user.slogan);
           		 params.Add("display_name", user.displayname);
           		 params.Add("email", user.email);
	            // Sends uid plus slogan, display_name and email; the reply becomes a success
	            // string or an error message on mHandler.
	            mApi.updateUser(params, new SgameJsonHttpResponseHandler() {
            		 @Override 
                     public void onSuccess(RequestResult result, String data) {
                         if (result.code == ErrorMap.SUCCESS.getCode()) {
                         	 mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.MSG_STRINGID, R.string.sgame_success, 0));
                         }
                         else {
                         	 // Failed
                         	 mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, result.code, 0, result.message));
                         }
            		 }
                     @Override 
                     public void onFailure(com.welvinor.slauncher.android.lang.Error error, String data, String tag) {
                         mHandler.sendMessage(mHandler.obtainMessage(SgameHandler.ERROR_MSG, error.toString()));
                     }
            	 }, false);
	        }
	        else if (id == R.id.btnTakePicture) {
	             // Opens the gallery picker; the chosen image comes back to onActivityResult with
	             // RESULT_LOAD_IMAGE.
	             Intent i = new Intent(
	                       Intent.ACTION_PICK,
	                       android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	             getActivity().startActivityForResult(i, RESULT_LOAD_IMAGE);
	        }
        }
    }
 
}
