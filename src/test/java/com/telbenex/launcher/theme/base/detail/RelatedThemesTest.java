/*
 * Checks the related-themes list under the detail screen's preview against a local theme list
 * server. It covers the first page of rows, paging on scroll, the top margins of recycled rows,
 * store links with a tap throttle, and retry footers after failed loads. freshLoader resets
 * LoadManager's static instance by reflection, so each launch() starts a new load. launch() finds
 * the ListView by type in the decor view and waits until either rows or the no-data footer appear.
 * scrollToEnd waits out pending load-more requests, then selects every position and collects theme
 * names from the row holders. Counts such as 2 + 3 + 1 add the preview and title items, the theme
 * rows of three, and the footer.
 */
package com.telbenex.launcher.theme.base.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telbenex.launcher.theme.TestApp;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.detail.data.LoadManager;
import com.telbenex.stubs.server.ThemeListServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RelatedThemesTest {
    private Activity activity;
    private ListView list;

    @Before
    public void freshLoader() throws Exception {
        // The loader keeps the pages of a key for the life of the process; each test is a new process here.
        java.lang.reflect.Field f = LoadManager.class.getDeclaredField("instance");
        // setAccessible lets the test write the field whatever its access. The owner passed is
        // null because the field is static.
        f.setAccessible(true);
        f.set(null, null);
    }

    private void launch() throws Exception {
        activity = TestApp.launch().get();
        list = find(activity.getWindow().getDecorView(), ListView.class);
        // The condition covers both outcomes of the first load. More than three items means theme
        // rows arrived, since the two headers and the footer alone make three; a visible no-data
        // footer means the load failed.
        TestApp.waitFor(() -> list.getCount() > 3 || footerShows(R.Ids.nodata_tips));
    }

    /**
     * Depth-first search that returns the first view of type c, starting with the root itself, or
     * null if there is none.
     */
    private static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /** Scrolls to the list's end, collecting the themes of the rows shown on the way. */
    private Set<String> scrollToEnd() throws Exception {
        // Selecting the last position again and again triggers each next page in turn. The loop
        // ends once the load-more progress is hidden, meaning no request is pending.
        TestApp.waitFor(() -> {
            list.setSelection(list.getCount() - 1);
            return !footerShows(R.Ids.loadmore_progress);
        });
        Set<String> shown = new LinkedHashSet<>();
        // Every position is selected with a 100 ms idle, so each row is bound at least once. The
        // LinkedHashSet drops names seen in several passes and keeps them in first-seen order.
        for (int p = 0; p < list.getCount(); p++) {
            list.setSelection(p);
            TestApp.idle(100);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).getTag() instanceof ThemeListAdapter.ViewHolder) {
                    ThemeListAdapter.ViewHolder h = (ThemeListAdapter.ViewHolder) list.getChildAt(i).getTag();
                    // A row holds up to three themes, and a short last row leaves its remaining
                    // slots null.
                    for (ThemeInfo info : new ThemeInfo[]{h.leftInfo, h.midInfo, h.rightInfo}) {
                        if (info != null) shown.add(info.getName());
                    }
                }
            }
        }
        return shown;
    }

    /**
     * Reads the top margin of the row's left item, which the adapter sets according to the row's
     * position.
     */
    private static int topMargin(View row) {
        return ((ViewGroup.MarginLayoutParams) row.findViewById(R.Ids.theme_item_left).getLayoutParams()).topMargin;
    }

    private boolean footerShows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void relatedThemesShowUnderPreviewAndPageOnScrolling() throws Exception {
        ThemeListServer server = TestApp.startThemeServer();
        launch();
        // Position 1 is the title item; position 0 holds the preview.
        TextView title = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals(activity.getString(R.Strings.theme_detial_recommend), title.getText().toString());
        assertEquals(2 + 3 + 1, list.getCount()); // preview and title, 9 themes in rows of 3, footer
        assertTrue(footerShows(R.Ids.loadmore_progress));

        // Position 2 is the first theme row. Once selected, it is the list's child 0.
        list.setSelection(2);
        TestApp.idle(100);
        ThemeListAdapter.ViewHolder row = (ThemeListAdapter.ViewHolder) list.getChildAt(0).getTag();
        assertNotNull(((BitmapDrawable) row.leftImage.getDrawable()).getBitmap()); // its preview
        // a recycled row takes the top margin of the row it shows now
        ThemeListAdapter rows = (ThemeListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // getView on the wrapped adapter takes row indexes that do not count the headers. Row 0
        // and row 1 are expected to get different top margins.
        int firstTop = topMargin(rows.getView(0, null, list)), laterTop = topMargin(rows.getView(1, null, list));
        assertNotEquals(firstTop, laterTop);
        // Passing the other row's view as convertView checks that a recycled view has its margin
        // reset, in both directions.
        assertEquals(laterTop, topMargin(rows.getView(1, rows.getView(0, null, list), list)));
        assertEquals(firstTop, topMargin(rows.getView(0, rows.getView(1, null, list), list)));
        Set<String> shown = scrollToEnd();
        // The 30 themes fill 10 rows of three, where the first page alone gave 3 rows.
        assertEquals(30, shown.size());
        assertEquals(2 + 10 + 1, list.getCount());
        assertFalse(footerShows(R.Ids.loadmore_progress));
        server.stop();
    }

    @Test
    public void tapOpensThemeStorePageAtMostOnceASecond() throws Exception {
        ThemeListServer server = TestApp.startThemeServer();
        launch();
        list.setSelection(2);
        TestApp.idle(100);
        View row = list.getChildAt(0);
        // Tapping the middle item of the first row opens its store page. The right item, tapped
        // straight after and so within the same second, opens nothing.
        row.findViewById(R.Ids.theme_item_mid).performClick();
        Intent store = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("com.telbenex.theme.neon_city", store.getData().getQueryParameter("id"));
        assertEquals("utm_source=_themeapk", store.getData().getQueryParameter("referrer"));

        row.findViewById(R.Ids.theme_item_right).performClick();
        assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
        server.stop();
    }

    @Test
    public void failedLoadsShowRetryFooters() throws Exception {
        ThemeListServer server = TestApp.startThemeServer();
        // Stopping the server right after starting it makes the first load fail.
        server.stop();
        launch();
        assertTrue(footerShows(R.Ids.nodata_tips));
        server = TestApp.startThemeServer();
        activity.findViewById(R.Ids.nodata_tips).performClick();
        // 6 items are the 2 headers, 3 rows and the footer after the retry succeeds.
        TestApp.waitFor(() -> list.getCount() == 6);
        assertEquals(2 + 3 + 1, list.getCount());

        server.stop();
        // With the server down, the next-page request made by scrollToEnd fails and leaves the
        // load-more retry footer visible.
        scrollToEnd();
        assertTrue(footerShows(R.Ids.loadmore_tips));
        server = TestApp.startThemeServer();
        activity.findViewById(R.Ids.loadmore_tips).performClick();
        // 9 items are 2 headers, 6 rows and the footer: the retried page added three rows.
        TestApp.waitFor(() -> list.getCount() == 9);
        assertEquals(2 + 6 + 1, list.getCount());
        server.stop();
    }
}
