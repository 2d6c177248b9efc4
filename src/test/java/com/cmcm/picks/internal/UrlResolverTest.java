/*
 * Resolves click urls served by a local PicksServer and checks the single url each one ends at.
 * resolve waits up to 500 main-looper rounds for the callback and returns (none) when it never
 * comes, which keeps a null answer distinct. The PageWebView shadow, installed for every WebView
 * through @Config, remembers the last one handed a page with loadData. A test can then read that
 * page and drive the WebView's client by hand.
 */
package com.cmcm.picks.internal;

import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.cmcm.adsdk.CMAdManager;
import com.telbenex.launcher.theme.TestApp;
import com.telbenex.stubs.server.PicksServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UrlResolverTest.PageWebView.class)
public class UrlResolverTest {
    private final PicksServer server = new PicksServer();

    /** A WebView that keeps the last page it was given, so the test can play its script. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static, so the test can reach the shadow of a WebView the resolver creates internally;
         * each loadData call replaces it.
         */
        static PageWebView last;
        @RealObject
        WebView view;

        @Implementation
        @Override
        protected void loadData(String data, String mimeType, String encoding) {
            // The parent records the page, read later through getLastLoadData, before last is
            // published.
            super.loadData(data, mimeType, encoding);
            last = this;
        }
    }

    @Before
    public void startServer() throws Exception {
        server.start();
        CMAdManager.applicationInit(TestApp.app());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String resolve(String url) throws Exception {
        final List<String> result = new ArrayList<String>();
        new UrlResolver(url, new UrlResolver.ResolveCallback() {
            @Override
            public void onResolved(String redirectedUrl) {
                result.add(redirectedUrl);
            }
        }).resolve();
        for (int i = 0; i < 500 && result.isEmpty(); i++) {
            TestApp.idle(0);
        }
        return result.isEmpty() ? "(none)" : result.get(0);
    }

    @Test
    public void clickUrlThatRedirectsEndsAtStoreUrl() throws Exception {
        // /click/1 ends at a market url and /click/2 at an https store url; both are followed to
        // their end.
        assertEquals("market://details?id=com.example.neongarden", resolve(server.url() + "/click/1"));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.glowpuzzle",
                resolve(server.url() + "/click/2"));
    }

    @Test
    public void pageThatMovesOnByScriptGoesThroughWebView() throws Exception {
        // The WebView system feature is switched on before /click/3 is resolved; the test then
        // waits until a WebView is given a page.
        shadowOf(TestApp.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        final List<String> result = new ArrayList<String>();
        new UrlResolver(server.url() + "/click/3", new UrlResolver.ResolveCallback() {
            @Override
            public void onResolved(String redirectedUrl) {
                result.add(redirectedUrl);
            }
        }).resolve();
        for (int i = 0; i < 500 && PageWebView.last == null; i++) {
            TestApp.idle(0);
        }
        // The page's script moves on: the WebView hands the new url to its client, as Android's does.
        Matcher script = Pattern.compile("location.href = \"(.*?)\"").matcher(PageWebView.last.getLastLoadData().data);
        script.find();
        PageWebView.last.performSuccessfulPageLoadClientCallbacks();
        PageWebView.last.getWebViewClient().shouldOverrideUrlLoading(PageWebView.last.view, script.group(1));
        TestApp.idle(100);

        assertEquals("[market://details?id=com.example.nightbloom]", result.toString());
        // The WebView is destroyed once the url has been reported.
        assertEquals(true, PageWebView.last.wasDestroyCalled());
    }

    @Test
    public void urlsLeadingNowhereComeBackAsGiven() throws Exception {
        // An image, a missing page, a stopped server and null all come back unchanged: the first
        // three as the given url, and null as a null answer rather than (none).
        assertEquals(server.url() + "/img/icon.png", resolve(server.url() + "/img/icon.png"));
        assertEquals(server.url() + "/missing", resolve(server.url() + "/missing"));
        server.stop();
        assertEquals(server.url() + "/click/1", resolve(server.url() + "/click/1"));
        assertEquals(null, resolve(null));
    }
}
