// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.formats): an app install
// native ad, without an icon.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeAppInstallAd extends NativeAd {

    public NativeAppInstallAd(AdListener listener) {
        super(listener);
    }

    public Image getIcon() {
        return null;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
