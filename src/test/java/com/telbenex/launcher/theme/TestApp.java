/*
 * Shared helpers for the tests. app returns the per-test application, launch and idle drive the
 * main looper, and installLauncher registers a launcher package whose theme service binds to
 * LauncherThemeService. idle is the clock the other helpers build on: it advances the main looper
 * in 100 ms steps and sleeps briefly between steps so background threads can post. The remaining
 * helpers reset state the app or the shadows keep between tests: the reporter singleton, the
 * wallpaper shadow's static field and the active network.
 */
package com.telbenex.launcher.theme;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import com.telbenex.stubs.launcher.LauncherThemeService;
import com.telbenex.stubs.server.ThemeListServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app as Android starts it, the local theme server and the launcher stand-in. */
public final class TestApp {
    public static final String LAUNCHER = "com.telbenex.launcher";
    public static final ComponentName LAUNCHER_SERVICE =
            new ComponentName(LAUNCHER, "com.telbenex.theme.core.ThemeManagerService");

    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the theme-list stand-in server and points the setting at it. */
    public static ThemeListServer startThemeServer() throws Exception {
        ThemeListServer server = new ThemeListServer();
        server.start();
        // commit writes synchronously, so the server URL is in place before the caller starts the
        // code that reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("theme_server_url", server.url()).commit();
        return server;
    }

    /** Installs the launcher stand-in with the given version code; its theme service answers {@code answer}. */
    public static void installLauncher(int versionCode, int answer) {
        // These are static fields of the service class and outlive a test, so each install sets
        // both again.
        LauncherThemeService.answer = answer;
        LauncherThemeService.currentTheme = null;
        PackageInfo info = new PackageInfo();
        info.packageName = LAUNCHER;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = LAUNCHER;
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(LAUNCHER_SERVICE);
        // The theme service is found by the action "android.service.theme.ManagerService", so an
        // implicit bind with that action resolves to LAUNCHER_SERVICE.
        shadowOf(app().getPackageManager()).addIntentFilterForService(LAUNCHER_SERVICE,
                new IntentFilter("android.service.theme.ManagerService"));
        // bindService to LAUNCHER_SERVICE then connects with the binder LauncherThemeService
        // returns from onBind.
        shadowOf(app()).setComponentNameAndServiceForBindService(LAUNCHER_SERVICE,
                Robolectric.setupService(LauncherThemeService.class).onBind(null));
    }

    /** Starts the launcher activity from the manifest's MAIN/LAUNCHER intent. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, intent).setup();
        // idle(1000) runs 11 steps, giving 1.1 s of clock time so the first screen's posted work
        // has run before tests look.
        idle(1000);
        return controller;
    }

    /** Lets the main looper run for {@code millis} of clock time, giving background threads time to post. */
    public static void idle(long millis) throws InterruptedException {
        // The step runs for t = 0 through millis, so idle(1500) makes 16 steps (1.6 s of clock and
        // about 160 ms of real sleep), and idle(0) still makes one.
        for (long t = 0; t <= millis; t += 100) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * WallpaperManager as the tests set it: Robolectric 4.18.1's own shadow of it cannot load on
     * SDK 35 (it names android.app.wallpaper.WallpaperDescription, added in 36). Use with
     * {@code @Config(shadows = TestApp.Wallpaper.class)}; its state lasts across tests.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        private static WallpaperInfo current;

        /** Makes this app's live wallpaper the current one (true) or none current (false). */
        public static void setOurs(boolean ours) throws Exception {
            // Cleared first so that setOurs(false), or a failed lookup, leaves no wallpaper
            // current.
            current = null;
            if (ours) {
                Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app().getPackageName());
                // GET_META_DATA is needed because the WallpaperInfo constructor reads the
                // service's wallpaper metadata. The first matching service is taken.
                ResolveInfo info = app().getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0);
                current = new WallpaperInfo(app(), info);
            }
        }

        @Implementation
        protected WallpaperInfo getWallpaperInfo() {
            return current;
        }
    }

    /**
     * A new process's statistics: the reporter singleton is dropped, so the next report starts it afresh
     * with its start-up tasks posted in this test (one left pending by an earlier test may never run
     * and would hold the sender for ever).
     */
    public static void freshStats() throws Exception {
        java.lang.reflect.Field instance = com.telbenex.launcher.theme.base.report.StatsReporter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null drops the existing reporter without running any of its
        // cleanup.
        instance.set(null, null);
    }

    /** Lets the main looper run, as idle does, until the condition holds (at most 10 s of clock time). */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round and once more at the end, so a condition that
        // already holds costs no idling.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
        return condition.getAsBoolean();
    }

    /** No network: no ad loads, so no ad loading view or fallback ad comes in the way. */
    public static void offline() {
        // With no active network info, the app sees no connection at all.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
