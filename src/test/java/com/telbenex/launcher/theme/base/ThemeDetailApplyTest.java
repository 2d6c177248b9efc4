/*
 * Tests the theme detail screen that TestApp.launch opens, from the launcher state shown in its
 * tips and buttons through to applying the theme. Each test starts offline with no live wallpaper
 * of ours current, installs a launcher at a chosen version through TestApp, and then drives
 * clicks, package broadcasts and activity results. Applying goes through the live-wallpaper
 * picker. On RESULT_OK the screen either opens the launcher's home or asks LauncherThemeService,
 * whose canned answer leads to success, a failure toast, an update guide, or silence that a 60 s
 * timer turns into a failure. Helpers skip picker intents, trap System.exit and read the private
 * timeout Timer by reflection.
 */
package com.telbenex.launcher.theme.base;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.livewallpaper.LiveWallpaperService;
import com.telbenex.launcher.notify.NotificationTask;
import com.telbenex.launcher.theme.TestApp;
import com.telbenex.launcher.theme.base.result.ThemeResultActivity;
import com.telbenex.launcher.theme.base.view.BottomStyleDialog;
import com.telbenex.stubs.launcher.LauncherThemeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The detail screen of AdThemeActivity and applying the theme, with the launcher stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.Wallpaper.class)
public class ThemeDetailApplyTest {
    /**
     * The theme's own package: the expected current theme after applying, the prefix of the file
     * provider authority, and the package whose theme_id string goes into the store referrer.
     */
    private static final String PKG = "com.neon.flowers.theme3d";
    /**
     * Store page prefix; the launcher or locker package and a referrer follow it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    @Before
    public void offline() throws Exception {
        // setOurs is static, so without this reset a true left by an earlier test would carry
        // over.
        TestApp.Wallpaper.setOurs(false);
        // No network: no ad loading view and no fallback ad in the way of the buttons and back
        TestApp.offline();
    }

    @Test
    public void launcherStateFollowsPackageChanges() throws Exception {
        // The update tip and button asserted next show that 35699 counts as too old.
        TestApp.installLauncher(35699, 0);
        Activity a = TestApp.launch().get();
        assertButtons(a, a.getString(R.Strings.laucher_guide_content_word).replace("\n", ""),
                a.getString(R.Strings.theme_detail_btn_update), false);

        // At 35700 with no locker installed, the screen swaps the single button for the
        // launcher-and-locker pair, and no tip shows.
        TestApp.installLauncher(35700, 0);
        packageChanged(Intent.ACTION_PACKAGE_ADDED, TestApp.LAUNCHER);
        assertButtons(a, null, null, true);

        // The broadcast names only the launcher, yet the locker is noticed too: the pair gives way
        // to the single apply button.
        installLocker();
        packageChanged(Intent.ACTION_PACKAGE_ADDED, TestApp.LAUNCHER);
        assertButtons(a, null, a.getString(R.Strings.theme_detail_btn_apply), false);

        // Deleting the package and broadcasting its removal brings back the uninstalled tip and
        // the install button.
        shadowOf(a.getPackageManager()).deletePackage(TestApp.LAUNCHER);
        packageChanged(Intent.ACTION_PACKAGE_REMOVED, TestApp.LAUNCHER);
        assertButtons(a, a.getString(R.Strings.laucher_guide_uninstall_word).replace("\n", ""),
                a.getString(R.Strings.launcher_guide_install), false);
        // Besides the resource text with newlines removed, this checks the rendered tip itself.
        assertTrue(((TextView) a.findViewById(R.Ids.theme_tips)).getText().toString().contains("launcher. Install"));
    }

    @Test
    public void launcherInstalledWhileOpenIsFound() throws Exception {
        // Launched with no launcher, so the install must be picked up from the broadcast alone.
        Activity a = TestApp.launch().get();
        TestApp.installLauncher(35700, 0);
        packageChanged(Intent.ACTION_PACKAGE_ADDED, TestApp.LAUNCHER);
        assertButtons(a, null, null, true);
    }

    @Test
    public void failedLauncherDownloadIsNotReportedComplete() throws Exception {
        // No context is created, so the server answers every request with 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // answers 404
        server.start();
        java.util.List<Float> progress = new java.util.ArrayList<>();
        AtomicInteger finished = new AtomicInteger();
        try {
            // The assertions follow the call directly, so every callback has run by the time it
            // returns.
            ApkInstaller.downloadAndInstall(TestApp.app(), "http://127.0.0.1:" + server.getAddress().getPort() + "/launcher.apk",
                    new ApkInstaller.InstallCallback() {
                        public boolean isCancelled() {
                            return false;
                        }

                        public void onStart() {
                        }

                        public void onProgress(float p) {
                            progress.add(p);
                        }

                        public void onFinished() {
                            finished.incrementAndGet();
                        }
                    });
        } finally {
            server.stop(0);
        }
        // A failed download must never report 100% progress, yet onFinished runs exactly once.
        assertFalse(progress.contains(100f));
        assertEquals(1, finished.get()); // the caller puts its button back for a retry
    }

    @Test
    public void applyWithOurWallpaperSetOpensLauncherHome() throws Exception {
        TestApp.installLauncher(40000, 0);
        Activity a = TestApp.launch().get();
        // The button starts the live-wallpaper picker for a result, naming this app's
        // LiveWallpaperService.
        Intent picker = pick(a, R.Ids.btn_apply_to_launcher);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(new ComponentName(a, LiveWallpaperService.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // Because our wallpaper is current when the picker returns OK, the screen goes straight to
        // the launcher's home with live_wallpaper_flag and finishes. The theme service is never
        // asked, so currentTheme stays null.
        TestApp.Wallpaper.setOurs(true);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, null);
        Intent home = nextStarted(a);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(TestApp.LAUNCHER, home.getPackage());
        assertTrue(home.getBooleanExtra("live_wallpaper_flag", false));
        assertTrue(a.isFinishing());
        assertNull(LauncherThemeService.currentTheme);
    }

    @Test
    public void applyThroughLauncherServiceOpensResultScreen() throws Exception {
        TestApp.installLauncher(40000, 0);
        // With the locker installed too, the single theme_controll button does the applying.
        installLocker();
        // The service answers within execute(), as a launcher that answers at once can
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<? extends Activity> detail = TestApp.launch();
        Activity a = detail.get();
        TextView apply = a.findViewById(R.Ids.theme_controll);
        // A cancelled picker shows the not-set toast and gives the apply button back, enabled, for
        // another try.
        cancelPick(detail, R.Ids.theme_controll);
        assertEquals(a.getString(R.Strings.not_set_live_wallpaper), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.Strings.theme_detail_btn_apply), apply.getText().toString());
        assertTrue(apply.isEnabled());

        // Here our wallpaper is not current after OK, so the screen asks the theme service instead
        // of opening home.
        Intent picker = pick(a, R.Ids.theme_controll);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, null);
        TestApp.idle(300);
        // The answer cancelled this apply's timeout: no failure toast 60 s later
        assertNull(scheduledTask(a));

        // The service records the applied package, and the result screen receives the theme's
        // launcher icon and the launcher package.
        assertEquals(PKG, LauncherThemeService.currentTheme);
        Intent result = nextStarted(a);
        assertEquals(ThemeResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(com.neon.flowers.theme3d.R.drawable.ic_launcher, result.getIntExtra("intent_theme_icon", 0));
        assertEquals(TestApp.LAUNCHER, result.getStringExtra("intent_theme_service"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void applyFailuresAndCancelledPicker() throws Exception {
        // Unlike the 0 passed in the success test, 1 here makes the first apply end in the failure
        // toast.
        TestApp.installLauncher(40000, 1);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<? extends Activity> detail = TestApp.launch();
        Activity a = detail.get();
        String failed = a.getString(R.Strings.theme_changing_fail);

        shadowOf(a).receiveResult(pick(a, R.Ids.btn_apply_to_launcher), Activity.RESULT_OK, null);
        TestApp.idle(300);
        // A failed answer records no theme and leaves no timeout task behind.
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertNull(LauncherThemeService.currentTheme);
        assertNull(scheduledTask(a));

        // Answer 2 brings up the bottom-sheet update guide instead of a toast.
        LauncherThemeService.answer = 2;
        shadowOf(a).receiveResult(pick(a, R.Ids.btn_apply_to_launcher), Activity.RESULT_OK, null);
        TestApp.idle(300);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof BottomStyleDialog && guide.isShowing());
        assertEquals("Your launcher is out of date. Update it to apply this 3D theme.",
                ((TextView) guide.findViewById(R.Ids.guide_word_content)).getText().toString());
        guide.dismiss();

        // No answer: the 60 s timer's task is what reports the failure
        ShadowToast.reset();
        // With NO_ANSWER the service never replies, so no toast appears within the 300 ms.
        LauncherThemeService.answer = LauncherThemeService.NO_ANSWER;
        shadowOf(a).receiveResult(pick(a, R.Ids.btn_apply_to_launcher), Activity.RESULT_OK, null);
        TestApp.idle(300);
        assertNull(ShadowToast.getTextOfLatestToast());
        TimerTask timeout = scheduledTask(a);
        // The window allows up to a second of wall time between scheduling the task and reading it
        // here.
        long delay = timeout.scheduledExecutionTime() - System.currentTimeMillis();
        assertTrue(delay > 59000 && delay <= 60000);
        // The task is run directly instead of waiting 60 s. Its failure toast is posted to the
        // main looper, hence the idle before the check.
        timeout.run();
        TestApp.idle(100);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        // Picker cancelled with no live wallpaper of ours current
        TextView launcher = a.findViewById(R.Ids.btn_apply_to_launcher);
        // A cancelled picker shows the toast and keeps the screen open, and the launcher button
        // gets its apply_to_launcher text back, enabled.
        cancelPick(detail, R.Ids.btn_apply_to_launcher);
        assertEquals(a.getString(R.Strings.not_set_live_wallpaper), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.Strings.apply_to_launcher), launcher.getText().toString());
        assertTrue(launcher.isEnabled());
    }

    @Test
    public void launcherMissingOrOldOpensItsStorePage() throws Exception {
        // A cached advertising id, which the store link is expected to carry as xaid.
        PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit().putString("key_gaid_info", "gaid-1").commit();
        Activity a = TestApp.launch().get();
        // No launcher is installed, so the button leads to the launcher's store page.
        a.findViewById(R.Ids.theme_controll).performClick();
        Intent store = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        // The referrer utm_source=<theme_id>&xaid=<id> is encoded as a single query value, so its
        // = and & appear as %3D and %26.
        assertEquals(STORE + TestApp.LAUNCHER + "&referrer=utm_source%3D"
                + a.getString(a.getResources().getIdentifier("theme_id", "string", PKG))
                + "%26xaid%3Dgaid-1", store.getDataString());
    }

    @Test
    public void withoutStoreAppTheLauncherApkIsDownloadedThenInstalled() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger downloads = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends the first 1000 of the 2000 announced bytes, then holds the rest until release is
        // counted down (5 s at most), so the screen can be checked mid-download.
        server.createContext("/launcher.apk", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, 2000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // send the rest
            }
            out.write(new byte[1000]);
            out.close();
        });
        server.start();
        // Points the launcher download address, read from default preferences, at the local
        // server.
        PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit().putString("launcher_download_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/launcher.apk").commit();
        // No store app, but a package installer
        shadowOf(TestApp.app()).checkActivities(true);
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.Install");
        IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW);
        apk.addDataScheme("content");
        apk.addDataType("application/vnd.android.package-archive");
        apk.addCategory(Intent.CATEGORY_DEFAULT);
        // The installer matches a content: URI of APK type, so the install intent can be started.
        shadowOf(TestApp.app().getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(TestApp.app().getPackageManager()).addIntentFilterForActivity(installer, apk);
        try {
            Activity a = TestApp.launch().get();
            a.findViewById(R.Ids.theme_controll).performClick();
            ProgressBar bar = a.findViewById(R.Ids.cml_download_pb);
            // Waits until the first half has been read and reported.
            waitFor(() -> bar.getProgress() > 0);
            assertEquals(View.VISIBLE, bar.getVisibility());
            // While downloading, the progress bar takes the button's place.
            assertEquals(View.GONE, a.findViewById(R.Ids.theme_controll).getVisibility());
            assertEquals(47, bar.getProgress());

            // The download thread installs it; the main looper waits meanwhile (Robolectric's package
            // manager is not safe for use from two threads at once)
            release.countDown();
            // Real sleeps rather than looper idling while the download thread finishes and starts
            // the install intent; 50 × 100 ms caps the wait at 5 s.
            for (int i = 0; i < 50 && shadowOf(a).peekNextStartedActivity() == null; i++) {
                Thread.sleep(100);
            }
            TestApp.idle(100);
            assertEquals(View.GONE, bar.getVisibility());
            assertEquals(View.GONE, bar.getVisibility());
            Intent install = nextStarted(a);
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The APK is offered through the app's file provider.
            assertEquals(PKG + ".fileProvider", install.getData().getAuthority());

            // Downloaded already: the next tap installs it at once
            a.findViewById(R.Ids.theme_controll).performClick();
            // The same URI with still one request shows that the downloaded file is reused rather
            // than fetched again.
            assertEquals(install.getData(), nextStarted(a).getData());
            assertEquals(1, downloads.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void lockerButtonOpensLockerStorePage() throws Exception {
        TestApp.installLauncher(40000, 0);
        Activity a = TestApp.launch().get();
        a.findViewById(R.Ids.btn_apply_to_locker).performClick();
        Intent store = nextStarted(a);
        assertEquals("com.android.vending", store.getPackage());
        // The & right after the locker package shows that a referrer follows it.
        assertTrue(store.getDataString().startsWith(STORE + "theme.lock.cheetah&"));
    }

    @Test
    public void backShowsQuitDialogWhoseButtonsLeave() throws Exception {
        Activity a = TestApp.launch().get();
        // Launcher missing, so this opens its store page; nextStarted consumes that intent so the
        // later read sees the dialog's own.
        a.findViewById(R.Ids.theme_controll).performClick();
        nextStarted(a);
        Dialog quit = back(a);
        // After that request the quit dialog shows the quit_retain title, and its positive button
        // opens the store again and then exits.
        assertEquals(a.getString(R.Strings.quit_retain), ((TextView) quit.findViewById(R.Ids.title_text)).getText().toString());
        assertTrue(clickExits(quit.findViewById(R.Ids.btn_positive)));
        assertEquals("com.android.vending", nextStarted(a).getPackage());
        assertTrue(a.isFinishing());
    }

    @Test
    public void quitDialogRules() throws Exception {
        TestApp.installLauncher(35699, 0);
        Activity first = TestApp.launch().get();
        Dialog quit = back(first);
        // With a too-old launcher and nothing requested, the dialog shows dialog_text instead.
        assertEquals(first.getString(R.Strings.dialog_text), ((TextView) quit.findViewById(R.Ids.title_text)).getText().toString());
        quit.findViewById(R.Ids.dialog_iv_close).performClick();
        assertFalse(quit.isShowing());
        // The dialog shows once; the next back quits to the launcher's home at once
        assertTrue(exits(first::onBackPressed));
        Intent home = nextStarted(first);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(TestApp.LAUNCHER, home.getPackage());

        // Launcher old: positive opens personalization
        Activity a = TestApp.launch().get();
        // A new launch shows the dialog again, so the once-only rule does not carry over to the
        // next activity.
        assertTrue(clickExits(back(a).findViewById(R.Ids.btn_positive)));
        assertEquals("com.telbenex.launcher.wallpaper.PersonalizationActivity", nextStarted(a).getComponent().getClassName());

        // Launcher missing, nothing requested: positive opens the theme list page; negative goes home
        shadowOf(a.getPackageManager()).deletePackage(TestApp.LAUNCHER);
        a = TestApp.launch().get();
        assertTrue(clickExits(back(a).findViewById(R.Ids.btn_positive)));
        // The theme list page is opened with the f=themequit query.
        assertTrue(nextStarted(a).getDataString().endsWith("?f=themequit"));
        a = TestApp.launch().get();
        assertTrue(clickExits(back(a).findViewById(R.Ids.btn_negative)));
        assertTrue(nextStarted(a).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void openingSetsDailyReminderAndCachesNoAdIdWithoutPlayServices() throws Exception {
        // Taken before launch so the trigger time can be checked against 30 minutes from now
        // within 10 s.
        long now = System.currentTimeMillis();
        Activity a = TestApp.launch().get();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // The first trigger comes about 30 minutes after opening, repeats daily, wakes the device
        // and fires NotificationTask's intent.
        assertTrue(Math.abs(alarm.triggerAtTime - now - 30 * 60000L) < 10000);
        assertEquals(NotificationTask.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        TestApp.idle(500);
        // Without Play services no advertising id is found, so none is cached.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString("key_gaid_info", ""));
    }

    // ---- helpers

    /** Lets the main looper and the background threads run until the condition holds (5 s at most). */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // Polls up to 50 times, idling 100 ms each time; the final assert fails if the condition
        // is still false after that.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            TestApp.idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void assertButtons(Activity a, String tip, String button, boolean launcherAndLocker) {
        TextView tips = a.findViewById(R.Ids.theme_tips);
        // A null tip means the tips view must be hidden; a null button skips only the text check.
        assertEquals(tip != null, tips.getVisibility() == View.VISIBLE);
        if (tip != null) {
            assertEquals(tip, tips.getText().toString());
        }
        TextView apply = a.findViewById(R.Ids.theme_controll);
        // The single button and the pair container are expected to be exclusive: exactly one of
        // them is visible.
        assertEquals(!launcherAndLocker, apply.getVisibility() == View.VISIBLE);
        assertEquals(launcherAndLocker, a.findViewById(R.Ids.btn_container).getVisibility() == View.VISIBLE);
        if (button != null) {
            assertEquals(button, apply.getText().toString());
        }
    }

    private static void packageChanged(String action, String pkg) throws Exception {
        // Uses a package: URI as the system's package broadcasts do; the idle lets the receiver
        // run.
        TestApp.app().sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)));
        TestApp.idle(100);
    }

    private static void installLocker() throws Exception {
        // A locker activity answering ACTION_MAIN is enough for the package manager to list the
        // locker as installed.
        ComponentName main = new ComponentName("theme.lock.cheetah", "theme.lock.cheetah.Main");
        shadowOf(TestApp.app().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(TestApp.app().getPackageManager()).addIntentFilterForActivity(main, new IntentFilter(Intent.ACTION_MAIN));
    }

    /** Clicks the button and returns the live-wallpaper picker intent it started for a result. */
    private static Intent pick(Activity a, int buttonId) throws Exception {
        a.findViewById(buttonId).performClick();
        TestApp.idle(100);
        // The picker is started for a result, and its intent is returned so the test can feed a
        // result back through receiveResult.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Clicks the button; the picker it opens covers the screen and is cancelled. */
    private static void cancelPick(ActivityController<? extends Activity> detail, int buttonId) throws Exception {
        Intent picker = pick(detail.get(), buttonId);
        // Pausing before the result and resuming after it mirrors the picker covering the screen,
        // so the result arrives between onPause and onResume.
        detail.pause();
        shadowOf(detail.get()).receiveResult(picker, Activity.RESULT_CANCELED, null);
        detail.resume();
    }

    private static Intent nextStarted(Activity a) {
        Intent intent;
        // Skips picker intents started along the way and returns the first other one, failing if
        // none is queued.
        while ((intent = shadowOf(a).getNextStartedActivity()) != null
                && WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER.equals(intent.getAction())) {
        }
        assertNotNull(intent);
        return intent;
    }

    private static Dialog back(Activity a) throws Exception {
        a.onBackPressed();
        TestApp.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if back did not leave a dialog showing.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static boolean clickExits(View button) {
        return exits(button::performClick);
    }

    /** Runs the action with System.exit trapped; true when it called exit. */
    @SuppressWarnings("removal")
    private static boolean exits(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // A subclass of its own, so only the trapped exit is caught and no other
                // SecurityException.
                throw new ExitTrapped();
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            action.run();
            return false;
        } catch (ExitTrapped e) {
            return true;
        } finally {
            System.setSecurityManager(old);
        }
    }

    private static class ExitTrapped extends SecurityException {
    }

    /** The one task of the activity's timeout Timer, null once cancelled (java.util opened to the tests in the pom). */
    private static TimerTask scheduledTask(Activity a) throws Exception {
        // Reads the activity's private Timer, then the Timer's private queue, then that queue's
        // task array.
        Field timerField = ThemeBaseActivity.class.getDeclaredField("timeoutTimer");
        timerField.setAccessible(true);
        Field queueField = Timer.class.getDeclaredField("queue");
        queueField.setAccessible(true);
        Object queue = queueField.get(timerField.get(a));
        Field tasks = queue.getClass().getDeclaredField("queue");
        tasks.setAccessible(true);
        // The Timer's queue keeps its heap from index 1, so [1] is the task due first, the only
        // one here.
        return ((TimerTask[]) tasks.get(queue))[1];
    }
}
