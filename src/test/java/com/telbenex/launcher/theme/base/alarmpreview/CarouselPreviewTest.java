/*
 * Drives the detail screen's 3D preview carousel with synthetic touch events sent to the engine's
 * view, and reads the page from the indicator. Each test must call start() first: it launches the
 * activity, takes the engine view and sets the event clock. touch() builds every MotionEvent from
 * that clock, and tap() wraps a down/up pair between idle periods. activeMarker() reports which
 * indicator child shows its active mark, so every page assertion goes through the indicator. The
 * low-memory test instead finds the ImagePagerView placed in the container.
 */
package com.telbenex.launcher.theme.base.alarmpreview;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.censivn.C3DEngine.Engine;
import com.telbenex.launcher.theme.TestApp;
import com.telbenex.launcher.theme.base.ImagePagerView;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.ThemeBaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 3D preview carousel of the detail screen, on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.Wallpaper.class)
public class CarouselPreviewTest {
    private ThemeBaseActivity activity;
    private View engine;
    /**
     * Down time of the current gesture, used by touch(). It moves forward 5000 ms on every
     * ACTION_DOWN, so no two gestures share a down time.
     */
    private long time;

    @Before
    public void offline() throws Exception {
        // Runs before every test, so each launch starts with the same wallpaper-shadow flag and
        // with no network.
        TestApp.Wallpaper.setOurs(false);
        TestApp.offline();
    }

    @Test
    public void carouselAdvancesFollowsDragAndFlingAndMovesIndicator() throws Exception {
        start();
        assertEquals(0, activeMarker());
        // After 2000 ms of idle time the auto-advance has moved one page, so marker 0 becomes
        // marker 1.
        TestApp.idle(2000);
        assertEquals(1, activeMarker());
        tap(); // touching stops the auto-advance
        TestApp.idle(2000);
        // The page is read after the tap, so the later assertions count from wherever the carousel
        // stopped rather than from a fixed index.
        int page = activeMarker();

        // A slow drag of 0.6 page to the left, held still before lifting: it snaps to the next page
        int w = engine.getWidth();
        // The finger moves from 0.8 to 0.2 of the width, which is 0.6 of a page to the left. On a
        // 720 px view that is x=576 to x=144.
        touch(MotionEvent.ACTION_DOWN, w * 0.8f, 0);
        touch(MotionEvent.ACTION_MOVE, w * 0.2f, 100);
        // A second move at the same x, 900 ms later, leaves the finger still before the up. The
        // snap to the next page therefore rests on the distance covered.
        touch(MotionEvent.ACTION_MOVE, w * 0.2f, 1000);
        TestApp.idle(200);
        touch(MotionEvent.ACTION_UP, w * 0.2f, 1100);
        TestApp.idle(2000);
        assertEquals(page + 1, activeMarker());

        // A quick flick to the right goes back a page
        touch(MotionEvent.ACTION_DOWN, w * 0.2f, 0);
        // Here the finger covers 0.4 of the width within 40 ms. The expected return to the earlier
        // page checks that this quick, short movement goes back one page.
        touch(MotionEvent.ACTION_MOVE, w * 0.5f, 20);
        TestApp.idle(200);
        touch(MotionEvent.ACTION_UP, w * 0.6f, 40);
        TestApp.idle(2000);
        assertEquals(page, activeMarker());
    }

    @Test
    public void lowMemoryTapOpensImagePagerWhichTapOrBackCloses() throws Exception {
        // The shadowed ActivityManager reports a low-RAM device before the launch. In that case
        // the tap below is expected to open the image pager.
        shadowOf((ActivityManager) TestApp.app().getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        start();
        tap();
        assertTrue(activity.isImagePreviewShowing());
        // The pager is found by its type among the container's children. findPager fails the test
        // if there is none.
        ImagePagerView pager = findPager(activity.findViewById(R.Ids.container));
        assertEquals(0, ((ViewPager) pager.getChildAt(0)).getCurrentItem());
        // images shown again once the pager is laid out
        pager.setImages(1, image());
        assertEquals(1, ((ViewPager) pager.getChildAt(0)).getCurrentItem());
        ((ViewGroup) pager.getChildAt(0)).getChildAt(0).performClick();
        assertFalse(activity.isImagePreviewShowing());

        tap();
        assertTrue(activity.isImagePreviewShowing());
        activity.onBackPressed();
        assertFalse(activity.isImagePreviewShowing());
    }

    @Test
    public void carouselOfOneImageTakesItsLivePageAfterIt() throws Exception {
        start();
        // Builds a CarouselPage of 720x1280 on the engine singleton and gives it a one-image list.
        // There is no assertion, so the test passes as long as building the pages during the idle
        // period throws nothing.
        CarouselPage page = new CarouselPage(Engine.getInstance(), 720, 1280);
        page.setImages(image());
        TestApp.idle(100); // builds the pages on the engine's thread
    }

    /**
     * Returns a raw List holding one 72x128 ARGB_8888 bitmap drawable. It reads the activity's
     * resources, so call it only after start().
     */
    private java.util.List image() {
        return java.util.Collections.singletonList(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888)));
    }

    private void start() throws Exception {
        activity = (ThemeBaseActivity) TestApp.launch().get();
        // The engine singleton's view is taken after the launch, and touch() dispatches to this
        // view.
        engine = Engine.getInstance().getEngineView();
        time = SystemClock.uptimeMillis();
    }

    /**
     * Idles 100 ms before and 200 ms after the tap. The up comes 50 ms after the down at the same
     * x=100, so there is no movement.
     */
    private void tap() throws Exception {
        TestApp.idle(100);
        touch(MotionEvent.ACTION_DOWN, 100, 0);
        touch(MotionEvent.ACTION_UP, 100, 50);
        TestApp.idle(200);
    }

    private void touch(int action, float x, long at) {
        if (action == MotionEvent.ACTION_DOWN) {
            time += 5000;
        }
        // Every event uses y=200 and meta state 0. Its event time is the down time plus at, so at
        // is counted in ms from the gesture's down.
        engine.dispatchTouchEvent(MotionEvent.obtain(time, time + at, action, x, 200, 0));
    }

    /**
     * Returns the index of the first indicator child whose active view is visible, or -1 if none
     * is.
     */
    private int activeMarker() {
        ViewGroup indicator = activity.findViewById(R.Ids.indicator_view);
        for (int i = 0; i < indicator.getChildCount(); i++) {
            if (indicator.getChildAt(i).findViewById(R.Ids.active).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    private static ImagePagerView findPager(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ImagePagerView) {
                return (ImagePagerView) container.getChildAt(i);
            }
        }
        throw new AssertionError("no image pager");
    }
}
