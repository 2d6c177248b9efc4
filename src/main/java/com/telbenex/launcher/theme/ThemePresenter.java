/*
 * Base presenter shared by the theme activity's presenters. It holds the activity, its detail view
 * and an optional ad session controller. initDetail fills the detail view once. showAdOrSkip,
 * which dereferences themeDetail and so must run after initDetail, either places an ad loading
 * view in ad_container with the engine hidden until a listener restores it, or only initializes
 * ads. allowsBackPress combines the stored consent flag, the controller and the detail view to
 * decide whether a back press reaches the activity.
 */
package com.telbenex.launcher.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.FrameLayout;

import com.telbenex.launcher.cmbase.utils.CmUtils;
import com.telbenex.launcher.theme.ad.AdManager;
import com.telbenex.launcher.theme.base.view.EuropePrivacyDialog;
import com.telbenex.launcher.theme.base.view.ThemeDetail;
import com.neon.flowers.theme3d.R;

import java.util.List;

abstract class ThemePresenter {

    /**
     * Stays null unless showAdOrSkip took the ad branch; allowsBackPress checks for null before
     * each use.
     */
    protected ThemeSessionController adController;
    protected AdThemeActivity activity;
    protected ThemeDetail themeDetail;
    private final SharedPreferences prefs;

    ThemePresenter(AdThemeActivity activity) {
        this.activity = activity;
        // This file also holds the isAgreeEuropeUnionProtocol flag read in allowsBackPress.
        this.prefs = activity.getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE);
    }

    /**
     * Does nothing by default; AdThemeActivity.initThemeData calls it.
     */
    public void onPrepare() {}

    protected void showAdOrSkip() {
        boolean goToAdContainer = true;
        boolean themeInstalled = this.activity.isFromCmlTheme();
        boolean online = this.activity.isNetworkAvailable();
        boolean noAdFile = this.activity.fileExists("/sdcard/cml_theme.noad");
        boolean hasAdConfig = this.activity.hasAsset("ad_new.json");
        // The loading view with ads is shown only when online, no opt-out file exists and the ad config is bundled.
        if (!(themeInstalled || !online || noAdFile || !hasAdConfig)) {
            // The variable is reused here: above it held isFromCmlTheme for the branch test, and
            // from here it holds isThemeInstalled for the controller.
            themeInstalled = this.activity.isThemeInstalled();
            this.adController = new ThemeSessionController(this.activity, themeInstalled, this.activity.getThemeKey());
            // The container is looked up by resource name in the activity's own package.
            int identifier = this.activity.getResources().getIdentifier("ad_container", "id", this.activity.getPackageName());
            FrameLayout adContainer = (FrameLayout) this.activity.findViewById(identifier);
            ThemeLoadingView loadingView = this.adController.getLoadingView();
            // Completion, onDone and onError all end the same way: the engine is shown and the
            // container is cleared. onError does this after a 300 ms delay.
            loadingView.setOnCompleteListener(new ThemeLoadingView.CompletionListener() {
                @Override
                public void onComplete() {
                    ThemePresenter.this.themeDetail.showEngine();
                    adContainer.removeAllViews();
                }
            });
            loadingView.setAgreeListener(new EuropePrivacyDialog.ConsentListener() {
                @Override
                public void onDeclined() {
                }

                @Override
                public void onAccepted() {
                    AdManager.INSTANCE.loadAds();
                }
            });
            adContainer.addView(loadingView);
            AdManager.INSTANCE.setAdVisible(true);
            // The engine stays hidden while the loading view fills the container, until one of the
            // listeners restores it.
            this.themeDetail.setEngineVisible(false);
            adController.setListener(new AdManager.Callbacks() {
                @Override
                public void onDone() {
                    ThemePresenter.this.themeDetail.showEngine();
                    adContainer.removeAllViews();
                }

                @Override
                public void onError() {
                    adContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ThemePresenter.this.themeDetail.showEngine();
                            adContainer.removeAllViews();
                        }
                    }, 300L);
                }
            });

            // Ads load at once outside Europe or once agreed; otherwise they wait
            // for onAccepted above.
            if(CmUtils.hasAgreed(this.activity) || !CmUtils.isEuropeRegion(this.activity)) {
                AdManager.INSTANCE.loadAds();
            }

            this.themeDetail.setIsFromLoading(goToAdContainer);
        }
        else
        {
            // Skip branch: for example, when offline or when the opt-out file exists, ads are only
            // initialized and the detail is marked as not coming from loading.
            AdManager.INSTANCE.init(this.activity);
            this.themeDetail.setIsFromLoading(false);
        }
    }

    // Returns true when the back press should be passed on to the activity.
    public boolean allowsBackPress() {
        // In Europe without the stored consent flag, the press goes on only if the controller
        // allows exit (or there is no controller) and themeDetail.handleBackPressed returns true.
        // Elsewhere that first check passes. The press is then still consumed when no image
        // preview is showing and an existing controller's tryShowFallback returns true. Example:
        // outside Europe, with a controller, no preview and a fallback shown, the result is false.
        boolean shouldExit = true;
        if (this.adController != null) {
            // The fallback preference is refreshed from the current install state before the
            // checks read the controller.
            this.adController.setPreferFallback(this.activity.isThemeInstalled());
        }
        boolean handleBackPressed;

        if (CmUtils.isEuropeRegion(this.activity) && !this.prefs.getBoolean("isAgreeEuropeUnionProtocol", false)) {
            if (this.adController != null) {
                handleBackPressed = this.adController.canExit();
            } else {
                handleBackPressed = true;
            }
            if (handleBackPressed) {
                handleBackPressed = this.themeDetail.handleBackPressed();
            }
        } else {
            handleBackPressed = true;
        }

        if (!handleBackPressed || (!this.activity.isImagePreviewShowing() && this.adController != null && (this.adController == null || this.adController.tryShowFallback(this.activity.applyRequested)))) {
            shouldExit = false;
        }

        return shouldExit;
    }

    public void initDetail() {
        // Only the first call fetches the detail view and sets its data; later calls leave it as
        // is.
        if (this.themeDetail == null) {
            this.themeDetail = this.activity.getThemeDetail();
            Resources resources = this.activity.getResources();
            String appName = resources.getString(com.cmcm.adsdk.R.string.app_name);
            String description = resources.getString(R.string.bx);
            String themeName = resources.getString(R.string.cg);
            this.themeDetail.setThemeData(R.drawable.ic_launcher, appName, description, themeName, getPreviews());
        }
    }

    /**
     * Its result feeds both the detail data in initDetail and AdThemeActivity.getThemeItems.
     */
    public abstract List getPreviews();
}
