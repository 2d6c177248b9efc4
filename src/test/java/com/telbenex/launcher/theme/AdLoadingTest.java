/*
 * Covers the ad loading screen over the detail activity. start builds the manifest's launcher
 * activity while frames are paused, so the loading ring advances only as TestApp.idle moves the
 * clock, and ringTexts draws the ring onto a bitmap canvas to read its texts. Ad behaviour is
 * judged from the "Infoc" messages that sent collects after the start-up delay, and indexOf
 * compares the order of load and show reports. The tests vary network, SIM country and back
 * presses to check when ads load, when the ring holds, and which dialog back opens.
 */
package com.telbenex.launcher.theme;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.view.CustomAlertDialog;
import com.telbenex.launcher.theme.base.view.NativeAdDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ad loading screen over the detail screen, and back while ads are about (ad issue, jobs 1 and 2). */
@RunWith(RobolectricTestRunner.class)
public class AdLoadingTest {
    /**
     * These are matched as prefixes by indexOf, so the trailing '&' keeps "value=1" from also
     * matching a longer value such as "value=10".
     */
    private static final String LOAD_PRIMARY = "beautify_theme_adSDK_LoadAD &value=1&";
    private static final String LOAD_FALLBACK = "beautify_theme_adSDK_LoadAD &value=2&";
    private static final String SHOW_PRIMARY = "beautify_theme_adSDK_showAD &class=1&value=1&";

    @Before
    public void setUp() throws Exception {
        // Frames run only as the test moves the clock, so the ring can be seen on its way
        ShadowChoreographer.setPaused(true);
        // Clearing the log and resetting the reporter means sent only sees reports made in this
        // test.
        ShadowLog.clear();
        TestApp.freshStats();
    }

    /** The activity the manifest's launcher intent names, created, started and shown. */
    public static Activity start() throws Exception {
        Intent intent = TestApp.app().getPackageManager().getLaunchIntentForPackage(TestApp.app().getPackageName());
        // setup runs create, start, resume and visible. Unlike TestApp.launch, it does not idle
        // afterwards, so the ring is still at its starting state when the test first looks.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    static ViewGroup adContainer(Activity activity) {
        // The id is looked up by name in the app's own package, since the base R used elsewhere is
        // not consulted for it.
        return activity.findViewById(activity.getResources().getIdentifier("ad_container", "id", activity.getPackageName()));
    }

