/*
 * Shows a Facebook Audience Network native ad in a dialog that fills the screen from the bottom.
 * The constructor inflates the layout and wires both buttons to onClick. setNativeAd then stores
 * the ad, fills the cover, icon, title, body and AdChoices views from it, and registers those
 * views for interaction. Each dismissal, including cancels, which go through dismiss, unregisters
 * the ad's views and calls AdManager.INSTANCE.flushPending.
 */
package com.telbenex.launcher.theme.base.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.telbenex.base.volley.AppIconImageView;
import com.telbenex.launcher.theme.ad.AdManager;
import com.telbenex.launcher.theme.base.R;

public class NativeAdDialog extends Dialog implements View.OnClickListener {

    /**
     * This is null until setNativeAd is called, and while it is null populateViews does nothing
     * and dismiss skips unregistering.
     */
    private NativeAd nativeAd;

    private AppIconImageView coverImage;

    private AppIconImageView iconImage;

    private TextView titleText;

    private TextView bodyText;

    private Button cancelButton;

    private Button installButton;

    private LinearLayout adChoicesContainer;

    public NativeAdDialog(Context context) {
        // Uses the NativeAdDialog style as the default theme.
        this(context, R.Style.NativeAdDialog);
    }

    public NativeAdDialog(Context context, int themeResId) {
        super(context, themeResId);
        initViews();
    }

    private void populateViews() {
        if (nativeAd != null) {
            // The URL stays empty when the ad has no cover image, and an empty or null URL skips
            // loading, so the view keeps whatever it already showed.
            String coverUrl = "";
            NativeAd.Image coverImg = nativeAd.getAdCoverImage();
            if (coverImg != null) {
                coverUrl = coverImg.getUrl();
            }
            if (!TextUtils.isEmpty(coverUrl)) {
                coverImage.loadImageUrl(coverUrl, 0, false);
            }
            String iconUrl = "";
            NativeAd.Image iconImg = nativeAd.getAdIcon();
            if (iconImg != null) {
                iconUrl = iconImg.getUrl();
            }
            if (!TextUtils.isEmpty(iconUrl)) {
                iconImage.loadImageUrl(iconUrl, 0, false);
            }
            titleText.setText(nativeAd.getAdTitle());
            bodyText.setText(nativeAd.getAdBody());

            // A new AdChoices view is added to the container on each call.
            AdChoicesView adChoicesView = new AdChoicesView(getContext(), nativeAd, true);
            adChoicesContainer.addView(adChoicesView);

            // Registers the NativeAd to its appropriate views in order to enable impression and click tracking
            nativeAd.registerViewForInteraction(coverImage);
            nativeAd.registerViewForInteraction(iconImage);
            nativeAd.registerViewForInteraction(titleText);
            nativeAd.registerViewForInteraction(bodyText);
            // The cancel button is not registered, so its clicks stay with onClick.
            nativeAd.registerViewForInteraction(installButton);
        }
    }

    private void initViews() {
        setContentView(R.Layout.theme_fb_native_ad_dialog);
        coverImage = (AppIconImageView) findViewById(R.Ids.ad_cover_img);
        iconImage = (AppIconImageView) findViewById(R.Ids.ad_icon_img);
        titleText = (TextView) findViewById(R.Ids.ad_title_text);
        bodyText = (TextView) findViewById(R.Ids.ad_content_text);
        cancelButton = (Button) findViewById(R.Ids.ad_cancel_button);
        installButton = (Button) findViewById(R.Ids.ad_install_button);
        adChoicesContainer = (LinearLayout) findViewById(R.Ids.theme_native_ad_choices_view);
        cancelButton.setOnClickListener(this);
        installButton.setOnClickListener(this);
    }

    @Override
    public void dismiss() {
        // Cleanup runs after super.dismiss, on every dismissal.
        super.dismiss();
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
        AdManager.INSTANCE.flushPending();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed closes the dialog only when it is cancelable, so this call closes it
        // and runs the cleanup either way.
        dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Install clicks also arrive here but have no branch, so only the cancel button closes the
        // dialog.
        if (id == R.Ids.ad_cancel_button) {
            dismiss();
        }
    }

    @Override
    public void show() {
        super.show();
        // The attributes are changed after super.show and written back with setAttributes so they
        // apply to the window that is showing.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        //让对话框显示在底部，并填满屏幕
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT; //横向充满
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        //消除Dialog左右的空隙
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(params);
    }

    public void setNativeAd(NativeAd nativeAd) {
        // Views are filled immediately, which works because the constructor has already found
        // them.
        this.nativeAd = nativeAd;
        populateViews();
    }
}
