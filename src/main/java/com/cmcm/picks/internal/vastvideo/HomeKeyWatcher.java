/*
 * A static registry: register(listener) adds the listener and also registers the receiver on the
 * SDK context if it is not registered yet. On each broadcast the receiver works from a copy of the
 * list, so a listener may remove itself inside its callback. Close-system-dialogs broadcasts are
 * told apart by their reason extra: homekey, recentapps or assist.
 */
package com.cmcm.picks.internal.vastvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cmcm.adsdk.CMAdManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the system's home, recent-apps, screen and volume broadcasts to its listeners. One
 * receiver, registered on the first context given (or the SDK's context when a listener comes
 * first) and unregistered with it or when the last listener leaves.
 */
public class HomeKeyWatcher {
    /**
     * Only the home and recent-apps callbacks must be implemented; the rest default to doing
     * nothing.
     */
    public interface HomeKeyListener {
        void onHomePressed(Intent intent);

        void onRecentAppsPressed(Intent intent);

        default void onHomeLongPressed(Intent intent) {
        }

        default void onVolumeChanged(Intent intent) {
        }

        default void onScreenOff(Intent intent) {
        }

        default void onScreenOn(Intent intent) {
        }
    }

    private static final List<HomeKeyListener> listeners = new ArrayList<HomeKeyListener>();
    /**
     * The context the receiver is registered on, or null when it is not registered; it prevents a
     * second registration.
     */
    private static Context registeredContext;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String reason = intent.getStringExtra("reason");
            // A copy, so add or remove calls made from a callback cannot break this loop with a
            // ConcurrentModificationException.
            for (HomeKeyListener listener : new ArrayList<HomeKeyListener>(listeners)) {
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    listener.onScreenOff(intent);
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    listener.onScreenOn(intent);
                } else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                    listener.onVolumeChanged(intent);
                } else if ("homekey".equals(reason)) {
                    listener.onHomePressed(intent);
                } else if ("recentapps".equals(reason)) {
                    listener.onRecentAppsPressed(intent);
                } else if ("assist".equals(reason)) {
                    listener.onHomeLongPressed(intent);
                }
            }
        }
    };

    public static synchronized void register(Context context) {
        if (registeredContext == null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            // Called once; later calls with any context do nothing until unregister clears
            // registeredContext.
            context.registerReceiver(receiver, filter);
            registeredContext = context;
        }
    }

    public static synchronized void unregister(Context context) {
        // Only the context the receiver was registered on removes it; any other context is
        // ignored.
        if (registeredContext == context) {
            context.unregisterReceiver(receiver);
            registeredContext = null;
        }
    }

    public static synchronized void register(HomeKeyListener listener) {
        // A listener added twice is called twice per broadcast and must be removed twice.
        listeners.add(listener);
        register(CMAdManager.getContext());
    }

    public static synchronized void unregister(HomeKeyListener listener) {
        listeners.remove(listener);
        // When the last listener leaves, the receiver comes off whichever context holds it.
        if (listeners.isEmpty() && registeredContext != null) {
            unregister(registeredContext);
        }
    }
}
