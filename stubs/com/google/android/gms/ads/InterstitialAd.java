// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): a full-screen ad. Showing it
// uses it up (not loaded after) and tells the listener it is opened.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        final int error = request.fill(context, adUnitId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = error == -1;
                if (listener != null) {
                    if (loaded) {
                        listener.onAdLoaded();
                    } else {
                        listener.onAdFailedToLoad(error);
                    }
                }
            }
        });
    }

    /**
     * Opened is posted even when nothing is loaded, and onAdClosed never follows; the Google SDK
     * shows nothing when unloaded and calls onAdClosed on dismissal.
     */
    public void show() {
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdOpened();
                }
            }
        });
    }
}
