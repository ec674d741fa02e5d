/*
 * Turns an incoming push message into a notification and, when possible, a full-screen ad.
 * onReceive stores the context and reads title, message, link, banner and icon_url from the
 * extras. It posts the notification directly, or after BitmapLoadTask has fetched the icon. When
 * both banner and link are present, it builds an active Ad and loads it through an
 * AdDisplayManager whose VibrateListener shows the ad. The context field is shared with
 * showNotification and those callbacks, so it has to be set first.
 */
package com.sdk.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import java.util.Timer;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	Context context;

	/**
	 * Takes the store app's launch intent and points it at the store's URL-handler activity, so a
	 * store link set as data opens inside the store; without the store app it falls back to a
	 * plain view intent.
	 */
	public static Intent createStoreIntent(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage("com.android.vending");
		if (intent == null) return new Intent(Intent.ACTION_VIEW);
		intent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
		return intent;
	}

	public final void showNotification(String title, String message, String link, Bitmap largeIcon) {
		// Nothing is posted unless both message and link are non-empty; a null title falls back to
		// a fixed default text.
		if (message != null && message.length() != 0 && link != null && link.length() != 0) {

			Intent notifyIntent;
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Uses the same lower-case prefix test as AdActivity.clickAds, so store links open in
			// the store app.
			if (link.toLowerCase().startsWith("market://")
					|| link.toLowerCase().startsWith("https://play.google.com/store/apps/details?id=")
					|| link.toLowerCase().startsWith("http://play.google.com/store/apps/details?id=")) {

				notifyIntent = createStoreIntent(context);
				notifyIntent.setData(Uri.parse(link));

			} else {
				notifyIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(link));
			}
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notifyIntent, 0);
			// Set the info for the views that show in the notification panel.
			Notification.Builder builder = new Notification.Builder(context)
					.setContentTitle(title == null ? "Quảng cáo" : title)
					// the
					// label
					// of
					// the
					// entry
					.setContentText(message)
					// the contents of the entry
					.setContentIntent(contentIntent).setLargeIcon(largeIcon);
			// A failure while setting the small icon is printed rather than aborting the
			// notification.
			try {
				builder.setSmallIcon(android.R.drawable.ic_menu_more);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			Notification mNotification = builder.build();
			// Auto-cancel removes the notification when tapped; the fixed notify id means each new
			// push replaces the previous one.
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotification.defaults |= Notification.DEFAULT_SOUND;
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;
			// Send the notification.
			mNotificationManager.notify(710612, mNotification);
			// Acquire a wake lock, released after three seconds
			PowerManager.WakeLock wakeLock;
			// Turns the screen on with a full wake lock, and a new Timer runs WakeLockReleaseTask
			// after 3000 ms to release it. Failures such as a missing permission are only printed.
			try {
				wakeLock = ((PowerManager) context
						.getSystemService(Context.POWER_SERVICE))
						.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "GCM_PUSH");
				wakeLock.acquire();

				final Timer t = new Timer();
				t.schedule(new WakeLockReleaseTask(this, wakeLock, t), 3000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onReceive(Context con, Intent intent) {
		// Stored first because showNotification, the icon callback and VibrateListener all read
		// this field.
		context = con;
		Log.d("ads", "Notify Intent: " + intent.getExtras());
		Bundle extras = intent.getExtras();

		String title = extras.getString("title");
		String message = extras.getString("message");
		String banner = extras.getString("banner");
		String link = extras.getString("link");
		String iconUrl = extras.getString("icon_url");
		Log.d("ads", "Notify: " + title + "\n" + message + "\n" + link + "\n"
				+ banner + "\n" + iconUrl);

		// With an icon URL the notification waits for the download; otherwise it is shown at once
		// without a large icon.
		if (iconUrl != null && iconUrl.length() > 0) {
			// Loading notification icon
			new BitmapLoadTask(new BitmapNotifyCallback(this, title, message, link))
					.execute(new String[]{iconUrl});
		} else {
			showNotification(title, message, link, null);
		}
		if (banner != null && banner.length() != 0 && link != null
				&& link.length() != 0) {// display the ad
			Ad ad = new Ad();
			ad.banner = banner;
			ad.link = link;
			// Status 1 makes the ad active, so load starts the banner download.
			ad.status = 1;

			AdDisplayManager admanager = new AdDisplayManager(this.context);

			admanager.setListener(new VibrateListener(this, admanager));
			admanager.load(ad);

		}
		// Reports success as the result of an ordered broadcast.
		setResultCode(Activity.RESULT_OK);
	}
}