    /** The reports the analytics stand-in got, in order, once the start-up tasks (30 s on a first launch) are done. */
    public static List<String> sent() throws Exception {
        // 31 s of clock time lets the reporter's start-up tasks run, so its queued reports reach
        // the log before it is read.
        TestApp.idle(31000);
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Infoc")) {
            out.add(item.msg);
        }
        return out;
    }

    /**
     * Returns the first report starting with the prefix, or -1 if there is none; callers compare
     * these indices to check order.
     */
    public static int indexOf(List<String> reports, String start) {
        for (int i = 0; i < reports.size(); i++) {
            if (reports.get(i).startsWith(start)) {
                return i;
            }
        }
        return -1;
    }

    /** The texts the loading ring draws. */
    private static List<String> ringTexts(View ring) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        ring.draw(canvas);
        // The cast holds only under legacy graphics, where each drawText call is kept in order on
        // the shadow.
        ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    @Test
    public void onlineTheRingCompletesThePrimaryAdShowsThenThePreview() throws Exception {
        Activity activity = start();
        View ring = adContainer(activity).getChildAt(0);
        assertTrue(ring instanceof ThemeLoadingView);
        // Before any loading, the ring draws the app's bg string.
        assertTrue(ringTexts(ring).contains(activity.getString(com.neon.flowers.theme3d.R.string.bg)));

        TestApp.idle(1500);
        assertTrue(ringTexts(ring).contains("100%"));
        // Once the ring reaches 100% the container is emptied, so the loading view is gone.
        assertEquals(0, adContainer(activity).getChildCount());
        List<String> sent = sent();
        // The first check guards the second: a missing LOAD_PRIMARY would give -1, which is less
        // than any found index.
        assertTrue(indexOf(sent, LOAD_PRIMARY) >= 0 && indexOf(sent, LOAD_PRIMARY) < indexOf(sent, LOAD_FALLBACK));
        assertTrue(indexOf(sent, "beautify_theme_adSDK_ReturnAD &value=1&themeid=YOUR_AD_POSITION_ID&result=1") > 0);
        assertTrue(indexOf(sent, SHOW_PRIMARY) > 0);
    }

    @Test
    public void offlineThePreviewComesStraightUpWithNoAd() throws Exception {
        TestApp.offline();
        Activity activity = start();
        // Offline the loading screen is not even put up
        assertEquals(0, adContainer(activity).getChildCount());
        TestApp.idle(1500);
        List<String> sent = sent();
        assertEquals(-1, indexOf(sent, "beautify_theme_adSDK_LoadAD"));
        assertEquals(-1, indexOf(sent, "beautify_theme_adSDK_showAD"));
    }

    @Test
    public void inEuropeTheRingHoldsAt70UntilConsentThenAdsLoad() throws Exception {
        // A German SIM country puts the app on the consent path.
        shadowOf((TelephonyManager) TestApp.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        Activity activity = start();
        TestApp.idle(1000);
        View ring = adContainer(activity).getChildAt(0);
        List<String> texts = ringTexts(ring);
        assertTrue(texts.contains("70%"));
        assertTrue(texts.contains(activity.getString(com.neon.flowers.theme3d.R.string.bg)));
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // sent() idles 31 s of clock time, and there is still no load report, so ads wait for
        // consent however long it takes.
        assertEquals(-1, indexOf(sent(), "beautify_theme_adSDK_LoadAD"));
        // The ring is still held at 70% after those 31 s.
        assertTrue(ringTexts(ring).contains("70%"));

        // Confirming consent releases the hold, after which the ring completes and the primary ad
        // loads.
        consent.findViewById(R.Ids.btn_confirm_protocol).performClick();
        TestApp.idle(1000);
        assertTrue(ringTexts(ring).contains("100%"));
        assertEquals(0, adContainer(activity).getChildCount());
        List<String> sent = sent();
        assertTrue(indexOf(sent, LOAD_PRIMARY) < indexOf(sent, LOAD_FALLBACK));
        assertTrue(indexOf(sent, SHOW_PRIMARY) > 0);
    }

    @Test
    public void backIsHeldWhileLoadingThenShowsTheFallbackInsteadOfLeaving() throws Exception {
        Activity activity = start();
        // A back press during loading is swallowed: the activity keeps running and no dialog
        // opens.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        TestApp.idle(1500);
        // Back after loading shows the fallback native ad dialog instead of finishing.
        activity.onBackPressed();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof NativeAdDialog);
        assertTrue(shown.isShowing());
        assertFalse(activity.isFinishing());
        // Reported as a fallback show (value 2) of a Facebook native ad (class 4)
        assertTrue(indexOf(sent(), "beautify_theme_adSDK_showAD &class=4&value=2&") > 0);

        // Shown once, the ad is used up: the next back gets the quit dialog
        shown.findViewById(R.Ids.ad_cancel_button).performClick();
        // The latest dialog is now the quit dialog, not another native ad dialog.
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
    }

    @Test
    public void backAfterAnApplyRequestOrWithTheLauncherInstalledGetsTheQuitDialog() throws Exception {
        AdThemeActivity activity = (AdThemeActivity) start();
        TestApp.idle(1500);
        // The field is set directly to stand for a user's apply request.
        activity.applyRequested = true;
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);

        // Reset so the next getLatestDialog can only come from the second activity.
        ShadowDialog.reset();
        // With the launcher package present at version 40000, back from a new activity goes
        // straight to the quit dialog.
        TestApp.installLauncher(40000, 0);
        Activity second = start();
        TestApp.idle(1500);
        second.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
    }
}
