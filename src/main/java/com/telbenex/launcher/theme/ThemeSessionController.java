/*
 * Ties a ThemeLoadingView to the AdManager singleton. The constructor builds the view, initialises
 * the manager for the given theme, and registers this controller for ad state changes. Both ad
 * outcomes finish the loading view and then clear the ad-visible flag. A ready ad then calls
 * themeCallback.onError and shows the primary ad, while an unavailable ad calls onDone.
 */
package com.telbenex.launcher.theme;

import android.content.Context;

import com.telbenex.launcher.theme.ad.AdManager;

public class ThemeSessionController implements AdManager.StateListener {

    private ThemeLoadingView loadingView;
    private AdManager.Callbacks themeCallback;

    public ThemeSessionController(Context context, boolean preferFallback, String themeId) {
        createView(context);
        AdManager.INSTANCE.initTheme(context, preferFallback, themeId);
        AdManager.INSTANCE.setStateListener(this);
    }

    private void onViewComplete() {
        if (loadingView != null) {
            loadingView.startCompletion(new ThemeLoadingView.CompletionListener() {
                @Override
                public void onComplete() {
                    if (themeCallback != null) {
                        themeCallback.onDone();
                    }
                    AdManager.INSTANCE.setAdVisible(false);
                }
            });
        }
    }

    private void createView(Context context) {
        loadingView = new ThemeLoadingView(context);
    }

    /**
     * Reports the manager's ad-visible flag, which both completion paths set back to false.
     */
    @Override
    public boolean isLoaded() {
        return AdManager.INSTANCE.getAdVisible();
    }

    @Override
    public void onAdReady() {
        finishLoading();
    }

    @Override
    public void onAdUnavailable() {
        onViewComplete();
    }

    /**
     * Whether the listener runs depends on ThemeLoadingView.startCompletion: in the dialog flow,
     * it runs only once the user has agreed.
     */
    public void finishLoading() {
        if (loadingView != null) {
            loadingView.startCompletion(new ThemeLoadingView.CompletionListener() {
                @Override
                public void onComplete() {
                    if (themeCallback != null) {
                        themeCallback.onError();
                    }
                    AdManager.INSTANCE.setAdVisible(false);
                    AdManager.INSTANCE.showPrimaryAd();
                }
            });
        }
    }

    public boolean tryShowFallback(boolean applyRequested) {
        return AdManager.INSTANCE.tryShowFallback(applyRequested);
    }

    /**
     * True when there is no view, and otherwise false while the privacy dialog is open.
     */
    public boolean canExit() {
        if (loadingView == null) {
            return true;
        }
        return loadingView.handleBackPress();
    }

    public ThemeLoadingView getLoadingView() {
        return loadingView;
    }

    public void setListener(AdManager.Callbacks listener) {
        themeCallback = listener;
    }

    public void setPreferFallback(boolean prefer) {
        AdManager.INSTANCE.setPreferFallback(prefer);
    }
}
