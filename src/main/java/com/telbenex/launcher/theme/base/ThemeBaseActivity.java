/*
 * Drives a theme package's detail screen: it shows the theme preview, works out whether a launcher
 * theme service is installed and new enough, and then either applies the theme through that
 * service or sends the user to the store or to a direct APK download. onCreate builds the
 * ThemeDetail view, caches a ThemeStatus from a service query, and binds the service when the
 * theme can be applied; a package broadcast receiver refreshes that status. Applying goes through
 * the live wallpaper picker, then onActivityResult, then an AIDL applyTheme call. Its result, or a
 * timeout timer, reaches resultHandler on the main thread. The inProgress flag blocks clicks and
 * back presses while an apply is pending, and back presses show a quit dialog once.
 */
package com.telbenex.launcher.theme.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.livewallpaper.LiveWallpaperService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.telbenex.base.util.DownloadUtils;
import com.telbenex.base.util.SystemUtils;
import com.telbenex.launcher.cmbase.utils.CmUtils;
import com.telbenex.launcher.cmbase.utils.TaskQueue;
import com.telbenex.launcher.notify.NotificationTask;
import com.telbenex.launcher.theme.ad.AdManager;
import com.telbenex.launcher.theme.ad.AdPlace;
import com.telbenex.launcher.theme.ad.NativeAdLoader;
import com.telbenex.launcher.theme.apply.IThemeApplyCallback;
import com.telbenex.launcher.theme.apply.ThemeApplyController;
import com.telbenex.launcher.theme.base.detail.ThemeDetailListView;
import com.telbenex.launcher.theme.base.report.StatsReporter;
import com.telbenex.launcher.theme.base.result.ThemeResultActivity;
import com.telbenex.launcher.theme.base.view.BottomStyleDialog;
import com.telbenex.launcher.theme.base.view.CustomAlertDialog;
import com.telbenex.launcher.theme.base.view.CustomTextView;
import com.telbenex.launcher.theme.base.view.ThemeDetail;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity for theme applications.
 */
public abstract class ThemeBaseActivity extends Activity implements View.OnClickListener {

    /**
     * Screen size in portrait order, shared by every instance because it is static; it holds 480
     * by 800 until updateScreenSize runs in onCreate.
     */
    private static int screenWidth = 480;
    private static int screenHeight = 800;
    /**
     * Copies of the subclass's getThemeId and getThemeKey, stored in onCreate so static callers
     * can read them without an activity; null before the first onCreate.
     */
    private static String themeId = null;
    private static String themeKey = null;

    /**
     * Quit dialog built by onBackPressed; onClick and onDestroy close it through dismissSafely.
     */
    private CustomAlertDialog alertDialog;

    /**
     * True until the quit dialog has been shown once or an apply button is pressed; a store
     * redirect from onClick sets it back to true so the next back press shows the dialog again.
     */
    private boolean canShowQuitDialog = true;

    /**
     * Launcher status cached by getThemeStatus; after the first query only PackageChangeReceiver
     * overwrites it.
     */
    private ThemeStatus themeStatus;

    protected ThemeDetail themeDetail;
    private FrameLayout container;
    private ImagePagerView imagePreview;
    /**
     * Package and class of the theme manager service chosen by queryThemeStatus; the package is
     * empty until a query finds one, and it is used for binding, going home and opening
     * personalization.
     */
    private String servicePackage = "";
    private String serviceClassName;
    private ThemeApplyController themeService;
    private ThemeServiceConnection serviceConnection = new ThemeServiceConnection();
    /**
     * Set once bindService has been called, so onDestroy knows to unbind; it does not track
     * whether the connection is live.
     */
    private boolean serviceBound = false;
    private PackageChangeReceiver packageReceiver;

    /**
     * Cleared when the live wallpaper picker starts and set again when the picker returns without
     * success, so onResume shows the apply buttons only while no picker result is outstanding.
     */
    private boolean firstPick = true;
    /**
     * Set by checkLowMemory for video themes or for devices whose memory level is 0 or less;
     * onClick opens the image preview only when this is true.
     */
    public boolean lowMemory = false;
    private DownloadTask downloadTask;
    private Timer timeoutTimer;
    /**
     * True from refreshThemeState until resultHandler receives a result; while true, onClick and
     * onBackPressed return at once.
     */
    private boolean inProgress;
    /**
     * Theme reported by the service's getCurrentTheme on connect; stays null if that call throws.
     */
    private String remoteToken;
    private ThemeType themeType = ThemeType.UNKNOWN;
    /**
     * Read from the from_cml and from_cml_theme intent extras in onCreate. The first keeps
     * openHome from leaving except in the live wallpaper case; the second suppresses the quit
     * dialog and changes the inlet value in trackDetailOpen.
     */
    private boolean fromCml = false;
    private boolean fromCmlTheme = false;
    /**
     * Schedules the recurring reminder alarm started in onCreate.
     */
    private NotificationTask reminderScheduler = new NotificationTask();

    public Uri themeUri;
    /**
     * Set when an apply click had to go to the store instead; together with an UnInstall status it
     * switches the quit dialog to the retain text and changes its report codes.
     */
    public boolean applyRequested;
    public Drawable dialogBackground;

    /**
     * Types of a theme.
     *
     */
    public static enum ThemeType {
        /**
         * UNKNOWN only until isVideoTheme first runs; it then becomes VIDEO or UNITY_3D, depending
         * on whether a raw resource named VIDEO_NAME exists.
         */
        UNKNOWN, VIDEO, UNITY_3D
    }

    /**
     * Status of the launcher that applies the theme.
     *
     */
    public static enum ThemeStatus {
        /**
         * queryThemeStatus yields UnInstall, NeedUpdate, CanApply or CanApplyWithRecommendLocker;
         * onClick treats both CanApply values as ready to apply.
         */
        UnInstall, NeedUpdate, CanApply, CanApplyWithRecommendLocker, BigThemeNeedUpdate
    }

