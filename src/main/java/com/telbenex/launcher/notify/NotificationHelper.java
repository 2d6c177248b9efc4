/*
 * Builds and posts big-picture notifications that lead to a store page, and reacts to their click
 * and dismiss events. handleAction is the entry point: a click opens the store link and reports
 * result 2, and a dismiss reports result 3. Any other action, including none, either stops the
 * schedule once the launcher package is installed or picks the next of three rotating messages,
 * wakes the screen, calls showNotification and reports result 1. The rotation position lives in
 * default SharedPreferences under "skin_index", and each posted notification carries it back in
 * its click and delete intents.
 */
package com.telbenex.launcher.notify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telbenex.base.util.PackageUtils;
import com.telbenex.base.util.StoreUtils;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.ThemeBaseActivity;
import com.telbenex.launcher.theme.base.report.StatsReporter;

/**
 * Notification功能实际操作类
 *
 */
public class NotificationHelper {
    /**
     * Counter for notification ids. It lives only in memory, so it starts again at this value
     * whenever the process restarts.
     */
    private static int notificationId = 30000002;

    /**
     * 获取图标id
     *
     * @return
     */
    private static int getLogoResId() {
        return R.Drawable.logo;
    }

    /**
     * 获取icon的位图
     *
     * @param context
     * @return
     */
    private static Bitmap getLargeIcon(Context context) {
        // The drawable is looked up by name at runtime, so it resolves against whatever
        // ic_launcher the running package contains.
        int icon = getDrawableId(context, "ic_launcher");
        return decodeBitmap(context, icon);
    }

    public static int nextNotificationId() {
        // Post-increment hands out the current value, so the first call returns 30000002 and the
        // next 30000003. Distinct ids make notifications stack instead of replacing each other.
        return notificationId++;
    }

    private static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * 根据资源id获取位图
     *
     * @param context
     * @param resId
     * @return
     */
    public static Bitmap decodeBitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * 点亮屏幕
     *
     * @param context
     */
    private static void acquireWakeLock(Context context) {
        // Any failure is swallowed, so a missing wake lock never stops the notification from being
        // shown; FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on rather than only
        // keeping the CPU awake.
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = null;
            if (pm != null) {
                lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "NotificationTask");
            }
            if (lock != null) {
                // Long enough to see the notification; the lock then lets the screen go off again.
                lock.acquire(10000);
            }
        } catch (Exception e) {
        }
    }

    @SuppressLint("NewApi")
    public static void showNotification(Context context, Bitmap bitmap, String title, String msg,
                                        String index, String url) {
        CompatNotificationBuilder builder = new CompatNotificationBuilder(context);


        builder.setAutoCancel(true);
        builder.setTicker(title);
        builder.setSmallIcon(getLogoResId());
        builder.setPriorityCompat(Notification.PRIORITY_MAX);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setLargeIcon(getLargeIcon(context));
        Intent intent = new Intent(context, NotificationTask.class);
        intent.setAction("com.telbenex.launcher.notify.NotificationTask.ACTION_NOTIFITY_CLICK");
        intent.putExtra("skin_index", index);
        // Click and delete both use request code 0 but different actions, so Android keeps them as
        // two PendingIntents. FLAG_UPDATE_CURRENT then overwrites the skin_index extra of an
        // existing one, so older notifications still on screen report the newest index.
        PendingIntent clickIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(clickIntent);

        // 用户主动删除通知的dismiss监听器
        Intent deleteAction = new Intent(context, NotificationTask.class);
        deleteAction.setAction("com.telbenex.launcher.notify.NotificationTask.ACTION_NOTIFITY_DELE");
        deleteAction.putExtra("skin_index", index);
        final PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0, deleteAction,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(deleteIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.BigPictureStyle style = new Notification.BigPictureStyle();
            style.bigPicture(bitmap);
            style.bigLargeIcon(getLargeIcon(context));
            style.setSummaryText(msg);
            builder.setStyleCompat(style);
        }

        //针对8.0，NotificationChannel创建
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId("1");
        }

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Applied to the built Notification itself; on API 26 and above the channel's own settings
        // decide sound, vibration and lights instead.
        notification.defaults |= Notification.DEFAULT_ALL;

        if (Build.VERSION.SDK_INT >= 26) {
            //兼容8.0,否则不显示通知
            NotificationChannel channel = new NotificationChannel("1", "Channel1",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists keeps the existing one, so running this
            // for every notification does not reset the user's changes to it.
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(nextNotificationId(), notification);

    }

    /**
     * Notification相关事件处理方法（点击、删除及定时显示）
     *
     * @param intent
     * @param context
     */
    public static void handleAction(Intent intent, Context context) {
        if (intent == null || context == null) {
            return;
        }

        String url = ThemeBaseActivity.buildPlayStoreUrl(context);
        url = url.replace("theme_", "t_n_");

        if ("com.telbenex.launcher.notify.NotificationTask.ACTION_NOTIFITY_CLICK".equals(intent.getAction())) {
            String index = intent.getStringExtra("skin_index");

            StoreUtils.open(context, url);
            StatsReporter.report(true, "beautify_notification", "result",
                    String.valueOf(2), "class", index);
        } else if ("com.telbenex.launcher.notify.NotificationTask.ACTION_NOTIFITY_DELE".equals(intent.getAction())) {
            String index = intent.getStringExtra("skin_index");
            StatsReporter.report(true, "beautify_notification", "result",
                    String.valueOf(3), "class", index);
        } else {
            // Once com.telbenex.launcher is installed, the alarm is cancelled and NotifyReceiver
            // disabled, so no further notifications appear.
            if (PackageUtils.isInstalled(context.getPackageManager(), "com.telbenex.launcher")) {
                NotificationTask notificationTask = new NotificationTask();
                notificationTask.cancelAlarm(context);
                return;
            }

            String index = PreferenceManager.getDefaultSharedPreferences(context).getString(
                    "skin_index", null);
            String realType = null;
            String titleStr = null;
            String contentStr = null;
            int bitmapId;

            // A missing or empty stored value, as on the first run, starts the rotation at the
            // first message.
            if (TextUtils.isEmpty(index)) {
                index = "1";
            }

            // Each branch shows one message and stores the position for the next run. Stored 1
            // shows the first and saves 2, stored 2 shows the second and saves 3, and anything
            // else shows the third and saves 1. Three runs therefore cycle through all three
            // messages.
            if ("1".equals(index)) {
                titleStr = context.getString(R.Strings.notify_first_title);
                contentStr = context.getString(R.Strings.notify_first_subtitle);
                bitmapId = R.Drawable.launcher_notification_first_bg;
                realType = "2";
            } else if ("2".equals(index)) {
                titleStr = context.getString(R.Strings.notify_second_title);
                contentStr = context.getString(R.Strings.notify_second_subtitle);
                bitmapId = R.Drawable.launcher_notification_second_bg;
                realType = "3";
            } else {
                titleStr = context.getString(R.Strings.notify_third_title);
                contentStr = context.getString(R.Strings.notify_third_subtitle);
                bitmapId = R.Drawable.launcher_notification_third_bg;
                realType = "1";
            }

            if (realType != null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("skin_index", realType).commit();
            }

            acquireWakeLock(context);
            // realType, the saved next position, is what travels in the notification's intents and
            // in the report, so showing the first message reports class 2.
            showNotification(context, decodeBitmap(context, bitmapId), titleStr, contentStr,
                    realType, url);
            StatsReporter.report(true, "beautify_notification", "result",
                    String.valueOf(1), "class", realType);
        }
    }

}
