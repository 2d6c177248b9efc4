/*
 * Shows one web page in a WebView, with a title bar, a progress bar and an error view that
 * replaces the page when loading fails. onCreate reads the title, url, from_notification and
 * check_ssl extras, builds the views, configures the WebView and loads the url. Navigation stays
 * inside the WebView, downloads are handed to an external ACTION_VIEW handler, and the back key
 * walks the WebView history before closing the screen. Lifecycle calls pause and resume the
 * WebView and track when the current page finished loading, and onDestroy tears the WebView down.
 */
package com.telbenex.launcher.theme.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.telbenex.launcher.theme.base.view.KProgressBar;
import com.telbenex.launcher.theme.base.view.KTitle;
import com.telbenex.launcher.webview.BaseWebChromeClient;

import java.io.File;

public class WebViewActivity extends Activity implements KTitle.OnBackListener {

    private WebView webView;
    private View errorView;
    private FrameLayout webContainer;
    private KProgressBar progressBar;

    private boolean fromNotification = false;
    private boolean checkSsl = true;
    private String currentUrl = "";
    private long pageStartTime = 0L;
    private boolean loadFailed = false;
    private boolean finishing = false;
    private KTitle titleBar;

    /**
     * Static, so it is shared across instances; releaseWebView clears it.
     */
    private static String lastUrl;

    /**
     * Detaches the WebView from its container before destroying it, then drops the receiver and
     * the shared lastUrl.
     */
    private void releaseWebView() {
        if (webView != null) {
            webContainer.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }

        homeKeyReceiver = null;
        lastUrl = null;
    }

    private void initProgressBar() {
        progressBar = (KProgressBar) findViewById(
                R.Ids.search_browser_progress);
    }

    /**
     * Reverses what onReceivedError did: hides the error view, shows the WebView again and
     * restarts the progress bar before reloading.
     */
    private void reloadPage() {
        errorView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        progressBar.startLoading(null);
        webView.reload();
    }

