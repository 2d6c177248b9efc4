/*
 * Shows a determinate bar that a WebView client drives through its three page callbacks.
 * onPageStarted begins an animated fill, while onPageFinished and onReceivedError cancel that fill
 * and hide the view. The single animator field is shared by these paths, and each of them cancels
 * it first, so at most one animation writes progress at a time.
 */
package com.telbenex.launcher.theme.base.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.telbenex.launcher.theme.base.R;

/**
 * Page-load bar of the web page: it creeps towards 90% while a page loads, fills on finish and
 * hides; an error hides it at once.
 */
public class KProgressBar extends FrameLayout {
    private ProgressBar progressBar;
    private ObjectAnimator animator;

    public KProgressBar(Context context) {
        this(context, null);
    }

    public KProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.Layout.kprogress_bar, this);
        progressBar = (ProgressBar) findViewById(R.Ids.progress_bar);
        progressBar.setMax(100);
        // The view starts hidden, which is what lets the first onPageStarted call go through to
        // startLoading.
        setVisibility(GONE);
    }

    public void startLoading(String url) {
        stopAnimation();
        progressBar.setProgress(0);
        setVisibility(VISIBLE);
        // Animates the bar's progress property from 0 to 90 over 3000 ms, so the bar never reaches
        // 100 by itself; only onPageFinished sets 100.
        animator = ObjectAnimator.ofInt(progressBar, "progress", 0, 90);
        animator.setDuration(3000);
        animator.start();
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Skips the call when the bar is already visible, so a second start during one load does
        // not reset the bar to 0.
        if (getVisibility() != VISIBLE) {
            startLoading(url);
        }
    }

    public void onPageFinished(WebView view, String url) {
        stopAnimation();
        progressBar.setProgress(100);
        setVisibility(GONE);
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        stopAnimation();
        setVisibility(GONE);
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
