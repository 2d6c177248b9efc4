/*
 * Shows one native ad inside a container child of this layout, optionally sliding it up into view.
 * onFinishInflate must run first to find the container. Without it, showAd does nothing. showAd
 * inflates the ad layout and wraps it in a content-ad or app-install-ad view chosen by the ad's
 * runtime type. A bind method registers the asset views and nests the layout. After the wrapper is
 * attached, a populate method fills the headline, call-to-action button, main image and icon or
 * logo.
 */
package com.telbenex.launcher.theme.base.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.telbenex.base.volley.AppIconImageView;
import com.telbenex.launcher.theme.base.R;

public class ResultAdView extends RelativeLayout {

    /**
     * Set only in onFinishInflate; stays null if the inflated children lack that id, which turns
     * showAd into a no-op.
     */
    private FrameLayout adContainer;

    public ResultAdView(Context context) {
        super(context);
    }

    public ResultAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResultAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Looks up the asset views through this layout, so they are found only after showAd has added
     * the ad view to the container.
     */
    private void populateAppInstallAd(View root, NativeAppInstallAd nativeAppInstallAd) {
        TextView headline = (TextView) findViewById(R.Ids.ad_title);
        TextView call = (TextView) findViewById(R.Ids.ad_install);
        AppIconImageView bigAdImage = (AppIconImageView) findViewById(R.Ids.big_ad_image);
        AppIconImageView adIcon = (AppIconImageView) findViewById(R.Ids.ad_icon);
        View progress = findViewById(R.Ids.big_ad_loadingview);
        String headlineStr = nativeAppInstallAd.getHeadline().toString();
        if (!TextUtils.isEmpty(headlineStr)) {
            headline.setText(headlineStr);
        } else {
            headline.setVisibility(View.GONE);
        }

        // An empty call-to-action falls back to the theme download label, so the button never
        // shows blank text.
        if (nativeAppInstallAd != null && !TextUtils.isEmpty(nativeAppInstallAd.getCallToAction())) {
            call.setText(nativeAppInstallAd.getCallToAction());
        } else {
            call.setText(getResources().getString(R.Strings.theme_detail_btn_download));
        }

        // Hides the loading placeholder and reveals the image slot even when the ad has no image
        // to load.
        progress.setVisibility(View.GONE);
        bigAdImage.setVisibility(View.VISIBLE);

        // Only the first image in the list is shown; an empty or null list leaves the image view
        // without a loaded picture.
        if (nativeAppInstallAd.getImages() != null &&
                nativeAppInstallAd.getImages().size() > 0 &&
                nativeAppInstallAd.getImages().get(0) != null) {
            bigAdImage.loadImageUrl(nativeAppInstallAd.getImages().get(0).getUri().toString(), 0, false);
        }

        if (nativeAppInstallAd.getIcon() != null) {
            adIcon.loadImageUrl(nativeAppInstallAd.getIcon().getUri().toString(), 0, false);
        }
    }

    /**
     * Tells the app-install ad view which children hold the headline, image, icon and
     * call-to-action, then nests the inflated layout inside it. With a null argument nothing is
     * registered or added.
     */
    private void bindAppInstallAdView(View root, NativeAppInstallAdView adView) {
        if (adView == null || root == null) {
            return;
        }
        adView.setHeadlineView(root.findViewById(R.Ids.ad_title));
        adView.setImageView(root.findViewById(R.Ids.big_ad_image));
        adView.setIconView(root.findViewById(R.Ids.ad_icon));
        adView.setCallToActionView(root.findViewById(R.Ids.ad_install));
        adView.addView(root);
    }

