/*
 * Wraps Notification.Builder so callers can use setters from API 16, 17 and 19 without checking
 * the Android version themselves. Each guarded setter has a Compat version. It forwards to the
 * base class only when the running SDK is high enough, and otherwise drops the value. Either way
 * it returns this, so chained calls keep working. The overridden base setters route into these
 * Compat versions, so code holding the plain Notification.Builder type is guarded too, and build()
 * falls back to getNotification() below API 16.
 */
package com.telbenex.launcher.notify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

/**
 * Notification.Builder兼容封装，按系统版本调用对应方法
 */
@SuppressLint("NewApi")
public class CompatNotificationBuilder extends Notification.Builder {

    public CompatNotificationBuilder(Context context) {
        super(context);
    }

    //android 4.1
    @Override
    public Notification.Builder addAction(int icon, CharSequence title, PendingIntent intent) {
        // The Compat methods reach the base class through super, so this override and its Compat
        // partner never call each other in a loop.
        return addActionCompat(icon, title, intent);
    }

    @Override
    public Notification build() {
        // build() exists only from API 16 (JELLY_BEAN), so older systems produce the same
        // Notification through the deprecated getNotification().
        return Build.VERSION.SDK_INT >= 16 ? super.build() : super.getNotification();
    }

    //android 4.4
    @Override
    @SuppressLint("NewApi")
    public Notification.Builder setExtras(Bundle extras) {
        return setExtrasCompat(extras);
    }

    //android 4.1
    @Override
    public Notification.Builder setPriority(int priority) {
        return setPriorityCompat(priority);
    }

    //android 4.2
    @Override
    @SuppressLint("NewApi")
    public Notification.Builder setShowWhen(boolean show) {
        return setShowWhenCompat(show);
    }

    //android 4.1
    @Override
    @SuppressLint("NewApi")
    public Notification.Builder setStyle(Notification.Style style) {
        return setStyleCompat(style);
    }

    //android 4.1
    @Override
    public Notification.Builder setSubText(CharSequence text) {
        return setSubTextCompat(text);
    }

    //android 4.1
    @Override
    public Notification.Builder setUsesChronometer(boolean chronometer) {
        return setUsesChronometerCompat(chronometer);
    }

    public CompatNotificationBuilder setUsesChronometerCompat(boolean b) {
        // Below API 16 the chronometer flag is ignored, but the builder is still returned so calls
        // can chain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.setUsesChronometer(b);
        }
        return this;
    }

    public CompatNotificationBuilder setPriorityCompat(int pri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.setPriority(pri);
        }
        return this;
    }

    public CompatNotificationBuilder addActionCompat(int i, CharSequence t, PendingIntent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.addAction(i, t, intent);
        }
        return this;
    }

    @SuppressLint("NewApi")
    public CompatNotificationBuilder setStyleCompat(Notification.Style s) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.setStyle(s);
        }
        return this;
    }

    @SuppressLint("NewApi")
    public CompatNotificationBuilder setExtrasCompat(Bundle extras) {
        // setExtras needs API 19 (KITKAT), a higher bar than the other setters, so on API 16 to 18
        // the bundle is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.setExtras(extras);
        }
        return this;
    }

    public CompatNotificationBuilder setSubTextCompat(CharSequence text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.setSubText(text);
        }
        return this;
    }

    /**
     * Set's the "showWhen" flag on this notification. This will cause the
     * system to controls if the "when" field of the Notification will be shown
     * when expanded. This flag only effects notifications using templates which
     * can show the "when" field - the Default, BigPicture, and BigText
     * templates.
     * 
     * @return The same Builder.
     */
    @SuppressLint("NewApi")
    public CompatNotificationBuilder setShowWhenCompat(boolean show) {
        // setShowWhen needs API 17 (JELLY_BEAN_MR1), so on API 16 the flag is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            super.setShowWhen(show);
        }
        return this;
    }
}
