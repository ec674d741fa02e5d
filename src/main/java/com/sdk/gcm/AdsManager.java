/*
 * Launcher activity that shows a spinner, fetches start and exit ads, and then opens the app's
 * real main activity, named by the meta-data key "com.qs.apptracking.main_act". When offline it
 * opens the main activity at once. When online it starts a 10 s TimeoutTimer, sends the ad request
 * through HttpGetTask and AdResponseCallback, and registers the device once through
 * GcmRegisterTask. mainStarted makes sure the timeout, the ad listeners and the server reply open
 * the main activity only once. When the user comes back here afterwards, onResume shows the exit
 * ad and finishes.
 */
package com.sdk.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.HashMap;

import org.json.JSONObject;

public class AdsManager extends Activity {
	/**
	 * Holds "main_act"; it stays null if the meta-data lookup throws before the map is created.
	 */
	private HashMap<String, String> config;
	private Ad startAd;
	Ad exitAd;
	/**
	 * False until the first onResume; together with mainStarted it separates the first resume from
	 * a return after the main activity.
	 */
	private boolean resumed;
	boolean mainStarted;

	AdDisplayManager startAdManager, exitAdManager;
	private SharedPreferences prefs;
	TimeoutTimer timeoutTimer;
	private String adsUrl = "https://ads.example/admin2/application/api/";

	/**
	 * The flag is set before launching, so later triggers are no-ops. If an exit ad was parsed,
	 * its banner download is scheduled 2 s later through ExitAdDelayTask. An unknown class name is
	 * printed, and this activity finishes.
	 */
	final void startMainActivity() {
		try {
			if (!mainStarted) {
				mainStarted = true;
				startActivity(new Intent(this, Class.forName(config != null ? config.get("main_act") : null)));
				if (exitAd != null && exitAdManager != null) {
					new Thread(new ExitAdDelayTask(this)).start();
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Lazy fallback: onCreate normally sets prefs to the "com.qs.adsManager" file first, and the
	 * "register" flag is kept there.
	 */
	final SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = getPreferences(Context.MODE_PRIVATE);
		}
		return prefs;
	}

	/**
	 * When parsing gives null, nothing follows here, and the TimeoutTimer later opens the main
	 * activity.
	 */
	public final void loadStartAd(JSONObject json) {
        try {
            startAd = Ad.fromJson(json);
            if (startAd != null) {
                startAdManager.load(startAd);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only stores the exit ad; its banner is downloaded once the main activity has started.
     */
    public final void loadExitAd(JSONObject json) {
        try {
            exitAd = Ad.fromJson(json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("com.qs.adsManager", Context.MODE_PRIVATE);
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            config = new HashMap<String, String>(5);

            String mainActivityName = ai.metaData.getString("com.qs.apptracking.main_act");
            config.put("main_act", mainActivityName == null ? "" : mainActivityName);
            // The meta-data value replaces the default base URL; the default stays when the key is
            // absent.
            adsUrl = ai.metaData.getString("com.qs.apptracking.ads_url", adsUrl);
        } catch (final Exception e) {
            e.printStackTrace();
            Log.d("ads", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
        if (startAdManager == null) {
            startAdManager = new AdDisplayManager(this);
            startAdManager.setListener(new StartAdListener(this));
        }
        if (exitAdManager == null) {
            exitAdManager = new AdDisplayManager(this);
            exitAdManager.setListener(new ExitAdListener(this));
        }

        resumed = false;
        mainStarted = false;

        Log.d("ads", "On Create: ");
        if (savedInstanceState != null) {
            // We come back to this activity again
            finish();
            return;
        }

		RelativeLayout relLayout = new RelativeLayout(getApplicationContext(), null);
        relLayout.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        ProgressBar pb = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyleInverse);
        relLayout.addView(pb, params);
        setContentView(relLayout);

        // A null active network means the device is offline.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if (!isConnected) {
            startMainActivity();
        } else {
            timeoutTimer = new TimeoutTimer(this);
            timeoutTimer.start();

            // With a base B ending in "/", this yields
            // "B/getAd?&package_nane=<package>&screen_type=0"; because "?" is already present, "&"
            // is appended.
            StringBuilder infoUrl = new StringBuilder(108);
            infoUrl.append(adsUrl).append("getAd?");
            if (infoUrl.indexOf("?") <= 0) infoUrl.append('?');
            else infoUrl.append('&');
            infoUrl.append("package_nane=").append(getPackageName());
            // Sends 1 only when the requested orientation is exactly SCREEN_ORIENTATION_LANDSCAPE;
            // any other value, including sensor landscape, sends 0.
            infoUrl.append('&').append("screen_type=").append(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? 1 : 0);

            new HttpGetTask(new AdResponseCallback(this)).execute(new String[]{infoUrl.toString()});

            // Register device for notification
            if (!getPrefs().getBoolean("register", false)) {
                // Repeats on each online launch until RegisterCallback stores the "register" flag.
                new GcmRegisterTask(this, adsUrl + "registerDevice", "YOUR_GCM_SENDER_ID", new RegisterCallback(this)).execute(new String[0]);
            }
        }
    }

    /**
     * Writes nothing into outState and does not call super.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("ads", "On destroy: " + resumed);
		resumed = false;
		// Stops the timeout so it cannot open the main activity after this activity is gone.
		if (timeoutTimer != null) timeoutTimer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ads", "On resume: " + resumed);
		// The first resume only sets resumed. A later resume after the main activity was launched
		// means the user came back here, so the exit ad is shown and this screen closes.
		if (!resumed || !mainStarted) resumed = true;
		else {
			if (exitAdManager != null) {
				exitAdManager.show();
			}
			finish();
		}
	}
}
