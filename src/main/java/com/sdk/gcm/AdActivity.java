/*
 * Shows a cached ad full-screen inside a translucent dialog hosted by an otherwise empty activity.
 * onCreate looks up the Ad in AdDisplayManager.adCache by the "ad_id" extra, builds an image view
 * and a close button, and shows the dialog. Tapping the image opens the ad link through clickAds.
 * Tapping close dismisses the dialog, and onDismiss then notifies the static listener and finishes
 * the activity. The static listener has to be assigned before the activity starts, which
 * AdDisplayManager.show does.
 */
package com.sdk.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class AdActivity extends Activity implements DialogInterface.OnDismissListener {

    private Ad ad;

    private Dialog dialog;
    private ImageView adImage;
    private ImageView closeButton;

    /**
     * Static so AdDisplayManager.show can hand it over before this activity exists; each later
     * show overwrites it.
     */
    public static AdListener listener;

    /**
     * Scales by densityDpi / 160, so 54 dp at 480 dpi gives 54 * 3 = 162 px.
     */
    private static float dpToPx(float dp, Context context) {
        float scale = context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return dp * scale;
    }

    /**
     * Opens an image from the app assets and decodes it; errors while opening or closing the
     * stream are only printed.
     */
    private Bitmap loadAsset (String file) {
        AssetManager am = this.getAssets();
        InputStream stream = null;
        try {
            stream = am.open(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public void clickAds(View v) {
        if (ad != null && ad.link != null) {
            Intent intent;
            if (ad.link.toLowerCase().startsWith("market://") || ad.link.toLowerCase().startsWith("https://play.google.com/store/apps/details?id=") || ad.link.toLowerCase().startsWith("http://play.google.com/store/apps/details?id=")) {
                intent = GcmBroadcastReceiver.createStoreIntent(this);
                intent.setData(Uri.parse(ad.link));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.link));
            }

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismissing fires onDismiss, which finishes the activity; finish is called directly only when
     * no dialog exists.
     */
    public void closeAds(View v) {
        if (dialog != null) dialog.dismiss();
        else finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0 when the extra is absent; an unknown key gives a null ad, and the dialog
        // still opens with an empty image.
        int adId = getIntent().getIntExtra("ad_id", 0);
        ad = AdDisplayManager.adCache.get(adId);

        dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Context context = getApplicationContext();
        RelativeLayout relLayout = new RelativeLayout(context);
        // Translucent black backdrop (alpha 0x40) over whatever lies beneath.
        relLayout.setBackgroundColor(0x40000000);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        adImage = new ImageView(context);
        adImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        relLayout.addView(adImage, params);

        Bitmap bm = loadAsset("ic_close_ads_qs.png");

        closeButton = new ImageView(context);
        // A 54 dp button box with 12 dp padding on each side leaves a 30 dp area for the icon,
        // centred inside.
        float buttonSize = 54;
        float paddingSize = 12;
        buttonSize = dpToPx(buttonSize, context);
        paddingSize = dpToPx(paddingSize, context);
        // No layout rules are added, so the button sits at the top-left, drawn above the ad image
        // that was added before it.
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int) buttonSize, (int) buttonSize);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeButton.setImageBitmap(bm);
        closeButton.setPadding((int) paddingSize, (int) paddingSize, (int) paddingSize, (int) paddingSize);
        relLayout.addView(closeButton, params2);

        closeButton.setOnClickListener(new CloseClickListener(this));

        adImage.setOnClickListener(new AdClickListener(this));


        dialog.setContentView(relLayout);
        // Every dismissal, including the back key, goes through onDismiss, so the listener is
        // always told.
        dialog.setOnDismissListener(this);

        // Without a cached bitmap the image stays blank, but the close button still works.
        if (ad != null && adImage != null && ad.bitmap != null)
            adImage.setImageBitmap(ad.bitmap);

        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Notifies before finishing, so StartAdListener can open the main activity while this one
        // closes.
        if (listener != null) listener.onClosed();
        finish();
    }
}
