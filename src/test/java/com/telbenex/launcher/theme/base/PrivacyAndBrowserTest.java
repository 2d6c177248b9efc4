/*
 * Drives PrivacyConsentActivity and WebViewActivity under Robolectric, each started from an intent
 * with two string extras. The privacy tests click the revoke and delete items, the buttons of the
 * confirm dialog and back. The browser test feeds an error through the WebView's shadow client and
 * switches its back history on and off. Revoking is expected to remove the stored agreement, stop
 * statistics reporting and call System.exit, which a temporary SecurityManager turns into an
 * exception the test catches.
 */
package com.telbenex.launcher.theme.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.telbenex.launcher.theme.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyAndBrowserTest {
    /**
     * The page the delete item is expected to open, also used as the browser test's start page.
     */
    private static final String OPT_OUT = "http://www.launcher-vendor.example/en-us/opt-out/index.html";

    /**
     * Passing "" for the second key adds an extra under an empty key, so one helper serves both
     * one-extra and two-extra starts.
     */
    private static <T extends Activity> T start(Class<T> type, String key, String value, String key2, String value2) {
        Intent intent = new Intent(TestApp.app(), type).putExtra(key, value).putExtra(key2, value2);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void revokeAsksThenRemovesAgreementStopsStatisticsAndExits() throws Exception {
        // Seeds the agreement flag so that revoking has something to remove; commit writes it
        // before the activity starts.
        TestApp.app().getSharedPreferences("isFirstLauncher", 0).edit().putBoolean("isAgreeEuropeUnionProtocol", true).commit();
        Activity privacy = start(PrivacyConsentActivity.class, "from", "from_detail", "", "");
        privacy.findViewById(R.Ids.ll_europe_revoke).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The positive button keeps the agreement and only closes the dialog.
        confirm.findViewById(R.Ids.btn_positive).performClick(); // keep
        assertFalse(confirm.isShowing());
        // Revoke is asked again, and this time it is answered with the negative button.
        privacy.findViewById(R.Ids.ll_europe_revoke).performClick();

        SecurityManager old = System.getSecurityManager();
        // checkExit throws, so System.exit from the negative button unwinds back into the test.
        // The empty checkPermission allows everything else, including putting the old manager back
        // in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            confirm.findViewById(R.Ids.btn_negative).performClick();
            fail("the app should exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(old);
        }
        // The flag is expected to be removed outright, not set to false.
        assertFalse(TestApp.app().getSharedPreferences("isFirstLauncher", 0).contains("isAgreeEuropeUnionProtocol"));
        assertTrue(privacy.isFinishing());
        // A report made after revoking must not reach the log tag within 1.5 s of looper time,
        // which shows that statistics were switched off.
        com.telbenex.launcher.theme.base.report.StatsReporter.report(true, "after_revoke");
        TestApp.idle(1500);
        assertFalse(ShadowLog.getLogsForTag("Infoc").toString().contains("after_revoke"));
    }

    @Test
    public void deleteDataOpensOptOutPageAndBothBacksFinish() {
        Activity privacy = start(PrivacyConsentActivity.class, "from", "from_result", "", "");
        privacy.findViewById(R.Ids.ll_europe_delete).performClick();
        Intent web = shadowOf(privacy).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(OPT_OUT, web.getStringExtra("url"));

        // Both the title's back button and a hardware back (a down and up pair) are expected to
        // finish the screen.
        privacy.findViewById(R.Ids.title_back).performClick();
        assertTrue(privacy.isFinishing());
        privacy = start(PrivacyConsentActivity.class, "from", "from_result", "", "");
        privacy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        privacy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void browserLoadsUrlUnderTitleShowsErrorPageAndGoesBackThroughHistory() {
        Activity browser = start(WebViewActivity.class, "url", OPT_OUT, "title", "Opt out");
        WebView web = browser.findViewById(R.Ids.search_webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(OPT_OUT, shadow.getLastLoadedUrl());
        assertEquals("Opt out", ((TextView) browser.findViewById(R.Ids.k_title).findViewById(R.Ids.title_text)).getText().toString());

        // An error reported for the page is expected to swap the WebView for the error view.
        shadow.getWebViewClient().onReceivedError(web, -2, "offline", OPT_OUT);
        View error = browser.findViewById(R.Ids.search_webview_error_page);
        assertTrue(error.isShown());
        assertFalse(web.isShown());
        // Refresh hides the error view, shows the WebView again and reloads exactly once.
        browser.findViewById(R.Ids.refresh_button).performClick();
        assertFalse(error.isShown());
        assertTrue(web.isShown());
        assertEquals(1, shadow.getReloadInvocations());

        // With history, back goes back inside the WebView instead of finishing; without history,
        // the same back finishes the activity.
        shadow.setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(browser.isFinishing());
        shadow.setCanGoBack(false);
        browser.onBackPressed();
        assertTrue(browser.isFinishing());

        // With an empty title extra, the title bar is expected to stay hidden.
        browser = start(WebViewActivity.class, "url", OPT_OUT, "", "");
        assertFalse(browser.findViewById(R.Ids.k_title).isShown());
    }
}
