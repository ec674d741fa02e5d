/*
 * Hosts a Cocos2d-x game and bridges its native code to Java services. Native code calls public
 * methods such as doCharge, doLogin, doUpdateApp, openBrowser and doOperation. These post messages
 * to JniHandler, which was created in onCreate and so runs on the main thread. Results return to
 * native code through the native* methods, queued with runOnGLThread. Login goes through
 * SgameClient.ShowLogin with request code 3, and onActivityResult reports success or failure.
 * doOperation parses space-separated commands, mostly forwarding them to TalkingData.getInstance()
 * or storing values that onResume and JniHandler read later.
 */
package com.belrinix.BloodyBomb.Efun;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welvinor.slauncher.android.SGameLauncherClient;
import com.welvinor.slauncher.android.SgameButton;
import com.welvinor.slauncher.android.SgameSession;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.User;
import com.welvinor.yctamquoc.R;
import com.tendcloud.tenddata.TDGAAccount;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.EJRendererListener;

public class EfunBloodyBomb  extends Cocos2dxActivity implements EJRendererListener{
	static
    {	
		// Loaded in the static initializer so the native methods below resolve before any instance
		// can call them.
		System.loadLibrary("game");
    }
	/**
	 * The activity itself; JniHandler and the dialogs use it, casting it back to EfunBloodyBomb
	 * where SgameClient needs the concrete type.
	 */
	private Context mCon = this;
	private static String TAG = "ej"; 
	public native void nativeUpdateFail();
	public native void nativeUpdateSucceed();
	public native void nativeChargeFail();
	public native void nativeChargeSucceed();
	public native void nativeLoginFail();
	/**
	 * onActivityResult passes the built account string here, not the username; for example uid 42
	 * arrives as "sgame_42".
	 */
	public native void nativeLoginSucceed(String username, final int uid, final String sessionId);
	public native void nativeInit(int channelID, int appID);
	private long totalSize;
	/**
	 * JniHandler dispatches on msg.what alone, so these public codes and the private ones further
	 * down (1 to 8 and 13) must stay distinct.
	 */
	public static final int DO_DOWNLOAD_OBBFILE_FAIL = -1;
	public static final int DO_DOWNLOAD_OBBFILE_FILESIZE = 10;
	public static final int DO_DOWNLOAD_OBBFILE_SUCCESS = 9;
	public static final int DO_CHECK_OBB = 12;
	public static final int DO_OPENOFFICIAL_WEBSITE = 11;
	/**
	 * Built at field initialization, so it uses the looper of the thread constructing the
	 * activity. It handles only the SUCCESS and FAIL codes, each forwarded to native code on the
	 * GL thread; any other what is ignored.
	 */
	public  Handler handler = new Handler(){
    public void handleMessage(Message msg)
    {
    	super.handleMessage(msg);
    	if(msg.what == DO_DOWNLOAD_OBBFILE_SUCCESS){
        	// Native callbacks are queued to the GL thread, where the engine runs, instead of
        	// being called from the UI thread.
        	runOnGLThread(new Runnable() {

        	   @Override
        	   public void run() {
        	    nativeChargeSucceed();
        	    }
        	});
        	
        }else if(msg.what == DO_DOWNLOAD_OBBFILE_FAIL){
        	runOnGLThread(new Runnable() {
                @Override
                public void run() {
                nativeUpdateFail();
                }
        	});
        	
        }
    }
	};
	
	
	/**
	 * The order matters here. SgameClient and m_jniHandler must exist before anything posts to the
	 * handler or calls into the client. nativeInit passes the manifest channel and game ids, and
	 * metaDataCheckObb is cached for the later DO_CHECK_OBB decision.
	 */
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Gates the setlevel command in doOperation, which forwards the level at once only after
		// this is set.
		initOne = 1;
		SgameClient = SGameLauncherClient.getInstance(this);
		m_jniHandler = new JniHandler();
		SgameClient.setClientData(this, 40);
		LogUtil.i(TAG, "versionName:" + getVersionName());
		LogUtil.i(TAG, "versionCode:" + getVersionCode());
		// getMetaDataInt returns 0 if the package lookup fails or the key is absent, so native
		// code then sees channel 0 or game 0.
		int channelId = getMetaDataInt("channelId");
		LogUtil.i(TAG, "channelId:" + channelId + "gameId:" + getMetaDataInt("gameId"));
		nativeInit(getMetaDataInt("channelId"), getMetaDataInt("gameId"));
		metaDataCheckObb = getMetaDataString("checkObb");
		LogUtil.i(TAG, "oncreate:check:" + metaDataCheckObb);
		// The channel id is passed as its decimal string, e.g. 7 becomes "7".
		TalkingData.getInstance().init(this, "YOUR_TALKINGDATA_APP_ID", "" + channelId);
		// The "hasadd" flag means the shortcut is requested at most once. It is set as soon as a
		// request is sent, and no request is sent while the launcher already lists a shortcut with
		// the app's title.
		SharedPreferences sp=getSharedPreferences("addShortcut", Context.MODE_PRIVATE);  
        boolean hasadd=sp.getBoolean( "hasadd", false );  
        LogUtil.e(TAG, "hasadd:"+hasadd);
        if(!hasShortcut() && !hasadd)  
        {  
        	LogUtil.e(TAG, "addShortcut");
        	addShortcut();
        	SharedPreferences.Editor editor=sp.edit();  
            editor.putBoolean( "hasadd" , true);  
            // commit writes synchronously, so the flag is stored before onCreate returns.
            editor.commit();   
        }  
	}
	
	
	

	
	
	
	/**
	 * The Cocos2dxActivity renders into the returned surface view.
	 */
	public Cocos2dxGLSurfaceView onCreateView() {
		
		return new LuaGLSurfaceView(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the login account, server and level remembered in fields. TalkingData's
		// onResume is forwarded only once a login has set userId.
		if(userId != null){
    		LogUtil.i(TAG, "onResume->setAccount->userId:" + userId);
			TalkingData.getInstance().setAccount(userId, account);
			TalkingData.getInstance().onResume(this);
    	}
    	
    	if(gameserver != null){
    		LogUtil.i(TAG, "onResume->setAccount->gameserver:" + gameserver);
    		TalkingData.getInstance().setGameServer(gameserver);	
    	}
    	
    	if(level != null){
    		LogUtil.i(TAG, "onResume->setAccount->level:" + level);
    		// level holds the last setlevel token (default "1") and is parsed as an int here.
    		TalkingData.getInstance().setLevel(Integer.parseInt(level));
    	}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches the request code passed by login().
		if (requestCode == 3) {
			User user = Connection.getCurrentUser();
			final SgameSession session = Connection.getSession();
			// The SgameButton is added to the content view on every login result, whether it
			// succeeded or failed.
			SgameButton sgameButton = new SgameButton(mCon);
			this.addContentView(sgameButton, sgameButton.getLayoutParams());

			if (user != null && session != null) {
				// Stored in fields so onResume can re-send them to TalkingData later.
				account = "sgame_"+user.uid;
				userId = ""+user.uid;
				final String sessionId = session.getSessionId();
				
				
				
				// Any exception from setAccount is swallowed, so the native login callback below
				// still runs.
				try {
					TalkingData.getInstance().setAccount(userId, account, TDGAAccount.AccountType.TYPE1);
					
				} catch (Exception e) {
				}
				
				Log.i(TAG, "login after:" + user.username + user.uid);
				runOnGLThread(new Runnable() {
					
	                @Override
					public void run() {
						nativeLoginSucceed(account, user.uid, sessionId);
					}
				});
			} else {
				runOnGLThread(new Runnable() {
					@Override
					public void run() {
						nativeLoginFail();
					}
				});
			}
		}
	}

	//=================update part start============================
	private void doUpdateApk(){
		// Shows an upgrade prompt. The positive button opens m_upAddrUrl with ACTION_VIEW, and the
		// negative button kills the current process.
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("อัพเกรดซอฟต์แวร์")
			.setMessage("มีรุ่นใหม่แล้ว จะอัพเกรดหรือไม่")
			.setPositiveButton("อัพเกรด", new AlertDialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);  
					intent.setData(Uri.parse(m_upAddrUrl));
					startActivity(intent);
				}
			})
			.setNegativeButton("ยังไม่อัพเกรด", new AlertDialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}).create();
		
		dialog.show();
		}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 检查本地是否存在Obb文件，有就返回true
	 * */
	private boolean checkObbExist() {
		// getObbFile also writes the static path as a side effect, and the next lines rely on it.
		// The result is true only when both the directory and <external
		// storage>/Android/obb/<package>/<obb file name> exist.
		File fileObbdir = getObbFile();
		boolean foundFile = false;
		if (!fileObbdir.exists()) {
			foundFile = false;
		} else {
			File obb = new File(path + "/" + AppInfoUtils.getObbFileName(EfunBloodyBomb.this));
			if(obb.exists()){
				foundFile = true;
			}else{
				foundFile = false;
			}
		}
		return foundFile;
	}
	/**
	 * 检查本地是否存在Obb文件，有就充值，没有就提示并退出
	 * */
	

	private void hasObbFile() {
		// Creates the OBB directory if it is missing, then looks for the OBB file inside it. A
		// missing file shows a dialog whose only button kills the process; a present file reports
		// charge success to native code.
		File fileObbdir = getObbFile();
		if (!fileObbdir.exists()) {
			fileObbdir.mkdirs();
		} 
			// 存在文件夹
			
			fileObb = new File(path + "/" + AppInfoUtils.getObbFileName(EfunBloodyBomb.this));
			
			LogUtil.e("fengge", "fileObb.exists"+fileObb.exists());
			LogUtil.e("fengge", "fileObblenth"+fileObb.length());
			

			// Here getObbFile has already set path, so fileObb points at <path>/<obb file name>.
			if (!fileObb.exists()) {
					new AlertDialog.Builder(mCon)
					.setTitle("Nhắc nhở").setMessage("Không tìm thấy dữ liệu máy chủ, xin vui lòng tải lại tại Google Play")
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							//需关闭游戏
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}).show();
			} else {
				nativeChargeSuccess();
			}
			
	}
	
	/**
	 * Shared by hasObbFile and the DO_CHECK_OBB branch; it queues nativeChargeSucceed on the GL
	 * thread.
	 */
	private void nativeChargeSuccess() {
		runOnGLThread(new Runnable() {

			@Override
			public void run() {
				nativeChargeSucceed();
			}
		});
	}
	
	/**
	 * Written by getObbFile and read by checkObbExist and hasObbFile, so getObbFile must be called
	 * first.
	 */
	private static String path;
	private static File fileObb;   // Obb文件
	/**
	 * Builds <external storage>/Android/obb/<package name> and stores it in path before returning
	 * it as a File.
	 */
	private File getObbFile(){
		// 获得obb文件存放路径---》sdcard/Android/obb
		path = Environment.getExternalStorageDirectory().toString() + File.separator + "Android" + File.separator + "obb" 
				+ File.separator + getPackageName();
		LogUtil.e("fengge", path);
		return new File(path);
    }
	//=================update part end============================
	@Override
	protected void onPause() {
		super.onPause();
		TalkingData.getInstance().onPause(this);
	}

	/**
	 * Called with a native request and turns it into a handler message. The serverid value -123456
	 * is diverted to DO_CHECK_OBB. Any other value is bundled; for example serverid 5, itemid 3,
	 * money 100 and gold 10 become a DO_CHARGE message carrying those four keys.
	 */
	public void doCharge(int serverid, int itemid, int money,int gold){
		LogUtil.i(TAG, "doCharge:" + serverid);
		
		if(serverid == -123456){
			Message msg = new Message();
			msg.what = DO_CHECK_OBB;
			m_jniHandler.sendMessage(msg);
		}else{
			LogUtil.i(TAG, "in java doCharge   "+money+" serverid->"+serverid+" itemid-->"+itemid);
			Message msg = new Message();
			Bundle newBundle = new Bundle();
			newBundle.putInt("money", money);
			newBundle.putInt("serverid", serverid);
			newBundle.putInt("itemid",itemid);
			newBundle.putInt("gold",gold);
			msg.setData(newBundle);
			msg.what = DO_CHARGE;
			
			m_jniHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts rather than calling login() directly, so the login screen is opened from the handler's
	 * thread.
	 */
	public void doLogin(){
		Message msg = new Message();
		msg.what = DO_LOGIN;
		m_jniHandler.sendMessage(msg);
		LogUtil.i("feng","doLogin:" + msg);
	}
	
	/**
	 * The handler only reads the "version" entry back, so this message has no further effect.
	 */
	public void doUpdateApp(){
		Message msg = new Message();
		Bundle newBundle = new Bundle();
		newBundle.putString("version", getVersionName());
		msg.setData(newBundle);
		msg.what = DO_UPDATE;
		
		m_jniHandler.sendMessage(msg);
	}
	
	
	
	/**
	 * The URL travels in msg.obj; JniHandler casts it to String and opens it with ACTION_VIEW.
	 */
	public void openBrowser(String data){
		Message msg = new Message();
		msg.what = DO_OPEN_BROWSER;
		msg.obj = data;
		m_jniHandler.sendMessage(msg);
	}
	
	/**
	 * 操作类型为，若type跟p1用空格的话。例：　notifygclogingameserver 2　等…
	 *  notifygclogingameserver    通知服务器用户登录信息
	 *  getlogintime               获取登录时间
	 *  openBrowser url            跳转到网址界面
	 *操作类型字符串与参数必须中间有空格
	 */
	// 根据' '（空格)，分隔type跟p1
	private ArrayList<String> parseOperationTypeAndParam(String param) {
		// StringTokenizer collapses runs of spaces, so "setlevel   12" yields ["setlevel", "12"].
		// An empty or all-space string yields an empty list, and an argument containing spaces is
		// split into several tokens.
		StringTokenizer token = new StringTokenizer(param, " ");
		ArrayList<String> rt=new ArrayList<String>();
		while (token.hasMoreTokens()) {
			rt.add(token.nextToken());
		}
		return rt;
	}
	
	/*********************Talkdata Demo start**************************/
	private Map<String, Object> map;
	/*********************Talkdata Demo end**************************/	
	
	
   public String doOperation(String param) {
		// Returns null for every command except getlogintime. A missing argument or unknown
		// command is logged in most branches and returns null without side effects.
		LogUtil.i(TAG, "doOperation" +param);	
		ArrayList<String> pa=parseOperationTypeAndParam( param);
		if(pa.size()<1){
			LogUtil.i(TAG, "Invalid param in doOperation--->"+param);
			return null;
		}
		String op=pa.get(0);
		
		// Created up front but sent only by the branches that set what.
		Message msg = new Message();

		
		
		if(op.equals("notifygclogingameserver")){
			if(pa.size()<2){
				LogUtil.i(TAG, "do notifygclogingameserver Invalid param :"+param);
				return null;
			}
			// The server token is stored for onResume and also parsed as an int for SgameClient,
			// so it must be numeric.
			msg.what = DO_NOTIFYGAMESERVER;
			gameserver = pa.get(1);
			Bundle newBundle = new Bundle();
			LogUtil.i(TAG, "notifygclogingameserver:"+gameserver);
			newBundle.putString("gameserver", gameserver);
			msg.setData(newBundle);
			SgameClient.setServerId(Integer.parseInt(gameserver));
			m_jniHandler.sendMessage(msg);
		}else{	
			
			if(op.equals("getlogintime")){
				// logintime starts at -1, which is returned as "-1".
				return logintime+"";
			}else if(op.equals("openBrowser")){
				if(pa.size()<2){
					LogUtil.i(TAG, "do openBrowser Invalid param :"+param);
					return null;
				}
				String bbsUrl = pa.get(1);
				openBrowser(bbsUrl);
				
			}else if(op.equals("sharefriends")){
				// sharefriends posts DO_FACEBOOK_SHARE, which opens the share dialog directly.
				msg.what  = DO_FACEBOOK_SHARE;
				m_jniHandler.sendMessage(msg);		
				
			}else if (op.equals("facebookshare")){
				// facebookshare posts DO_FACEBOOK_INVITE, whose handler shows the two-choice share
				// and invite dialog.
				msg.what = DO_FACEBOOK_INVITE;
				m_jniHandler.sendMessage(msg);
			}else if (op.equals("openofficialwebsite")){
				msg.what = DO_OPENOFFICIAL_WEBSITE;
				m_jniHandler.sendMessage(msg);
			}else if (op.equals("setlevel")){
				if(pa.size() < 2) return null;
				level = pa.get(1);
				LogUtil.i(TAG,"setlevel" + param);
				// The level is always stored for onResume, but it is forwarded immediately only
				// after onCreate has set initOne.
				if(initOne == 1){
					TalkingData.getInstance().setLevel(Integer.parseInt(level));	
				}	
			}else if(op.equals("setgender")){
				LogUtil.i(TAG,"setgender" + param);
				if(pa.size() < 2) return null;
				// The mapping is 0 to UNKNOW and 1 to MALE; any other integer maps to FEMALE.
				if(Integer.parseInt(pa.get(1)) == 0){
					TalkingData.getInstance().setGender(TDGAAccount.Gender.UNKNOW);
				}else if(Integer.parseInt(pa.get(1)) == 1){
					TalkingData.getInstance().setGender(TDGAAccount.Gender.MALE);
				}else{
					TalkingData.getInstance().setGender(TDGAAccount.Gender.FEMALE);
				}
			}else if(op.equals("setage")){
				LogUtil.i(TAG,"setage" + param);
				if(pa.size() < 2) return null;
				TalkingData.getInstance().setAge(Integer.parseInt(pa.get(1)));
			}else if(op.equals("setgameserver")){
				LogUtil.i(TAG,"setgameserver" + param);
				if(pa.size() < 2) return null;
				gameserver = pa.get(1);
				TalkingData.getInstance().setGameServer(gameserver);
				LogUtil.i(TAG,"gameserver" + gameserver);
			}else if(op.equals("onreward")){
				LogUtil.i(TAG,"onreward" + param);
				if(pa.size() < 3) return null;
				// Takes an amount parsed as double, then a reason token.
				TalkingData.getInstance().onReward(Double.parseDouble(pa.get(1)), pa.get(2));
			}else if(op.equals("onourchase")){
				LogUtil.i(TAG,"onourchase" + param);
				if(pa.size() < 4) return null;
				// Takes an item, a count and a price; for example "onourchase sword 2 9.5" calls
				// onPurchase("sword", 2, 9.5).
				TalkingData.getInstance().onPurchase(pa.get(1), Integer.parseInt(pa.get(2)), Double.parseDouble(pa.get(3)));
			}else if(op.equals("onuse")){
				LogUtil.i(TAG,"onuse" + param);
				if(pa.size() < 3) return null;
				TalkingData.getInstance().onUse(pa.get(1), Integer.parseInt(pa.get(2)));
			}else if(op.equals("onbegin")){
				LogUtil.i(TAG,"onbegin" + param);
				if(pa.size() < 2) return null;
				TalkingData.getInstance().onBegin(pa.get(1));
			}else if(op.equals("oncompleted")){
				LogUtil.i(TAG,"oncompleted" + param);
				if(pa.size() < 2) return null;
				TalkingData.getInstance().onCompleted(pa.get(1));
			}else if(op.equals("onfailed")){
				LogUtil.i(TAG,"onfailed" + param);
				if(pa.size() < 3) return null;
				TalkingData.getInstance().onFailed(pa.get(1), pa.get(2));
			}else if(op.equals("onevent")){
				LogUtil.i(TAG,"onevent" + param);
				if(pa.size() < 2) return null;
				// Tokens after the event id are read as key/value pairs. For example, "onevent
				// lvup k1 v1 k2" gives id "lvup" and the map {k1=v1}. The trailing unpaired k2 is
				// dropped because the loop needs i < length - 1. Exceptions are swallowed.
				String p[] = pa.toArray(new String[0]);
				if(p.length < 2) return null;
				map = new HashMap<String, Object>();
				try {
					for(int i = 2;i < p.length - 1;i+=2){
						map.put(p[i], p[i+1]);
					}
					
					TalkingData.getInstance().onEvent(p[1], map);		
				} catch (Exception e) {
				}
			}else if(op.equals("setrolename")){
				if(pa.size() < 2) return null;
				rolename = pa.get(1);
				LogUtil.i(TAG,"rolename" + rolename);
			}else if(op.equals("setObbPath")){
				if(pa.size() < 2) return null;
				// Only stored here; nothing in this class reads obbUrl.
				obbUrl = pa.get(1);
				LogUtil.i(TAG,"obbUrl" + obbUrl);
			}else{
				LogUtil.i(TAG, "Invalid operation type--->" + param);
				return null;
			}	
		}	
		return null;
	}

	@Override
	public void onCreateCallback() {
		
		Message msg = new Message();
		msg.what = DO_INIT;
		m_jniHandler.sendMessage(msg);
		
	}


	@Override
	public void onDrawFrameCallback() {
		
	}


	@Override
	public void onSizeChangeCallback() {
		
	}
	
	
	
	//------- 需要具体调用内容填充的方法 ---------//	
	//************** 登陆使用 **************//
	
	public void login(){
		// Request code 3 is what onActivityResult checks to recognize the login result.
		SgameClient.ShowLogin(this,3);
	}
	
	//============ 创建快捷方式快捷方式 ============
	private boolean hasShortcut()
	{
		// Queries the launcher's favorites content provider for rows whose title equals the
		// trimmed app name. It returns true when at least one row matches and false when the
		// cursor is null or empty; the cursor is closed either way.
		boolean isInstallShortcut = false;

		final ContentResolver cr = getContentResolver();

		final String AUTHORITY = "com.android.launcher.settings";

		final Uri CONTENT_URI =  Uri.parse("content://" + AUTHORITY+ "/favorites?notify=true");

		Cursor c = cr.query(CONTENT_URI, new String[] { "title", "iconResource" }, "title=?", new String[] { getString(com.welvinor.slauncher.R.string.app_name).trim() }, null);

		if (c != null && c.getCount() > 0) {

		isInstallShortcut = true;

		}
		if (c != null) {
			c.close();
		}
		LogUtil.e("ej", "isInstallShortcut:"+isInstallShortcut);
		return isInstallShortcut;

	}
  
	private void addShortcut()  
    {    
		// Broadcasts the launcher install-shortcut action. The shortcut is named after the app and
		// uses the app icon. Its launch intent is ACTION_MAIN aimed at this activity by its fully
		// qualified class name.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");    

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(com.welvinor.slauncher.R.string.app_name));    

		//不允许重复创建    

		shortcut.putExtra("duplicate", false);     

		//指定当前的Activity为快捷方式启动的对象

		//注意： ComponentName的第二个参数必须是完整的类名（包名+类名），否则无法引用到该Activity

		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);    

		shortcutIntent.setClassName(this, getClass().getName());    


		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);    

		//快捷方式的图标    

		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);    

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);    


		this.sendBroadcast(shortcut);    

   } 
	//------- 需要具体调用内容填充的方法 End ---------//

	private String getVersionName() {
		try {
			// Returns null if the package cannot be found.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private int getVersionCode() {
		try {
			// Returns 0 if the package cannot be found.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private int getMetaDataInt(String key) {
		try {
			// Bundle.getInt yields 0 for a key that is absent.
			return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getInt(key);
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private String getMetaDataString(String key) {
		try {
			// Returns null for an absent key or an unknown package.
			return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
	
	
/********************** SGameHandler *******************/
	private class JniHandler extends Handler {
		
		/**
		 * Runs on the main thread and dispatches on msg.what. Codes with no matching branch, such
		 * as DO_INIT, fall through silently.
		 */
		public void handleMessage(Message msg)
		{
			int code = msg.what;
			LogUtil.i("feng",""+code);
			if( code == DO_CHARGE ){
				Bundle bundle = msg.getData();
				int  money    = bundle.getInt("money");
				int  serverid = bundle.getInt("serverid");
				int  itemid   = bundle.getInt("itemid");
				int  gold     = bundle.getInt("gold");
					// Defaults level to "1" when it is null or empty, before opening the add-card
					// screen with request code 102.
					if("".equals(level) || level == null){
						level = "1";
					}
							
				SgameClient.ShowAddCard((EfunBloodyBomb)mCon, 102);
				
			}else if(code == DO_OPENOFFICIAL_WEBSITE){
				if("".equals(level) || level == null){
					level = "1";
				}
				Log.i(TAG, "DO_OPENOFFICIAL_WEBSITE:"+gameserver);
				
			}else if( code == DO_LOGIN ){
				login();
			}else if( code == DO_UPDATE ){
				Bundle bundle = msg.getData();
				bundle.getString("version");
			}else if ( code == DO_NOTIFYGAMESERVER ){
				// gameserver is replaced from the bundle only when gcUserName is non-null.
				if( gcUserName != null ){
					Bundle bundle = msg.getData();
					gameserver = bundle.getString("gameserver");
					LogUtil.i(TAG, "Do notify gameserver,gcUserName is "+gcUserName+" gameserver is "+gameserver);
				}
			}else if(  code == DO_OPEN_BROWSER ){
				String url = (String)msg.obj;		
				Intent intent = new Intent ( Intent.ACTION_VIEW ); 
				intent.setData(Uri.parse ( url ));  		
				startActivity( intent ); 
				
			}else if ( code == DO_FACEBOOK_INVITE ){
				// The dialog is shown before its window gets the custom layout. This way the share
				// layout replaces the default alert content instead of being overwritten when the
				// dialog builds its own views.
				AlertDialog dialog = new AlertDialog.Builder(mCon).create();
				dialog.show();
				Window window = dialog.getWindow();
		        window.setContentView(R.layout.share);
				TextView facebookshared = (TextView)window.findViewById(R.id.facebookshared);
				TextView contactinvite = (TextView)window.findViewById(R.id.contactinvite);
				contactinvite.setOnClickListener(new View.OnClickListener() {
			      
				      @Override
				      public void onClick(View arg0) {    	
				    	  // Each choice calls a different SgameClient method, with request codes 4
				    	  // and 1000.
				    	  SgameClient.ShowInviteDialog((EfunBloodyBomb)mCon, "Mời bạn chơi game Hồ Ly", 4);
				      }
				    });
				facebookshared.setOnClickListener(new View.OnClickListener() {
				      
				      @Override
				      public void onClick(View arg0) {    	
				    	  SgameClient.ShowShareDialog((EfunBloodyBomb)mCon, "Mời bạn chơi game Hồ Ly", null, 1000);
				      }
				    });
					
			
			
			}else if(code == DO_FACEBOOK_SHARE){
				SgameClient.ShowShareDialog((EfunBloodyBomb)mCon, "Mời bạn chơi game Hồ Ly", null, 1000);
			}else if(code ==DO_CHECK_OBB ){
				LogUtil.i(TAG, "DO_CHECK_OBB"+metaDataCheckObb);	
				if("checkObbtrue".equals(metaDataCheckObb)){
					hasObbFile();
				}else{
					nativeChargeSuccess();
				}
				
	       }
		}
	}
	
	
	/**
	 * Package-private; onCreate sets it to 1, and doOperation's setlevel branch reads it.
	 */
	int initOne;
	/**
	 * Returned as text by the getlogintime command.
	 */
	private long logintime = -1;
	private static final int DO_INIT = 4;
	private static final int DO_LOGIN = 2;
	private static final int DO_NOTIFYGAMESERVER = 5;
	private static final int DO_OPEN_BROWSER = 6;
	private static final int DO_CHARGE = 1;
	private static final int DO_UPDATE = 3;
	private static final int DO_FACEBOOK_SHARE = 7;
	private static final int DO_FACEBOOK_INVITE = 8;
	private static final int DO_FACEBOOK_EVENT_INVITE = 13;
	private JniHandler m_jniHandler = null;
	private String gcUserName = null;
	private String m_upAddrUrl = null;
	private SGameLauncherClient SgameClient;//客户端	
	private String paramSku;
	private HttpURLConnection conn;
	private String environment = "ENV_LIVE";
	private String gameserver = null;
	private String metaDataCheckObb;
	private String obbUrl;
	private String rolename;
	private String account;
	private String userId;
	/**
	 * Defaults to "1" so onResume's parseInt has a value before any setlevel command arrives.
	 */
	private String level = "1";
	
	
	/********************** SGameHandler end *******************/

}
