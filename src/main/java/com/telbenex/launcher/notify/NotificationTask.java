/*
 * Schedules a daily repeating alarm aimed at this receiver, can cancel it again, and hands each
 * broadcast it receives to NotificationService. scheduleIfNeeded and cancelAlarm both rebuild the
 * same PendingIntent as startAlarm (this component, request code 0, no action), which is how a
 * later call finds an alarm set earlier. Starting the alarm enables NotifyReceiver and cancelling
 * disables it, so that receiver stays active only while the schedule is on.
 */
package com.telbenex.launcher.notify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification功能广播接收器类
 *
 */
public class NotificationTask extends WakefulBroadcastReceiver {

    /**
     * 用于保存pendingIntent
     */
    private PendingIntent pendingIntent;

    private AlarmManager alarmManager;

    /**
     * Names of the string extras copied from the incoming broadcast to the service intent; adding
     * a key here is enough to forward another extra.
     */
    private static List<String> extraKeys = new ArrayList<String>();

    static {
        extraKeys.add("skin_index");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, NotificationService.class);

        if (intent != null) {
            for (int i = 0; i < extraKeys.size(); i++) {
                String key = extraKeys.get(i);
                if (!TextUtils.isEmpty(key)) {
                    // A missing extra is copied as null.
                    serviceIntent.putExtra(key, intent.getStringExtra(key));
                }
            }

            serviceIntent.setAction(intent.getAction());
        }

        // From API 26 the service must be started as a foreground service. Earlier,
        // startWakefulService holds a wake lock until the service releases it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            startWakefulService(context, serviceIntent);
        }
    }

    public Intent createIntent(Context context) {
        Intent intent = new Intent(context, NotificationTask.class);
        return intent;
    }

    public void scheduleIfNeeded(Context context) {
        Intent intent = createIntent(context);

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so an alarm is set
        // only when none is pending. The first one fires a day from now and then every day.
        PendingIntent intentForJob = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE);
        if (intentForJob == null) {
            startAlarm(context, intent, System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS,
                    DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * 取消定时任务方法
     *
     * @param context
     */
    public void cancelAlarm(Context context) {
        // If no matching PendingIntent exists, the lookup stays null and nothing is cancelled, but
        // the receiver is still disabled below.
        if (alarmManager == null) {
            // 新建的实例从系统中取回已设置的定时任务
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            pendingIntent = PendingIntent.getBroadcast(context, 0, createIntent(context),
                    PendingIntent.FLAG_NO_CREATE);
        }
        if (alarmManager != null && pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }

        ComponentName descComp = new ComponentName(context, NotifyReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(descComp,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

    }

    /**
     * 开启定时任务方法
     * @param context
     * @param intent
     * @param firstWhen
     * @param interval
     */
    public void startAlarm(Context context, Intent intent, long firstWhen, long interval) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstWhen, interval, pendingIntent);

        ComponentName descComp = new ComponentName(context, NotifyReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(descComp,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

}
