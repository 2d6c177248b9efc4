/*
 * Robolectric tests of the privacy consent flow on the detail screen (AdThemeActivity) and the
 * result screen. Before each test the device gets a German SIM, goes offline and loses the
 * StatsReporter singleton. Each test then launches the detail screen through the launcher intent,
 * runs TestApp.idle until the consent dialog is due, and works on whatever dialog shows. Agreement
 * is read from a shared preferences flag. Whether statistics go out is judged by reporting a
 * unique probe and looking for it under the "Infoc" log tag.
 */
package com.telbenex.launcher.theme.base.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbenex.launcher.theme.AdThemeActivity;
import com.telbenex.launcher.theme.TestApp;
import com.telbenex.launcher.theme.base.PrivacyConsentActivity;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.WebViewActivity;
import com.telbenex.launcher.theme.base.report.StatsReporter;
import com.telbenex.launcher.theme.base.result.ThemeResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    /**
     * Set only by launch(), so tests must call launch() before touching it; the last test calls
     * launch() a second time, which replaces it with the new activity.
     */
    private Activity activity;

    /**
     * The SIM country "de" is what makes the consent dialog show; the last test switches to "us"
     * to check that no dialog shows outside Europe.
     */
    @Before
    public void inEuropeOfflineFreshStats() throws Exception {
        shadowOf((TelephonyManager) TestApp.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        // offline: no ad loading view, so the detail screen itself asks for consent
        TestApp.offline();
        // Clears the private static StatsReporter.instance so that no reporter built in an earlier
        // test carries into this one; if the field is renamed, getDeclaredField throws
        // NoSuchFieldException and every test fails in setup.
        java.lang.reflect.Field f = StatsReporter.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void launch() {
        Intent main = TestApp.app().getPackageManager().getLaunchIntentForPackage(TestApp.app().getPackageName());
        activity = Robolectric.buildActivity(AdThemeActivity.class, main).setup().get();
    }

    /**
     * Treats a dismissed dialog as none, so a test can assert that a click closed the dialog; it
     * is also null when no dialog has been created yet.
     */
    private static Dialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Defaults to false, so a missing or cleared key reads as not agreed.
     */
    private static boolean agreed() {
        return TestApp.app().getSharedPreferences("isFirstLauncher", 0).getBoolean("isAgreeEuropeUnionProtocol", false);
    }

    /** Whether a report made now reaches the analytics stand-in. */
    private static boolean statsSend() throws Exception {
        // nanoTime makes each probe unique, so a log line left by an earlier report can never
        // satisfy this check.
        String probe = "probe" + System.nanoTime();
        StatsReporter.report(true, probe, "k", "v");
        // Polled through TestApp.waitFor, so a report that reaches the log late still counts; a
        // false result means the probe never appeared.
        return TestApp.waitFor(() -> ShadowLog.getLogsForTag("Infoc").toString().contains(probe));
    }

    private static void click(Dialog d, int id) {
        // A view id that is not in the dialog gives null here, and the test fails with a
        // NullPointerException.
        d.findViewById(id).performClick();
    }

    @Test
    public void dialogOpensOnDetail500msAfterItShowsWithTwoPages() throws Exception {
        launch();
        // Right after setup no dialog shows; the 600 passed to idle is more than the 500 ms delay
        // the test name gives.
        assertNull(shown());
        TestApp.idle(600);
        Dialog d = shown();
        assertTrue(d instanceof EuropePrivacyDialog);
        android.support.v4.view.ViewPager pager = d.findViewById(R.Ids.europe_policy_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        ViewGroup indicator = d.findViewById(R.Ids.indicator_view);
        // Moving the pager to page 1 must move the indicator as well: the active mark shows on the
        // second indicator child and is hidden on the first.
        pager.setCurrentItem(1);
        assertTrue(indicator.getChildAt(1).findViewById(R.Ids.active).isShown());
        assertFalse(indicator.getChildAt(0).findViewById(R.Ids.active).isShown());
    }

    @Test
    public void acceptStoresAgreementAndLetsStatisticsSend() throws Exception {
        launch();
        TestApp.idle(600);
        // Confirming does three things: it closes the dialog, stores agreement and lets reports
        // through.
        click(shown(), R.Ids.btn_confirm_protocol);
        assertNull(shown());
        assertTrue(agreed());
        assertTrue(statsSend());
    }

    @Test
    public void closeShowsRetentionWhoseContinueAccepts() throws Exception {
        launch();
        TestApp.idle(600);
        // Closing is not a refusal; it opens a second dialog, and agreement stays false until that
        // dialog's positive button is clicked.
        click(shown(), R.Ids.iv_close_protocol);
        Dialog retention = shown();
        assertFalse(retention instanceof EuropePrivacyDialog);
        assertFalse(agreed());
        click(retention, R.Ids.btn_positive);
        assertNull(shown());
        assertTrue(agreed());
    }

    @Test
    public void backThenDeclineShowsTipAndPausesStatistics() throws Exception {
        launch();
        TestApp.idle(600);
        // Back opens the same follow-up dialog as the close icon; btn_negative on it refuses
        // consent.
        shown().onBackPressed();
        click(shown(), R.Ids.btn_negative);
        assertNull(shown());
        assertFalse(agreed());
        assertEquals(activity.getString(R.Strings.theme_europe_privacy_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(statsSend());
    }

    @Test
    public void privacyIconsOpenDialogUntilAgreedThenPrivacyScreen() throws Exception {
        launch();
        TestApp.idle(600);
        // Closing and then declining leaves agreement unset, so the first click on the revoke icon
        // reopens the consent dialog.
        click(shown(), R.Ids.iv_close_protocol);
        click(shown(), R.Ids.btn_negative);
        activity.findViewById(R.Ids.iv_europe_policy_revoke).performClick();
        click(shown(), R.Ids.btn_confirm_protocol);
        // Once agreed, the same icon starts PrivacyConsentActivity instead, with "from" telling
        // which screen opened it.
        activity.findViewById(R.Ids.iv_europe_policy_revoke).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyConsentActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("from_detail", privacy.getStringExtra("from"));

        // Clearing the prefs removes the agreement, so the result screen's policy view shows the
        // dialog first and opens the privacy screen only after a confirm.
        TestApp.app().getSharedPreferences("isFirstLauncher", 0).edit().clear().commit();
        Activity result = Robolectric.buildActivity(ThemeResultActivity.class).setup().get();
        result.findViewById(R.Ids.theme_result_europe_policy_view).performClick();
        assertTrue(shown() instanceof EuropePrivacyDialog);
        click(shown(), R.Ids.btn_confirm_protocol);
        result.findViewById(R.Ids.theme_result_europe_policy_view).performClick();
        assertEquals("from_result", shadowOf(result).getNextStartedActivity().getStringExtra("from"));
    }

    @Test
    public void eachLinkOpensInAppBrowserAndReportsItsCode() throws Exception {
        launch();
        TestApp.idle(600);
        Dialog d = shown();
        // The dialog is closed, but its views still exist, so its links can still be clicked
        // below.
        click(d, R.Ids.btn_confirm_protocol); // statistics on, so the reports show
        int links = 0;
        // Covers the spanned TextViews on both pager pages, because texts() walks the whole decor
        // view.
        for (TextView text : texts(d.getWindow().getDecorView(), new java.util.ArrayList<TextView>())) {
            Spanned s = (Spanned) text.getText();
            for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
                span.onClick(text);
                Intent web = shadowOf(TestApp.app()).getNextStartedActivity();
                assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
                // The title passed to the browser must equal the text covered by the span.
                assertEquals(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString(), web.getStringExtra("title"));
                assertTrue(web.getStringExtra("url").startsWith("http://www."));
                links++;
            }
        }
        // Six links in all, counted across every spanned TextView in the dialog.
        assertEquals(6, links);
        // Waits until the code 5 report appears; code 4 is then checked without waiting, so it
        // must already be in the log by that point.
        assertTrue(TestApp.waitFor(() -> ShadowLog.getLogsForTag("Infoc").toString().contains("firstclick=5")));
        assertTrue(ShadowLog.getLogsForTag("Infoc").toString().contains("firstclick=4"));
    }

    /**
     * Walks the tree depth first, adding a view before its children; the loop condition stops at
     * views that are not ViewGroups. The list passed in is filled and returned.
     */
    private static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void noDialogOutsideEuropeOrOnceAgreed() throws Exception {
        // Agreement is stored before launch, so the detail screen shows no dialog but does show
        // the revoke icon.
        TestApp.app().getSharedPreferences("isFirstLauncher", 0).edit().putBoolean("isAgreeEuropeUnionProtocol", true).commit();
        launch();
        TestApp.idle(600);
        assertNull(shown());
        assertTrue(activity.findViewById(R.Ids.iv_europe_policy_revoke).isShown());
        // consent revoked since (as the privacy screen does): the icon asks for it again
        TestApp.app().getSharedPreferences("isFirstLauncher", 0).edit().remove("isAgreeEuropeUnionProtocol").commit();
        activity.findViewById(R.Ids.iv_europe_policy_revoke).performClick();
        assertTrue(shown() instanceof EuropePrivacyDialog);
        // Dismissed so that shown() returns null for the checks that follow.
        shown().dismiss();

        // Clearing the prefs makes the absent dialog and hidden icon below come from the "us" SIM
        // alone, not from a stored agreement.
        TestApp.app().getSharedPreferences("isFirstLauncher", 0).edit().clear().commit();
        shadowOf((TelephonyManager) TestApp.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        launch();
        TestApp.idle(600);
        assertNull(shown());
        assertFalse(activity.findViewById(R.Ids.iv_europe_policy_revoke).isShown());
    }
}
