// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): a full-screen ad. Showing it
// only tells the listener it is displayed.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends LoadableAd {

    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void show() {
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
