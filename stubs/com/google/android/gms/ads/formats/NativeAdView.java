// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.formats): the FrameLayout a
// native ad is shown in. A click on one of its asset views opens the ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class NativeAdView extends FrameLayout {
    private final List<View> assetViews = new ArrayList<View>();

    public NativeAdView(Context context) {
        super(context);
    }

    protected void addAssetView(View view) {
        if (view != null) {
            assetViews.add(view);
        }
    }

    public void setHeadlineView(View view) {
        addAssetView(view);
    }

    public void setImageView(View view) {
        addAssetView(view);
    }

    public void setCallToActionView(View view) {
        addAssetView(view);
    }

    public void setNativeAd(final NativeAd ad) {
        for (View view : assetViews) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.performClick();
                }
            });
        }
    }
}
