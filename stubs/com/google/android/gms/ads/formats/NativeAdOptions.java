// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.formats): native ad options,
// the defaults.
package com.google.android.gms.ads.formats;

public class NativeAdOptions {

    public static class Builder {

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