    /**
     * Receives apply results as message codes: 0 is success; 1 is failure, also posted by the
     * timeout timer and after a RemoteException; 2 shows the install or update guide. Any message
     * clears inProgress first, so buttons and back work again.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            inProgress = false;
            switch (msg.what) {
            case 0:
                if (themeDetail != null) {
                    themeDetail.updateActiveButton();
                }
                StatsReporter.report(false, "beautify_theme_set", "result", "0", "inlet", "2", "context", "1");
                // Success hands over to ThemeResultActivity with the theme icon and the service
                // package, then finishes this activity.
                Intent intent = new Intent(ThemeBaseActivity.this, ThemeResultActivity.class);
                intent.putExtra("intent_theme_icon", getThemeIconRes());
                intent.putExtra("intent_theme_service", servicePackage);
                startActivity(intent);
                if (themeDetail != null) {
                    themeDetail.setStartThemeResultActivityFlag(true);
                }
                finish();
                break;
            case 1:
                if (themeDetail != null) {
                    themeDetail.showActiveButton();
                }
                StatsReporter.report(false, "beautify_theme_set", "result", "1", "inlet", "2", "context", "1");
                Toast.makeText(ThemeBaseActivity.this, R.Strings.theme_changing_fail, Toast.LENGTH_LONG).show();
                break;
            case 2:
                if (themeDetail != null) {
                    themeDetail.showActiveButton();
                }
                // The guide uses install wording only when the cached status is UnInstall, and
                // update wording otherwise.
                ThemeStatus status = getThemeStatus();
                showGuideDialog(status == ThemeStatus.UnInstall);
                break;
            }
        }
    };
    /**
     * Finishes the activity when the active button animation ends; onActivityResult passes it to
     * animateActiveButton.
     */
    private AnimatorListenerAdapter finishListener = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
            finish();
        }
    };

    /**
     * Registered in onCreate for package added and removed broadcasts. When the changed package is
     * the theme service's package or LAUNCHER_PACKAGE, it re-queries the status and overwrites the
     * cache, so later getThemeStatus calls see the change.
     */
    class PackageChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The data is a package URI, so the scheme-specific part is the bare package name; for
            // example, package:com.example.app gives com.example.app.
            String packageName = intent.getData().getSchemeSpecificPart();
            if ((servicePackage.equals(packageName) || LAUNCHER_PACKAGE.equals(packageName)) && themeDetail != null) {
                themeStatus = queryThemeStatus();
                themeDetail.setLauncherStatus(themeStatus);
            }
        }
    }

    /**
     * Connection to the theme service, bound through the application context. onActivityResult may
     * ask for a refresh before the connection exists; onServiceConnected then runs the apply once
     * the binder arrives.
     */
    private class ThemeServiceConnection implements ServiceConnection {
        private boolean refreshPending = false;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            themeService = ThemeApplyController.Stub.asInterface(service);
            try {
                // Any exception is swallowed, leaving remoteToken null, so the pending refresh
                // below still runs.
                remoteToken = themeService.getCurrentTheme();
            } catch (Exception e) {}
            // refreshThemeState needs themeService, which is only assigned above, so a refresh
            // requested earlier waits until this point.
            if (refreshPending) {
                refreshThemeState();
                refreshPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later onActivityResult calls see null here and go through requestRefresh and a new
            // bind.
            themeService = null;
        }

        public void requestRefresh() {
            this.refreshPending = true;
        }
    }

    /**
     * Compares the installed versionCode of servicePackage with the given value; a missing package
     * or any lookup failure counts as too old. For example, versionCode 10900 against 10800 gives
     * true.
     */
    private boolean isVersionAtLeast(int desiredVersion) {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(servicePackage, 0);
            if (pInfo.versionCode >= desiredVersion) {
                return true;
            }
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    private interface AdIdCallback {
        void onAdIdReady(AdvertisingIdClient.Info info);
    }

    /**
     * Reports the detail-screen open. The cmlinstalled value is 0 for UnInstall, 2 for NeedUpdate
     * and 1 for either CanApply status. The action is 2 only when markLaunched stored its flag on
     * an earlier open, which is why initThemeDetail calls this method first.
     */
    private void trackDetailOpen() {
        StatsReporter.report(false, "beautify_theme_detail", "click", "0", "inlet", "2", "context", "1");
        ThemeBaseActivity.ThemeStatus status = getThemeStatus();
        boolean hadOpenedBefore = hasLaunchedBefore();
        boolean bLockerInstalled = isLockerInstalled();
        String reportStatus = "1";

        if(status == ThemeStatus.UnInstall) {
        	 reportStatus = "0";
        }else if(status == ThemeBaseActivity.ThemeStatus.NeedUpdate){
        	reportStatus = "2";
        }

        StatsReporter.report(true, "beautify_theme_open",
                "action", hadOpenedBefore ? "2" : "1",
                "inlet", fromCmlTheme ? "1" : "2",
                "cmlinstalled", reportStatus,
                "lockerinstalled", bLockerInstalled ? "1" : "0",
                "context", "1",
                "hdinstalled", "0",
                "bigtheme", "");

        StatsReporter.report(true, "beautify_theme_source", "source", "0");
    }

    /**
     * Stores the launched flag in the default shared preferences once; apply writes
     * asynchronously, and hasLaunchedBefore reads the same key with false as its default.
     */
    private void markLaunched() {
        if (!hasLaunchedBefore()) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean(LAUNCHED, true)
                    .apply();
        }
    }

    private boolean hasLaunchedBefore() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(LAUNCHED, false);
    }

    /**
     * Refreshes the cached advertising ID when it is empty or its stamp is more than DAY_IN_MILLIS
     * away in either direction. On first run the stamp is 0, so the difference is the whole epoch
     * time and a fetch always happens. A stamp set 2 hours ago gives 7,200,000 ms, below
     * 86,400,000, so the fetch is skipped.
     */
    private void fetchAdvertisingId() {
        String gaid = PreferenceManager.getDefaultSharedPreferences(this).getString("key_gaid_info", "");
        long ts = PreferenceManager.getDefaultSharedPreferences(this).getLong("key_gaid_stamp", 0);
        if (Math.abs(System.currentTimeMillis() - ts) > DAY_IN_MILLIS || TextUtils.isEmpty(gaid)) {
            fetchAdId(new AdIdCallback() {

                @Override
                public void onAdIdReady(AdvertisingIdClient.Info info) {
                    // The ID and the stamp are written in two separate apply calls, on the worker
                    // thread that fetchAdId runs the callback on.
                    PreferenceManager.getDefaultSharedPreferences(ThemeBaseActivity.this)
                            .edit()
                            .putString("key_gaid_info", info.getId())
                            .apply();
                    PreferenceManager.getDefaultSharedPreferences(ThemeBaseActivity.this)
                            .edit()
                            .putLong("key_gaid_stamp", System.currentTimeMillis())
                            .apply();
                }
            });
        }
    }

    /**
     * Runs the blocking getAdvertisingIdInfo call on TaskQueue slot 6 and calls back on that same
     * worker. Any exception or a null result means the callback never runs, so the cached values
     * stay as they were.
     */
    private void fetchAdId(final AdIdCallback callback) {
        TaskQueue.post(6, new Runnable() {

            @Override
            public void run() {

                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ThemeBaseActivity.this);
                } catch (Exception e) {

                }
                if (adInfo != null) {
                    callback.onAdIdReady(adInfo);
                }
            }
        });
    }

    /**
     * Decides lowMemory once, in onCreate, from the theme type and SystemUtils' memory level.
     */
    private void checkLowMemory() {
        int  memoryClass = SystemUtils.getMemoryLevel(this);
        if (isVideoTheme() || memoryClass <= 0) {
            lowMemory = true;
        }
    }

    /**
     * Stores the display size in portrait order by swapping the axes in landscape. For example,
     * metrics of 1920 by 1080 in landscape give screenWidth 1080 and screenHeight 1920.
     */
    public static void updateScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int orientation = activity.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = dm.heightPixels;
            screenHeight = dm.widthPixels;
        } else {
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    /**
     * True when any activity resolves for an intent limited to the hard-coded locker package;
     * query failures are printed and give false. The result feeds the lockerinstalled value in
     * trackDetailOpen.
     */
    private boolean isLockerInstalled() {
        boolean result = false;
        PackageManager pm = this.getPackageManager();
        if (pm != null) {
            Intent intent = new Intent();
            intent.setPackage("com.cmcm.locker");
            List<ResolveInfo> appList = null;
            try {
                appList = this.getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
                if (appList != null) {
                    result = appList.size() > 0 ? true : false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Used by queryThemeStatus: when this package is absent, a new-enough service on KitKat or
     * later with both preview drawables yields CanApplyWithRecommendLocker.
     */
    private boolean isLockerCheetahInstalled() {
        return isPackageInstalled(LOCKER_CHEETAH_PKG);
    }

    /**
     * Looks up the two preview drawables by name in this package, so both must exist; a lookup
     * result of 0 or less means missing.
     */
    public boolean hasPreviewImages() {
        int contactsId = SystemUtils.getResourceId(this, "contacts_preview", "drawable");
        int lockscreenId = SystemUtils.getResourceId(this, "lockscreen_new_preview", "drawable");
        return contactsId > 0 && lockscreenId > 0;
    }

    /**
     * Adds a full image pager on top of the container at the given page; tapping an image or
     * pressing back removes it through dismissImagePreview. Only onClick calls this, passing the
     * clicked view's Integer tag as the page.
     */
    void showImagePreview(int currentItem) {
        imagePreview = new ImagePagerView(this);
        imagePreview.setImages(currentItem, getThemeItems());
        imagePreview.setImageClickListener(new ImagePagerView.OnImageClickListener() {

            @Override
            public void onImageClick() {
                dismissImagePreview();
            }
        });
        container.addView(imagePreview);
        themeDetail.setEngineVisible(true);
    }

    /**
     * A package counts as installed only if queryIntentActivities resolves at least one of its
     * activities; a package with only services reads as not installed, and query failures give
     * false.
     */
    private boolean isPackageInstalled(String packageName) {
        boolean result = false;
        PackageManager pm = this.getPackageManager();
        if (pm != null) {
            Intent intent = new Intent();
            intent.setPackage(packageName);
            List<ResolveInfo> appList = null;
            try {
                appList = this.getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
                if (appList != null) {
                    result = appList.size() > 0 ? true : false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reverses showImagePreview and clears the field, which isImagePreviewShowing and
     * onBackPressed use to tell whether a preview is open.
     */
    void dismissImagePreview() {
        themeDetail.showEngine();
        container.removeView(imagePreview);
        imagePreview = null;
    }

    /**
     * Builds the store link for LAUNCHER_PACKAGE with a URL-encoded referrer carrying this theme's
     * theme_id string and the xaid. With theme_id abc and xaid 123, the tail is
     * &referrer=utm_source%3Dabc%26xaid%3D123, which decodes to utm_source=abc&xaid=123. Every
     * theme package must define the theme_id string resource for getString to succeed.
     */
    public static String buildPlayStoreUrl(Context context) {
        int id = context.getResources().getIdentifier("theme_id", "string", context.getPackageName());

        return PLAY_PREFIX + LAUNCHER_PACKAGE + PLAY_ARG + UTM_SOURCE + context.getResources().getString(id)
                + UTM_XAID + CmUtils.getXaid();
    }

    public static String getCachedThemeKey() {
        return themeKey;
    }

    public static String getCachedThemeId() {
        return themeId;
    }

    /**
     * Starts an apply. inProgress is set here and cleared only when resultHandler gets a message,
     * so clicks and back presses are ignored in between. The ad config loads only when CmUtils
     * reports this as the primary launcher or reports the launcher as missing. The theme package
     * name from getThemeId is then sent to the service.
     */
    private void refreshThemeState() {
        if (themeDetail != null) {
            themeDetail.showActiveButton();
            themeDetail.hideActiveButton();
        }
        inProgress = true;

        if (CmUtils.isPrimaryLauncher(this) || !CmUtils.isLauncherInstalled(this)) {
            loadAdConfig();
        }

        applyThroughLauncher(getThemeId());
    }

    // Reads the bundled ad config off the main thread, then preloads the first ad of slot 1003
    private void loadAdConfig() {
        TaskQueue.post(6, new Runnable() {

            @Override
            public void run() {
                String json = AdManager.readAssetFile(ThemeBaseActivity.this.getApplicationContext(), "ad_new.json");
                if (!TextUtils.isEmpty(json)) {
                    final HashMap adConfig = AdManager.parseAdPlaces(json);
                    if (!adConfig.isEmpty()) {
                        // The parsed map is read on slot 0 rather than on the reading slot; the
                        // loader gets the parameter of the first entry of place 1003 only when
                        // that list is non-empty.
                        TaskQueue.post(0, new Runnable() {

                            @Override
                            public void run() {
                                List ads = ((AdPlace) adConfig.get(1003)).infos;
                                if (ads.size() > 0) {
                                    NativeAdLoader.INSTANCE.loadNativeAd(ThemeBaseActivity.this,
                                            ((AdPlace.AdInfo) ads.get(0)).parameter);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Queries once and caches the result; afterwards only PackageChangeReceiver replaces it, so
     * status changes that arrive without a package broadcast are not seen here.
     */
    private ThemeStatus getThemeStatus() {
        if (themeStatus == null) {
            themeStatus = queryThemeStatus();
        }
        return themeStatus;
    }

    // Query theme launcher's info
    private ThemeStatus queryThemeStatus() {
        PackageManager pm = getPackageManager();
        if (pm == null) {
            return ThemeStatus.UnInstall;
        }

        // Finds every service that answers this action. LAUNCHER_PACKAGE wins outright with a
        // fixed service class and ends the loop; otherwise the last matching service in the list
        // is kept.
        Intent intent = new Intent("android.service.theme.ManagerService");
        List<ResolveInfo> appList = null;
        try {
            appList = getPackageManager().queryIntentServices(intent, PackageManager.GET_SERVICES);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (appList != null) {
            for (ResolveInfo resolveInfo : appList) {
                if ((resolveInfo != null) && (resolveInfo.serviceInfo != null)) {
                    String packageName = resolveInfo.serviceInfo.packageName;
                    if (!TextUtils.isEmpty(packageName)) {
                        if ("com.telbenex.launcher".equals(packageName)) {
                            servicePackage = "com.telbenex.launcher";
                            serviceClassName = "com.telbenex.theme.core.ThemeManagerService";
                            break;
                        } else {
                            servicePackage = packageName;
                            serviceClassName = resolveInfo.serviceInfo.name;
                        }
                    }
                }
            }
        }
        // The status comes from the chosen package. A versionCode below
        // THEME_SERVICE_REQUIRED_VERSION gives NeedUpdate. Otherwise the locker recommendation
        // applies only with both preview images, API 19 or higher and LOCKER_CHEETAH_PKG absent;
        // all other cases give CanApply. If package info cannot be read, the result falls through
        // to UnInstall.
        if (!TextUtils.isEmpty(servicePackage)) {
            // Check the service's version
            PackageInfo pInfo = null;
            try {
                pInfo = pm.getPackageInfo(servicePackage, 0);
            } catch (Exception e) {
                // ignore
            }
            if (null != pInfo) {
                if (pInfo.versionCode < THEME_SERVICE_REQUIRED_VERSION) {
                    return ThemeStatus.NeedUpdate;
                } else {
                    if (hasPreviewImages() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                            && !isLockerCheetahInstalled()) {
                        return ThemeStatus.CanApplyWithRecommendLocker;
                    } else {
                        return ThemeStatus.CanApply;
                    }
                }
            }
        }
        return ThemeStatus.UnInstall;
    }

    /**
     * The package data scheme is required: package broadcasts carry package URIs, and a filter
     * without the scheme would match none of them. onDestroy unregisters this receiver.
     */
    private void registerPackageReceiver() {
        packageReceiver = new PackageChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");

        registerReceiver(packageReceiver, filter);
    }

    /**
     * Handles the live wallpaper picker started with request code 0. When CmUtils says a wallpaper
     * is set, a successful pick animates the button, goes home with the live wallpaper extras and
     * finishes. A cancelled pick still counts if the active live wallpaper belongs to this
     * package; otherwise a toast explains it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean refresh = false;
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                refresh = true;
                if (themeDetail != null && CmUtils.isWallpaperSet(this)) {
                    themeDetail.animateActiveButton(true, finishListener);
                    openHome(true);
                    finish();
                }
            } else {
                WallpaperInfo info = WallpaperManager.getInstance(getApplicationContext()).getWallpaperInfo();
                if (firstPick) {
                    themeDetail.hideApplyButtons();
                    themeDetail.showApplyButtons();
                }
                // Setting firstPick again lets onResume show the apply buttons after the picker
                // returned without success.
                firstPick = true;
                if (info == null || !info.getPackageName().equals(getPackageName())) {
                    Toast.makeText(this, R.Strings.not_set_live_wallpaper, Toast.LENGTH_LONG).show();
                } else {
                    refresh = true;
                }
            }
        }
        // The apply through the service runs only when CmUtils reports the wallpaper as not set.
        // Without a connection, this requests the refresh and binds, and onServiceConnected
        // completes the apply.
        if (refresh && !CmUtils.isWallpaperSet(this)) {
            if (themeService != null) {
                refreshThemeState();
            } else {
                serviceConnection.requestRefresh();
                bindThemeService();
            }
        }
    }

    /**
     * True when the cached launcher status is anything but UnInstall; it says nothing about the
     * theme package itself.
     */
    public boolean isThemeInstalled() {
        if (getThemeStatus() != ThemeStatus.UnInstall) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during an apply and first closes an open image preview. It then shows
        // the quit dialog once, unless the activity came with from_cml_theme. After that, or in
        // that case, it reports, goes home and ends the process with System.exit.
        if (inProgress) {
            return;
        }
        if (imagePreview != null) {
            dismissImagePreview();
        } else {
            if (canShowQuitDialog && !fromCmlTheme) {
                trackBackClick(isThemeInstalled() ? "1" : "2", "1");
                final Drawable icon = getResources().getDrawable(R.Drawable.theme_quit_dialog_img);
                alertDialog = new CustomAlertDialog(this);
                alertDialog.setContentView(R.Layout.custom_alert_dialog);
                TextView description = (TextView) alertDialog.findViewById(R.Ids.title_text);
                Button positiveButton = (Button) alertDialog.findViewById(R.Ids.btn_positive);
                alertDialog.findViewById(R.Ids.dialog_iv_close).setOnClickListener(this);
                boolean needInstall = getThemeStatus() == ThemeStatus.UnInstall;
                String reportPos = "27";
                if (description != null && positiveButton != null) {
                    // The retain text and report code 22 are used only when an apply click was
                    // sent to the store and the launcher is still missing; otherwise the generic
                    // text and code 27 are used.
                    if (applyRequested && needInstall) {
                        description.setText(R.Strings.quit_retain);
                        reportPos = "22";
                    } else {
                        description.setText(R.Strings.dialog_text);
                        reportPos = "27";
                    }
                }
                // Captured as final so the key listener below reports 26 or 31 from the state at
                // the time the dialog was built.
                final boolean applyNeedsInstall = applyRequested && needInstall;
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.findViewById(R.Ids.btn_negative).setOnClickListener(this);
                alertDialog.findViewById(R.Ids.btn_positive).setOnClickListener(this);
                alertDialog.findViewById(R.Ids.dialog_iv_close).setOnClickListener(this);
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back inside the dialog quits the app. trackBackClick reports on key down
                        // only, while the detail report and the exit run on the first back event;
                        // System.exit ends the process, so later events are never handled.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                trackBackClick(isThemeInstalled() ? "1" : "2", "3");
                            }
                            StatsReporter.report(false, "beautify_theme_detail", "click",
                                    applyNeedsInstall ? "26" : "31", "inlet", "2", "context", "1");
                            openHome(false);
                            ThemeBaseActivity.this.finish();
                            System.exit(0);

                        }

                        return false;
                    }
                });

                // The header keeps the quit image's aspect ratio at 90% of the screen width. For a
                // 1080 px wide screen and a 600 by 300 image, dialogWidth is 972 and dialogHeight
                // is 972 * 300 / 600 = 486, computed in int arithmetic.
                final int intrinsicWidth = icon.getIntrinsicWidth();
                final int intrinsicHeight = icon.getIntrinsicHeight();
                int dialogWidth = (int) (0.9f * getResources().getDisplayMetrics().widthPixels);
                int dialogHeight = (int) ((dialogWidth * intrinsicHeight / intrinsicWidth));
                View dialogContent = alertDialog.findViewById(R.Ids.dialog_content);
                ViewGroup.LayoutParams contentParams = dialogContent.getLayoutParams();
                contentParams.width = dialogWidth;
                dialogContent.setLayoutParams(contentParams);
                View headerView = alertDialog.findViewById(R.Ids.header_layout);
                ViewGroup.LayoutParams headerParams = headerView.getLayoutParams();
                headerParams.width = dialogWidth;
                headerParams.height = dialogHeight;
                headerView.setLayoutParams(headerParams);
                alertDialog.show();
                StatsReporter.report(false, "beautify_theme_detail", "click", reportPos, "inlet", "2", "context", "1");
                // Clearing the flag makes the next back press, after the dialog is closed with its
                // close icon, quit directly.
                canShowQuitDialog = false;
            } else {
                trackBackClick(isThemeInstalled() ? "1" : "2", "3");
                openHome(false);
                finish();
                System.exit(0);
            }
        }
    }

    /**
     * Report back button click event.
     * 
     * @param cmInstalled "1" if the launcher is installed, "2" if not.
     * @param clickTarget "1" when the back press opens the quit dialog, "3" when the back press
     *            quits the activity.
     */
    private void trackBackClick(String cmInstalled, String clickTarget) {
        StatsReporter.report(false, "beautify_theme_back_click", "cminstalled", cmInstalled, "click", clickTarget);
    }

    /**
     * Callbacks from ApkInstaller.downloadAndInstall that drive the download progress shown on
     * ThemeDetail; cancelled is exposed through isCancelled, and DownloadTask.cancel sets it.
     */
    class InstallListener implements ApkInstaller.InstallCallback {

        public boolean cancelled = false;

        @Override
        public void onFinished() {
            themeDetail.setDownloadProgress(0);
            themeDetail.resetDownloadProgress();

            // The finished download is renamed from the temp name to the APK name, and every other
            // file in the download directory is deleted, so only the APK remains for
            // DownloadUtils.isApkDownloaded to find next time.
            File dir = DownloadUtils.getDownloadDir(ThemeBaseActivity.this, DownloadUtils.getDownloadDirName());
            File tempFile = new File(dir, DownloadUtils.getTempFileName());
            File apkFile = new File(dir, DownloadUtils.getApkFileName());
            if (tempFile != null) {
                tempFile.renameTo(apkFile);
            }

            File[] files = dir.listFiles();
            if (files != null && files.length != 0) {
                for (int i = 0; i < files.length; ++i) {
                    if (!apkFile.getName().equals(files[i].getName())) {
                        files[i].delete();
                    }
                }
            }

            // createThemeDetail switches auto-apply on, so by default a finished download goes
            // straight to the installer.
            boolean isAutoApply = themeDetail.getIsAutoApply();
            if (isAutoApply) {
                ApkInstaller.installDownloaded(ThemeBaseActivity.this);
            }
        }

        @Override
        public void onStart() {
            themeDetail.initDownloadProgress();
        }

        @Override
        public void onProgress(float progress) {
            themeDetail.setDownloadProgress((int) progress);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Runs one blocking download and install on its own thread, started by openThemeUrl. cancel
     * does not stop the thread itself; it sets the flag that the listener exposes through
     * isCancelled.
     */
    private class DownloadTask implements Runnable {

        private String url;
        private boolean finished = false;
        private InstallListener listener = new InstallListener();

        DownloadTask(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            ApkInstaller.downloadAndInstall(ThemeBaseActivity.this, url, listener);
            finished = true;
        }

        public void cancel() {
            listener.cancelled = true;
            finished = true;
        }
    }

    /**
     * Opens the store page in the store app. If starting it throws, for example when the store app
     * is missing, it installs an APK already in the download directory or starts downloading one
     * from getLauncherApkUrl. Returns false when context or url is null, or when installing the
     * downloaded APK reports failure; the download path returns true at once.
     */
    private boolean launchStoreOrFallback(Context context, String url, boolean isUninstall) {
        boolean bResult = true;
        if (context != null && url != null) {
            Intent intent = buildPlayStoreIntent(url);
            try {
                context.startActivity(intent);
                StatsReporter.report(false, "beautify_theme_detail", "click", isUninstall ? "8" : "6",
                        "inlet", "2", "context", "1");
            } catch (Exception ex) {
                // No market app: install an already downloaded apk, or start downloading it
                if (DownloadUtils.isApkDownloaded(this, DownloadUtils.getDownloadDirName())) {
                    bResult = ApkInstaller.installDownloaded(ThemeBaseActivity.this);
                    StatsReporter.report(false, "beautify_theme_detail", "click", "12", "inlet", "2", "context", "1");
                } else {
                    openThemeUrl(getLauncherApkUrl());
                    StatsReporter.report(false, "beautify_theme_detail", "click", "11", "inlet", "2", "context", "1");
                }
            }
        } else {
            bResult = false;
        }
        return bResult;
    }

    // The launcher_download_url setting (preference first, then string resource) replaces the given url when set
    private String getLauncherApkUrl() {
        int id = getResources().getIdentifier("launcher_download_url", "string", getPackageName());
        String url = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("launcher_download_url", id > 0 ? getString(id) : "");
        // An empty string stored in the preference also falls back to LAUNCHER_APK_URL.
        return TextUtils.isEmpty(url) ? LAUNCHER_APK_URL : url;
    }

    /**
     * Limits the view intent to the store app package so no browser can take it; startActivity
     * then throws ActivityNotFoundException when the store app is missing, and
     * launchStoreOrFallback falls back. NEW_TASK is added because callers may pass a non-activity
     * context.
     */
    private Intent buildPlayStoreIntent(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.android.vending");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Sends the apply request to the bound service on a background thread and arms a timer that
     * posts failure code 1 if no answer comes within THEME_APPLY_TIMEOUT, which is 60,000 ms. The
     * service's callback cancels the timer and forwards its own code to resultHandler, which
     * clears inProgress.
     */
    private void applyThroughLauncher(String packageName) {
        StatsReporter.report(false, "beautify_theme_detail", "click", "2", "inlet", "2", "context", "1");
        final String finalPackageName = packageName;
        final IThemeApplyCallback callback = new IThemeApplyCallback.Stub() {

            @Override
            public void onApplyResult(int resultCode) {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                resultHandler.sendEmptyMessage(resultCode);
            }
        };
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                resultHandler.sendEmptyMessage(1);
            }
        }, THEME_APPLY_TIMEOUT);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String json;
                // Services at THEME_SERVICE_CM_VERSION or newer receive JSON, older ones the bare
                // package name. For package com.example.theme, the JSON form is
                // {"PACKAGE_NAME":"com.example.theme"}.
                if (isVersionAtLeast(THEME_SERVICE_CM_VERSION)) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("PACKAGE_NAME", finalPackageName);
                    } catch (JSONException e) {
                        // ignore
                    }
                    json = object.toString();
                } else {
                    json = finalPackageName;
                }
                try {
                    themeService.applyTheme(json, callback);
                } catch (RemoteException e) {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }
                    resultHandler.sendEmptyMessage(1);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Inflates the detail view without a parent, turns auto-apply on for InstallListener, routes
     * its clicks to this activity's onClick and seeds it with the cached launcher status; alpha 0
     * makes its background fully transparent.
     */
    private ThemeDetail createThemeDetail() {
        LayoutInflater inflater = LayoutInflater.from(this);
        ThemeDetail newLayout = (ThemeDetail) inflater.inflate(R.Layout.theme_detail, null);
        newLayout.setIsAutoApply(true);
        newLayout.setOnThemeClickListener(this);
        newLayout.setLauncherStatus(getThemeStatus());
        newLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
        return newLayout;
    }

    /**
     * Supplied by each theme subclass. getThemeItems feeds the image pager, and getThemeIconRes
     * goes to ThemeResultActivity. getThemeId is both cached for static callers and sent to the
     * service as the theme package name.
     */
    protected abstract List getThemeItems();

    protected abstract int getThemeIconRes();

    protected abstract String getThemeKey();

    protected abstract String getThemeId();

    /**
     * initThemeData runs before the ThemeDetail is created and initThemeViews after it, so only
     * initThemeViews may use themeDetail.
     */
    protected abstract void initThemeViews();

    protected abstract void initThemeData();

    private void trackLockGuideApply() {
        StatsReporter.report(true, "beautify_theme_lock_guide", "action", "2");
    }

    private void trackLockGuideSkip() {
        StatsReporter.report(true, "beautify_theme_lock_guide", "action", "3");
    }

    /**
     * Called from onResume; reports a guide show only while the detail view's button container is
     * visible, or when there is no detail view.
     */
    private void trackLockGuideShow() {
        boolean needReport = false;
        if (themeDetail == null || themeDetail.isBtnContainerVisible()) {
            needReport = true;
        }
        if (needReport) {
            StatsReporter.report(true, "beautify_theme_lock_guide", "action", "1");
        }
    }

    /**
     * Bottom dialog inviting the user to install or update the launcher; its button opens the
     * store through launchStoreOrFallback and then closes the dialog. Any failure while building
     * the content is ignored, and the dialog is still shown.
     */
    private void showGuideDialog(final boolean needInstall) {
        StatsReporter.report(false, "beautify_theme_detail", "click", needInstall ? "7" : "5",
                "inlet", "2", "context", "1");
        final BottomStyleDialog dialog = new BottomStyleDialog(this);
        View.OnClickListener ok = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launchStoreOrFallback(ThemeBaseActivity.this, buildPlayStoreUrl(ThemeBaseActivity.this), needInstall);
                dialog.dismiss();
            }
        };
        try {
            View view = LayoutInflater.from(this).inflate(
                    R.Layout.launcher_guide_install_layout, null);
            TextView textTitle = (TextView) view.findViewById(R.Ids.guide_word_title);
            textTitle.getPaint().setFakeBoldText(true);
            final int titleRes = needInstall ? R.Strings.laucher_guide_uninstall_word
                    : R.Strings.laucher_guide_content_word;
            String contentDescription = getString(titleRes);
            try {
                // Line breaks are removed from the text, so Install now\nto apply becomes Install
                // nowto apply; if the regex step throws, the raw string is used.
                Pattern p = Pattern.compile("\n");
                Matcher m = p.matcher(contentDescription);
                contentDescription = m.replaceAll("");
            } catch (Exception ex) {
                contentDescription = getString(titleRes);
            }
            TextView textContent = (TextView) view.findViewById(R.Ids.guide_word_content);
            textContent.setText(contentDescription);
            // The button shows install wording for UnInstall and the update label otherwise.
            final int btnRes = needInstall ? R.Strings.launcher_guide_install : R.Strings.theme_detail_btn_update;
            dialog.setContentAndButtons(view, btnRes,
                    -1, ok, null);
        } catch (Throwable th) {
            //ignore
        }
        dialog.show();
    }

    /**
     * Sets the activity layout and finds the container before initThemeDetail adds views to it.
     */
    private void initView(Bundle b) {
        setContentView(R.Layout.theme_main_activity);
        container = (FrameLayout) findViewById(R.Ids.container);
        initThemeDetail();
    }

    /**
     * The order matters. The open event is reported before markLaunched, so a first open reports
     * action 1. The detail view is added at index 0, so later overlays such as the image preview
     * sit above it. Only the plain CanApply status binds the service here; onActivityResult binds
     * later in other cases.
     */
    private void initThemeDetail() {
        trackDetailOpen();
        markLaunched();
        initThemeData();
        themeDetail = createThemeDetail();
        initThemeViews();
        container.addView(ThemeDetailListView.applyFullScreenBackground(themeDetail, getThemeStatus() == ThemeStatus.CanApply), 0);
        if (getThemeStatus() == ThemeStatus.CanApply) {
            // The launcher's theme service can apply the theme, so bind to it
            bindThemeService();
        }
    }

    /**
     * Starts the home screen of servicePackage. When the activity came with from_cml, it stays put
     * unless this is the live wallpaper case, which also adds extras naming this package. Failures
     * to start are ignored.
     */
    private void openHome(boolean isForLiveWall) {
        if (fromCml && !isForLiveWall) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (isForLiveWall) {
            intent.putExtra("live_wallpaper_flag", true);
            intent.putExtra("from_liveWallpaper", getPackageName());
        }

        try {
            intent.setPackage(servicePackage);
            startActivity(intent);
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Opens a fixed activity class in servicePackage with page extras. The quit dialog's positive
     * button chooses it for CanApply and NeedUpdate, and failures are ignored.
     */
    private void openPersonalization() {
        Intent intent = new Intent();
        intent.setClassName(servicePackage, "com.telbenex.launcher.wallpaper.PersonalizationActivity");
        intent.putExtra("target", 2);
        intent.putExtra("TARGET_PAGE", 1);
        intent.putExtra("inlet", "22");
        try {
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Appends the query f=themequit to THEME_LIST_PAGE and opens it with any viewer; failures are
     * ignored.
     */
    private void openThemeListPage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(THEME_LIST_PAGE + "?f=themequit"));
        try {
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * When a download directory is available, any running download is cancelled and a new
     * DownloadTask starts on a fresh thread; otherwise the URL is handed to whatever app can view
     * it.
     */
    public void openThemeUrl(String url) {
        File downloadDir = DownloadUtils.getDownloadDir(this, DownloadUtils
                .getDownloadDirName());
        if (downloadDir != null) {
            if (downloadTask != null) {
                downloadTask.cancel();
            }
            downloadTask = new DownloadTask(url);
            new Thread(downloadTask).start();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Full screen adds FLAG_FULLSCREEN and clears FLAG_FORCE_NOT_FULLSCREEN; the false branch adds
     * FLAG_FORCE_NOT_FULLSCREEN.
     */
    public void setFullscreen(boolean bFull) {
        if(bFull) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * TaskQueue must be initialized before fetchAdvertisingId or loadAdConfig posts work to it.
     * The intent extras and screen size are read before initView, because trackDetailOpen and the
     * detail view use them. checkLowMemory runs afterwards, so lowMemory is still false while the
     * views are built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaskQueue.initialize();
        themeId = getThemeId();
        themeKey = getThemeKey();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setFullscreen(true);

        Intent intent = getIntent();
        fromCml = intent.getBooleanExtra("from_cml", false);
        fromCmlTheme = intent.getBooleanExtra("from_cml_theme", false);
        updateScreenSize(this);
        initView(savedInstanceState);
        registerPackageReceiver();
        // The first reminder is scheduled REMINDER_DELAY from now (1,800,000 ms, 30 minutes), with
        // REMINDER_INTERVAL (86,400,000 ms, one day) as the interval.
        reminderScheduler.startAlarm(this, reminderScheduler.createIntent(this),
                System.currentTimeMillis() + REMINDER_DELAY, REMINDER_INTERVAL);
        checkLowMemory();
        fetchAdvertisingId();
    }

    /**
     * Dismisses only a dialog that is showing and swallows any exception from dismiss; null is
     * allowed.
     */
    private void dismissSafely(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Single click handler for both the detail view and the quit dialog, chosen by view id, and
     * ignored while an apply is pending.
     */
    @Override
    public void onClick(View view) {
        if (inProgress) {
            return;
        }
        // Apply buttons: with either CanApply status, the live wallpaper picker opens and the
        // apply finishes in onActivityResult. Otherwise the store opens, applyRequested is set,
        // and the quit dialog is re-enabled so a later back press can offer the retain prompt.
        if (view.getId() == R.Ids.theme_controll || view.getId() == R.Ids.btn_apply_to_launcher) {
            canShowQuitDialog = false;
            boolean doApply = false;
            ThemeStatus status = getThemeStatus();
            if (status == ThemeStatus.CanApply || status == ThemeStatus.CanApplyWithRecommendLocker) {
                doApply = true;
            }
            if (doApply) {
                if (view instanceof CustomTextView) {
                    ((CustomTextView) view).onApplyClick();
                }
                openLiveWallpaperPicker();
            } else {
                boolean needInstall = status == ThemeStatus.UnInstall;
                // Video play is reported only for video themes while the launcher is missing.
                boolean hideEngine = needInstall && isVideoTheme();
                if (hideEngine) {
                    themeDetail.reportVideoPlay();
                }
                launchStoreOrFallback(this, buildPlayStoreUrl(this), needInstall);
                applyRequested = true;
                canShowQuitDialog = true;
            }
            if (view.getId() == R.Ids.btn_apply_to_launcher) {
                trackLockGuideApply();
            }
        } else if (view.getId() == R.Ids.btn_negative) {
            // Negative button: reports 24 or 29 by the same rule as the dialog text, then goes
            // home and ends the process.
            boolean needInstall = getThemeStatus() == ThemeStatus.UnInstall;
            StatsReporter.report(false, "beautify_theme_detail", "click",
                    applyRequested && needInstall ? "24" : "29", "inlet", "2", "context", "1");
            dismissSafely(alertDialog);
            openHome(false);
            finish();
            System.exit(0);
        } else if (view.getId() == R.Ids.btn_positive) {

            // Positive button: the store for a pending install, personalization for CanApply or
            // NeedUpdate, and the theme list page otherwise, including
            // CanApplyWithRecommendLocker. The report code is 23 only in the store case.
            String reportPos = "28";
            ThemeStatus status = getThemeStatus();
            boolean needInstall = status == ThemeStatus.UnInstall;
            if (applyRequested && needInstall) {
                launchStoreOrFallback(this, buildPlayStoreUrl(this), needInstall);
                reportPos = "23";
            } else if (status == ThemeStatus.CanApply || status == ThemeStatus.NeedUpdate) {
                openPersonalization();
            } else {
                openThemeListPage();
            }
            StatsReporter.report(false, "beautify_theme_detail", "click", reportPos, "inlet", "2", "context", "1");
            dismissSafely(alertDialog);
            finish();
            System.exit(0);
        } else if (view.getId() == R.Ids.dialog_iv_close) {
            // The close icon only dismisses and reports; canShowQuitDialog is already false, so
            // the next back press quits.
            dismissSafely(alertDialog);
            boolean needInstall = getThemeStatus() == ThemeStatus.UnInstall;
            StatsReporter.report(false, "beautify_theme_detail", "click",
                    applyRequested && needInstall ? "25" : "30", "inlet", "2", "context", "1");
        } else if (view.getId() == R.Ids.btn_apply_to_locker) {
            openLockerPlayStore();
            trackLockGuideSkip();
        } else {
            // Any other view is a preview thumbnail whose tag is the page index; the preview opens
            // only when lowMemory is set and CmUtils reports no wallpaper set.
            Object tag = view.getTag();
            if (tag != null && lowMemory && !CmUtils.isWallpaperSet(this)) {
                StatsReporter.report(false, "beautify_theme_detail", "click", "4", "inlet", "2", "context", "1");
                showImagePreview((Integer) tag);
            }
        }
    }

    /**
     * Opens the APPLY_TO_LOCKER store page in the store app, when that constant is non-empty.
     */
    private void openLockerPlayStore() {
        String url = APPLY_TO_LOCKER;
        if (!TextUtils.isEmpty(url)) {
            startActivity(buildPlayStoreIntent(url));
        }
    }

    @Override
    protected void onDestroy() {
        // Released whether or not the service is connected now
        if (serviceBound) {
            // Unbinding uses the application context because bindThemeService bound with it; the
            // two must match.
            getApplicationContext().unbindService(serviceConnection);
        }
        if (themeDetail != null) {
            themeDetail.showActiveButton();
        }
        dismissSafely(alertDialog);
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }
        if (themeDetail != null) {
            themeDetail.releaseEngine();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (themeDetail != null) {
            themeDetail.releaseMemory();
        }
    }

    @Override
    protected void onPause() {
        if (themeDetail != null) {
            themeDetail.pauseTheme();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Resumes the theme and shows the apply buttons unless a picker result is outstanding. It
        // then pushes the cached status, which a package broadcast may have changed while the
        // activity was paused.
        if (themeDetail != null) {
            themeDetail.resumeTheme();
            if (firstPick) {
                themeDetail.showApplyButtons();
            }
        }
        ThemeStatus status = getThemeStatus();
        themeDetail.setLauncherStatus(status);
        trackLockGuideShow();
        super.onResume();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (themeDetail != null) {
            themeDetail.handleMemoryLevel(level);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (themeDetail != null) {
            themeDetail.notifyWindowFocus(hasFocus);
        }
    }

    public boolean isImagePreviewShowing() {
        return imagePreview != null;
    }

    /**
     * Needs servicePackage and serviceClassName from queryThemeStatus. Binds through the
     * application context with BIND_AUTO_CREATE; themeService becomes usable only when
     * onServiceConnected runs later.
     */
    private void bindThemeService() {
        Intent intent = new Intent("android.service.theme.ManagerService");
        intent.setClassName(servicePackage, serviceClassName);
        getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Checks once for a raw resource named VIDEO_NAME and caches the answer in themeType, which
     * never returns to UNKNOWN.
     */
    public boolean isVideoTheme() {
        if (themeType == ThemeType.UNKNOWN) {
            int videoResourceId = getResources().getIdentifier(VIDEO_NAME, "raw", getPackageName());
            if (videoResourceId > 0) {
                themeType = ThemeType.VIDEO;
            } else {
                themeType = ThemeType.UNITY_3D;
            }
        }
        return themeType == ThemeType.VIDEO;
    }

    public boolean isFromCmlTheme() {
        return fromCmlTheme;
    }

    /**
     * Before API 16 only the generic chooser exists; newer versions open the preview for
     * LiveWallpaperService directly. The result returns to onActivityResult as request code 0.
     * firstPick is cleared only if the picker started; if no picker exists, a toast is shown.
     */
    public void openLiveWallpaperPicker() {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            } else {
                intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(this, LiveWallpaperService.class));
            }
            startActivityForResult(intent, 0);
            firstPick = false;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }
    }

    private static final String LAUNCHER_APK_URL = "https://apk-mirror.example/launcher/apk/launcher-10033.apk";
    /**
     * Minimum service versionCode for any status other than NeedUpdate or UnInstall.
     */
    private static final int THEME_SERVICE_REQUIRED_VERSION = 35700;
    /**
     * From this service versionCode on, applyTheme gets a JSON payload instead of a bare package
     * name.
     */
    private static final int THEME_SERVICE_CM_VERSION = 10800;
    private static final String PLAY_PREFIX = "https://play.google.com/store/apps/details?id=";
    private static final String LAUNCHED = "pref_launched";
    private static final String APPLY_TO_LOCKER = "https://play.google.com/store/apps/details?id=theme.lock.cheetah&referrer=utm_source%3Dbigtheme";
    private static final String THEME_LIST_PAGE = "http://themes.example/themelist/";
    private static final String LOCKER_CHEETAH_PKG = "theme.lock.cheetah";
    /**
     * Apply timeout in milliseconds, 60 seconds.
     */
    private static final int THEME_APPLY_TIMEOUT = 60000;
    /**
     * One day in milliseconds; this is how old the cached advertising ID may get before it is
     * fetched again.
     */
    private static final long DAY_IN_MILLIS = 86400000L;
    private static final long REMINDER_DELAY = 1800000L;
    private static final long REMINDER_INTERVAL = 86400000L;
    private static final String VIDEO_NAME = "video";
    private static final String LAUNCHER_PACKAGE = "com.telbenex.launcher";
    /**
     * buildPlayStoreUrl joins PLAY_ARG, UTM_SOURCE and UTM_XAID; %3D and %26 are the URL encodings
     * of = and &.
     */
    private static final String PLAY_ARG = "&referrer=";
    private static final String UTM_SOURCE = "utm_source%3D";
    private static final String UTM_XAID = "%26xaid%3D";

}
