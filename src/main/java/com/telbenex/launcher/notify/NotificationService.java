/*
 * IntentService handles intents one at a time on its own worker thread and stops when the queue is
 * empty. From Android O the service promotes itself to the foreground in onCreate, before any
 * intent is handled.
 */
package com.telbenex.launcher.notify;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.telbenex.launcher.theme.base.R;

/**
 * Hands each intent from NotificationTask to NotificationHelper on a worker thread, then
 * releases the wake lock; the service stops once no intent is left.
 */
public class NotificationService extends IntentService {
    /**
     * A fixed notification id, reused on every start.
     */
    private static final int FOREGROUND_ID = 30000001;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService from Android O: it must go to the foreground at once.
        // The channel is NotificationHelper's; its notification goes when the service stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not duplicate it, so repeating this
            // on each onCreate is harmless.
            nm.createNotificationChannel(new NotificationChannel("1", "Channel1",
                    NotificationManager.IMPORTANCE_DEFAULT));
            startForeground(FOREGROUND_ID, new Notification.Builder(this, "1")
                    .setSmallIcon(R.Drawable.logo).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationHelper.handleAction(intent, this);
        // The wake lock is released only after handleAction returns, so the device stays awake
        // while the work runs.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
