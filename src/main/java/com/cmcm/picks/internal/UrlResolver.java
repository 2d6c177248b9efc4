/*
 * Resolves a url to where it finally leads and passes the result to ResolveCallback on the main
 * thread. The url is fetched over HTTP: a store redirect is returned as is, an HTML body is handed
 * to WebUrlResolver to follow in a WebView, and otherwise the original url comes back.
 */
package com.cmcm.picks.internal;

import com.cmcm.adsdk.CMAdManager;
import com.cmcm.adsdk.InternalAdError;
import com.cmcm.picks.util.UrlUtils;
import com.cmcm.util.AdLogger;
import com.cmcm.util.HttpHelper;
import com.cmcm.util.ThreadHelper;

import java.io.InputStream;
import java.util.HashMap;

public class UrlResolver {

	public interface ResolveCallback {
		public abstract void onResolved(String redirectedUrl);
	}

	private String url;
	private ResolveCallback callback = null;
	private HttpHelper.HttpRequest request;

	public UrlResolver(String url, ResolveCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	private void deliverResult(String url) {
		if (callback != null) {
			callback.onResolved(url);
		}
	}

	public void resolve() {
		// A null url is reported as null without any network call.
		if(url == null){
			deliverResult(null);
			return;
		}
		request = HttpHelper.fetch(url, new HttpHelper.HttpCallback() {
			@Override
			public void onResponse(int code, HashMap headers, InputStream raw, String type, int length) {
				// Only a 200 body is read; any other status or a transport error counts as no
				// body, leaving only the redirect check to apply.
				String body = code == 200 ? HttpHelper.readString(raw, type) : null;
				handleResponse(body);
			}

			@Override
			public void onError(int code, InternalAdError error) {
				handleResponse(null);
			}

			private void handleResponse(final String content) {
				ThreadHelper.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// request is the handle returned by HttpHelper.fetch; when it is null no
						// redirect can be read and the original url is returned.
						if (request != null) {
							String redirectUrl = request.getRedirectUrl();
							if (UrlUtils.isStoreUrl(redirectUrl)) {
								AdLogger.info("ParseUrlUtils", "Networking redirect url = " + redirectUrl);
								deliverResult(redirectUrl);
							} else if ((content != null) && content.contains("<html>")) {
								WebUrlResolver resolver = new WebUrlResolver(CMAdManager.getContext());
								resolver.setCallback(new WebUrlResolver.UrlCallback() {
									@Override
									public void onUrlResolved(String url) {
										AdLogger.info("ParseUrlUtils", "WebView redirect url = " + url);
										deliverResult(url);
									}
								});
								// The base url is the answer when no WebView can run the HTML; the
								// empty mime type and encoding are never read. WebUrlResolver picks
								// inline or url loading by the html tags.
								resolver.loadContent(content, url, "", "");
							} else {
								deliverResult(url);
							}
						} else {
							deliverResult(url);
						}
					}
				});
			}
		});
	}
}
