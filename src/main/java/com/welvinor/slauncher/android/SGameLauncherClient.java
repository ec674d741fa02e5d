/*
 * Client-side entry point that a game app uses to reach the launcher platform. It keeps one shared
 * instance and loads partner id and refcode from saved preferences or from the gs.ini asset. It
 * then hands an AppData built from those values to Connection. Account and payment calls pack
 * their arguments into a Bundle and pass it to Connection along with the caller's handler. The
 * Show methods open launcher and sharing screens through SgameService or through explicit intents
 * into the app's own package. setClientData must run before setServerId and the payment calls,
 * because those read mAppData.
 */
package com.welvinor.slauncher.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.android.social.SgameService;
import com.welvinor.slauncher.data.Game;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SGameLauncherClient{
    
    /** Message ids. **/
    public static final int MSG_SAY_HELLO = 0;
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_LOGIN = 3;
    public static final int MSG_LOGOUT = 4;
    public static final int MSG_REGISTER = 5;
    public static final int MSG_REGISTER_OPENID =6;
    public static final int MSG_GET_CURRUSER = 7;
    public static final int MSG_SHOW_SLAUNCHER = 10;
    public static final int MSG_SHOW_NEWS = 100;
    public static final int MSG_SHOW_GAMES = 101;
    public static final int MSG_SEND_PAYCARD = 102;
    public static final int MSG_SEND_ADDCOIN = 103;
    public static final int MSG_SHOW_SHARE = 104;
    public static final int MSG_SHOW_INVITE = 105;
    
    
    public static final int MSG_MAX_ID = 1000;
            
    /**
     * Both getInstance and the constructor assign this, so a client built directly with new
     * replaces the one getInstance returns.
     */
    static SGameLauncherClient sInstance = null;
    
    AppData          mAppData;
    Context mContext;
    //----------------------------------
    // Launcher home activity.
    static String SGameLauncherActivity = "com.welvinor.slauncher.android.ui.SgameHomeActivity";
             
    /**
     * Static and set by every constructor from the application context. It feeds the game name,
     * the share and invite intents and AppData.
     */
    static String mPackageName;
    
    /**
     * These statics are shared by LoadConfig, setClientData and ShowInviteDialog. They stay 0
     * until LoadConfig or setClientData assigns them.
     */
    public static int  mPartnerId=0;
    public static int  mRefcode  =0;
    public static int  mAppId   = 0;
    
    
    /**
     * Returns the existing instance if there is one; otherwise it builds a client and calls
     * doBindService, which has an empty body.
     */
    public static SGameLauncherClient getInstance(Context context){
        if(sInstance!=null)
            return sInstance;
        sInstance = new SGameLauncherClient(context);
        sInstance.doBindService();
        return sInstance;
    }

    /**
     * Sgame.initialize receives the static mAppId, which is still 0 unless setClientData ran
     * earlier in the process. Sgame.initialize skips setup when the platform already reports
     * ready.
     */
    public SGameLauncherClient(Context context){
        this.mContext = context;
        sInstance = this;
        mPackageName = mContext.getApplicationContext().getPackageName();
        Sgame.initialize(context.getApplicationContext(), mAppId);
    }
    
    /**
     * Stores appId, runs LoadConfig to fill the static partner id and refcode, copies the statics
     * into a fresh AppData and publishes it to Connection. It also sets Game.curGame. It returns
     * true even when LoadConfig fails; partner id and refcode then keep whatever values they held
     * before.
     */
    public boolean setClientData(Context context, int appId){
        mAppData = new AppData();
        mAppId = appId;
        LoadConfig(context);
        mAppData.mAppId     = mAppId;
        mAppData.mRefcode   = mRefcode;
        mAppData.mPartnerId = mPartnerId;
        mAppData.mPackageName = mPackageName;
        Game game = new Game();
        game.gameid = appId;
        // The game name is the last package segment. For example, "a.b.demo" gives ind 3 and the
        // name "demo", while a package with no dot is used whole.
        int ind = mPackageName.lastIndexOf('.');
        if(ind < 0 )
            game.name = mPackageName;
        else
            game.name = mPackageName.substring(ind+1);
        game.type="client";
        Game.curGame = game;
        
        Connection.setAppData(mAppData);
        return true;
    }

    /**
     * Returns false when setClientData has not yet created mAppData. Otherwise it republishes
     * AppData so Connection picks up the new server id.
     */
    public boolean setServerId(int serverId){
        if(mAppData!=null){
            mAppData.setServerId(serverId);
            Connection.setAppData(mAppData);
            return true;
        }
        return false;
    }
    
    //----------------------------------
    //---- Service binding (no-op)
    
    public void doBindService(){
    }
    
    public void doUnbindService(){
    }

    /**
     * Tries the store app's market scheme first and falls back to the web page when no activity
     * handles it. It always returns true, and an exception from the fallback start is not caught
     * here.
     */
    public boolean openGooglePlay(String packageName) {
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
           } catch (ActivityNotFoundException e) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
           }   
        
        return true;
    }
    
    //--------------------------------------------
    //----  utils funcs
    //--------------------------------------------
    public static String getDeviceId(Context context){
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
        // The telephony step runs only when ANDROID_ID is null or empty. An empty telephony result
        // is returned as is, because only null reaches the Wi-Fi step.
        if (deviceId == null || deviceId.length() <= 0) {
            TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tMgr.getDeviceId();
        }

        if (deviceId == null) {
            WifiManager wMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            deviceId = wMgr.getConnectionInfo().getMacAddress();

            if (deviceId == null) {
                deviceId = "";
            }
        }
        
        return deviceId;
    }
    
    /**
     * Stores both values as strings in the "partner" preferences file and commits synchronously.
     * Nothing is checked for being numeric until readPartnerId parses them. It returns false only
     * for a null context.
     */
    public static boolean savePartnerId(Context context, String partnerId_, String refcode_){
        boolean ret  = false;
        if(context!=null){
            SharedPreferences preferences = context.getSharedPreferences("partner", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("refcode", refcode_);
            editor.putString("partnerId", partnerId_);
            editor.commit();
            ret = true;
        }
        return ret;
    }
    
    /**
     * Returns true only when both keys parse as integers. If partnerId parses but refcode does
     * not, mPartnerId already holds the saved value when false is returned.
     */
    private static boolean readPartnerId(Context context){
        boolean bret = false;
        if(context!=null){
            SharedPreferences pref = context.getSharedPreferences("partner",Context.MODE_PRIVATE);
            String refcode = pref.getString("refcode", null);
            String partnerId = pref.getString("partnerId", null);
            Log.d("ReadPartnerId", String .format("readPartnerId:partnerId=%s,refcode=%s", partnerId, refcode));
            // Both keys must be present. A non-numeric stored value is skipped, so LoadConfig
            // reads gs.ini instead.
            if(refcode!=null&&partnerId!=null){
               try {
                   mPartnerId = Integer.parseInt(partnerId);
                   mRefcode   = Integer.parseInt(refcode);
                   bret = true;
               } catch (NumberFormatException ex) {
                   ex.printStackTrace();
               }
            }
        }           
        return bret;
    }
    
    /**
     * Loads partner id and refcode from the saved preferences, or else from the gs.ini asset.
     * */
    public static boolean LoadConfig(Context context) {

        try {
            // Once the preferences yield both numbers, gs.ini is never opened.
            if(readPartnerId(context)) 
                return true;
            
            InputStream is = context.getAssets().open("gs.ini");
            BufferedReader bs = new BufferedReader(new InputStreamReader(is));

            String line = bs.readLine();
            while (line != null) {
                // Each line splits at its first '='. For example, "PartnerId=12" gives eqIndx 9,
                // the key matches ignoring case, and mPartnerId becomes 12. Nothing is trimmed, so
                // "refcode = 7" matches no key. A later line with the same key overwrites an
                // earlier one.
                int eqIndx = line.indexOf('=');
                if (eqIndx > 0) {
                    try {
                        String param = line.substring(0, eqIndx);
                        String value = line.substring(eqIndx + 1);
                        if (param.equalsIgnoreCase("partnerid")) {
                            mPartnerId = Integer.parseInt(value);
                        } else if (param.equalsIgnoreCase("refcode")) {
                            mRefcode = Integer.parseInt(value);
                        } 

                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();

                    }
                }
                line = bs.readLine();
            }
            bs.close();
            // Returns true even if no key was found. It returns false only when the asset cannot
            // be opened or read.
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    //-------------------------------------------------------------------
    //         Common toolkit
    //-------------------------------------------------------------------
    public class RequestHandler implements Connection.IRequestHandler{
        RequestHandler() {
        }

        @Override
        public void onError(com.welvinor.slauncher.android.lang.Error error, String description) {
            
        }

        @Override
        public void onComplete(RequestResult res) {
            
        }

    }
    
    //-------------------------------------------------------------------
    public boolean Login(String account,String password,Connection.IRequestHandler receiver){
        Connection.LoginSgameAccount(account, password, receiver);
        return true;
    }

    public boolean Register(String account,String password, String fullname,String email,String mobile, Connection.IRequestHandler receiver){
        Connection.RegisterSgameAccount(account, password,email,mobile, false,receiver);
        return true;
    }

    /**
     * Logout goes out through the payment request path as the "Logout" action with an empty bundle
     * and the current mAppData.
     */
    public boolean Logout(Connection.IRequestHandler receiver){
        Bundle params = new Bundle();
        Connection.SendPaymentRequest(mAppData, "Logout", params, receiver, false);
        return true;
    }
    
    
    /**
     * Reads mAppData, so setClientData must have run first. The server id is whatever setServerId
     * stored last, and all numbers are sent as decimal strings.
     */
    public boolean AddCardTicket(int userId,String playerId, String serial,String pin,String cardtype,Connection.IRequestHandler receiver){
        Bundle params    = new Bundle();
        params.putString("userId", Integer.toString(userId));
        params.putString("playerId", playerId);
        params.putString("gameServerId",  Integer.toString(mAppData.mServerId));
        params.putString("serial",  serial);
        params.putString("pincode",  pin);
        params.putString("typeCard",  cardtype);
        
        Connection.SendPaymentRequest(mAppData, "AddCardTiket", params, receiver, false);
        return true;
    }
    
    /**
     * Unlike AddCardTicket, the server id comes from the caller as a string rather than from
     * mAppData.
     */
    public boolean AddCoin(int userId,String PlayerId,String ServerId,int Amount, Connection.IRequestHandler receiver){
        Bundle params    = new Bundle();
        params.putString("userId", Integer.toString(userId));
        params.putString("playerId", PlayerId);
        params.putString("gameServerId",  ServerId);
        params.putString("amount", Integer.toString(Amount));
        Connection.SendPaymentRequest(mAppData, "AddCoin", params, receiver, false);
        return true;
    }
    
    public boolean ShowAddCard(Activity activity, int requestCode){
        SgameService.showAddCard(activity, requestCode);
        return true;
    }
    
    public boolean ShowAddCoin(Activity activity, int requestCode){
        SgameService.showAddCoin(activity, requestCode);
        return true;
    }
    
    public boolean ShowLogin(Activity activity, int requestCode){
        SgameService.openLoginDialog(activity, requestCode);
        return true;
    }
    
    public boolean ShowSgameLauncher(Activity activity, int requestCode){
        SgameService.showLauncher(activity, requestCode);
        return true;
    }
    
    /**
     * The image is first saved as a PNG file. EXTRA_STREAM then carries its absolute path as a
     * String, which is null if saving failed. The target activity is resolved inside the calling
     * app's own package, and its result returns under requestCode.
     */
    public boolean ShowShareDialog(Activity activity,String message,Bitmap image, int requestCode){
        Intent intent = new Intent();
        intent.putExtra("message", message);
        if(image!=null)
            intent.putExtra(Intent.EXTRA_STREAM, SaveImage("shareImage.png", image));
        intent.putExtra("package", mPackageName);
        intent.putExtra("requestCode", requestCode);
        
        intent.setComponent(new ComponentName(mPackageName, "com.welvinor.slauncher.android.facebook.FBShareActivity"));
        activity.startActivityForResult(intent, requestCode);
        return true;
    }
    
    /**
     * The game id, partner id and refcode are sent as decimal strings from the statics. They
     * therefore reflect the last LoadConfig or setClientData call, or 0 if neither has run.
     */
    public boolean ShowInviteDialog(Activity activity,String message, int requestCode){
        Intent intent = new Intent();
        intent.putExtra("message", message);
        intent.putExtra("requestCode",requestCode);
        intent.putExtra("gameId",Integer.toString(mAppId));
        intent.putExtra("partnerId", Integer.toString(mPartnerId));
        intent.putExtra("refcode", Integer.toString(mRefcode));
        intent.putExtra("package", mPackageName);
        intent.setComponent(new ComponentName(mPackageName, "com.welvinor.slauncher.android.facebook.FBInviteActivity"));
        activity.startActivityForResult(intent,requestCode);
        return true;
    }
    
    /**
     * Writes into GetFileStoreDir of the client's context, replacing any file with the same name.
     * PNG is lossless, so the quality value 100 has no effect. Any exception leaves path null, and
     * null is returned.
     */
    public String SaveImage(String filename,Bitmap bmp){
        String path = null;
        try{
            File dir = GetFileStoreDir(mContext);
            File f = new File(dir, filename);
            FileOutputStream out = new FileOutputStream(f); 
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            path = f.getAbsolutePath();
        }catch(Exception ex){
            
        }
        return path;
        
    }
    
    /**
     * Uses a "LazyList" folder on external storage when it is mounted, otherwise the app cache
     * directory. It creates the folder when missing and does not check whether mkdirs succeeded.
     */
    public File GetFileStoreDir(Context context){
        File cacheDir;
        // if SDCARD is mounted (SDCARD is present on device and mounted)
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            cacheDir=new File(android.os.Environment.getExternalStorageDirectory(),"LazyList");
        else
            // otherwise use the application cache dir
            cacheDir=context.getCacheDir();
        if(!cacheDir.exists())
            // create the dir if missing
            cacheDir.mkdirs();
        return cacheDir;
    }
}
