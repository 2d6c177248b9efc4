/*
 * A singleton that requests one native ad through the Google Mobile Ads AdLoader and keeps the
 * latest app-install or content ad for getNativeAd. It reports to AdManager's static stats methods
 * under class "4": a load event when the request is sent, a return of "1" on success or "2" on
 * failure with an empty load time, and a click event when the ad is opened. clear drops the held
 * ad.
 */
package com.telbenex.launcher.theme.ad;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public enum NativeAdLoader {
    INSTANCE;

    /**
     * Null until a load succeeds or after clear; each successful load replaces it.
     */
    private NativeAd nativeAd;

    public void clear() {
        nativeAd = null;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void loadNativeAd(Context context, String adUnitId) {
        AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                        nativeAd = ad;
                        AdManager.reportReturn("4", "1", "");
                    }
                })
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd ad) {
                        nativeAd = ad;
                        AdManager.reportReturn("4", "1", "");
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        AdManager.reportReturn("4", "2", "");
                    }

                    @Override
                    public void onAdOpened() {
                        AdManager.reportAdClick("4", "5");
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();

        // loadAd returns before any result arrives, so the load stat below is sent ahead of the
        // return stat.
        adLoader.loadAd(new AdRequest.Builder().build());

        // report load stat
        AdManager.reportLoad("4");
    }
}
