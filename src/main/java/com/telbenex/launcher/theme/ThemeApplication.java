/*
 * Tracks every live activity through lifecycle callbacks so that an app-wide exit can finish them
 * all, and sets up shared libraries when the process starts. The application registers itself with
 * AppExitManager as the exit callback, and exit walks the tracked list. Startup also creates the
 * task queue, CmUtils and Volley. BaseConfig is set up only when the region and consent checks
 * allow it.
 */
package com.telbenex.launcher.theme;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.telbenex.base.common.BaseConfig;
import com.telbenex.base.volley.VolleyInit;
import com.telbenex.launcher.cmbase.utils.CmUtils;
import com.telbenex.launcher.cmbase.utils.TaskQueue;
import com.telbenex.launcher.theme.base.AppExitManager;
import com.telbenex.launcher.theme.base.ExitCallback;

import java.util.LinkedList;
import java.util.List;

public class ThemeApplication extends Application
        implements Application.ActivityLifecycleCallbacks, ExitCallback {
    private static ThemeApplication instance;
    /**
     * Holds activities that were created and not yet destroyed, in creation order. It is added to
     * in onActivityCreated and removed from in onActivityDestroyed.
     */
    private List<Activity> activities = new LinkedList<Activity>();

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The exit callback and the lifecycle registration come before the library setup, so
        // activities opened from here on are tracked.
        AppExitManager.setExitCallback(this);
        registerActivityLifecycleCallbacks(this);
        checkAdState();
        TaskQueue.initialize();

        // BaseConfig is set up outside Europe, or in Europe only once the user has agreed.
        if(!CmUtils.isEuropeRegion(this) || CmUtils.hasAgreed(this)) {
            BaseConfig.init(this, true);
        }

        CmUtils.initialize(this);

        VolleyInit.init(this);
    }

    @Override
    public void exit() {
        // Finish the tracked activities, newest first.
        int i = activities.size() - 1;
        while (i >= 0) {
            Activity activity = activities.get(i);
            if (activity != null) {
                activity.finish();
            }
            i--;
        }
    }

    public void checkAdState() {
        boolean agreed = true;
        if (CmUtils.isEuropeRegion(this)) {
            if (!CmUtils.hasAgreed(this)) {
                agreed = false;
            }
            if (agreed) {
                return;
            }
        }
    }
}
