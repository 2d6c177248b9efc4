/*
 * Whatever broadcast reaches it, this makes sure the daily notification alarm is set, leaving an
 * alarm that is already pending untouched.
 */
package com.telbenex.launcher.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Notification功能相关广播接收器
 *
 */
public class NotifyReceiver extends BroadcastReceiver {
    NotificationTask task = new NotificationTask();

    @Override
    public void onReceive(Context context, Intent intent) {
        task.scheduleIfNeeded(context);
    }

}
