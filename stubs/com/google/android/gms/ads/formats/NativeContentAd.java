// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.formats): a content native
// ad, without a logo.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeContentAd extends NativeAd {

    public NativeContentAd(AdListener listener) {
        super(listener);
    }

    public Image getLogo() {
        return null;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
