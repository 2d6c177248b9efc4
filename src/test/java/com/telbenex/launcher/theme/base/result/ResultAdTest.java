/*
 * Tests the result screen's native ad row and the native fallback dialog that comes before the
 * first theme's store page, against a local theme server. setUp starts the server and clears the
 * native ad loader, the log and the statistics, so each test loads its own ad; tearDown stops the
 * server. openResult builds ThemeResultActivity with the extras an apply passes, then idles two
 * seconds for the theme list and the ad. Ad load events are read back through AdLoadingTest's
 * helpers.
 */
package com.telbenex.launcher.theme.base.result;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbenex.launcher.theme.AdLoadingTest;
import com.telbenex.launcher.theme.TestApp;
import com.telbenex.launcher.theme.ad.NativeAdLoader;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.view.NativeAdDialog;
import com.telbenex.launcher.theme.base.view.ResultAdView;
import com.telbenex.stubs.server.ThemeListServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The result page's native ad and the fallback ad in front of a theme click (ad issue, jobs 3 and 4). */
@RunWith(RobolectricTestRunner.class)
public class ResultAdTest {
    /**
     * Started in setUp and stopped in tearDown, so every test runs with it up unless the test
     * itself changes that.
     */
    private ThemeListServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startThemeServer();
        NativeAdLoader.INSTANCE.clear();
        ShadowLog.clear();
        TestApp.freshStats();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The result screen as a successful apply opens it. */
    private static Activity openResult() throws Exception {
        Intent intent = new Intent(TestApp.app(), ThemeResultActivity.class);
        intent.putExtra("intent_theme_icon", com.neon.flowers.theme3d.R.drawable.ic_launcher);
        intent.putExtra("intent_theme_service", TestApp.LAUNCHER);
        // setup() takes the activity through create, start and resume before the idle period lets
        // loading finish.
        Activity activity = Robolectric.buildActivity(ThemeResultActivity.class, intent).setup().get();
        TestApp.idle(2000);
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.Ids.theme_result_recycle_view);
    }

    @Test
    public void theLoadedNativeAdShowsAtRowOne() throws Exception {
        Activity activity = openResult();
        RecyclerView list = list(activity);
        // The ad holds adapter position 1, after the first theme row at position 0.
        View adRow = list.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(adRow instanceof ResultAdView);
        assertEquals("Ad title", ((TextView) adRow.findViewById(R.Ids.ad_title)).getText().toString());
        assertEquals("Install", ((TextView) adRow.findViewById(R.Ids.ad_install)).getText().toString());
        assertEquals(View.VISIBLE, adRow.findViewById(R.Ids.big_ad_image).getVisibility());
        assertEquals(View.VISIBLE, adRow.findViewById(R.Ids.boost_result_ad_container).getVisibility());
        assertTrue(list.findViewHolderForAdapterPosition(0) instanceof ResultItemViewHolder);
        // The theme rows go on below it: no row is hidden by the ad
        assertEquals(2, list.getAdapter().getItemViewType(2));
        List<String> sent = AdLoadingTest.sent();
        // Both the load request and the returned ad are reported with value 4.
        assertTrue(AdLoadingTest.indexOf(sent, "beautify_theme_adSDK_LoadAD &value=4&") >= 0);
        assertTrue(AdLoadingTest.indexOf(sent, "beautify_theme_adSDK_ReturnAD &value=4&themeid=") >= 0);
    }

    @Test
    public void offlineNoAdIsHeldAndNoRowIsAnAd() throws Exception {
        TestApp.offline();
        Activity activity = openResult();
        // Offline, the loader ends up holding no ad, so no visible child may be an ad view.
        assertNull(NativeAdLoader.INSTANCE.getNativeAd());
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            assertFalse(list(activity).getChildAt(i) instanceof ResultAdView);
        }
    }

    @Test
    public void aThemeTapShowsTheNativeFallbackAndItsDismissalOpensTheStorePage() throws Exception {
        // The fallback loading starts, with 1500 ms of idle time, before the result screen opens.
        AdLoadingTest.start();
        TestApp.idle(1500);
        Activity activity = openResult();
        ResultItemViewHolder row = (ResultItemViewHolder) list(activity).findViewHolderForAdapterPosition(0);
        String theme = ((ResultItem) row.leftIcon.getTag()).getName();
        // Clears the queue of started activities, so only activities started by the tap are seen.
        shadowOf(TestApp.app()).clearNextStartedActivities();

        row.leftIcon.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NativeAdDialog);
        assertTrue(dialog.isShowing());
        assertEquals("Ad title", ((TextView) dialog.findViewById(R.Ids.ad_title_text)).getText().toString());
        assertEquals("Ad body", ((TextView) dialog.findViewById(R.Ids.ad_content_text)).getText().toString());
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.Ids.theme_native_ad_choices_view)).getChildCount());
        // While the dialog is showing, no store page has opened yet.
        assertNull(shadowOf(TestApp.app()).getNextStartedActivity());

        // Cancelling the dialog opens the store. The referrer utm_source=_themeapk_result appears
        // URL-encoded in the data string.
        dialog.findViewById(R.Ids.ad_cancel_button).performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + theme
                + "&referrer=utm_source%3D_themeapk_result", store.getDataString());

        // The fallback was used up: a second tap opens its store page at once
        row.midIcon.performClick();
        assertEquals(((ResultItem) row.midIcon.getTag()).getName(),
                shadowOf(TestApp.app()).getNextStartedActivity().getData().getQueryParameter("id"));
    }
}
