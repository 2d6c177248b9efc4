// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): a full-screen ad. Showing it
// uses it up (not loaded after) and tells the listener it is displayed.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends LoadableAd {

    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    /**
     * Nothing is shown, so unlike the Facebook SDK, onInterstitialDismissed never follows.
     */
    public void show() {
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialDisplayed(InterstitialAd.this);
                }
            }
        });
    }
}
