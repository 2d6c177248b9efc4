// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): a native ad with placeholder
// texts and images without a url. A click on a registered view is reported to the listener.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NativeAd extends LoadableAd {
    private final List<View> registeredViews = new ArrayList<View>();

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public String getAdTitle() {
        return "Ad title";
    }

    public String getAdBody() {
        return "Ad body";
    }

    public Image getAdCoverImage() {
        return new Image("");
    }

    public Image getAdIcon() {
        return new Image("");
    }

    /**
     * No impression is ever reported here; the Facebook SDK calls onLoggingImpression once a
     * registered ad is shown on screen.
     */
    public void registerViewForInteraction(View view) {
        registeredViews.add(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdClicked(NativeAd.this);
                        }
                    }
                });
            }
        });
    }

    public void unregisterView() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews.clear();
    }

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
