// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.formats): a native ad with
// placeholder texts and no images. A click on its ad view opens it (tells the loader's listener,
// on the main looper).
package com.google.android.gms.ads.formats;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.List;

public abstract class NativeAd {
    private final AdListener listener;

    NativeAd(AdListener listener) {
        this.listener = listener;
    }

    public CharSequence getHeadline() {
        return "Ad title";
    }

    public CharSequence getCallToAction() {
        return "Install";
    }

    public List<Image> getImages() {
        return new ArrayList<Image>();
    }

    void performClick() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdOpened();
                }
            }
        });
    }

    public abstract static class Image {
        public abstract Uri getUri();
    }
}
