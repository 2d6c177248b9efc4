package com.telbenex.launcher.webview;

import android.webkit.WebChromeClient;

/**
 * The app's chrome client: the WebView's default handling of dialogs, titles and progress.
 */
public class BaseWebChromeClient extends WebChromeClient {
}