    /**
     * Populates a {@link NativeContentAdView} object with data from a given {@link NativeContentAd}.
     */
    private void populateContentAd(View root, NativeContentAd nativeContentAd) {
        // Same lookup and fill steps as the app-install path, except that the small image comes
        // from the ad's logo rather than its icon.
        TextView headline = (TextView) findViewById(R.Ids.ad_title);
        TextView call = (TextView) findViewById(R.Ids.ad_install);
        AppIconImageView bigAdImage = (AppIconImageView) findViewById(R.Ids.big_ad_image);
        AppIconImageView adIcon = (AppIconImageView) findViewById(R.Ids.ad_icon);
        View progress = findViewById(R.Ids.big_ad_loadingview);
        final String headlineStr = nativeContentAd.getHeadline().toString();
        if (!TextUtils.isEmpty(headlineStr)) {
            headline.setText(headlineStr);
        } else {
            headline.setVisibility(View.GONE);
        }

        if (nativeContentAd != null && !TextUtils.isEmpty(nativeContentAd.getCallToAction())) {
            call.setText(nativeContentAd.getCallToAction());
        } else {
            call.setText(getResources().getString(R.Strings.theme_detail_btn_download));
        }

        progress.setVisibility(View.GONE);
        bigAdImage.setVisibility(View.VISIBLE);
        if (nativeContentAd.getImages() != null &&
                nativeContentAd.getImages().size() > 0 &&
                nativeContentAd.getImages().get(0) != null) {
            bigAdImage.loadImageUrl(nativeContentAd.getImages().get(0).getUri().toString(), 0, false);
        }

        if (nativeContentAd.getLogo() != null) {
            adIcon.loadImageUrl(nativeContentAd.getLogo().getUri().toString(), 0, false);
        }
    }

    /**
     * Same registration as the app-install binder, but the small image is registered as the logo
     * view to match populateContentAd.
     */
    private void bindContentAdView(View root, NativeContentAdView adView) {
        if (adView == null || root == null) {
            return;
        }
        adView.setHeadlineView(root.findViewById(R.Ids.ad_title));
        adView.setImageView(root.findViewById(R.Ids.big_ad_image));
        adView.setLogoView(root.findViewById(R.Ids.ad_icon));
        adView.setCallToActionView(root.findViewById(R.Ids.ad_install));
        adView.addView(root);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Caches the container once children exist; constructors alone never set it.
        adContainer = (FrameLayout) findViewById(R.Ids.boost_result_ad_container);
    }

    /**
     * Replaces whatever ad is currently shown. Any other NativeAd subtype adds no view but still
     * makes the container visible.
     */
    public void showAd(final NativeAd ad, final boolean withAnimation) {
        if(adContainer != null) {
            adContainer.removeAllViews();
            // Inflated without a parent because the bind method attaches it to the ad view
            // instead.
            View rootView = LayoutInflater.from(getContext()).inflate(R.Layout.result_admob_ad_layout, null);
            if (ad instanceof NativeContentAd) {
                NativeContentAdView adView = new NativeContentAdView(getContext());
                bindContentAdView(rootView, adView);
                adContainer.addView(adView);
                // Keeps the shown ad on the container so other code can read it back with getTag.
                adContainer.setTag(ad);
                adView.setNativeAd(ad);
                // Must follow adContainer.addView, since populate finds its views by searching
                // this layout's hierarchy.
                populateContentAd(adView, (NativeContentAd) ad);
            } else if (ad instanceof NativeAppInstallAd) {
                NativeAppInstallAdView adView = new NativeAppInstallAdView(getContext());
                bindAppInstallAdView(rootView, adView);
                adContainer.addView(adView);
                adContainer.setTag(ad);
                adView.setNativeAd(ad);
                populateAppInstallAd(adView, (NativeAppInstallAd) ad);
            }
            // Whether animated or not, the container always ends up visible.
            if (withAnimation) {
                // Posted so it runs after layout, when getHeight returns the measured height
                // instead of zero.
                post(new Runnable() {
                    @Override
                    public void run() {
                        adContainer.setVisibility(View.VISIBLE);
                        // Starts the container one full view height below its place and slides it
                        // to rest. For example, with a height of 400 px it moves from 400 to 0
                        // over 300 ms.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(adContainer, "translationY", getHeight(), 0f);
                        animator.setDuration(300);
                        animator.start();
                    }
                });
            } else {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
