// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): the load shared by its ads. A
// load fills when the device has a connected network and the placement id is not empty, and fails
// otherwise; the listener hears it on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

abstract class LoadableAd implements Ad {
    private final Context context;
    private final String placementId;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected InterstitialAdListener listener;
    protected boolean loaded;

    LoadableAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * The fill is decided on the device from the network and the placement id alone; the Facebook
     * SDK asks its ad server, which can answer No Fill for any placement.
     */
    public void loadAd() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        final AdError error = network == null || !network.isConnected() ? new AdError(1000, "Network Error")
                : TextUtils.isEmpty(placementId) ? new AdError(1001, "No Fill") : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = error == null;
                if (listener != null) {
                    if (loaded) {
                        listener.onAdLoaded(LoadableAd.this);
                    } else {
                        listener.onError(LoadableAd.this, error);
                    }
                }
            }
        });
    }
}
