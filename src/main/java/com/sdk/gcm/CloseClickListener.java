/*
 * Forwards a tap on the close button to AdActivity.closeAds, which dismisses the dialog and so
 * triggers onDismiss.
 */
package com.sdk.gcm;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    final AdActivity activity;

    CloseClickListener (AdActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.closeAds(null);
    }
}
