/*
 * Loads HTML or a url in an off-screen WebView and follows its navigation until it reaches a store
 * url, hits an error, gets an empty url or settles, then reports that url to UrlCallback and
 * destroys the WebView. WebViewClient events post messages to a main-looper Handler: message 1
 * finishes with its url, message 2 stops loading. The finished flag turns later page events into
 * no-ops or stops, and the delays set the timing: a page that finishes and starts nothing new
 * within 4 seconds ends the wait, and one still loading after 10 seconds is stopped.
 */
package com.cmcm.picks.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cmcm.picks.internal.core.PicksUtils;
import com.cmcm.picks.util.UrlUtils;
import com.cmcm.util.CheckUtil;

public class WebUrlResolver {
	public interface UrlCallback {
		public abstract void onUrlResolved(String redirectedUrl);
	}

	private WebView webView;
	private UrlCallback callback = null;
	private String baseUrl;
	private String content;
	private String mimeType;
	private String encoding;
	private boolean finished;
	/**
	 * Created only together with the WebView; loadContent returns early when webView is null, so
	 * the page callbacks never see a null handler.
	 */
	private Handler handler;

	public WebUrlResolver(Context context) {
		// webView stays null if it is disabled or its constructor throws; loadContent then hands
		// back a url content unchanged.
		if (!CheckUtil.isWebViewDisabled(context)) {
			try {
				webView = new WebView(context);
			} catch (Exception e) {
				// ignore
			}
		}
		if (webView != null) {
			handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						finished = true;
						finishWith((String) msg.obj);
						break;
					// Message 2 only stops the load and does not end the resolution.
					case 2:
						if (webView != null) {
							webView.stopLoading();
						}
						break;
					}
				}
			};
			
			// JavaScript is enabled so script-driven redirects in the HTML can run; LOAD_NO_CACHE
			// makes each hop fetch fresh.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			// setSavePassword is only called below API 18, where it still has an effect.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				webView.getSettings().setSavePassword(false);
			}
			webView.getSettings().setUserAgentString(PicksUtils.getUserAgent());
		}
	}

	/**
	 * Destroys the WebView before calling back so nothing more loads after the result; webView is
	 * then null, so another loadContent on this instance skips straight to finishWith.
	 */
	private void finishWith(String data) {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		if (callback != null) {
			callback.onUrlResolved(data);
		}
	}

	public void setCallback(UrlCallback callback) {
		this.callback = callback;
	}

	public void loadContent(final String content, String baseUrl, String mimeType, String encoding) {
		// Empty content is also passed straight through without loading; HTML that no WebView can
		// run gives back its base url instead.
		if (webView == null || TextUtils.isEmpty(content)) {
			finishWith(TextUtils.isEmpty(content) || !content.contains("<html>") ? content : baseUrl);
			return;
		}
		this.content = content;
		this.baseUrl = baseUrl;
		this.mimeType = mimeType;
		this.encoding = encoding;
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// A finished page schedules the finish 4 seconds later and cancels the 10-second
				// stop, so a redirect started within that time can still take over through
				// onPageStarted.
				if (!finished) {
					handler.removeMessages(2);
					Message msg = handler.obtainMessage(1, url);
					handler.sendMessageDelayed(msg, 4000);
					super.onPageFinished(view, url);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (finished) {
					if (view != null) {
						try {
							view.stopLoading();
						} catch (Exception e) {
							// ignore
						}
					}
				} else {
					// A new navigation cancels both pending messages: the earlier page's delayed
					// finish and its stop timer.
					handler.removeMessages(1);
					handler.removeMessages(2);
					// An empty url or a store url ends resolution at once with that url; any other
					// url gets a 10-second stop timer and loading continues.
					if (TextUtils.isEmpty(url)) {
						if (view != null) {
							view.stopLoading();
						}
						finished = true;
						Message msg = handler.obtainMessage(1, url);
						handler.sendMessage(msg);
					} else if (UrlUtils.isStoreUrl(url)) {
						if (view != null) {
							view.stopLoading();
						}
						finished = true;
						Message msg = handler.obtainMessage(1, url);
						handler.sendMessage(msg);
					} else {
						Message msg = handler.obtainMessage(2, url);
						handler.sendMessageDelayed(msg, 10000);
						super.onPageStarted(view, url, favicon);
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded in this same WebView, so each hop passes through
				// onPageStarted and its store-url check.
				if (view != null) {
					view.loadUrl(url);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The first load error ends resolution with the url that failed and cancels the
				// stop timer.
				if (!finished) {
					finished = true;
					handler.removeMessages(2);
					Message msg = handler.obtainMessage(1, failingUrl);
					handler.sendMessage(msg);
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			}
		});
		// Both tags are needed for inline loading; for example "<html><body>" with no "</html>"
		// goes to loadUrl as if it were a url.
		if (content.contains("<html>") && content.contains("</html>")) {
			webView.loadData(content, "text/html", "UTF-8");
		} else {
			webView.loadUrl(content);
		}
	}
}