    private void configureWebView() {
        webView.setHorizontalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        WebSettings webviewSettings = webView.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setDomStorageEnabled(true);

        webviewSettings.setSupportZoom(true);
        webviewSettings.setBuiltInZoomControls(true);

        webviewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webviewSettings.setUseWideViewPort(true);
        webviewSettings.setLoadWithOverviewMode(true);

        webviewSettings.setDatabaseEnabled(true);
        webviewSettings.setDomStorageEnabled(true);
        webviewSettings.setDisplayZoomControls(false);

        // Below API 17 every public method of a bridged object, getClass() included, is open to page script
        if (Build.VERSION.SDK_INT > 16) {
            webView.addJavascriptInterface(
                    new Object(), "AndroidWebview");
        }

        // setDatabasePath has no effect from API 19 on, so it is set only below that, under the
        // cache directory.
        if (Build.VERSION.SDK_INT < 19) {
            webviewSettings.setDatabasePath(getCacheDir() + "/databases");
        }

        if (Build.VERSION.SDK_INT > 16) {
            // Stops pages loaded from file: URLs from reading other files or other origins.
            webviewSettings.setAllowFileAccessFromFileURLs(false);
            webviewSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        File filesDir = getFilesDir();
        // Geolocation data is kept in the files directory; the setting is skipped when that
        // directory is unavailable.
        if (filesDir != null && filesDir.exists()) {
            String dbPath = filesDir.getAbsolutePath();
            webviewSettings.setGeolocationDatabasePath(dbPath);
        }
    }

    /**
     * Converts elapsed time to whole seconds, e.g. 12500 ms gives 12, then zeroes pageStartTime;
     * after that onResume won't restart timing until another page finishes.
     */
    private void recordPageTime() {
        if (pageStartTime != 0) {
            int duration = (int) ((System.currentTimeMillis() - pageStartTime) / 1000);
            pageStartTime = 0;
        }
    }

    private void initWebView() {
        webContainer = (FrameLayout) findViewById(
                R.Ids.search_frame_layout);
        webView = (WebView) findViewById(R.Ids.search_webview);
        errorView = findViewById(
                R.Ids.search_webview_error_page);
        Button refreshButton = (Button) errorView.findViewById(
                R.Ids.refresh_button);
        if (refreshButton != null) {
            refreshButton.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            reloadPage();
                        }
                    });
        }

        webView.setDownloadListener(
                new DownloadListener() {

                    @Override
                    public void onDownloadStart(
                            String url, String userAgent,
                            String contentDisposition,
                            String mimetype, long contentLength) {

                        // The download URL is given to whatever activity handles ACTION_VIEW, and
                        // a failure to start one, such as having no handler, is ignored.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                });

        configureWebView();
        webView.setWebViewClient(
                new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Timing starts when a page finishes, not when it starts.
                        pageStartTime = System.currentTimeMillis();
                        progressBar.onPageFinished(view, url);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        currentUrl = url;
                        progressBar.onPageStarted(view, url, favicon);
                        // Cleared on each new load, so only the latest load's failure is recorded.
                        loadFailed = false;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false keeps every link inside this WebView instead of sending
                        // it to an external browser.
                        return false;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode,
                                                String description, String failingUrl) {
                        // The page body is blanked and loading stopped before the error view is
                        // shown in its place.
                        view.loadUrl("javascript:document.body.innerHTML=\"\"");
                        view.stopLoading();
                        progressBar.onReceivedError(
                                view, errorCode, description, failingUrl);
                        errorView.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                        loadFailed = true;
                    }

                    @Override
                    public void onReceivedSslError(
                            final WebView view, final SslErrorHandler handler,
                            final SslError error) {

                    }
                });

        webView.setWebChromeClient(new BaseWebChromeClient());
    }

    /**
     * With no title extra the bar is hidden and its back listener is never set.
     */
    private void initTitleBar() {
        titleBar = (KTitle) findViewById(R.Ids.k_title);
        String titleString = getIntent().getStringExtra("title");
        if(!TextUtils.isEmpty(titleString)) {
            titleBar.setTitle(titleString);
            titleBar.setOnBackListener(this);
        } else {
            titleBar.setVisibility(View.GONE);
        }
    }

    /**
     * Stops any load in progress before finishing.
     */
    private void exitPage() {
        finishing = true;
        webView.stopLoading();
        finish();
    }

    /**
     * A null url loads nothing and leaves the WebView empty.
     */
    private void loadUrl(String url) {
        if (url != null) {
            progressBar.startLoading(url);
            webView.loadUrl(url);
        }
    }

    /**
     * Matches the close-system-dialogs broadcast whose reason extra is the home key.
     */
    class HomeKeyReceiver extends BroadcastReceiver {
        private static final String SYSTEM_REASON = "reason";
        private static final String SYSTEM_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (SYSTEM_HOME_KEY.equals(reason)) {
                }
            }
        }
    }

    private HomeKeyReceiver homeKeyReceiver;
    private IntentFilter closeDialogFilter;

    @Override
    public void finish() {
        super.finish();
    }

    private String backUrl = "";
    private boolean backUrlPending = false;

    @Override
    public void onBackPressed() {
        // Back-key order: if a fallback backUrl was loaded and is still the current page, leave;
        // else step back in WebView history; else load a non-empty backUrl and mark it pending so
        // the next back press there exits; else leave. E.g. with two pages of history and an empty
        // backUrl, the first press goes back and the second exits.
        if (backUrlPending && currentUrl.equals(backUrl)) {
            backUrlPending = false;
            // TextUtils.isEmpty treats null as empty, so the fallback branch is skipped afterward.
            backUrl = null;
            exitPage();

        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();

        } else if (!TextUtils.isEmpty(backUrl)) {
            webView.loadUrl(backUrl);
            backUrlPending = true;

        } else {
            exitPage();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(
                R.Layout.common_webview_activity);

        // Title and progress bar come first because the WebViewClient set up in initWebView and
        // loadUrl both use progressBar.
        initTitleBar();
        initProgressBar();
        initWebView();

        homeKeyReceiver = new HomeKeyReceiver();
        closeDialogFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        String url = getIntent().getStringExtra("url");

        fromNotification = getIntent().getBooleanExtra("from_notification", false);
        checkSsl = getIntent().getBooleanExtra("check_ssl", true);

        loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches and destroys the WebView so it isn't left attached after the activity ends.
        releaseWebView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the timing interval before the WebView is paused.
        recordPageTime();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only restarts a timer that is running; zero means there is no finished page being timed.
        if (pageStartTime != 0) {
            pageStartTime = System.currentTimeMillis();
        }
        webView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onTitleBack() {
        exitPage();
    }
}
