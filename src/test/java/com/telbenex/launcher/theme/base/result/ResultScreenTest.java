/*
 * Exercises the result screen on a 360x640dp phone configuration. It covers the banner, hot theme
 * rows with download labels, paging by drag, the first-load error view, the next-page retry
 * footer, store links, closing to the launcher home, row numbering and count formatting.
 * freshProcess clears by reflection the objects that outlive a test: the theme list loader, the
 * Volley request queue and the fallback ad, plus the native loader. open() builds the activity
 * with apply extras and waits for items or the retry view. drag() sends synthetic gestures to the
 * RecyclerView, and scrollToEnd alternates collect and drag until the footer shows, gathering
 * theme names and priorities.
 */
package com.telbenex.launcher.theme.base.result;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telbenex.base.volley.VolleyInit;
import com.telbenex.launcher.theme.TestApp;
import com.telbenex.launcher.theme.ad.AdManager;
import com.telbenex.launcher.theme.ad.NativeAdLoader;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.result.data.ThemeListLoader;
import com.telbenex.launcher.theme.base.view.ResultAdView;
import com.telbenex.stubs.server.ThemeListServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** On a phone's screen of 360x640dp. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ResultScreenTest {
    private ThemeResultActivity activity;
    private RecyclerView list;
    /**
     * Holds the priorities of every item seen across scrollToEnd calls. Being a set, it shows
     * whether retried items got numbers distinct from earlier ones.
     */
    private final Set<Integer> priorities = new LinkedHashSet<>();

    @Before
    public void freshProcess() throws Exception {
        // The loader keeps page 1, the ad managers their ads and Volley its image loader (whose
        // batched answers wait on the main looper) for the life of the process; each test is a new
        // process here.
        clear(ThemeListLoader.class, null, "instance");
        clear(VolleyInit.class, null, "requestQueue");
        clear(AdManager.class, AdManager.INSTANCE, "fallbackAd");
        NativeAdLoader.INSTANCE.clear();
    }

    /**
     * Nulls the named field of the given owner; a null owner means the field is static.
     */
    private static void clear(Class<?> type, Object owner, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, null);
    }

    /** Opens the result screen as a successful apply does. */
    private void open() throws Exception {
        Intent intent = new Intent(TestApp.app(), ThemeResultActivity.class)
                .putExtra("intent_theme_icon", com.neon.flowers.theme3d.R.drawable.ic_launcher)
                .putExtra("intent_theme_service", TestApp.LAUNCHER);
        activity = Robolectric.buildActivity(ThemeResultActivity.class, intent).setup().get();
        list = activity.findViewById(R.Ids.theme_result_recycle_view);
        // Waits for either outcome of the first load: items in the adapter, or the retry view
        // added to the layout.
        TestApp.waitFor(() -> list.getAdapter().getItemCount() > 0 || activity.findViewById(R.Ids.theme_result_retry_view) != null);
        TestApp.idle(100);
    }

    /** A finger drag up the list by dy pixels. */
    private void drag(int dy) throws Exception {
        // Ten moves 20 ms apart, then the up at 400 ms at the final y. With dy=300 the finger goes
        // from y=400 to y=100 in steps of 30.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 400 - i * dy / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 400 - dy, 0));
        // The 300 ms idle lets the scroll and any page load it started settle before the next
        // collect.
        TestApp.idle(300);
    }

    /** Drags to the end, collecting the themes shown on the way; returns the footer's text. */
    private String scrollToEnd(Set<String> shown) throws Exception {
        // Drags at most 40 times. The loop ends as soon as footer() is non-null, meaning the
        // footer is on screen.
        for (int n = 0; n < 40 && footer() == null; n++) {
            collect(shown);
            drag(300);
        }
        collect(shown);
        return footer();
    }

    private String footer() {
        TextView footer = activity.findViewById(R.Ids.theme_result_no_more_view);
        // Returns null when the footer is absent or not shown, so a footer still off-screen counts
        // as not reached.
        return footer != null && footer.isShown() ? footer.getText().toString() : null;
    }

    private void collect(Set<String> shown) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            if (h instanceof ResultItemViewHolder) {
                ResultItemViewHolder row = (ResultItemViewHolder) h;
                for (View icon : new View[]{row.leftIcon, row.midIcon, row.rightIcon}) {
                    // Only shown icons tagged with a ResultItem count, so the empty slots of a
                    // short row are skipped.
                    if (icon.isShown() && icon.getTag() instanceof ResultItem) {
                        shown.add(((ResultItem) icon.getTag()).getName());
                        priorities.add(((ResultItem) icon.getTag()).getPriority());
                    }
                }
            }
        }
    }

    @Test
    public void showsBannerAndHotThemesAndPagesToTheEnd() throws Exception {
        ThemeListServer server = TestApp.startThemeServer();
        open();

        assertTrue(activity.findViewById(R.Ids.theme_result_applied_success_layout).isShown());
        ResultItemViewHolder first = (ResultItemViewHolder) list.findViewHolderForAdapterPosition(0);
        // Each label is the item's download count formatted by ResultItem.formatCount, rounded
        // down to hundreds.
        assertEquals("12,300+", first.leftLabel.getText().toString());
        assertEquals("8,700+", first.midLabel.getText().toString());
        assertEquals("100+", first.rightLabel.getText().toString());
        // The result of waitFor is asserted, so a preview that never loads fails the test.
        assertTrue(TestApp.waitFor(() -> first.leftIcon.getDrawable() instanceof BitmapDrawable)); // its preview
        // the native ad, once loaded, is the second row
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView instanceof ResultAdView);

        Set<String> shown = new LinkedHashSet<>();
        String footer = scrollToEnd(shown);
        // By the end of scrolling, the banner has moved off screen.
        assertFalse(activity.findViewById(R.Ids.theme_result_applied_success_layout).isShown());
        assertEquals(30, shown.size());
        assertEquals(1 + 10 + 1, list.getAdapter().getItemCount()); // ad, 10 rows (page 2 loaded once), footer
        assertEquals(activity.getString(R.Strings.theme_result_no_more_themes), footer);
        server.stop();
    }

    @Test
    public void firstLoadFailingShowsErrorViewWhoseRetryLoads() throws Exception {
        ThemeListServer server = TestApp.startThemeServer();
        server.stop();
        open();
        View error = activity.findViewById(R.Ids.theme_result_retry_view);
        assertTrue(error.isShown());
        // While the error view shows, the adapter holds no items.
        assertEquals(0, list.getAdapter().getItemCount());

        server = TestApp.startThemeServer();
        error.performClick();
        TestApp.waitFor(() -> list.getAdapter().getItemCount() > 3);
        assertFalse(error.isShown());
        assertTrue(list.getAdapter().getItemCount() > 3);
        server.stop();
    }

    @Test
    public void failedNextPageShowsRetryFooterWhichLoadsIt() throws Exception {
        ThemeListServer server = TestApp.startThemeServer();
        // No ad row: the themes alone must overfill the list for a drag to reach its end
        TestApp.offline();
        open();
        // Stopping the server after the first page makes the request for the next page fail, so
        // the footer shows the retry text.
        server.stop();
        Set<String> shown = new LinkedHashSet<>();
        assertEquals(activity.getString(R.Strings.load_fail_retry), scrollToEnd(shown));
        // The 24 themes shown all come from the first page.
        assertEquals(24, shown.size());

        server = TestApp.startThemeServer();
        // Clicking the footer retries the failed page. The next scroll then reaches the end footer
        // with all 30 themes.
        activity.findViewById(R.Ids.theme_result_no_more_view).performClick();
        assertEquals(activity.getString(R.Strings.theme_result_no_more_themes), scrollToEnd(shown));
        assertEquals(30, shown.size());
        assertEquals(30, priorities.size()); // the retried page's rows are numbered after the first page's
        server.stop();
    }

    @Test
    public void tapOnThemeOpensItsStorePage() throws Exception {
        ThemeListServer server = TestApp.startThemeServer();
        // the detail screen comes first; offline it loads no fallback ad to show before the store
        TestApp.offline();
        TestApp.launch();
        open();
        ((ResultItemViewHolder) list.findViewHolderForAdapterPosition(0)).midIcon.performClick();
        Intent store = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("com.telbenex.theme.neon_city", store.getData().getQueryParameter("id"));
        assertEquals("utm_source=_themeapk_result", store.getData().getQueryParameter("referrer"));
        server.stop();
    }

    @Test
    public void closeAndBackOpenLauncherHomeAndFinish() throws Exception {
        // With version 10800, close and back open the launcher's home. Version 10799, below, only
        // finishes the activity.
        TestApp.installLauncher(10800, 0);
        open();
        activity.findViewById(R.Ids.theme_result_close_view).performClick();
        Intent home = shadowOf(TestApp.app()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(TestApp.LAUNCHER, home.getPackage());
        assertTrue(activity.isFinishing());

        // open() builds a new activity each time, so each step checks a fresh screen.
        open();
        activity.onBackPressed();
        assertTrue(shadowOf(TestApp.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());

        TestApp.installLauncher(10799, 0); // too old to be opened: close only finishes
        open();
        activity.findViewById(R.Ids.theme_result_close_view).performClick();
        assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowsNumberTheirItemsByRowAndColumnThenEndInTheFooter() throws Exception {
        TestApp.offline();
        open();
        java.util.List<ResultItem> page = new java.util.ArrayList<>();
        for (int i = 0; i < 4; i++) {
            page.add(new ResultItem());
        }
        activity.bindItems(new java.util.ArrayList<>(page), false);
        // Priority is row × 10 + column, both counted from 1. The fourth item is row 2, column 1,
        // giving 21, which shows three items per row.
        int[] expected = {11, 12, 13, 21};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], page.get(i).getPriority());
        }

        // a single row is followed by the footer
        activity.bindItems(new java.util.ArrayList<>(page.subList(0, 1)), false);
        TestApp.idle(100);
        // The two items are the single row and the footer.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(list.findViewHolderForAdapterPosition(1) instanceof ResultFooterViewHolder);
    }

    @Test
    public void downloadCountsShowHundredsWithGrouping() {
        // The US locale makes the grouping separator a comma.
        Locale.setDefault(Locale.US);
        // Counts round down to hundreds with at least 100: 0 and 199 give "100+", 299 gives
        // "200+", and 120099 gives "120,000+".
        assertEquals("100+", ResultItem.formatCount(0));
        assertEquals("100+", ResultItem.formatCount(199));
        assertEquals("200+", ResultItem.formatCount(299));
        assertEquals("120,000+", ResultItem.formatCount(120099));
    }
}
