/*
 * Drives the daily reminder end to end. Launching the app schedules a repeating wake-up alarm
 * whose PendingIntent names NotificationTask. The shadow alarm manager only records alarms, so the
 * tests take the saved intent and replay it by hand. fire constructs the receiver the intent
 * names, calls onReceive, then runs the NotificationService it started until that service stops
 * itself; fireForNotification compares the posted notifications before and after. Reports are read
 * back from the "Infoc" log tag, and the reporter singleton is cleared before each test so its
 * start-up delay begins again.
 */
package com.telbenex.launcher.notify;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;

import com.telbenex.launcher.theme.TestApp;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.report.StatsReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReminderNotificationTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private final Application app = TestApp.app();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void freshStatistics() throws Exception {
        // The reporter is a process-wide singleton; each test is a new process of the app.
        Field instance = StatsReporter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void openingDetailSetsDailyReminderAndBootSetsItAgainOnlyWhenMissing() throws Exception {
        long before = System.currentTimeMillis();
        TestApp.launch();
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The first trigger is about 30 minutes after launch; the 60 s tolerance covers the time
        // launch itself takes, including its idling.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 30 * 60 * 1000L) < 60000);
        assertEquals(DAY, alarm.getIntervalMs());
        assertEquals(NotificationTask.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The component's default state would be COMPONENT_ENABLED_STATE_DEFAULT, so ENABLED shows
        // that setting the reminder explicitly enabled NotifyReceiver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, notifyReceiverState());

        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED)); // alarm still set: kept as it is
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // An unchanged trigger time shows that the boot handler kept the existing alarm rather
        // than scheduling a new one.
        assertEquals(alarm.getTriggerAtMs(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        alarms.cancel(alarm.operation); // a reboot drops alarms and their pending intents
        // Both the alarm and its PendingIntent are cancelled, so the next boot finds neither and
        // must schedule afresh.
        alarm.operation.cancel();
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ScheduledAlarm again = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(again);
        assertEquals(DAY, again.getIntervalMs());
        assertEquals(NotificationTask.class.getName(),
                shadowOf(again.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmShowsTheThreeSetsInTurnAndReportsEachShow() throws Exception {
        TestApp.launch();
        // The intent the PendingIntent would broadcast; the tests deliver it directly in place of
        // the alarm going off.
        Intent alarm = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        int[][] sets = {
                {R.Strings.notify_first_title, R.Strings.notify_first_subtitle, R.Drawable.launcher_notification_first_bg},
                {R.Strings.notify_second_title, R.Strings.notify_second_subtitle, R.Drawable.launcher_notification_second_bg},
                {R.Strings.notify_third_title, R.Strings.notify_third_subtitle, R.Drawable.launcher_notification_third_bg}};
        // Four firings check the wrap-around: at i = 3, 3 % 3 = 0, so the first set must come back
        // after the third.
        for (int i = 0; i < 4; i++) {
            Notification n = fireForNotification(alarm);
            int[] set = sets[i % 3];
            assertEquals(app.getString(set[0]), n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(app.getString(set[1]), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
            assertTrue(picture.sameAs(BitmapFactory.decodeResource(app.getResources(), set[2])));
            assertEquals("com.telbenex.launcher.notify.NotificationTask.ACTION_NOTIFITY_CLICK",
                    shadowOf(n.contentIntent).getSavedIntent().getAction());
            assertEquals("com.telbenex.launcher.notify.NotificationTask.ACTION_NOTIFITY_DELE",
                    shadowOf(n.deleteIntent).getSavedIntent().getAction());
        }
        TestApp.idle(31000); // first launch: statistics are sent after the start-up tasks
        // The list must match exactly and in order: four shows, all result=1, with class 2, 3, 1,
        // 2. The click test below expects result=2 and result=3 after a click and a dismissal.
        assertEquals(List.of("direct beautify_notification result=1&class=2",
                "direct beautify_notification result=1&class=3", "direct beautify_notification result=1&class=1",
                "direct beautify_notification result=1&class=2"), reports());
    }

    @Test
    public void theScreenWokenForTheReminderIsLetGoAgain() throws Exception {
        TestApp.launch();
        fireForNotification(shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Posting the reminder holds a wake lock, and it must be released within the 11 s of clock
        // time that follows.
        assertTrue(lock.isHeld());
        TestApp.idle(11000);
        assertFalse(lock.isHeld());
    }

    @Test
    public void clickOpensLauncherStorePageAndDismissalIsReported() throws Exception {
        TestApp.launch();
        Notification n = fireForNotification(
                shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
        // Cleared so that getNextStartedActivity returns what the click starts, not anything
        // started by launch.
        shadowOf(app).clearNextStartedActivities();

        fire(shadowOf(n.contentIntent).getSavedIntent());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        // The referrer is URL-encoded (%3D is '=', %26 is '&'), so it reads
        // utm_source=t_n_neon_flowers_3d&xaid= once decoded.
        assertEquals("https://play.google.com/store/apps/details?id=com.telbenex.launcher"
                + "&referrer=utm_source%3Dt_n_neon_flowers_3d%26xaid%3D", store.getDataString());
        fire(shadowOf(n.deleteIntent).getSavedIntent());
        TestApp.idle(31000);
        // containsAll checks only presence, not order, because the click and dismissal reports
        // follow the show report.
        assertTrue(reports().containsAll(List.of("direct beautify_notification result=2&class=2",
                "direct beautify_notification result=3&class=2")));
    }

    @Test
    public void alarmWithLauncherInstalledCancelsItselfAndDisablesBootReceiver() throws Exception {
        TestApp.launch();
        Intent alarm = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        // The launcher package is registered after the alarm is set, so only the alarm handler
        // sees it, not the scheduling at launch.
        TestApp.installLauncher(40000, 0);

        fire(alarm);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, notifyReceiverState());
        // No notification is posted; fire still removes the service's foreground notification, so
        // the list ends up empty.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void clickWithoutStoreAppOpensThePageInTheBrowser() throws Exception {
        TestApp.launch();
        Notification n = fireForNotification(
                shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
        shadowOf(app).clearNextStartedActivities();
        // With checkActivities(true), startActivity throws for an intent that nothing resolves.
        // The store-package intent therefore fails, since that package is absent here, and the
        // browser path is taken.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // The filter matches ACTION_VIEW with CATEGORY_DEFAULT and the https scheme, which is what
        // a plain page intent resolves against.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

        fire(shadowOf(n.contentIntent).getSavedIntent());
        Intent page = shadowOf(app).getNextStartedActivity();
        // No package set: the page went out as an implicit intent, resolved to the browser
        // registered above.
        assertNull(page.getPackage());
        assertTrue(page.getDataString().contains("id=com.telbenex.launcher&referrer=utm_source%3Dt_n_"));
    }

    /** Fires {@code intent} and returns the one notification it newly posted. */
    private Notification fireForNotification(Intent intent) throws Exception {
        // Both lists are copies, so removeAll works against the state before firing. Notification
        // does not override equals, so only the newly posted object survives.
        List<Notification> before = new ArrayList<>(shadowOf(nm).getAllNotifications());
        fire(intent);
        List<Notification> now = new ArrayList<>(shadowOf(nm).getAllNotifications());
        now.removeAll(before);
        assertEquals(1, now.size());
        return now.get(0);
    }

    /** Delivers a broadcast to the manifest receiver it names, then runs the service it started. */
    private void fire(Intent intent) throws Exception {
        ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor()
                .newInstance()).onReceive(app, new Intent(intent));
        // The receiver is expected to start NotificationService; getNextStartedService takes that
        // start request off the queue.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        ServiceController<NotificationService> service =
                Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        // Each idle(100) runs two 100 ms steps, so up to 50 rounds allow about 10 s of clock time
        // for the worker thread to finish.
        for (int i = 0; i < 50 && shadowOf(service.get()).getStopSelfId() != 1; i++) {
            TestApp.idle(100); // the service works on its own thread, then stops itself
        }
        service.destroy();
        // A stopped service's foreground notification goes (IntentService.onDestroy skips the shadow's removal).
        nm.cancel(shadowOf(service.get()).getLastForegroundNotificationId());
    }

    /** Delivers an implicit broadcast to the enabled manifest receivers that take it. */
    private void deliver(Intent intent) throws Exception {
        // Only receivers whose manifest filters match the intent are resolved. Each gets a fresh
        // instance and the same Intent object.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
    }

    private int notifyReceiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NotifyReceiver.class));
    }

    private List<String> reports() {
        List<String> out = new ArrayList<>();
        // Only reminder reports are kept, in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Infoc")) {
            if (item.msg.contains("beautify_notification")) {
                out.add(item.msg);
            }
        }
        return out;
    }
}
