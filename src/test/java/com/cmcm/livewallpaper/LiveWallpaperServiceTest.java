/*
 * Checks that two wallpaper engines from one service share a single UnityPlayer, read from the
 * service's unityPlayer field, and that it runs exactly while at least one engine is visible.
 * Visibility changes go through visible, which sets the framework's reported flag before the
 * callback. running probes the player by injecting a touch.
 */
package com.cmcm.livewallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {

    @Test
    public void unityRunsWhileAnyEngineIsVisible() {
        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        // Creating it logs the build line once (UnityLwpLog)
        assertTrue(ShadowLog.getLogsForTag("UnityLWP").get(0).msg.startsWith("Starting"));
        WallpaperService.Engine first = service.onCreateEngine();
        WallpaperService.Engine second = service.onCreateEngine();
        UnityPlayer unity = ReflectionHelpers.getField(service, "unityPlayer");

        // A created surface on its own leaves the player stopped; only a visible engine starts it.
        first.onSurfaceCreated(first.getSurfaceHolder());
        assertFalse(running(unity));
        visible(first, true);
        assertTrue(running(unity));
        visible(second, true);
        // With first hidden while second still shows, the player keeps running; hiding second as
        // well stops it.
        visible(first, false);
        assertTrue(running(unity));
        visible(second, false);
        assertFalse(running(unity));
        visible(second, true);
        assertTrue(running(unity));

        // The showing engine destroyed while the other is hidden: detach reports it hidden but
        // leaves the framework's visible flag set
        second.onVisibilityChanged(false);
        second.onDestroy();
        assertFalse(running(unity));
    }

    /** As the framework reports visibility: the engine's reported state first, then the callback. */
    private static void visible(WallpaperService.Engine engine, boolean visible) {
        // mReportedVisible is what Engine.isVisible returns, so code that asks the engine sees the
        // same state the callback reports.
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mReportedVisible", visible);
        engine.onVisibilityChanged(visible);
    }

    /** The Unity stand-in takes input only while running. */
    private static boolean running(UnityPlayer unity) {
        return unity.injectEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }
}
